/*
 * Robolectric tests that start the app from its launcher activity against a local album server.
 * Before each test the server starts on the port named in the app's server-address resource, and
 * after each test it stops and the premium flag is reset. The app downloads on real background
 * threads, so the tests wait in short steps, alternating main-looper runs with real sleeps. They
 * then check view state, dialogs, toasts and the intents the activities start. tapWallpaper drives
 * the album screen to a tap and returns the intent after a parcel round trip; the detail-screen
 * tests start WpDetailActivity from it.
 */
package cn.m15.demo.wpalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import albumserver.AlbumServer;
import cn.m15.demo.wpalbum.activity.WpDetailActivity;
import cn.m15.demo.wpalbum.api.ChangeWpAlbumReq;
import cn.m15.demo.wpalbum.model.WpAlbumDetail;
import cn.m15.demo.wpalbum.utils.ViewUtil;
import cn.m15.demo.wpalbum.views.HeaderGridView;
import com.gau.go.launcherex.theme.classic.ThemeOperations;
import com.sun.net.httpserver.HttpServer;
import com.vivid.launcher.theme.dewdrop.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The app's jobs, run from its launcher activity against the stand-in album server. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * The query suffix expected after the package id in both the store and the web download links.
     */
    private static final String REFERRER = "&referrer=utm_source%3Dcom.vivid.launcher_theme"
            + "%26utm_medium%3DHyperlink%26utm_campaign%3Dcom.vivid.launcher_theme";

    private final Application app = RuntimeEnvironment.getApplication();

    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // The port is taken from the URL the app itself uses, so its requests reach this server.
        // The failure test calls this again to restart the server after stopping it.
        server = AlbumServer.start(Uri.parse(app.getString(R.string.wpa_server_url)).getPort());
    }

    @After
    public void stopServer() {
        // Stops without delay. The reset undoes setPremiumUser(true) from the ad test, so that
        // static state does not leak into later tests.
        server.stop(0);
        ThemeOperations.setPremiumUser(false);
    }

    /** The launcher activity that the manifest names, to be started. */
    private ActivityController<? extends Activity> launchApp() throws Exception {
        // The launcher activity is resolved from the manifest and loaded by name, so no activity
        // class is named here.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent);
    }

    /**
     * The album screen's tap on a wallpaper of the album shown after the given changes: the
     * intent, parcelled on its way as it is between processes.
     */
    private Intent tapWallpaper(int albumChanges, int index) throws Exception {
        // setup runs the activity through create, start, resume and visible.
        Activity albums = launchApp().setup().get();
        waitUntil(() -> wallpaperCount(albums) == 3);
        for (int i = 0; i < albumChanges; i++) {
            // Each change is detected by a change in the wallpaper count, so two consecutive
            // albums with equal counts would make this wait fail.
            int shown = wallpaperCount(albums);
            ViewUtil.f(albums, R.id.iv_change_wp_album).performClick();
            waitUntil(() -> wallpaperCount(albums) != shown);
        }
        HeaderGridView grid = ViewUtil.f(albums, R.id.lv_wp_album);
        // The header row fills the first two cells of the two-column grid, so wallpaper index sits
        // at grid position index + 2; index 1 is cell 3.
        waitUntil(() -> grid.getChildCount() > index + 2);
        grid.performItemClick(grid.getChildAt(index + 2), index + 2, 0);
        Parcel parcel = Parcel.obtain();
        // Writing the started intent out and reading it back runs WpAlbumDetail's Parcelable code,
        // instead of handing the detail screen the same objects.
        shadowOf(albums).getNextStartedActivity().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        // Without this class loader, reading the album extra could not find WpAlbumDetail.
        intent.setExtrasClassLoader(WpAlbumDetail.class.getClassLoader());
        return intent;
    }

    /** Runs the main looper, moving its clock on, until the condition holds (10 s at most). */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Each step moves the looper clock 50 ms, so posted and delayed work runs, and sleeps 20
        // ms of real time, so the download threads can progress.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            runLooper(1);
        }
        // Re-checked after the loop so that a timeout fails the test.
        assertTrue(condition.getAsBoolean());
    }

    /** Runs the main looper for a while, in real time and on its own clock. */
    private static void runLooper(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** A shown text view's text, else null. */
    private static String text(Activity activity, int id) {
        TextView view = ViewUtil.f(activity, id);
        // isShown is false when the view or any ancestor is hidden, so a hidden description reads
        // as null.
        return view == null || !view.isShown() ? null : view.getText().toString();
    }

    private static Bitmap bitmap(ImageView view) {
        // The drawable is assumed to be a BitmapDrawable; any other kind throws
        // ClassCastException.
        return view == null || view.getDrawable() == null
                ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static boolean shows(ImageView view, int color) {
        Bitmap bitmap = bitmap(view);
        // Only the centre pixel is sampled, compared as ARGB with full alpha, such as 0xFFE91E63.
        return bitmap != null
                && bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) == color;
    }

    private static int wallpaperCount(Activity activity) {
        HeaderGridView grid = ViewUtil.f(activity, R.id.lv_wp_album);
        // The original adapter counts wallpapers without the header cells. A hidden grid counts 0,
        // so waiting for a count also waits for the grid to show.
        return grid.isShown() ? grid.getOriginalAdapter().getCount() : 0;
    }

    /** The no-connection dialog hands its button click on through the looper. */
    private static void clickSet(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click message the dialog posts to the looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensOnTheFirstAlbum() throws Exception {
        // start() runs no queued task, so the answer can't have been shown yet.
        ActivityController<? extends Activity> controller = launchApp().create().start();
        Activity activity = controller.get();
        // Before the looper has run, the progress bar shows and the change button is hidden.
        assertEquals(View.VISIBLE, ViewUtil.f(activity, R.id.progressbar).getVisibility());
        assertEquals(View.GONE, ViewUtil.f(activity, R.id.iv_change_wp_album).getVisibility());
        // Completes the lifecycle that setup would run.
        controller.postCreate(null).resume().visible();

        // The first album holds three wallpapers.
        waitUntil(() -> wallpaperCount(activity) == 3);
        assertEquals(View.GONE, ViewUtil.f(activity, R.id.progressbar).getVisibility());
        assertTrue(ViewUtil.f(activity, R.id.iv_change_wp_album).isShown());
        assertEquals("Spring blossoms in three shades", text(activity, R.id.tv_wp_album_desc));
        ImageView cover = ViewUtil.f(activity, R.id.iv_wp_album_cover);
        // The cover image is loaded asynchronously, so its colour is polled.
        waitUntil(() -> shows(cover, 0xFFE91E63));
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // The cover arrives at full screen width and half that height.
        assertEquals(width, bitmap(cover).getWidth());
        assertEquals(width / 2, bitmap(cover).getHeight());
        // Two columns under the header row: the first wallpaper is the grid's third cell.
        HeaderGridView grid = ViewUtil.f(activity, R.id.lv_wp_album);
        assertEquals(2, grid.getNumColumns());
        // Child 2 is the first wallpaper's cell, as the comment above explains.
        waitUntil(() -> grid.getChildCount() > 2
                && shows((ImageView) grid.getChildAt(2).findViewById(R.id.iv_wallpaper), 0xFFF48FB1));
    }

    @Test
    public void changesTheAlbum() throws Exception {
        Activity activity = launchApp().setup().get();
        waitUntil(() -> wallpaperCount(activity) == 3);
        View button = ViewUtil.f(activity, R.id.iv_change_wp_album);
        button.performClick();
        // While a change is loading, the button is disabled and a progress dialog shows the
        // loading text.
        assertFalse(button.isEnabled());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals(app.getString(R.string.wpa_loading),
                shadowOf((ProgressDialog) loading).getMessage().toString());

        // The second album holds two wallpapers. When it arrives the dialog closes and the button
        // is enabled again.
        waitUntil(() -> wallpaperCount(activity) == 2);
        assertFalse(loading.isShowing());
        assertTrue(button.isEnabled());
        // The second album has no description, so the description view is hidden and text gives
        // null.
        assertNull(text(activity, R.id.tv_wp_album_desc));
        ImageView cover = ViewUtil.f(activity, R.id.iv_wp_album_cover);
        waitUntil(() -> shows(cover, 0xFF2196F3));
        // The next change follows on from the album now shown.
        button.performClick();
        // The third album holds four wallpapers.
        waitUntil(() -> wallpaperCount(activity) == 4);
        assertEquals("Autumn forest", text(activity, R.id.tv_wp_album_desc));
    }

    @Test
    public void noConnectionOffersTheSettings() throws Exception {
        // A null active network makes the app's connectivity check fail, so its request reports
        // NO_CONNECTION.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        Activity activity = launchApp().setup().get();
        // The no-connection error reaches the screen through a looper post, so the dialog appears
        // only after the looper runs.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The change button stays visible so the user can retry.
        assertTrue(ViewUtil.f(activity, R.id.iv_change_wp_album).isShown());

        clickSet(dialog);
        // With unresolved intents allowed, the first click opens the Wi-Fi settings.
        assertEquals(Settings.ACTION_WIFI_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
        // Where no settings screen exists a toast shows; else the general settings open.
        shadowOf(app).checkActivities(true);
        clickSet(dialog);
        assertEquals(app.getString(R.string.wpa_connect_network_manually),
                ShadowToast.getTextOfLatestToast());
        // Only the general settings intent is made resolvable; the Wi-Fi one still is not.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_SETTINGS), new ResolveInfo());
        clickSet(dialog);
        assertEquals(Settings.ACTION_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void failedFirstRequestLeavesTheButtonToRetry() throws Exception {
        // With the server down before launch, the first request fails with REQUEST_FAILED, which
        // shows the request-failed toast.
        server.stop(0);
        Activity activity = launchApp().setup().get();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.wpa_request_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, ViewUtil.f(activity, R.id.progressbar).getVisibility());
        assertTrue(ViewUtil.f(activity, R.id.iv_change_wp_album).isShown());

        // The server is restarted on the same port, and the button sends a fresh request.
        startServer();
        ViewUtil.f(activity, R.id.iv_change_wp_album).performClick();
        waitUntil(() -> wallpaperCount(activity) == 3);
    }

    @Test
    public void cancelledRequestAnswersNothing() throws Exception {
        // Each list gathers either parsed albums or ApiError objects from its request.
        List<Object> cancelledAnswers = new ArrayList<>(), answers = new ArrayList<>();
        ChangeWpAlbumReq cancelled = new ChangeWpAlbumReq(app, cancelledAnswers::add,
                (tag, error) -> cancelledAnswers.add(error));
        cancelled.setRequestParams(new ChangeWpAlbumReq.Params()).execute();
        // This runs before the looper has run anything, so any outcome of the first request is
        // still unposted or queued.
        cancelled.cancel();
        new ChangeWpAlbumReq(app, answers::add, (tag, error) -> answers.add(error))
                .setRequestParams(new ChangeWpAlbumReq.Params()).execute();

        // Once the second request has answered, twenty more steps, about 400 ms of real time, give
        // the cancelled one time to arrive if it were going to.
        waitUntil(() -> answers.size() == 1);
        runLooper(20);
        assertTrue(cancelledAnswers.isEmpty());
    }

    @Test
    public void keepsTheAlbumOnRotation() throws Exception {
        ActivityController<? extends Activity> controller = launchApp().setup();
        waitUntil(() -> wallpaperCount(controller.get()) == 3);
        ViewUtil.f(controller.get(), R.id.iv_change_wp_album).performClick();
        waitUntil(() -> wallpaperCount(controller.get()) == 2);

        // recreate destroys the activity and builds a new one from its saved state.
        controller.recreate();
        Activity activity = controller.get();
        assertEquals(View.GONE, ViewUtil.f(activity, R.id.progressbar).getVisibility());
        // The count is right before any looper step, so the album comes from saved state, not from
        // a new download.
        assertEquals(2, wallpaperCount(activity));
        runLooper(20);  // no new request: the same album is still shown
        assertEquals(2, wallpaperCount(activity));
        // The restored last id leads the next change on to the third album.
        ViewUtil.f(activity, R.id.iv_change_wp_album).performClick();
        waitUntil(() -> wallpaperCount(activity) == 4);
    }

    @Test
    public void tappingAWallpaperOpensIt() throws Exception {
        // Taps the first wallpaper of the first album shown.
        Intent intent = tapWallpaper(0, 0);
        assertEquals(WpDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The tapped wallpaper's index is passed as current_index, with -1 here meaning it is
        // absent.
        assertEquals(0, intent.getIntExtra("current_index", -1));
        WpAlbumDetail album = intent.getParcelableExtra("wp_album");
        // The album arrives whole after the parcel round trip: id 101, its description, its
        // package name and three wallpapers.
        assertEquals(101, album.mId);
        assertEquals("Spring blossoms in three shades", album.mDetail);
        assertEquals("com.example.wallpaper.spring", album.mPackageName);
        assertEquals(3, album.mWallpapers.size());
    }

    @Test
    public void pagesThroughTheAlbum() throws Exception {
        ActivityController<WpDetailActivity> controller =
                Robolectric.buildActivity(WpDetailActivity.class, tapWallpaper(0, 1)).setup();
        WpDetailActivity activity = controller.get();
        ViewPager pager = ViewUtil.f(activity, R.id.vp_wallpaper);
        assertEquals(1, pager.getCurrentItem());
        waitUntil(() -> text(activity, R.id.tv_wp_current_index) != null);
        // The page counter shows index + 1, so index 1 reads "2 / ", and the total reads "3".
        assertEquals("2 / ", text(activity, R.id.tv_wp_current_index));
        assertEquals("3", text(activity, R.id.tv_wp_amount));
        // Each page's image comes at the page's size. (Robolectric draws Picasso's scaled
        // bitmaps blank, so their colour is not checked.)
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView page = (ImageView) pager.getChildAt(i);
            waitUntil(() -> bitmap(page) != null);
            assertEquals(pager.getWidth(), bitmap(page).getWidth());
            assertEquals(pager.getHeight(), bitmap(page).getHeight());
        }

        // setCurrentItem updates the counter at once, without running the looper.
        pager.setCurrentItem(2);
        assertEquals("3 / ", text(activity, R.id.tv_wp_current_index));
        // The recreated activity keeps page 2 and shows the matching counter.
        controller.recreate();
        WpDetailActivity recreated = controller.get();
        assertEquals(2, ((ViewPager) ViewUtil.f(recreated, R.id.vp_wallpaper)).getCurrentItem());
        waitUntil(() -> "3 / ".equals(text(recreated, R.id.tv_wp_current_index)));
    }

    @Test
    public void downloadOpensThePlayStoreElseTheBrowserElseAToast() throws Exception {
        WpDetailActivity activity = Robolectric.buildActivity(WpDetailActivity.class,
                tapWallpaper(0, 0)).setup().get();
        ViewUtil.f(activity, R.id.btn_download).performClick();
        // The first album has a package name, so the first click starts an ACTION_VIEW market link
        // aimed at the store package.
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("com.android.vending", market.getPackage());
        assertEquals("market://details?id=com.example.wallpaper.spring" + REFERRER,
                market.getDataString());

        // With unresolved intents failing, neither the store link nor the web link resolves, so a
        // toast is shown.
        shadowOf(app).checkActivities(true);
        ViewUtil.f(activity, R.id.btn_download).performClick();
        assertEquals(app.getString(R.string.wpa_no_google_play_or_browser),
                ShadowToast.getTextOfLatestToast());
        Uri web = Uri.parse("https://play.google.com/store/apps/details?id="
                + "com.example.wallpaper.spring" + REFERRER);
        // Making only the web link resolvable makes the next click open it instead.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, web), new ResolveInfo());
        ViewUtil.f(activity, R.id.btn_download).performClick();
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void albumWithoutPackageOpensNothing() throws Exception {
        // The second album's package name is empty, so the download button starts nothing and
        // shows no toast.
        WpDetailActivity activity = Robolectric.buildActivity(WpDetailActivity.class,
                tapWallpaper(1, 0)).setup().get();
        ViewUtil.f(activity, R.id.btn_download).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void adIsRequestedUnlessPremium() throws Exception {
        Intent intent = tapWallpaper(0, 0);
        // Only create runs, so the ad view's state can be seen before and after the looper runs.
        Activity activity = Robolectric.buildActivity(WpDetailActivity.class, intent).create().get();
        View ad = ViewUtil.f(activity, R.id.ad_view);
        assertEquals(View.VISIBLE, ad.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        // With no ad server reachable, the ad load fails once the looper runs, and the view is
        // hidden.
        assertEquals(View.GONE, ad.getVisibility());  // no ad server: the load fails

        ThemeOperations.setPremiumUser(true);
        // With the premium flag set, the ad view is hidden as soon as the activity is created.
        activity = Robolectric.buildActivity(WpDetailActivity.class, intent).create().get();
        assertEquals(View.GONE, ViewUtil.f(activity, R.id.ad_view).getVisibility());
    }
}

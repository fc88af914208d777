/*
 * Shows one album's wallpapers full screen in a swipeable pager. The action bar carries a page
 * counter, and the screen also has a bottom banner ad and a download button that opens the album's
 * package in Google Play. goToActivity packs the album and the start index into the intent, and
 * onCreate reads them back. The page listener keeps mCurrentIndex in step with the pager, and
 * updateCurrentIndex writes the counter only once onCreateOptionsMenu has created its view. The
 * download path tries the Play Store app first, then a browser, then shows a toast.
 */
package cn.m15.demo.wpalbum.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.m15.demo.wpalbum.model.Wallpaper;
import cn.m15.demo.wpalbum.model.WpAlbumDetail;
import cn.m15.demo.wpalbum.utils.ImageUrlUtil;
import cn.m15.demo.wpalbum.utils.ViewUtil;

import com.gau.go.launcherex.theme.classic.ThemeOperations;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;
import com.vivid.launcher.theme.dewdrop.R;

import java.util.ArrayList;

public class WpDetailActivity extends BaseActivity implements View.OnClickListener {

    private static final String ARGS_WP_ALBUM = "wp_album";

    /**
     * Key used both for the intent extra and for the saved instance state, so the start index is
     * read under the same name from either source.
     */
    private static final String ARGS_CURRENT_INDEX = "current_index";

    private WpAlbumDetail mWpAlbum;

    /**
     * Zero-based position of the page on screen. It changes on every page selection and is saved
     * across recreation.
     */
    private int mCurrentIndex;

    private AdView mAdView;

    /**
     * 跳转到壁纸详细页面的方法
     *
     * @param activity  调起该activity的activity
     * @param curIndex  当前显示的壁纸的位置索引
     * @param wpAlbum   壁纸集对象
     */
    public static void goToActivity(Activity activity, int curIndex, WpAlbumDetail wpAlbum) {
        // Nothing is started unless both the album and its wallpaper list are present, and
        // onCreate builds the pager from that list without checking it again.
        if (wpAlbum != null && wpAlbum.mWallpapers != null) {
            Intent intent = new Intent(activity, WpDetailActivity.class);
            intent.putExtra(ARGS_CURRENT_INDEX, curIndex);
            intent.putExtra(ARGS_WP_ALBUM, wpAlbum);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置布局
        setContentView(R.layout.activity_wp_detail);

        // 获取intent中的参数
        Intent intent = getIntent();
        mWpAlbum = intent.getParcelableExtra(ARGS_WP_ALBUM);
        // On recreation the saved index takes precedence over the intent's, so after a rotation
        // the pager stays on the page last swiped to rather than the one first tapped.
        if (savedInstanceState == null) {
            mCurrentIndex = intent.getIntExtra(ARGS_CURRENT_INDEX, 0);
        } else {
            mCurrentIndex = savedInstanceState.getInt(ARGS_CURRENT_INDEX, 0);
        }

        // 获得布局中的控件并设置相关属性
        ViewUtil.f(this, R.id.btn_download).setOnClickListener(this);
        ViewPager viewPager = ViewUtil.f(this, R.id.vp_wallpaper);
        viewPager.setAdapter(new WpPagerAdapter(this, mWpAlbum.mWallpapers));
        // The page listener is attached only after this jump, so the jump does not pass through
        // onPageSelected. The counter picks up this index when onCreateOptionsMenu calls
        // updateCurrentIndex.
        viewPager.setCurrentItem(mCurrentIndex);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Stored before updateCurrentIndex runs, because that method reads the field to
                // build the counter text.
                mCurrentIndex = position;
                updateCurrentIndex();
            }
        });

        // 加载Ad
        loadBottomAd();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // 保存当前显示的页数
        outState.putInt(ARGS_CURRENT_INDEX, mCurrentIndex);
    }

    /**
     * Premium users get no ad request at all. For everyone else, a failed load hides the banner,
     * but only while the activity is still available.
     */
    private void loadBottomAd() {
        mAdView = ViewUtil.f(this, R.id.ad_view);
        if (ThemeOperations.isPremiumUser(this)) {
            mAdView.setVisibility(View.GONE);  // 付费用户不显示广告
        } else {
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (BaseActivity.isAvailable(WpDetailActivity.this)) {
                        mAdView.setVisibility(View.GONE);
                    }
                }
            });
            mAdView.loadAd(new AdRequest.Builder().build());
        }
    }

    @Override
    protected void onDestroy() {
        // The field stays null only if onCreate never reached loadBottomAd. The ad view is
        // destroyed before the superclass tears the activity down.
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    private static class WpPagerAdapter extends PagerAdapter {

        private Context mContext;

        private ArrayList<Wallpaper> mWallpaperList;

        public WpPagerAdapter(Context ctx, ArrayList<Wallpaper> wallpapers) {
            // Holds the application context rather than the activity, so the adapter and its image
            // loads keep no reference to the activity.
            mContext = ctx.getApplicationContext();
            mWallpaperList = wallpapers;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final Wallpaper wallpaper = mWallpaperList.get(position);
            final ImageView imageView = (ImageView) LayoutInflater.from(mContext).inflate(
                    R.layout.item_wpa_pager_wallpaper, container, false);
            // The image view has no size right after inflation, so loading waits for the first
            // layout pass, when width and height are known.
            imageView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Removed first, so the image load runs once per page view and not on
                            // every later layout pass.
                            ViewUtil.removeGlobalOnLayoutListener(imageView, this);

                            int width = imageView.getWidth(), height = imageView.getHeight();
                            // A view that was laid out at zero width or height gets no image
                            // request.
                            if (width > 0 && height > 0) {
                                // The thumbnail is requested at the view's width, then resized and
                                // center-cropped to fill the page exactly.
                                Picasso.with(mContext)
                                        .load(ImageUrlUtil.getThumb(wallpaper.mSource, width))
                                        .resize(width, height)
                                        .centerCrop()
                                        .into(imageView);
                            }
                        }
                    }
            );
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // A null wallpaper list counts as an empty pager.
            return mWallpaperList == null ? 0 : mWallpaperList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its own ImageView, as returned by instantiateItem.
            return view == object;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_wpa_wp_detail, menu);

        // 设置ActionView
        View actionView = LayoutInflater.from(this).inflate(R.layout.menu_wpa_wp_detail, null);
        TextView tvWpAmount = ViewUtil.f(actionView, R.id.tv_wp_amount);
        // Total number of wallpapers in the album; the current page number goes in a separate
        // view.
        tvWpAmount.setText(String.valueOf(mWpAlbum.mWallpapers.size()));
        mCurrentIndexTv = ViewUtil.f(actionView, R.id.tv_wp_current_index);
        // The counter view exists only from here on, so it is filled now rather than waiting for
        // the next page change.
        updateCurrentIndex(); // 首先更新当前壁纸页数的显示
        MenuItemCompat.setActionView(menu.findItem(R.id.menu_wp_detail), actionView);

        return true;
    }

    private TextView mCurrentIndexTv;

    private void updateCurrentIndex() {
        if (mCurrentIndexTv != null) {
            // Shows a 1-based page number that is never below 1. For example, index 0 gives "1 / "
            // and index 4 gives "5 / ".
            int currentPosition = Math.max(1, mCurrentIndex + 1);
            mCurrentIndexTv.setText(String.format("%d / ", currentPosition));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_download:
                goToGooglePlay(this, mWpAlbum.mPackageName);
                break;
        }
    }

    /**
     * Encoded referrer query parameter that is appended to both the store-app link and the web
     * link.
     */
    private static final String GP_REFERRER =
            "&referrer=utm_source%3Dcom.vivid.launcher_theme%26utm_medium%3D"
                    + "Hyperlink%26utm_campaign%3Dcom.vivid.launcher_theme";

    /**
     * 跳转到GooglePlay市场
     */
    private static void goToGooglePlay(Context ctx, String packageName) {
        if (ctx == null || TextUtils.isEmpty(packageName))
            return;

        // The package name goes into the id query parameter, and the referrer string follows it as
        // a further parameter.
        Uri uri = Uri.parse("market://details?id=" + packageName + GP_REFERRER);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Restricts the intent to the Play Store app, so a missing store raises
        // ActivityNotFoundException instead of opening some other handler.
        intent.setPackage("com.android.vending");
        // From an activity, the store screen is not kept in history once the user leaves it. A
        // non-activity context needs NEW_TASK to start an activity at all.
        if (ctx instanceof Activity) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // 未找到GooglePlay，使用浏览器打开。
            gotoGooglePlayBrowser(ctx, packageName);
        }
    }

    /**
     * 用浏览器访问Google play
     */
    private static void gotoGooglePlayBrowser(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return;
        }

        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id="
                + packageName + GP_REFERRER);
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK is always set here, since this method may receive a context that is not an
        // activity.
        viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(viewIntent);
        } catch (ActivityNotFoundException e) {
            // Reached only when neither the Play Store app nor any browser can handle the link.
            String message = context.getString(R.string.wpa_no_google_play_or_browser);
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }
}

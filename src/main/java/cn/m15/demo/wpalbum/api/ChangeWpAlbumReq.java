/*
 * Fetches one wallpaper album over HTTP and hands the result to listeners on the main thread.
 * Callers build it with a result listener and an error listener, set the parameters, then call
 * execute. execute checks connectivity, builds the query URL from the server-address resource, and
 * downloads on a new background thread. Every outcome, including the no-connection error, is
 * posted through a main-looper Handler to deliver. deliver drops the outcome once cancel has been
 * called, and otherwise passes the raw text to a ParseJsonResponseListener that parses it into a
 * WpAlbumDetail.
 */
package cn.m15.demo.wpalbum.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import cn.m15.demo.wpalbum.api.base.ApiError;
import cn.m15.demo.wpalbum.api.base.ParseJsonResponseListener;
import cn.m15.demo.wpalbum.model.WpAlbumDetail;

import com.vivid.launcher.theme.dewdrop.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * 切换壁纸集的请求：在后台线程请求服务器，在主线程回调结果或错误
 */
public class ChangeWpAlbumReq {

    private static final String TAG = "ChangeWpAlbumReq";

    /**
     * 请求的参数，服务器返回mLastId之后的壁纸集
     */
    public static class Params {

        /**
         * Sent as req_count; left unset it is 0.
         */
        public int mReqCount;

        /**
         * Sent as last_id; left unset it is 0.
         */
        public int mLastId;
    }

    private Context mContext;

    /**
     * Bound to the main looper, so deliver's callbacks run on the main thread whichever thread
     * posts them.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private ParseJsonResponseListener<WpAlbumDetail> mListener;

    private Params mParams;

    private boolean mCanceled;

    public ChangeWpAlbumReq(Context context,
                            ParseJsonResponseListener.ResultListener<WpAlbumDetail> resultListener,
                            ParseJsonResponseListener.ApiErrorListener errorListener) {
        // The application context is kept so that a background request holds no reference to an
        // Activity.
        mContext = context.getApplicationContext();
        // The anonymous subclass supplies only the parse step. A JSONException from WpAlbumDetail,
        // such as a missing id or wallpapers key, is reported as REQUEST_FAILED.
        mListener = new ParseJsonResponseListener<WpAlbumDetail>(TAG, resultListener,
                errorListener) {
            @Override
            protected WpAlbumDetail parse(JSONObject json) throws JSONException {
                return new WpAlbumDetail(json);
            }
        };
    }

    /**
     * Returns this so it chains with execute. It must come first, because execute reads mParams
     * without a null check.
     */
    public ChangeWpAlbumReq setRequestParams(Params params) {
        mParams = params;
        return this;
    }

    public void execute() {
        if (!isConnected()) {
            // The error is posted rather than called directly, so the callback never runs inside
            // execute, and a cancel made right after execute still suppresses it.
            deliver(null, ApiError.NO_CONNECTION);
            return;
        }
        // For example, with mLastId 101 and mReqCount 1 this gives the resource's address followed
        // by /album?last_id=101&req_count=1.
        final String url = mContext.getString(R.string.wpa_server_url) + "/album?last_id="
                + mParams.mLastId + "&req_count=" + mParams.mReqCount;
        // A plain thread is started for each call. Cancelling does not stop it; only the posted
        // callback is skipped.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // download gives null for any failure, so REQUEST_FAILED is the code used when no
                // body arrives.
                deliver(download(url), ApiError.REQUEST_FAILED);
            }
        }).start();
    }

    /**
     * 取消之后不再回调
     */
    public void cancel() {
        // The flag is read only when a posted callback runs, so a result already queued but not
        // yet run is dropped too.
        mCanceled = true;
    }

    private boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network.
        return info != null && info.isConnected();
    }

    /**
     * 在主线程回调：response为null时回调errorCode对应的错误
     */
    private void deliver(final String response, final int errorCode) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The flag is checked when the callback runs, not when it is posted, so a cancel
                // that falls between the two still takes effect.
                if (mCanceled) {
                    return;
                }
                if (response != null) {
                    mListener.onResponse(response);
                } else {
                    mListener.onError(new ApiError(errorCode));
                }
            }
        });
    }

    /**
     * 返回响应的内容，失败时返回null
     */
    private static String download(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Any status other than 200 gives null without the body being read.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                // The \A delimiter matches only at the start of input, so the single token is the
                // whole stream.
                Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")
                        .useDelimiter("\\A");
                // An empty body gives "", which then fails in new JSONObject and is reported as
                // REQUEST_FAILED.
                return scanner.hasNext() ? scanner.next() : "";
            } finally {
                // Runs on every path, including the early null return for a non-200 status.
                connection.disconnect();
            }
        } catch (IOException e) {
            // This covers a malformed URL and failures to connect or to read the status.
            return null;
        }
    }
}

/*
 * Loads a wallpaper album and shows it as a grid, with a header holding the cover image and
 * description above the album's wallpapers, plus a button that asks for a different album. Each
 * request goes through ChangeWpAlbumReq with mReqParams. Every non-null result stores the album's
 * id as the last id and increments the request count, and both values go into the next request. A
 * request count of zero means no album has loaded yet: the progress bar is shown, and a failure
 * reveals only the refresh button. The album, count and last id are saved across recreation, and
 * tapping a wallpaper opens WpDetailActivity at that index.
 */
package cn.m15.demo.wpalbum.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.m15.demo.wpalbum.activity.BaseActivity;
import cn.m15.demo.wpalbum.activity.WpDetailActivity;
import cn.m15.demo.wpalbum.api.ChangeWpAlbumReq;
import cn.m15.demo.wpalbum.api.base.ApiError;
import cn.m15.demo.wpalbum.api.base.ParseJsonResponseListener;
import cn.m15.demo.wpalbum.model.Wallpaper;
import cn.m15.demo.wpalbum.model.WpAlbumDetail;
import cn.m15.demo.wpalbum.utils.ImageUrlUtil;
import cn.m15.demo.wpalbum.utils.ViewUtil;
import cn.m15.demo.wpalbum.views.HeaderGridView;

import com.squareup.picasso.Picasso;
import com.vivid.launcher.theme.dewdrop.R;

import java.util.ArrayList;

/**
 * 壁纸集详情的Fragment
 */
public class WpAlbumDetailFragment extends Fragment implements
        ParseJsonResponseListener.ResultListener<WpAlbumDetail>,
        ParseJsonResponseListener.ApiErrorListener, View.OnClickListener,
        AdapterView.OnItemClickListener {

    private static final String ARGS_WP_ALBUM = "wp_album";

    private static final String ARGS_REQ_COUNT = "req_count";

    private static final String ARGS_LAST_ID = "last_id";

    private ProgressBar mProgressBar;

    private HeaderGridView mGridView;

    private ImageView mCoverIv;

    private TextView mDescTv;

    private WpAlbumDetail mWpAlbum;

    private ListAdapter mListAdapter;

    private ChangeWpAlbumReq mChangeWpAlbumReq;

    /**
     * Shared request state: mReqCount counts albums received, and mLastId holds the id of the
     * album currently shown. Both are sent with every request.
     */
    private ChangeWpAlbumReq.Params mReqParams;

    private ImageView mRefreshBtn;

    private ProgressDialog mRefreshingDialog;

    /**
     * Cover size computed once in initHeadView and reused for every cover load.
     */
    private int mCoverWidth, mCoverHeight;

    /**
     * Created on the first no-connection error and reused for every later one.
     */
    private AlertDialog mNoConnectionDialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wp_album_detail, container, false);

        // 初始化控件
        mProgressBar = ViewUtil.f(rootView, R.id.progressbar);
        mGridView = ViewUtil.f(rootView, R.id.lv_wp_album);

        // 初始化ChangeWpAlbum请求的参数对象
        mReqParams = new ChangeWpAlbumReq.Params();

        // 初始化HeaderGridView
        initHeadView();

        // 初始化ListView
        mGridView.setOnItemClickListener(this);
        mListAdapter = new ListAdapter(getActivity());
        mGridView.setAdapter(mListAdapter);

        // 初始化刷新按钮
        mRefreshBtn = ViewUtil.f(rootView, R.id.iv_change_wp_album);
        mRefreshBtn.setOnClickListener(this);

        // 检测上次旋转保留的数据
        if (savedInstanceState == null) {
            mProgressBar.setVisibility(View.VISIBLE);
            mGridView.setVisibility(View.GONE);
            mRefreshBtn.setVisibility(View.GONE);
            requestChangeWpAlbum();
        } else {
            mProgressBar.setVisibility(View.GONE);
            mGridView.setVisibility(View.VISIBLE);
            mRefreshBtn.setVisibility(View.VISIBLE);
            mReqParams.mReqCount = savedInstanceState.getInt(ARGS_REQ_COUNT, 0);
            mReqParams.mLastId = savedInstanceState.getInt(ARGS_LAST_ID, 0);
            mWpAlbum = savedInstanceState.getParcelable(ARGS_WP_ALBUM);
            setWpAlbum();
        }
        return rootView;
    }

    private void initHeadView() {
        // The cover spans the full screen width at half that height: a 1080-pixel-wide screen
        // gives a 1080 by 540 cover.
        mCoverWidth = getResources().getDisplayMetrics().widthPixels;
        mCoverHeight = getImageHeight(mCoverWidth);
        View headerView = LayoutInflater.from(getActivity()).inflate(
                R.layout.item_wpa_wp_album_header, mGridView, false);

        View coverLayout = ViewUtil.f(headerView, R.id.fl_wp_album_cover);
        // The size is written into the cover container's layout params before the header is added,
        // so the header is laid out at the computed size.
        coverLayout.getLayoutParams().width = mCoverWidth;
        coverLayout.getLayoutParams().height = mCoverHeight;

        mCoverIv = ViewUtil.f(headerView, R.id.iv_wp_album_cover);
        mDescTv = ViewUtil.f(headerView, R.id.tv_wp_album_desc);

        mGridView.addHeaderView(headerView);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the album together with the count and last id, so a restored fragment's next
        // refresh continues from the same album.
        outState.putParcelable(ARGS_WP_ALBUM, mWpAlbum);
        outState.putInt(ARGS_REQ_COUNT, mReqParams.mReqCount);
        outState.putInt(ARGS_LAST_ID, mReqParams.mLastId);
    }

    private void requestChangeWpAlbum() {
        // A new request object is built for every call, and the field keeps only the latest, so
        // cancelRequest acts on that one. The fragment serves as both the result listener and the
        // error listener.
        mChangeWpAlbumReq = new ChangeWpAlbumReq(getActivity(), this, this);
        mChangeWpAlbumReq.setRequestParams(mReqParams).execute();
    }

    @Override
    public void onResult(WpAlbumDetail result) {
        // Results that arrive after the activity is no longer available are dropped without
        // touching any view.
        if (BaseActivity.isAvailable((BaseActivity) getActivity())) {
            // 进度条的处理
            onRequestFinished();

            // 切换壁纸集
            if (result != null) {
                mWpAlbum = result;
                setWpAlbum();

                // 更新请求的参数
                mReqParams.mLastId = result.mId;

                // 更新请求次数
                mReqParams.mReqCount++;
            } else if (mReqParams.mReqCount == 0) {
                mProgressBar.setVisibility(View.GONE);
                mRefreshBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onError(String tag, ApiError error) {
        if (BaseActivity.isAvailable((BaseActivity) getActivity())) {
            // 进度条的处理
            onRequestFinished();
            // Same first-load rule as in onResult: hide the progress bar and offer the refresh
            // button, while the grid stays hidden.
            if (mReqParams.mReqCount == 0) {
                mProgressBar.setVisibility(View.GONE);
                mRefreshBtn.setVisibility(View.VISIBLE);
            }
            // 提示错误
            if (error.mErrorCode == ApiError.NO_CONNECTION) {
                if (mNoConnectionDialog == null) {
                    initNoConnectionDialog();
                }
                mNoConnectionDialog.show();
            } else {
                Toast.makeText(getActivity(), R.string.wpa_request_failed,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * ChangeWpAlbum请求结束之后的处理
     */
    private void onRequestFinished() {
        // Re-enables the button that onClick disabled. Dismissing the dialog also runs its dismiss
        // listener, which calls cancelRequest.
        mRefreshBtn.setEnabled(true);
        if (mRefreshingDialog != null && mRefreshingDialog.isShowing()) {
            mRefreshingDialog.dismiss();
        }
    }

    /**
     * 根据获取到的壁纸集信息设置信息
     */
    private void setWpAlbum() {
        // Does nothing while no album has loaded, for example when state was saved before the
        // first result arrived.
        if (mWpAlbum != null) {
            // 描述
            if (!TextUtils.isEmpty(mWpAlbum.mDetail)) {
                mDescTv.setText(mWpAlbum.mDetail);
                mDescTv.setVisibility(View.VISIBLE);
            } else {
                mDescTv.setVisibility(View.GONE);
            }
            // 封面
            Picasso.with(getActivity())
                    .load(ImageUrlUtil.getThumb(mWpAlbum.mCover, mCoverWidth))
                    .resize(mCoverWidth, mCoverHeight)
                    .centerCrop()
                    .into(mCoverIv);
            // includes wallpapers scroll to top
            mGridView.smoothScrollToPosition(0);
            // Both branches hand over the new wallpaper list. Only the first load also swaps the
            // progress bar for the grid and the refresh button.
            if (mReqParams.mReqCount == 0) {
                mListAdapter.setWallpapers(mWpAlbum.mWallpapers);
                mProgressBar.setVisibility(View.GONE);
                mGridView.setVisibility(View.VISIBLE);
                mRefreshBtn.setVisibility(View.VISIBLE);
            } else {
                mListAdapter.setWallpapers(mWpAlbum.mWallpapers);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_change_wp_album:
                // 刷新
                mRefreshBtn.setEnabled(false);
                if (mRefreshingDialog == null) {
                    initRefreshDialog();
                }
                mRefreshingDialog.show();
                requestChangeWpAlbum();
                break;
        }
    }

    private void initRefreshDialog() {
        mRefreshingDialog = new ProgressDialog(getActivity());
        mRefreshingDialog.setMessage(getString(R.string.wpa_loading));
        mRefreshingDialog.setCancelable(false);
        mRefreshingDialog.setCanceledOnTouchOutside(false);
        mRefreshingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mRefreshBtn.setEnabled(true);
                cancelRequest();
            }
        });
    }

    private void initNoConnectionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.wpa_dialog_no_connection_title)
                .setMessage(R.string.wpa_dialog_no_connection_message)
                .setNegativeButton(R.string.wpa_cancel, null)
                .setPositiveButton(R.string.wpa_set,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                goToWifiSetting();
                            }
                        });
        mNoConnectionDialog = builder.create();
        // Only the two buttons close the dialog; back and outside touches are ignored.
        mNoConnectionDialog.setCancelable(false);
        mNoConnectionDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onDestroyView() {
        // Cancelled before the views go so no callback arrives for a destroyed view hierarchy;
        // the dialogs go with the views so that their windows don't outlive the activity.
        cancelRequest();
        if (mRefreshingDialog != null) {
            mRefreshingDialog.dismiss();
        }
        if (mNoConnectionDialog != null) {
            mNoConnectionDialog.dismiss();
        }
        super.onDestroyView();
    }

    private void cancelRequest() {
        if (mChangeWpAlbumReq != null) {
            mChangeWpAlbumReq.cancel();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 减去HeaderGridView头部所占的位置
        WpDetailActivity.goToActivity(getActivity(), position - 2, mWpAlbum);
    }

    private void goToWifiSetting() {
        // Each fallback runs only when the previous startActivity throws. Catching Exception
        // covers ActivityNotFoundException as well as any other failure to start.
        try {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivity(intent);
        } catch (Exception e) {
            // 某些机型可能不支持ACTION_WIFI_SETTINGS
            try {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                startActivity(intent);
            } catch (Exception e2) {
                // 不能跳转到设置界面
                Toast.makeText(getActivity(), R.string.wpa_connect_network_manually,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static class ListAdapter extends BaseAdapter {

        private Context mContext;

        private ArrayList<Wallpaper> mWallpapers;

        /**
         * All grid cells share one size, so it is computed once per adapter.
         */
        private int mImgWidth, mImgHeight;

        public ListAdapter(Context context) {
            mContext = context;
            Resources resources = context.getResources();
            // Two images fit side by side after removing the spacing dimension. For example, a
            // 1080-pixel screen with 12 pixels of spacing gives 534 wide and 267 high.
            mImgWidth = (resources.getDisplayMetrics().widthPixels -
                    resources.getDimensionPixelSize(R.dimen.wpa_image_space_in_list)) / 2;
            mImgHeight = getImageHeight(mImgWidth);
        }

        public void setWallpapers(ArrayList<Wallpaper> wallpapers) {
            mWallpapers = wallpapers;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            // A new cell gets its fixed size and caches its ImageView in the tag. A recycled cell
            // already has both, so it only receives a new image.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_wpa_wallpaper,
                        parent, false);
                convertView.getLayoutParams().width = mImgWidth;
                convertView.getLayoutParams().height = mImgHeight;
                convertView.requestLayout();

                imageView = ViewUtil.f(convertView, R.id.iv_wallpaper);
                convertView.setTag(imageView);
            } else {
                imageView = (ImageView) convertView.getTag();
            }

            Wallpaper wallpaper = getItem(position);
            if (wallpaper != null) {
                // Picasso loads into the same ImageView when a cell is recycled, so the cell shows
                // the image for its current position.
                Picasso.with(mContext)
                        .load(ImageUrlUtil.getThumb(wallpaper.mSource, mImgWidth))
                        .resize(mImgWidth, mImgHeight)
                        .centerCrop()
                        .into(imageView);
            }
            return convertView;
        }

        @Override
        public int getCount() {
            // The grid stays empty until setWallpapers supplies a list.
            return mWallpapers == null ? 0 : mWallpapers.size();
        }

        @Override
        public Wallpaper getItem(int position) {
            return mWallpapers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are simply positions, since the wallpapers carry no other id used here.
            return position;
        }
    }

    public static int getImageHeight(int imgWidth) {
        // Half the width, rounded to the nearest pixel with halves rounding up: 535 gives 268 and
        // 534 gives 267.
        return Math.round(imgWidth / 2f);
    }

}

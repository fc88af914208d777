/*
 * Shows the album detail screen by placing its fragment straight into the window's content area,
 * with no layout of its own.
 */
package cn.m15.demo.wpalbum.activity;

import android.os.Bundle;

import cn.m15.demo.wpalbum.fragment.WpAlbumDetailFragment;

/**
 * 启动页：显示壁纸集详情的Fragment
 */
public class WpAlbumDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 旋转后Fragment由FragmentManager恢复
        if (savedInstanceState == null) {
            // Adding it again on a restore would stack a second fragment over the restored one.
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new WpAlbumDetailFragment()).commit();
        }
    }
}

/*
 * Base class for the app's activities, giving callers one null-tolerant check to make before they
 * use an activity from a callback.
 */
package cn.m15.demo.wpalbum.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * 所有Activity的基类
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * 判断Activity是否仍然可用（未结束也未销毁）
     */
    public static boolean isAvailable(BaseActivity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}

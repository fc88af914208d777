/*
 * View lookups that return the caller's expected view type without a cast at the call site, plus a
 * layout-listener removal helper.
 */
package cn.m15.demo.wpalbum.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * View相关的工具方法
 */
public class ViewUtil {

    /**
     * findViewById，返回调用者需要的类型
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T f(Activity activity, int id) {
        // Because of type erasure, a view of the wrong type fails with ClassCastException at the
        // caller's assignment, not here. An unknown id returns null.
        return (T) activity.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T f(View view, int id) {
        return (T) view.findViewById(id);
    }

    public static void removeGlobalOnLayoutListener(View view,
            ViewTreeObserver.OnGlobalLayoutListener listener) {
        // removeOnGlobalLayoutListener exists from API 16 on; the caller must pass the same
        // listener instance it added.
        view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }
}

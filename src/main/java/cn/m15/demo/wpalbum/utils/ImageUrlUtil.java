/*
 * Adds a w width parameter to an image address, joining with ? or & depending on whether a query
 * is already there.
 */
package cn.m15.demo.wpalbum.utils;

/**
 * 图片地址的工具方法
 */
public class ImageUrlUtil {

    /**
     * 指定宽度的缩略图地址，由图片服务器按参数w缩放
     */
    public static String getThumb(String url, int width) {
        // For example, a.png with 540 gives a.png?w=540, and a.png?x=1 with 540 gives
        // a.png?x=1&w=540.
        return url + (url.contains("?") ? "&" : "?") + "w=" + width;
    }
}

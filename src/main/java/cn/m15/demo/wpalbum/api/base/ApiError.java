/*
 * Wraps a numeric failure code for error listeners; the two constants are the codes the request
 * code passes.
 */
package cn.m15.demo.wpalbum.api.base;

/**
 * 请求失败的原因
 */
public class ApiError {

    /**
     * 连接、HTTP或JSON解析失败
     */
    public static final int REQUEST_FAILED = 2000;

    /**
     * 没有网络连接
     */
    public static final int NO_CONNECTION = 2005;

    public int mErrorCode;

    public ApiError(int errorCode) {
        mErrorCode = errorCode;
    }
}

/*
 * Turns a raw response string into a typed result. onResponse builds a JSONObject and hands it to
 * the subclass's parse. Success goes to the ResultListener. Any JSONException, whether from
 * malformed text or from parse, becomes an ApiError with REQUEST_FAILED sent through onError.
 * onError forwards the error with the tag, so one error listener can tell apart the requests it
 * serves.
 */
package cn.m15.demo.wpalbum.api.base;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 把服务器返回的JSON解析为结果，或者解析为ApiError，交给对应的Listener
 */
public abstract class ParseJsonResponseListener<T> {

    public interface ResultListener<T> {
        void onResult(T result);
    }

    public interface ApiErrorListener {
        void onError(String tag, ApiError error);
    }

    private String mTag;

    private ResultListener<T> mResultListener;

    private ApiErrorListener mErrorListener;

    public ParseJsonResponseListener(String tag, ResultListener<T> resultListener,
                                     ApiErrorListener errorListener) {
        mTag = tag;
        mResultListener = resultListener;
        mErrorListener = errorListener;
    }

    public void onResponse(String response) {
        T result;
        try {
            // Both invalid text, such as "" or an array, and a JSONException thrown by parse land
            // in the catch.
            result = parse(new JSONObject(response));
        } catch (JSONException e) {
            onError(new ApiError(ApiError.REQUEST_FAILED));
            return;
        }
        mResultListener.onResult(result);
    }

    public void onError(ApiError error) {
        mErrorListener.onError(mTag, error);
    }

    /**
     * Implementations throw JSONException for required data that is missing, which onResponse
     * turns into an error.
     */
    protected abstract T parse(JSONObject json) throws JSONException;
}

/*
 * Base class whose callbacks subclasses override. Its send methods are called on the worker thread
 * and post each event to the main looper, so callbacks run on the UI thread in the order they were
 * posted. The success and failure overloads delegate from the most detailed form down to the
 * simplest, so a subclass can override whichever level it needs.
 */
package cn.weldatec.network;

import android.os.Handler;
import android.os.Looper;

import org.apache.http.Header;

/**
 * 请求结果回调。所有回调都在主线程执行，顺序为 onStart、onSuccess 或 onFailure、onFinish。
 */
public class AsyncHttpResponseHandler {

    private final Handler handler;

    public AsyncHttpResponseHandler() {
        // Always bound to the main looper, so the handler may be constructed on any thread.
        handler = new Handler(Looper.getMainLooper());
    }

    public void onStart() {
    }

    public void onFinish() {
    }

    public void onSuccess(String content) {
    }

    public void onSuccess(int statusCode, String content) {
        onSuccess(content);
    }

    /**
     * 成功回调，url 为本次请求的地址。
     */
    public void onSuccess(int statusCode, Header[] headers, String content, String url) {
        // The default delegation drops headers and url. Override this overload to read them.
        onSuccess(statusCode, content);
    }

    public void onFailure(Throwable error) {
    }

    /**
     * content is the error body text. It is null when the request threw before a response was
     * read.
     */
    public void onFailure(Throwable error, String content) {
        onFailure(error);
    }

    protected void sendStartMessage() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onStart();
            }
        });
    }

    protected void sendFinishMessage() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onFinish();
            }
        });
    }

    protected void sendSuccessMessage(final int statusCode, final Header[] headers,
                                      final String content, final String url) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onSuccess(statusCode, headers, content, url);
            }
        });
    }

    protected void sendFailureMessage(final Throwable error, final String content) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onFailure(error, content);
            }
        });
    }
}

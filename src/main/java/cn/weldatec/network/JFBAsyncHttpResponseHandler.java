/*
 * Logs each reply body, then turns a 200 reply into a BaseDTO passed to onSuccess(BaseDTO).
 * Subclasses pick the result type through getParseClazz or getParseType. Parse errors and non-200
 * replies are reported as failures with a localized message.
 */
package cn.weldatec.network;

import android.util.Log;

import cn.weldatec.JFBApplication;
import cn.weldatec.R;
import cn.weldatec.network.entity.dto.BaseDTO;

import com.google.gson.Gson;

import java.lang.reflect.Type;

import org.apache.http.Header;
import org.apache.http.HttpStatus;

public class JFBAsyncHttpResponseHandler extends AsyncHttpResponseHandler {

    public Class<?> getParseClazz() {
        return null;
    }

    public Type getParseType() {
        return null;
    }

    /**
     * Fired when the request succeeded, override to handle in your own code
     *
     * @param respObject
     */
    public void onSuccess(BaseDTO respObject) {
    }


    @Override
    public void onFailure(Throwable error, String content) {
        error.printStackTrace();
        super.onFailure(error, content);
    }

    @Override
    public void onSuccess(String content) {
        super.onSuccess(content);
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    /**
     * Fired when a request returns successfully; parses the response
     * text into a BaseDTO and passes it to onSuccess(BaseDTO)
     */
    @Override
    public void onSuccess(int statusCode, Header[] headers, String content, String url) {
        super.onSuccess(statusCode, content);
        /* 分段打印日志 */
        String tag = JFBHttpClient.TAG;

        // 显示日志的最大字符
        int logcatSize = 1024 * 4 - 40;

        int n = 0;
        if (content != null) {
        	// The body is logged in pieces of at most 4056 characters; a 9000-character body gives
        	// n = 2 and the ranges [0,4055), [4055,8111) and [8111,9000).
        	n = content.length() / logcatSize;
	        for (int i = 0; i <= n; i++) {
	            int st = i == 0 ? 0 : (i * logcatSize - 1);
	            int en = i == n ? content.length() : ((i + 1) * logcatSize - 1);
	            String str = content.substring(st, en);
	            Log.i(tag, str + "");
	        }
        }

        JFBApplication app = JFBApplication.getInstance();
        if (statusCode == HttpStatus.SC_OK) {
            Gson gson = getGson();
            try {
            	String trimmed = content == null ? content : content.trim();
                // The first pass reads only the common BaseDTO fields; the full reply type is
                // parsed only when isSucceeded is true, so a failed reply reaches onSuccess as a
                // plain BaseDTO.
                BaseDTO baseDto = gson.fromJson(trimmed, BaseDTO.class);
                if (baseDto.isSucceeded()) {
                    // A Class is a Type, so getParseClazz takes priority whenever it is non-null.
                    Type t = getParseClazz() == null ? getParseType() : getParseClazz();
                    baseDto = gson.fromJson(trimmed, t);
                }
                onSuccess(baseDto);
            } catch (Exception e) {
                // Any exception from parsing or from onSuccess itself is reported as a data error
                // instead of propagating.
                sendFailureMessage(e, app.getString(R.string.data_error));
            }
        } else {
            String errorMsg = app.getString(R.string.unknown_error);
            // A non-200 reply carries the body as the Throwable message.
            sendFailureMessage(new Throwable(content), errorMsg);
        }
    }

    public Gson getGson() {
        return JFBApplication.getInstance().getGson();
    }

}

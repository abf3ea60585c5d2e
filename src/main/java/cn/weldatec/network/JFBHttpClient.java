/*
 * Lazily creates one shared instance that owns a single AsyncHttpClient with a
 * PersistentCookieStore bound to the app context. The static post methods build the URL from the
 * secure or plain base plus the params' "method" entry, then send the params with the handler.
 * BASE_URL and SECURE_BASE_URL can be reassigned and start on the staging addresses.
 */
package cn.weldatec.network;

import android.util.Log;

import cn.weldatec.JFBApplication;
import cn.weldatec.ui.activity.LaunchActivity;

public class JFBHttpClient {
    public static final String BASE_URL_Test = "http://api.staging.example?method=";
    public static final String SECURE_BASE_URL_Test = "https://api.staging.example?method=";
    public static final String BASE_URL_Work = "http://api.production.example?method=";
    public static final String SECURE_BASE_URL_Work = "https://api.production.example?method=";

    public static String SECURE_BASE_URL = SECURE_BASE_URL_Test;
    public static String BASE_URL = BASE_URL_Test;

    public static final String TAG = "JFBHttpClient";

    private static JFBHttpClient instance;
    private AsyncHttpClient client;

    private JFBHttpClient() {
        client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(JFBApplication.getAppContext()));
    }

    /**
     * The class-level lock is shared with post and postInBackground, so only one instance is ever
     * created.
     */
    public synchronized static JFBHttpClient getInstance() {
        if (instance == null) {
            instance = new JFBHttpClient();
        }
        return instance;
    }

    public static synchronized void post(boolean isSecure, RequestParams params,
                                         JFBAsyncHttpResponseHandler responseHandler) {
        // Ties the request to the current activity, which lets cancelAllRequests cancel it.
        getInstance().client.post(JFBApplication.getInstance().getCurrentActivity(),
                getAbsoluteUrl(isSecure, params), params, responseHandler);
    }


    public static synchronized void postInBackground(boolean isSecure, RequestParams params,
                                         JFBAsyncHttpResponseHandler responseHandler) {
        // Uses the application as the context, so cancelAllRequests, which cancels by the current
        // activity, does not match these requests.
        getInstance().client.post(JFBApplication.getInstance(),
                getAbsoluteUrl(isSecure, params), params, responseHandler);
    }

    public static void cancelAllRequests() {
        // Does nothing while LaunchActivity is in front; otherwise it cancels that activity's
        // requests and allows them to be interrupted.
        if (!(JFBApplication.getInstance().getCurrentActivity() instanceof LaunchActivity))
            getInstance().client.cancelRequests(JFBApplication.getInstance().getCurrentActivity(), true);
    }

    private static String getAbsoluteUrl(boolean isSecure, RequestParams params) {
        String method = params.urlParams.get("method");
        String absPathUrl;

        if (isSecure) {
            absPathUrl = SECURE_BASE_URL + method;
        } else {
            absPathUrl = BASE_URL + method;
        }

        // allUrl is built only for the log; the returned URL holds only the method, and the params
        // go to the client separately.
        String allUrl = absPathUrl + "&" + params.toString();

        /* 分段打印日志 */
        String tag = JFBHttpClient.TAG;
        // 显示日志的最大字符
        int logcatSize = 1024 * 4 - 40;

        int n = allUrl.length() / logcatSize;
        for (int i = 0; i <= n; i++) {
            int st = i == 0 ? 0 : (i * logcatSize - 1);
            int en = i == n ? allUrl.length() : ((i + 1) * logcatSize - 1);
            String str = allUrl.substring(st, en);
            Log.i(tag, str + "");
        }
        return absPathUrl;
    }

}

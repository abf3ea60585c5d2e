/*
 * Sends POST requests on a fixed pool of three daemon threads and reports through an
 * AsyncHttpResponseHandler, which posts each callback to the main thread. post wraps the call in
 * an AsyncHttpRequest, files a weak reference to it under the caller's Context so cancelRequests
 * can find it, and submits it to the pool. Each run builds a form-encoded or multipart body and
 * attaches matching cookies from the optional CookieStore. It stores any Set-Cookie headers back
 * into that store and reads the body as text in the response charset. Only status 200 is reported
 * as success.
 */
package cn.weldatec.network;

import android.content.Context;

import cn.weldatec.utils.Utils;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpResponseException;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicHeader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * 异步 HTTP 客户端：POST 请求在小线程池里执行，结果交给 AsyncHttpResponseHandler 在主线程回调。
 * 设置了 CookieStore 时，请求带上匹配的 cookie，响应的 Set-Cookie 存回其中。
 */
public class AsyncHttpClient {
    private static final int DEFAULT_MAX_THREADS = 3;
    /**
     * 10,000 ms, used as both the connect timeout and the read timeout.
     */
    private static final int DEFAULT_TIMEOUT = 10 * 1000;
    private static final String CHARSET = "UTF-8";

    private final ExecutorService threadPool;
    /**
     * Keys are held weakly, so a Context can be collected even if cancelRequests is never called
     * for it. Values are weak references, so a finished request is not kept alive by this map. A
     * list is dropped only by cancelRequests or when its Context is collected.
     */
    private final Map<Context, List<WeakReference<AsyncHttpRequest>>> requestMap;
    /**
     * While null, no cookies are sent or stored.
     */
    private CookieStore cookieStore;

    public AsyncHttpClient() {
        threadPool = Executors.newFixedThreadPool(DEFAULT_MAX_THREADS, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "AsyncHttpClient");
                // Daemon threads do not keep the JVM alive when other threads end.
                t.setDaemon(true);
                return t;
            }
        });
        requestMap = new WeakHashMap<Context, List<WeakReference<AsyncHttpRequest>>>();
    }

    public void setCookieStore(CookieStore cookieStore) {
        this.cookieStore = cookieStore;
    }

    /**
     * context 可为 null；不为 null 时，可用 cancelRequests(context, ...) 取消该请求。
     */
    public void post(Context context, String url, RequestParams params,
                     AsyncHttpResponseHandler responseHandler) {
        AsyncHttpRequest request = new AsyncHttpRequest(url, params, responseHandler);
        // A request posted with a null context cannot be cancelled later.
        if (context != null) {
            // Locked because post and cancelRequests may run on different threads.
            synchronized (requestMap) {
                List<WeakReference<AsyncHttpRequest>> requestList = requestMap.get(context);
                if (requestList == null) {
                    requestList = new LinkedList<WeakReference<AsyncHttpRequest>>();
                    requestMap.put(context, requestList);
                }
                requestList.add(new WeakReference<AsyncHttpRequest>(request));
            }
        }
        // future is set only after submit returns. A cancel that arrives before then only sets the
        // flag, which run and makeRequest both check.
        request.future = threadPool.submit(request);
    }

    /**
     * 取消以 context 发出的请求。已取消的请求不再回调 onSuccess/onFailure。
     */
    public void cancelRequests(Context context, boolean mayInterruptIfRunning) {
        List<WeakReference<AsyncHttpRequest>> requestList;
        synchronized (requestMap) {
            // The whole list is removed, so a second cancel with the same context finds nothing.
            requestList = requestMap.remove(context);
        }
        if (requestList != null) {
            for (WeakReference<AsyncHttpRequest> requestRef : requestList) {
                AsyncHttpRequest request = requestRef.get();
                // A null here means the request object has been collected, so there is nothing
                // left to cancel.
                if (request != null) {
                    request.cancel(mayInterruptIfRunning);
                }
            }
        }
    }

    private class AsyncHttpRequest implements Runnable {
        private final String url;
        private final RequestParams params;
        private final AsyncHttpResponseHandler responseHandler;
        /**
         * Volatile so the pool thread sees a cancel made from the caller's thread.
         */
        private volatile boolean cancelled = false;
        volatile Future<?> future;

        AsyncHttpRequest(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
            this.url = url;
            this.params = params;
            this.responseHandler = responseHandler;
        }

        void cancel(boolean mayInterruptIfRunning) {
            // The flag is set before the future is cancelled. With mayInterruptIfRunning false, a
            // running request finishes its network work, but the flag suppresses success and
            // failure.
            cancelled = true;
            Future<?> f = future;
            if (f != null) {
                f.cancel(mayInterruptIfRunning);
            }
        }

        @Override
        public void run() {
            // A request cancelled before it starts sends no callbacks at all, not even start or
            // finish.
            if (cancelled) {
                return;
            }
            if (responseHandler != null) {
                responseHandler.sendStartMessage();
            }
            try {
                makeRequest();
            } catch (Exception e) {
                // Any exception, such as a timeout or a malformed URL, becomes a failure with null
                // content, unless the request was cancelled.
                if (responseHandler != null && !cancelled) {
                    responseHandler.sendFailureMessage(e, null);
                }
            }
            // Finish is sent after both success and failure, and after a cancel mid-run, so every
            // onStart is followed by an onFinish.
            if (responseHandler != null) {
                responseHandler.sendFinishMessage();
            }
        }

        private void makeRequest() throws IOException {
            URL u = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) u.openConnection();
            try {
                conn.setConnectTimeout(DEFAULT_TIMEOUT);
                conn.setReadTimeout(DEFAULT_TIMEOUT);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                // getCookieHeader picks the cookies that match this URL's host, path and scheme.
                String cookies = getCookieHeader(u);
                if (cookies != null) {
                    conn.setRequestProperty("Cookie", cookies);
                }
                // Multipart is used only when params carry files. Otherwise the body is
                // url-encoded, and it is empty when params is null.
                if (params != null && params.hasFiles()) {
                    writeMultipart(conn);
                } else {
                    writeForm(conn);
                }

                // Reading the status code sends the request and waits for the response headers.
                int statusCode = conn.getResponseCode();
                List<Header> headers = new ArrayList<Header>();
                for (Map.Entry<String, List<String>> field : conn.getHeaderFields().entrySet()) {
                    // HttpURLConnection reports the status line under a null key. Skipping it
                    // keeps only real headers.
                    if (field.getKey() == null) {
                        continue;
                    }
                    for (String value : field.getValue()) {
                        headers.add(new BasicHeader(field.getKey(), value));
                        // Each Set-Cookie value is stored on its own, because one response may
                        // carry several.
                        if ("Set-Cookie".equalsIgnoreCase(field.getKey())) {
                            storeCookies(u, value);
                        }
                    }
                }
                // 4xx and 5xx bodies come from the error stream, because getInputStream throws for
                // those codes.
                InputStream in = statusCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
                // The charset comes from Content-Type and defaults to UTF-8. A null stream gives
                // null content.
                String content = in == null ? null : Utils.readStream(in, getCharset(conn.getContentType()));

                // Checked after the body is read, so a request cancelled mid-flight reports
                // neither success nor failure.
                if (cancelled || responseHandler == null) {
                    return;
                }
                // Only 200 counts as success. Example: 201 or 204 go to onFailure with an
                // HttpResponseException carrying the code and the reason phrase.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    responseHandler.sendSuccessMessage(statusCode,
                            headers.toArray(new Header[headers.size()]), content, url);
                } else {
                    responseHandler.sendFailureMessage(
                            new HttpResponseException(statusCode, conn.getResponseMessage()), content);
                }
            } finally {
                // Runs on every path, including the early return for a cancelled request.
                conn.disconnect();
            }
        }

        private void writeForm(HttpURLConnection conn) throws IOException {
            StringBuilder body = new StringBuilder();
            if (params != null) {
                // Pairs are joined with '&' in the map's iteration order, and both key and value
                // are encoded. Example: "a b" becomes "a+b".
                for (Map.Entry<String, String> entry : params.urlParams.entrySet()) {
                    if (body.length() > 0)
                        body.append("&");
                    body.append(URLEncoder.encode(entry.getKey(), CHARSET)).append("=")
                            .append(URLEncoder.encode(entry.getValue(), CHARSET));
                }
            }
            byte[] data = body.toString().getBytes(CHARSET);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
            // A fixed length lets the connection stream the body. data.length counts bytes, not
            // chars, so multibyte text is sized correctly.
            conn.setFixedLengthStreamingMode(data.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(data);
            } finally {
                out.close();
            }
        }

        private void writeMultipart(HttpURLConnection conn) throws IOException {
            // The boundary includes the current time in milliseconds.
            String boundary = "----AsyncHttpClient" + System.currentTimeMillis();
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream out = conn.getOutputStream();
            try {
                for (Map.Entry<String, String> entry : params.urlParams.entrySet()) {
                    // Each text field becomes its own part with a text/plain header and the value
                    // written as is.
                    String part = "--" + boundary + "\r\n"
                            + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n"
                            + "Content-Type: text/plain; charset=" + CHARSET + "\r\n\r\n"
                            + entry.getValue() + "\r\n";
                    out.write(part.getBytes(CHARSET));
                }
                for (Map.Entry<String, RequestParams.FileWrapper> entry : params.fileParams.entrySet()) {
                    RequestParams.FileWrapper file = entry.getValue();
                    // Defaults used when the FileWrapper has no file name or no content type.
                    String fileName = file.fileName != null ? file.fileName : "nofilename";
                    String contentType = file.contentType != null ? file.contentType : "application/octet-stream";
                    String head = "--" + boundary + "\r\n"
                            + "Content-Disposition: form-data; name=\"" + entry.getKey()
                            + "\"; filename=\"" + fileName + "\"\r\n"
                            + "Content-Type: " + contentType + "\r\n\r\n";
                    out.write(head.getBytes(CHARSET));
                    // The file is opened from its path at send time and copied in 4096-byte
                    // chunks, so it must still exist then.
                    InputStream in = new FileInputStream(file.getPath());
                    try {
                        byte[] buffer = new byte[4096];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        in.close();
                    }
                    out.write("\r\n".getBytes(CHARSET));
                }
                // The closing delimiter is the boundary followed by "--".
                out.write(("--" + boundary + "--\r\n").getBytes(CHARSET));
            } finally {
                out.close();
            }
        }
    }

    /**
     * Builds the Cookie header as "n1=v1; n2=v2" from unexpired cookies that match the URL.
     * Returns null when there is no store or nothing matches.
     */
    private String getCookieHeader(URL u) {
        if (cookieStore == null) {
            return null;
        }
        String host = u.getHost().toLowerCase();
        // An empty path is treated as "/", so a cookie with path "/" matches a bare host URL.
        String path = u.getPath().length() == 0 ? "/" : u.getPath();
        Date now = new Date();
        StringBuilder header = new StringBuilder();
        for (Cookie cookie : cookieStore.getCookies()) {
            if (cookie.isExpired(now)) {
                continue;
            }
            String domain = cookie.getDomain();
            if (domain != null) {
                // The leading dot is stripped. Domain "d" then matches host "d" or any host ending
                // in ".d", but not one ending in "xd".
                domain = domain.startsWith(".") ? domain.substring(1).toLowerCase() : domain.toLowerCase();
                if (!host.equals(domain) && !host.endsWith("." + domain)) {
                    continue;
                }
            }
            // Plain prefix match. Cookie path "/api" matches "/api/user", and also "/apix".
            if (cookie.getPath() != null && !path.startsWith(cookie.getPath())) {
                continue;
            }
            // Secure cookies are sent only over https.
            if (cookie.isSecure() && !"https".equals(u.getProtocol())) {
                continue;
            }
            if (header.length() > 0)
                header.append("; ");
            header.append(cookie.getName()).append("=").append(cookie.getValue());
        }
        return header.length() > 0 ? header.toString() : null;
    }

    /**
     * Converts each parsed Set-Cookie entry into a BasicClientCookie. A missing domain defaults to
     * the request host and a missing path to "/". A header that fails to parse is ignored.
     */
    private void storeCookies(URL u, String setCookie) {
        if (cookieStore == null) {
            return;
        }
        List<HttpCookie> cookies;
        try {
            cookies = HttpCookie.parse(setCookie);
        } catch (IllegalArgumentException e) {
            return;
        }
        for (HttpCookie httpCookie : cookies) {
            BasicClientCookie cookie = new BasicClientCookie(httpCookie.getName(), httpCookie.getValue());
            cookie.setDomain(httpCookie.getDomain() != null ? httpCookie.getDomain() : u.getHost());
            cookie.setPath(httpCookie.getPath() != null ? httpCookie.getPath() : "/");
            // HttpCookie gives -1 when no lifetime was sent, leaving a session cookie with no
            // expiry. Max-age 0 sets expiry to now, so the store treats the cookie as a removal.
            // Example: max-age 3600 gives now + 3,600,000 ms.
            if (httpCookie.getMaxAge() >= 0) {
                cookie.setExpiryDate(new Date(System.currentTimeMillis() + httpCookie.getMaxAge() * 1000L));
            }
            cookie.setSecure(httpCookie.getSecure());
            cookie.setVersion(httpCookie.getVersion());
            cookieStore.addCookie(cookie);
        }
    }

    /**
     * Returns the charset parameter with quotes removed, or UTF-8 when there is none. Example:
     * "text/html; charset=\"GBK\"" gives "GBK".
     */
    private static String getCharset(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    return part.substring("charset=".length()).replace("\"", "");
                }
            }
        }
        return CHARSET;
    }
}

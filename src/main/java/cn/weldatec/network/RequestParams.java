/*
 * Collects the fields of one HTTP request in two maps keyed by field name. String values go into
 * urlParams. File entries go into fileParams as FileWrapper objects that hold only a location, and
 * hasFiles lets code in this package tell whether any file entry exists.
 */
package cn.weldatec.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 请求参数：普通字段按表单发送；用 put(key, url, fileName, contentType) 放入的文件使请求改为 multipart 发送。
 */
public class RequestParams {

    protected ConcurrentHashMap<String, String> urlParams;
    protected ConcurrentHashMap<String, FileWrapper> fileParams;

    public RequestParams() {
        urlParams = new ConcurrentHashMap<String, String>();
        fileParams = new ConcurrentHashMap<String, FileWrapper>();
    }

    public void put(String key, String value) {
        // ConcurrentHashMap throws on a null key or value, so a call where either is null is
        // dropped without any error.
        if (key != null && value != null) {
            urlParams.put(key, value);
        }
    }

    /**
     * 加入一个文件字段。url 为本地路径或 file:// 地址，文件在发送时才读取。
     */
    public void put(String key, String url, String fileName, String contentType) {
        // Only key and url are checked; fileName and contentType may be null and are stored as
        // given.
        if (key != null && url != null) {
            fileParams.put(key, new FileWrapper(url, fileName, contentType));
        }
    }

    /**
     * The same key can be present in both maps at once, so it is removed from each.
     */
    public void remove(String key) {
        urlParams.remove(key);
        fileParams.remove(key);
    }

    boolean hasFiles() {
        return !fileParams.isEmpty();
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> entry : urlParams.entrySet()) {
            if (result.length() > 0)
                result.append("&");
            result.append(entry.getKey()).append("=").append(entry.getValue());
        }
        for (Map.Entry<String, FileWrapper> entry : fileParams.entrySet()) {
            if (result.length() > 0)
                result.append("&");
            // File entries show only as key=FILE, so field a=1 plus file p gives a=1&p=FILE. Order
            // within each map follows hash order, not insertion order.
            result.append(entry.getKey()).append("=FILE");
        }
        return result.toString();
    }

    static class FileWrapper {
        final String url;
        final String fileName;
        final String contentType;

        FileWrapper(String url, String fileName, String contentType) {
            this.url = url;
            this.fileName = fileName;
            this.contentType = contentType;
        }

        String getPath() {
            return url.startsWith("file://") ? url.substring("file://".length()) : url;
        }
    }
}

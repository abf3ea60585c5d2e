/*
 * Implements the HttpClient CookieStore over an in-memory map keyed by cookie name. The map is
 * mirrored into a private preferences file as one JSON entry per cookie plus a comma-joined list
 * of names. The constructor loads every listed cookie, skips unreadable ones and then clears
 * expired ones. addCookie, clearExpired and clear each write their change and the name list back
 * with a synchronous commit.
 */
package cn.weldatec.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 把 cookie 保存在 SharedPreferences 里的 CookieStore，应用重启后登录会话仍然有效。
 * 以 cookie 名为键，同名 cookie 会覆盖旧的；过期的 cookie 会被删除。
 */
public class PersistentCookieStore implements CookieStore {
    private static final String COOKIE_PREFS = "CookiePrefsFile";
    private static final String COOKIE_NAME_STORE = "names";
    /**
     * Each cookie's JSON is stored under "cookie_" followed by its name.
     */
    private static final String COOKIE_NAME_PREFIX = "cookie_";

    private final ConcurrentHashMap<String, Cookie> cookies;
    private final SharedPreferences cookiePrefs;
    private final Gson gson = new Gson();

    public PersistentCookieStore(Context context) {
        cookiePrefs = context.getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE);
        cookies = new ConcurrentHashMap<String, Cookie>();

        String storedCookieNames = cookiePrefs.getString(COOKIE_NAME_STORE, null);
        if (storedCookieNames != null) {
            // Only names in the stored list are loaded. An entry whose name is not listed is
            // ignored.
            for (String name : TextUtils.split(storedCookieNames, ",")) {
                String encodedCookie = cookiePrefs.getString(COOKIE_NAME_PREFIX + name, null);
                if (encodedCookie != null) {
                    try {
                        cookies.put(name, gson.fromJson(encodedCookie, StoredCookie.class).toCookie());
                    } catch (Exception e) {
                        // 无法读出的 cookie 直接丢弃
                    }
                }
            }
            // Runs only when a name list exists. Expired cookies are removed from both memory and
            // preferences.
            clearExpired(new Date());
        }
    }

    @Override
    public void addCookie(Cookie cookie) {
        String name = cookie.getName();
        SharedPreferences.Editor prefsWriter = cookiePrefs.edit();
        // Adding an already-expired cookie acts as a delete. A Set-Cookie with max-age 0 clears
        // the stored cookie of that name.
        if (!cookie.isExpired(new Date())) {
            cookies.put(name, cookie);
            prefsWriter.putString(COOKIE_NAME_PREFIX + name, gson.toJson(new StoredCookie(cookie)));
        } else {
            cookies.remove(name);
            prefsWriter.remove(COOKIE_NAME_PREFIX + name);
        }
        // The name list is rebuilt from the map's current keys on every add, so the two always
        // match.
        prefsWriter.putString(COOKIE_NAME_STORE, TextUtils.join(",", cookies.keySet()));
        // commit writes synchronously on the calling thread, which for responses is a pool thread.
        prefsWriter.commit();
    }

    @Override
    public List<Cookie> getCookies() {
        // Returns a copy, so callers can iterate while cookies are added or removed.
        return new ArrayList<Cookie>(cookies.values());
    }

    @Override
    public boolean clearExpired(Date date) {
        boolean clearedAny = false;
        SharedPreferences.Editor prefsWriter = cookiePrefs.edit();
        // ConcurrentHashMap iterators allow removal during the loop without throwing.
        for (Map.Entry<String, Cookie> entry : cookies.entrySet()) {
            if (entry.getValue().isExpired(date)) {
                cookies.remove(entry.getKey());
                prefsWriter.remove(COOKIE_NAME_PREFIX + entry.getKey());
                clearedAny = true;
            }
        }
        if (clearedAny) {
            prefsWriter.putString(COOKIE_NAME_STORE, TextUtils.join(",", cookies.keySet()));
        }
        // Commits even when nothing was removed.
        prefsWriter.commit();
        return clearedAny;
    }

    @Override
    public void clear() {
        SharedPreferences.Editor prefsWriter = cookiePrefs.edit();
        for (String name : cookies.keySet()) {
            prefsWriter.remove(COOKIE_NAME_PREFIX + name);
        }
        // The name list is removed too, so the next constructor loads nothing.
        prefsWriter.remove(COOKIE_NAME_STORE);
        prefsWriter.commit();
        cookies.clear();
    }

    /**
     * 保存到 SharedPreferences 的 cookie 字段
     */
    private static class StoredCookie {
        String name;
        String value;
        String domain;
        String path;
        /**
         * Boxed so a cookie without an expiry date is saved as null and restored without one.
         */
        Long expiry;
        boolean secure;
        int version;

        StoredCookie() {
        }

        StoredCookie(Cookie cookie) {
            name = cookie.getName();
            value = cookie.getValue();
            domain = cookie.getDomain();
            path = cookie.getPath();
            expiry = cookie.getExpiryDate() != null ? cookie.getExpiryDate().getTime() : null;
            secure = cookie.isSecure();
            version = cookie.getVersion();
        }

        /**
         * Gson maps JSON to these field names, so renaming a field loses that value from cookies
         * saved earlier.
         */
        Cookie toCookie() {
            BasicClientCookie cookie = new BasicClientCookie(name, value);
            cookie.setDomain(domain);
            cookie.setPath(path);
            cookie.setExpiryDate(expiry != null ? new Date(expiry) : null);
            cookie.setSecure(secure);
            cookie.setVersion(version);
            return cookie;
        }
    }
}

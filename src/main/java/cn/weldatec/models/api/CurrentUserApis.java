/*
 * Keeps the logged-in user's profile, token, private key and account name in one lazily built
 * instance, and persists them in SharedPreferences. The first static call builds the instance, and
 * its constructor loads the stored values, so reads after a restart see the last saved state. The
 * setters change memory only. save writes the values back, and logout clears memory, stored data,
 * caches and the request queue. Observers registered here are called in turn by notifyDataChanged.
 */
package cn.weldatec.models.api;

import android.app.Activity;
import android.content.SharedPreferences;

import cn.weldatec.JFBApplication;
import cn.weldatec.cache.DataCacheByTime;
import cn.weldatec.models.JFBAlarm;
import cn.weldatec.models.JFBUser;
import cn.weldatec.pool.ObjectPool;
import cn.weldatec.task.RequestQueue;
import cn.weldatec.utils.Logger;
import cn.weldatec.utils.Utils;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * APIs used for currently logged in user.
 */
public class CurrentUserApis extends HttpApiBase {
    /**
     * Preference file for the token, the user JSON and the private key; the account name is kept
     * in a separate "current_account" file, which clearUserData does not touch.
     */
    private static final String USER_STORAGE = "USER_PREFERENCE";
    private static final String USER_KEY = "user";

    private static final String USER_TOKEN_KEY = "user_token";
    private static final String PRIVATE_KEY = "key";

    /**
     * Created on first use by getObservers rather than in the constructor.
     */
    private ArrayList<CurrentUserObserver> mObservers;

    private JFBUser mCurrentUser;
    private String mUserToken;
    private String mPrivateKey;
    private String mAccount;

    /**
     * Created on the first call to getInstance; every static method goes through that instance.
     */
    private static CurrentUserApis singleton = null;

    public static void registerObserver(CurrentUserObserver observer) {
        getObservers().add(observer);
    }

    public static void unregisterObserver(CurrentUserObserver observer) {
        getObservers().remove(observer);
    }

    private static ArrayList<CurrentUserObserver> getObservers() {
        if (getInstance().mObservers == null) {
            getInstance().mObservers = new ArrayList<CurrentUserObserver>();
        }

        return getInstance().mObservers;
    }

    public static void notifyDataChanged() {
        if (getObservers() == null)
            return;
        // The list is iterated directly, so observers must not register or unregister from inside
        // notifyChange.
        for (CurrentUserObserver observer : getObservers()) {
            observer.notifyChange();
        }
    }

    private static CurrentUserApis getInstance() {
        if (singleton == null) {
            singleton = new CurrentUserApis();
        }
        return singleton;
    }

    private CurrentUserApis() {
        loadUserData();
    }

    /**
     * load user data from storage
     */
    private void loadUserData() {
        Logger.d("CurrentUserApis", "loadUserData");

        SharedPreferences sp = JFBApplication.getInstance()
                .getSharedPreferences(USER_STORAGE, Activity.MODE_PRIVATE);
        mUserToken = sp.getString(USER_TOKEN_KEY, null);

        Gson gson = JFBApplication.getInstance().getGson();
        String json = sp.getString(USER_KEY, null);

        if (json != null) {
            Logger.d("CurrentUserApis", "loadUserData json = " + json);
            // The parsed user goes through ObjectPool.updateUser, and the object it returns is
            // kept as the current user.
            JFBUser user = gson.fromJson(json, JFBUser.class);
            user = ObjectPool.updateUser(user);
            mCurrentUser = user;
        }

        mPrivateKey = sp.getString(PRIVATE_KEY, null);
    }

    /**
     * save user data to persistent storage
     */
    private void saveUserData() {
        Logger.d("CurrentUserApis", "saveUserData");

        SharedPreferences sp = JFBApplication.getInstance()
                .getSharedPreferences(USER_STORAGE, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Null fields are skipped rather than removed, so a value stored earlier survives a save
        // while it is null in memory; only clearUserData erases the stored values.
        if (mUserToken != null) {
            editor.putString(USER_TOKEN_KEY, mUserToken);
        }
        if (mCurrentUser != null) {
            // A user without alarms gets the defaults before being written, which also changes the
            // user held in memory, so the stored JSON always has alarms.
            if(null==mCurrentUser.alarms||mCurrentUser.alarms.size()<=0){
                mCurrentUser.alarms=JFBAlarm.getDefalutAlarms();
            }
            //save user
            Gson gson = JFBApplication.getInstance().getGson();
            String json = gson.toJson(mCurrentUser);
            Logger.d("CurrentUserApis", "saveUserData json = " + json);
            editor.putString(USER_KEY, json);
        }
        if (mPrivateKey != null) {
            editor.putString(PRIVATE_KEY, mPrivateKey);
        }

        // commit writes synchronously.
        editor.commit();
    }

    /**
     * clear user data in persistent storage
     */
    private void clearUserData() {
        Logger.d("CurrentUserApis", "clearUserData");
        SharedPreferences sp = JFBApplication.getInstance()
                .getSharedPreferences(USER_STORAGE, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.clear();

        editor.commit();
    }

    /**
     * clear user data in memory
     */
    private void clear() {
        Logger.d("CurrentUserApis", "clear");
        // Memory is cleared first, then the stored preferences, all caches, the cached day data,
        // the request queue and the cookies of two login pages; mAccount is left as it is.
        mCurrentUser = null;
        mUserToken = null;
        mPrivateKey = null;

        clearUserData();
        CacheApis.clearAll();
        CacheApisNew.clearAll();
        DataCacheByTime.clear();
        RequestQueue.clearAll();

        Utils.clearCookies("https://open.t.qq.com/cgi-bin/oauth2/authorize/");
        Utils.clearCookies("https://.weibo.cn/");
    }

    public static String getUserToken() {
        return getInstance().mUserToken;
    }

    public static String getCurrentUserName() {
        return getCurrentUser() == null ? null : getCurrentUser()
                .getUserString();
    }

    public static boolean isLoggedIn() {
        // Only checks that a user object is held; the token is not looked at.
        return getCurrentUser() == null ? false : true;
    }

    /**
     * logout and clear all data
     */
    public static void logout() {
        Logger.d("CurrentUserApis", "logout");
        // The order matters: today's diary is dropped first, then LoginApis.logout runs while the
        // user and token are still held, then everything here is cleared.
        CurDayDiaryApis.clearData();
        LoginApis.logout();
        getInstance().clear();
    }

    /**
     * 获取用户闹钟数据
     */
    public static ArrayList<JFBAlarm> getAlarms() {
        // Needs a current user, because a null user throws here; callers should check isLoggedIn
        // first. Default alarms assigned below stay in memory until save is called.
        ArrayList<JFBAlarm> alarms = getInstance().mCurrentUser.alarms;
        //when first use，
        if(null==alarms||alarms.size()<=0){
         alarms= JFBAlarm.getDefalutAlarms();
            getInstance().mCurrentUser.alarms=alarms;
        }
        return alarms;
    }

    // getter and setters
    public static JFBUser getCurrentUser() {
        return getInstance().mCurrentUser;
    }

    public static String getCurrentUserId() {
        return getInstance().mCurrentUser == null ? null
                : getInstance().mCurrentUser.id;
    }

    /**
     * Changes memory only; call save to persist the user.
     */
    public static void setCurrentUser(JFBUser user) {
        Logger.d("CurrentUserApis", "setCurrentUser");
        getInstance().mCurrentUser = user;
    }

    public static void setUserToken(String userToken) {
        getInstance().mUserToken = userToken;
    }

    public static void setPrivateKey(String privateKey) {
        getInstance().mPrivateKey = privateKey;
    }

    public static String getPrivateKey() {
        return getInstance().mPrivateKey;
    }

    /**
     * save user data and current account
     */
    public static void save() {

        Logger.d("CurrentUserApis", "save");
        getInstance().saveUserData();

        // The account goes into its own preference file after the user data has been written.
        JFBApplication
                .getInstance()
                .getSharedPreferences("current_account", Activity.MODE_PRIVATE)
                .edit().putString("account", getAccount()).commit();
    }

    public static boolean isCurrentUser(JFBUser user) {
        return user == null ? false : isCurrentUserId(user.id);
    }

    public static boolean isCurrentUserId(String uid) {
        // Returns false when either the id or the current user is missing; only the ids are
        // compared.
        return uid == null || getInstance().mCurrentUser == null ? false
                : uid.equals(getInstance().mCurrentUser.id);
    }

    /**
     * set account to login user
     */
    public static void setAccount(String account) {
        getInstance().mAccount = account;
    }

    /**
     * get login account
     */
    public static String getAccount() {
        // Read once from the "current_account" file and cached; it defaults to an empty string, so
        // this never returns null.
        if (null == getInstance().mAccount) {
            getInstance().mAccount = JFBApplication
                    .getInstance()
                    .getSharedPreferences("current_account",
                            Activity.MODE_PRIVATE).getString("account", "");
        }
        return getInstance().mAccount;
    }

    public interface CurrentUserObserver {
        void notifyChange();
    }
}

/*
 * Stores the current day's diary as JSON in a disk LRU cache that all instances share through a
 * static field. init opens the cache once. save and clear do nothing until it has been opened.
 */
package cn.weldatec.cache;

import android.content.Context;
import android.text.TextUtils;

import cn.weldatec.JFBApplication;
import cn.weldatec.models.JFBPost;
import cn.weldatec.models.api.CurDayDiaryApis;
import cn.weldatec.models.api.PostApis;
import cn.weldatec.network.entity.dto.CurDiary;

import com.google.gson.Gson;

import java.io.File;
import java.util.Calendar;

public class DataCacheByTime {
    private static DiskLruCache cache;
    private static final int limit = 30;

    public DataCacheByTime(){
    };

    public void insert(JFBPost post){
    }

    public static void init(Context context){
        if(cache == null){
            File diskCacheDir = DiskLruCache.getDiskCacheDir(context, "DataCacheByTime");
            cache = DiskLruCache.openCache(context, diskCacheDir, DiskLruCache.maxCacheByteSize);
        }
    }

    public JFBPost getCurData(){
        return new JFBPost();
    }

    /**
     * The key is today's date from PostApis.getDate, given seconds since the epoch. Returns null
     * when there is no entry or the JSON fails to parse.
     */
    public static CurDiary read(){
        CurDiary curdiary = null;
        String key = PostApis.getDate(System.currentTimeMillis() / 1000);

        Gson gson = JFBApplication.getInstance().getGson();

        String newjson = cache.get(key);
        if(TextUtils.isEmpty(newjson))
            return curdiary;

        try {
            curdiary = gson.fromJson(newjson, CurDiary.class);
        }catch (Exception e){

        }

        return curdiary;
    }

    public static void clear(){
        if (cache != null)
            cache.clearCache();
    }

    /**
     * The key comes from the diary's own getCurtime. Nothing is written when CurDayDiaryApis holds
     * no diary.
     */
    public static void save(){
        if(CurDayDiaryApis.getDiary() == null)
            return;

        Gson gson = JFBApplication.getInstance().getGson();
        String key = CurDayDiaryApis.getDiary().getCurtime();
        String json = gson.toJson(CurDayDiaryApis.getDiary());

        if(cache != null)
            cache.put(key, json);
    }

    /**
     * clear() zeroes every field, so the result is midnight at the start of that day in the
     * default time zone, in milliseconds. As with Calendar, month is zero-based.
     */
    private long getCurTime(int year, int month, int day){
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day);

        return c.getTime().getTime();
    }
}

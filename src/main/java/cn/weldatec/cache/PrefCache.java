/*
 * Abstract ScalableCache that stores each item as its own JSON string in a SharedPreferences file
 * named by getFileName, under the key from getKey. An "ordered_ids" entry holds a JSON list of
 * those keys in order. Reads walk that list and parse each entry with getDataClass. save replaces
 * the whole file, append merges new keys into the stored order through DataArrayUtils.addData, and
 * remove and update touch one entry. Extras live in the same file, so save and clear erase them
 * too. Each write commits synchronously on the calling thread.
 */
package cn.weldatec.cache;

import android.content.Context;
import android.content.SharedPreferences;

import cn.weldatec.JFBApplication;
import cn.weldatec.models.JFBData;
import cn.weldatec.models.api.HttpApiBase;
import cn.weldatec.network.entity.dto.BaseDTO;
import cn.weldatec.utils.DataArrayUtils;
import cn.weldatec.utils.Utils;

import com.google.gson.Gson;

import java.util.ArrayList;

public abstract class PrefCache implements ScalableCache {
    private static final String ORDERED_IDS = "ordered_ids";

    /**
     * Caps how many items save keeps and is passed as the limit when append merges the order.
     */
    private static final int MAX_COUNT = 100;

    /**
     * Opened on first use and kept in mPreference, so getFileName is read only once.
     */
    protected SharedPreferences getPref() {
        if (mPreference == null)
            mPreference = JFBApplication.getInstance().getSharedPreferences(getFileName(), Context.MODE_PRIVATE);

        return mPreference;
    }

    /**
     * Returns null when no order is stored. With a raw ArrayList, Gson yields a list of Strings
     * from a JSON string array.
     */
    protected ArrayList<String> getIds() {
        ArrayList<String> ids = null;

        String json = getPref().getString(ORDERED_IDS, null);
        if (json != null) {
            Gson gson = Utils.getGsonExcludeFields(null);
            ids = gson.fromJson(json, ArrayList.class);
        }

        return ids;
    }

    @Override
    public <T extends JFBData> void remove(T data) {
        // The entry is removed in the same commit that updates the order list.
        String key = getKey(data);

        Gson gson = Utils.getGsonExcludeFields(null);

        SharedPreferences.Editor editor = getPref().edit();

        ArrayList<String> ids = getIds();
        if (ids != null) {
            ids.remove(key);
            // As in append, an empty list drops the key, so hasCache reports false.
            if (ids.isEmpty())
                editor.remove(ORDERED_IDS);
            else
                editor.putString(ORDERED_IDS, gson.toJson(ids));
        }

        editor.remove(key).commit();
    }

    @Override
    public void putExtra(String key, String value) {
        getPref().edit().putString(key, value).commit();
    }

    @Override
    public String getExtra(String key) {
        return getPref().getString(key, null);
    }

    @Override
    public <T extends JFBData> void update(T data) {
        String key = getKey(data);
        // Only an entry that already exists is overwritten. An unknown item is not added, and the
        // order is left unchanged.
        if (getPref().getString(key, null) != null) {
            Gson gson = Utils.getGsonExcludeFields(null);
            String json = gson.toJson(data);
            getPref().edit().putString(key, json).commit();
        }
    }

    private SharedPreferences mPreference;
    public abstract String getFileName();
    public abstract BaseDTO getDataByArray(ArrayList<? extends JFBData> dataList);
    public abstract Class<? extends JFBData> getDataClass();

    public String getKey(JFBData data) {
        return DataArrayUtils.getDefaultKeyExtractor().getKeyForData(data);
    }



    @Override
    public boolean hasCache() {
        // Checks only that an order list exists, not that its entries are present.
        String json = getPref().getString(ORDERED_IDS, null);
        return json != null;
    }

    @Override
    public void save(ArrayList<? extends JFBData> dataList) {
        if (dataList == null)
            return;

        ArrayList<String> ids = new ArrayList<String>();

        Gson gson = Utils.getGsonExcludeFields(null);
        SharedPreferences.Editor editor = getPref().edit();
        // Wipes every entry, extras included, before rewriting. Given 150 items, only the first
        // 100 are stored.
        editor.clear();

        int size = Math.min(dataList.size(), MAX_COUNT);

        for (int i=0; i<size; i++) {
            JFBData data = dataList.get(i);

            String key = getKey(data);

            ids.add(key);

            String json = gson.toJson(data);

            editor.putString(key, json);
        }

        // For an empty list no order is written, so hasCache reports false afterwards.
        if (!ids.isEmpty())
            editor.putString(ORDERED_IDS, gson.toJson(ids));

        editor.commit();
    }

    @Override
    public void clear() { 
        getPref().edit().clear().commit();
    }

    @Override
    public void read(LoadCallback callback) {
        String json = getPref().getString(ORDERED_IDS, null);
        if (json != null) {
            Gson gson = Utils.getGsonExcludeFields(null);
            // Keys whose entry is missing are skipped. When no order is stored, the callback is
            // never called.
            ArrayList<String> ids = gson.fromJson(json, ArrayList.class);

            ArrayList<JFBData> dataList = new ArrayList<JFBData>();

            for (int i=0; i<ids.size(); i++) {
                json = getPref().getString(ids.get(i), null);
                if (json != null) {
                    JFBData data = gson.fromJson(json, getDataClass());
                    dataList.add(data);
                }
            }

            callback.onReadComplete(dataList);
        }
    }

    @Override
    public void read(final HttpApiBase.RequestCallback callback) {
        LoadCallback cb = new LoadCallback() {
            @Override
            public void onReadComplete(ArrayList<JFBData> dataList) {
                // onCacheLoaded is skipped when getDataByArray returns null, and also when no
                // order is stored, because the inner callback then never fires.
                BaseDTO result = getDataByArray(dataList);
                if(result != null) {
                    callback.onCacheLoaded(result);
                }
            }
        };

        read(cb);
    }

    @Override
    public void append(ArrayList<? extends JFBData> dataList, DataArrayUtils.AppendPosition pos) {
        append(dataList, pos, 0);
    }

    @Override
    public void append(ArrayList<? extends JFBData> dataList,
            DataArrayUtils.AppendPosition pos, int serverSideCount) {
        // A null list changes nothing.
        if (dataList != null) {

            Gson gson = Utils.getGsonExcludeFields(null);
            SharedPreferences.Editor editor = getPref().edit();

            ArrayList<String> ids = new ArrayList<String>();
            String json;
            // Each item is written under its key, replacing any earlier copy. ids collects the new
            // keys in input order.
            for (int i=0; i<dataList.size(); i++) {
                JFBData data = dataList.get(i);
                json = gson.toJson(data);
                editor.putString(getKey(data), json);
                ids.add(getKey(dataList.get(i)));
            }

            json = getPref().getString(ORDERED_IDS, null);
            if (json != null) {
                ArrayList<String> existIds = gson.fromJson(json, ArrayList.class);

                // merge the new ids into the existing ones
                if(existIds != null) {
                    // The ids are the keys themselves, so the extractor returns them unchanged.
                    // The same serverSideCount, pos and MAX_COUNT limit are passed through.
                    DataArrayUtils.addData(ids, existIds, serverSideCount, pos, new DataArrayUtils.KeyExtractor<String>() {
                        @Override
                        public String getKeyForData(String data) {
                            return data;
                        }

                    }, MAX_COUNT);
                }
                // The merged order is whatever addData leaves in existIds. When no order was
                // stored, ids stays as just the new keys.
                ids = existIds;
            }

            if (ids.isEmpty()) {
                editor.remove(ORDERED_IDS).commit();
            } else {
                editor.putString(ORDERED_IDS, gson.toJson(ids)).commit();
            }
        }
    }
}

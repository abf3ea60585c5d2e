/*
 * Keeps cached lists in the app's private storage. A singleton holds a feed cache and a
 * master-ranking cache at fixed indices. Static helpers keep a separate list of posts in
 * publish.json. Each FileCache writes its list as JSON on a background task and reads it back on
 * another, then hands the result to a request callback. The last saved object is kept in memory,
 * so a read can skip the file. The publish helpers read, change and rewrite the whole file on the
 * calling thread, and clearAll empties both caches and the publish file.
 */
package cn.weldatec.models.api;

import android.content.Context;
import android.os.AsyncTask;

import cn.weldatec.JFBApplication;
import cn.weldatec.models.JFBData;
import cn.weldatec.models.JFBMaster;
import cn.weldatec.models.JFBPost;
import cn.weldatec.models.PublishCaches;
import cn.weldatec.network.entity.dto.BaseDTO;
import cn.weldatec.network.entity.dto.Feeds;
import cn.weldatec.pool.ObjectPool;
import cn.weldatec.utils.DataArrayUtils;
import cn.weldatec.utils.Utils;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class CacheApis {

    /**
     * The order of entries must match FEED_CACHE_INDEX and MASTER_CACHE_INDEX, which getByIndex
     * relies on.
     */
    private ArrayList<DataCache> mCacheArray = new ArrayList<>();

    private final static String FEEDS_FILE = "feeds.json";
    private final static String MASTER_FILE = "master.json";
    private final static String PUBLISH_FILE = "publish.json";

    private final static int FEED_CACHE_INDEX = 0;
    private final static int MASTER_CACHE_INDEX = 1;

    private CacheApis() {
        mCacheArray.add(new FeedCache());
        mCacheArray.add(new MasterCache());
    }

    private static CacheApis instance = null;

    /**
     * The instance is created on the first call. Later calls return the same object, so every
     * caller shares the same in-memory cache data.
     */
    public static CacheApis getInstance() {
        if (instance == null) {
            instance = new CacheApis();
        }
        return instance;
    }


    public static DataCache getFeedCache() {
        return getInstance().getByIndex(CacheApis.FEED_CACHE_INDEX);
    }

    public static DataCache getMasterCache() {
        return getInstance().getByIndex(CacheApis.MASTER_CACHE_INDEX);
    }

    public DataCache getByIndex(int index) {
        // Any index other than 0 or 1 throws IndexOutOfBoundsException.
        return mCacheArray.get(index);
    }

    public static void clearAll() {
        getInstance().clear();
    }

    private void clear() {
        for (DataCache _cache : mCacheArray) {
            _cache.clear();
        }
        // Also deletes publish.json, which is not one of the indexed caches.
        clearPublishCache();
    }

    public interface CacheInfo {
        public int getCount();

        public String getLatestKey();
    }

    /**
     * save stores a list, read delivers the stored data later through the callback, and clear
     * removes both the file and the in-memory copy.
     */
    public interface DataCache {
        public void save(ArrayList<? extends JFBData> array);
        public void read(HttpApiBase.RequestCallback callback);
        public void clear();
    }

    public interface ScalableCache extends DataCache {
        public void append(ArrayList<? extends JFBData> array, DataArrayUtils.AppendPosition position);
        public void append(ArrayList<? extends JFBData> array, DataArrayUtils.AppendPosition position, int limit);
        public String getExtra(String key);
        public void putExtra(String key, String value);
        public void read(LoadCallback callback);
        public boolean hasCache();

        public <T extends JFBData> void update(T data);

        public <T extends JFBData> void remove(T data);
    }

    public interface LoadCallback {
        void onReadComplete(ArrayList<JFBData> result);
    }

    public static abstract class FileCache implements DataCache {
        /**
         * The object built by the most recent save. read returns it without opening the file while
         * it is non-null, and clear sets it to null.
         */
        private BaseDTO mData;
        public abstract BaseDTO getDataByArray(ArrayList<? extends JFBData> array);

        public abstract String getFileName();

        public abstract Class<? extends BaseDTO> getDataClass();

        @Override
        public void save(ArrayList<? extends JFBData> array) {
            final Context context = JFBApplication.getInstance();
            final Gson gson = Utils.getGsonExcludeFields(null);
            // The object is built and serialized on the calling thread, so the task writes the
            // list as it is at this moment. For the subclasses here, mData keeps a reference to
            // the same list, so later reads still see changes made to it.
            mData = getDataByArray(array);
            final BaseDTO data = mData;
            final String jsonText = gson.toJson(mData);
            AsyncTask<Integer, Integer, Integer> task = new AsyncTask<Integer, Integer, Integer>() {
                @Override
                protected Integer doInBackground(Integer... params) {
                    // Locking on the cache object serializes this write with clear() and with file
                    // reads. A clear() or a later save since this call leaves the file to it.
                    synchronized (FileCache.this) {
                        if (mData != data)
                            return 0;
                        FileOutputStream outStream = null;
                        try {
                            // MODE_PRIVATE replaces any earlier content of the file. An
                            // IOException is only printed, which leaves the file missing or partly
                            // written.
                            outStream = context.openFileOutput(getFileName(), Context.MODE_PRIVATE);
                            outStream.write(jsonText.getBytes());
                            outStream.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (outStream != null) {
                                try {
                                    outStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    return 0;
                }

            };
            task.execute(0);
        }

        @Override
        public void clear() {
            // Takes the same lock as the save and read tasks. Setting mData to null makes any save
            // still pending see a changed mData and skip its write, so it cannot recreate the
            // deleted file.
            synchronized (FileCache.this) {
                JFBApplication.getInstance().deleteFile(getFileName());
                mData = null;
            }

        }

        @Override
        public void read(final HttpApiBase.RequestCallback callback) {
            AsyncTask<Integer, Integer, Integer> task = new AsyncTask<Integer, Integer, Integer>() {
                private String mJson = "";

                @Override
                protected Integer doInBackground(Integer... params) {
                    // The file is opened only when nothing is held in memory. mData is checked
                    // again in onPostExecute.
                    if (mData == null) {
                        Context context = JFBApplication.getInstance();
                        FileInputStream inStream = null;
                        InputStreamReader reader = null;
                        synchronized (FileCache.this) {
                            try {
                                inStream = context.openFileInput(getFileName());
                                reader = new InputStreamReader(inStream, "UTF-8");
                                // Reads the file in chunks of characters and appends each chunk to
                                // mJson until the reader reports the end of the stream.
                                char[] buffer = new char[80 * 1024];
                                int length = 0;
                                while ((length = reader.read(buffer)) > 0) {
                                    mJson += new String(buffer, 0, length);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                if (reader != null) {
                                    try {
                                        reader.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (inStream != null) {
                                    try {
                                        inStream.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    return 0;
                }

                @Override
                protected void onPostExecute(Integer result) {
                    BaseDTO data = null;
                    // doInBackground always returns 0, so this branch always runs.
                    if (result == 0) {
                        // Data saved in memory while the file was being read wins over the file
                        // text.
                        if (mData != null) {
                            data = mData;
                        } else if (mJson != null) {
                            Gson gson = Utils.getGsonExcludeFields(null);
                            try {
                                data = gson.fromJson(mJson, getDataClass());

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // The callback gets null when nothing is stored or when parsing fails.
                    callback.onCacheLoaded(data);
                }
            };
            task.execute(0);

        }
    }

    public static class FeedCache extends FileCache {
        @Override
        public String getFileName() {
            return CacheApis.FEEDS_FILE;
        }

        @Override
        public Class<? extends BaseDTO> getDataClass() {
            return Feeds.class;
        }

        @Override
        public BaseDTO getDataByArray(ArrayList<? extends JFBData> array) {
            Feeds feeds = new Feeds();
            // The cast is unchecked. A list whose items are not JFBPost fails only later, when an
            // item is read as JFBPost.
            feeds.feeds = (ArrayList<JFBPost>) array;
            return feeds;
        }
    }

    public static class MasterCache extends FileCache {
        @Override
        public String getFileName() {
            return CacheApis.MASTER_FILE;
        }

        @Override
        public Class<? extends BaseDTO> getDataClass() {
            return JFBMaster.class;
        }

        @Override
        public BaseDTO getDataByArray(ArrayList<? extends JFBData> array) {
            JFBMaster master = new JFBMaster();
            // Unchecked in the same way: the items must be JFBMaster.Ranks.
            master.ranks = (ArrayList<JFBMaster.Ranks>) array;
            return master;
        }
    }

    /**
     * Reads the whole of publish.json on the calling thread, parses it with a plain Gson, and
     * passes each post to ObjectPool.updatePost. Any exception, whether a missing file, bad JSON
     * or a null posts list, makes it return null.
     */
    public static PublishCaches getPushlishCache() {
        PublishCaches cache = null;
        BufferedInputStream in = null;
        try {
            FileInputStream fs = JFBApplication.getInstance().openFileInput(PUBLISH_FILE);
            in = new BufferedInputStream(fs);
            int read = 0;
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] b = new byte[1002400];
            // One buffer is reused, and each chunk is copied into bout until the end of the
            // stream.
            while ((read = in.read(b)) > 0) {
                bout.write(b, 0, read);
            }
            in.close();
            // The bytes are decoded with the platform default charset.
            String jsonText = new String(bout.toByteArray());
            Gson gson = new Gson();
            cache = gson.fromJson(jsonText, PublishCaches.class);
            for (JFBPost _p : cache.posts) {
                ObjectPool.updatePost(_p);
            }
        } catch (Exception e) {
            e.printStackTrace();
            cache = null;
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
            }
        }
        return cache;
    }

    public static void savePublishCache(JFBPost post) {
        PublishCaches cache = getPushlishCache();
        if (cache == null) {
            cache = new PublishCaches();
        }
        // The newest post goes to the front. If the file is missing or cannot be read, the list
        // starts fresh, so the rewritten file then holds only this post.
        cache.posts.add(0, post);
        savePublishCacheInternal(cache);
    }

    public static void removePublishCache(String subjectId) {
        List<String> ids = new ArrayList<>();
        ids.add(subjectId);
        removePublishCacheByIds(ids);
    }

    /**
     * Removes every post whose id equals one of the given ids, then rewrites the file even when
     * nothing matched. For example, ids ["7"] on posts with ids 9, 7, 7 leaves only 9.
     */
    public static void removePublishCacheByIds(List<String> ids) {
        if (ids == null || ids.size() < 1) {
            return;
        }
        PublishCaches cache = getPushlishCache();
        if (cache == null) {
            cache = new PublishCaches();
        }
        for (String _id : ids) {
            // Walks backwards so that removing an element does not shift the next one past the
            // index.
            for (int i = cache.posts.size() - 1; i >= 0; i--) {
                // A null entry in ids throws NullPointerException here, and the file is left
                // unchanged.
                if (_id.equals(cache.posts.get(i).id)) {
                    cache.posts.remove(i);
                }
            }
        }
        savePublishCacheInternal(cache);
    }

    /**
     * Serializes the whole list and replaces the file. Errors are printed and dropped, so callers
     * cannot tell whether the write succeeded.
     */
    private static void savePublishCacheInternal(PublishCaches cache) {
        BufferedOutputStream opt = null;
        try {
            Gson gson = new Gson();
            String result = gson.toJson(cache);
            FileOutputStream fs = JFBApplication.getInstance().openFileOutput(PUBLISH_FILE, Context.MODE_PRIVATE);
            opt = new BufferedOutputStream(fs);
            opt.write(result.getBytes());
            opt.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (opt != null)
                    opt.close();
            } catch (IOException e) {
            }
        }
    }

    public static void clearPublishCache() {
        // Deleting the file is what empties the publish cache. Reads return null until
        // savePublishCache writes it again.
        JFBApplication.getInstance().deleteFile(PUBLISH_FILE);
        PublishCaches cache = getPushlishCache();
        if (cache != null
                && cache.posts != null
                && !cache.posts.isEmpty()) {
            cache.posts.clear();
        }
    }

    /**
     * Removes the posts whose numeric id is greater than currentMid. With currentMid 100 and ids
     * "98" and "105", only "105" is removed. A non-numeric id jumps to the catch before anything
     * is removed.
     */
    public static void removeInvalidPublish(int currentMid) {
        try {
            PublishCaches cache = getPushlishCache();
            if (cache == null || cache.posts == null || cache.posts.size() < 1) {
                return;
            }
            List<String> ids = new ArrayList<>();
            for (JFBPost pp : cache.posts) {
                int ppid = Integer.parseInt(pp.id);
                if (currentMid < ppid) {
                    ids.add(pp.id);
                }
            }

            removePublishCacheByIds(ids);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }
}

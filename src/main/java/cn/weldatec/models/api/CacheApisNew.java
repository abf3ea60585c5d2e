/*
 * A singleton registry of three caches at fixed indices. Feeds use a FileCache, while feedbacks
 * and notices use PrefCache subclasses returned as ScalableCache. The subclasses supply only a
 * file name, a data class, how a list is wrapped into a DTO and, for the PrefCache ones, the key
 * each item is stored under; the base classes do the storing. Static helpers keep a list of posts
 * in publish.json by reading, changing and rewriting the whole file on the calling thread.
 * clearAll clears all three caches and deletes that file.
 */
package cn.weldatec.models.api;

import android.content.Context;

import cn.weldatec.JFBApplication;
import cn.weldatec.cache.DataCache;
import cn.weldatec.cache.FileCache;
import cn.weldatec.cache.PrefCache;
import cn.weldatec.cache.ScalableCache;
import cn.weldatec.models.JFBData;
import cn.weldatec.models.JFBNotice;
import cn.weldatec.models.JFBPost;
import cn.weldatec.network.entity.dto.BaseDTO;
import cn.weldatec.network.entity.dto.Feedbacks;
import cn.weldatec.network.entity.dto.Feeds;
import cn.weldatec.network.entity.dto.Notices;
import cn.weldatec.pool.ObjectPool;
import cn.weldatec.utils.DataArrayUtils;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CacheApisNew {

    /**
     * The order of entries must match the three index constants below.
     */
    private ArrayList<DataCache> mCacheArray = new ArrayList<>();

    private final static String FEEDS_FILE = "feeds.json";
    private final static String FEEDBACK_FILE = "feedback.json";
    private final static String NOTICE_FILE = "notice.json";

    private final static String PUBLISH_FILE = "publish.json";

    private final static int FEED_CACHE_INDEX = 0;
    private final static int FEEDBACK_CACHE_INDEX = 1;
    private final static int NOTICE_CACHE_INDEX = 2;

    private CacheApisNew() {
        mCacheArray.add(new FeedCache());
        mCacheArray.add(new FeedbackCache());
        mCacheArray.add(new NoticeCache());
    }

    private static CacheApisNew instance = null;

    public static CacheApisNew getInstance() {
        if (instance == null) {
            instance = new CacheApisNew();
        }
        return instance;
    }


    public static DataCache getFeedCache() {
        return getInstance().getByIndex(CacheApisNew.FEED_CACHE_INDEX);
    }

    public static ScalableCache getFeedBackCache() {
        // The cast depends on the object at that index implementing ScalableCache; if it does not,
        // this throws ClassCastException.
        return (ScalableCache) getInstance().getByIndex(CacheApisNew.FEEDBACK_CACHE_INDEX);
    }

    public static ScalableCache getNoticeCache() {
        return (ScalableCache) getInstance().getByIndex(CacheApisNew.NOTICE_CACHE_INDEX);
    }

    public DataCache getByIndex(int index) {
        return mCacheArray.get(index);
    }

    public static void clearAll() {
        getInstance().clear();
    }

    private void clear() {
        for (DataCache _cache : mCacheArray) {
            _cache.clear();
        }
        // Also deletes publish.json, which is not among the indexed caches.
        clearPublishCache();
    }

    public static class FeedbackCache extends PrefCache {
        @Override
        public String getFileName() {
            return CacheApisNew.FEEDBACK_FILE;
        }

        @Override
        public Class<? extends JFBData> getDataClass() {
            return JFBPost.class;
        }

        @Override
        public BaseDTO getDataByArray(ArrayList<? extends JFBData> array) {
            Feedbacks data = new Feedbacks();
            data.feedbacks = (ArrayList<JFBPost>) array;
            return data;
        }

        @Override
        public String getKey(JFBData data) {
            // The PrefCache subclasses here store each item under the default extractor's key.
            // Passing an item that is not a JFBPost throws ClassCastException.
            JFBPost post = (JFBPost) data;
            return DataArrayUtils.getDefaultKeyExtractor().getKeyForData(post);
        }
    }

    public static class NoticeCache extends PrefCache {
        @Override
        public String getFileName() {
            return CacheApisNew.NOTICE_FILE;
        }

        @Override
        public Class<? extends JFBData> getDataClass() {
            return JFBNotice.class;
        }

        @Override
        public BaseDTO getDataByArray(ArrayList<? extends JFBData> array) {
            Notices data = new Notices();
            data.notices = (ArrayList<JFBNotice>) array;
            return data;
        }

        @Override
        public String getKey(JFBData data) {
            // Same keying as FeedbackCache; the item must be a JFBNotice.
            JFBNotice notice = (JFBNotice) data;
            return DataArrayUtils.getDefaultKeyExtractor().getKeyForData(notice);
        }
    }

    public static class FeedCache extends FileCache {
        @Override
        public String getFileName() {
            return CacheApisNew.FEEDS_FILE;
        }

        @Override
        public Class<? extends BaseDTO> getDataClass() {
            return Feeds.class;
        }

        @Override
        public BaseDTO getDataByArray(ArrayList<? extends JFBData> array) {
            Feeds feeds = new Feeds();
            // The cast is unchecked, so items must be JFBPost for later reads of them to succeed.
            feeds.feeds = (ArrayList<JFBPost>) array;
            return feeds;
        }
    }

    /**
     * Reads the whole of publish.json on the calling thread and passes each parsed post to
     * ObjectPool.updatePost. A missing file, bad JSON or a null posts list all lead to a return of
     * null.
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

    public static class PublishCaches {
        /**
         * New instances start with an empty list, so savePublishCache can add to it without a null
         * check.
         */
        public List<JFBPost> posts = new ArrayList<JFBPost>();
    }

    public static void savePublishCache(JFBPost post) {
        PublishCaches cache = getPushlishCache();
        if (cache == null) {
            cache = new PublishCaches();
        }
        // The newest post goes first. If the file was unreadable, it is replaced by a list holding
        // only this post.
        cache.posts.add(0, post);
        savePublishCacheInternal(cache);
    }

    public static void removePublishCache(String subjectId) {
        List<String> ids = new ArrayList<>();
        ids.add(subjectId);
        removePublishCacheByIds(ids);
    }

    /**
     * Deletes every post whose id matches one of the ids, then rewrites the file even when nothing
     * matched. A null entry in ids throws NullPointerException before the file is written.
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
            // Runs backwards so that a removal does not skip the element that follows it.
            for (int i = cache.posts.size() - 1; i >= 0; i--) {
                if (_id.equals(cache.posts.get(i).id)) {
                    cache.posts.remove(i);
                }
            }
        }
        savePublishCacheInternal(cache);
    }

    /**
     * Replaces the whole file. Failures are only printed, so callers cannot detect them.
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
        // Deleting the file is what clears the publish list. Reads return null until the next
        // save.
        JFBApplication.getInstance().deleteFile(PUBLISH_FILE);
        PublishCaches cache = getPushlishCache();
        if (cache != null
                && cache.posts != null
                && !cache.posts.isEmpty()) {
            cache.posts.clear();
        }
    }

    /**
     * Removes the posts whose numeric id is greater than currentMid; with currentMid 100, an id of
     * "105" is removed and "98" is kept. A non-numeric id throws NumberFormatException to the
     * caller before anything is removed.
     */
    public static void removeInvalidPublish(int currentMid) {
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
    }
}

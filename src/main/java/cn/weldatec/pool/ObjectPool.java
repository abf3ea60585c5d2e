/*
 * Keeps one shared instance per id for posts and users received from the server, so repeated
 * responses update the same objects instead of making copies. A lazily created singleton holds two
 * id-keyed maps. The public static methods send each object or list through updateData, which
 * stores the first object seen for an id and afterwards merges new data into it with updateWith.
 * The find methods read the same maps directly.
 */
package cn.weldatec.pool;

import android.text.TextUtils;

import cn.weldatec.models.JFBPoolData;
import cn.weldatec.models.JFBPost;
import cn.weldatec.models.JFBUser;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 池化来自Server的对象数据
 */
public class ObjectPool {
    private HashMap<String, JFBPoolData> mPostPool;
    private HashMap<String, JFBPoolData> mUserPool;

    private ObjectPool() {
        mPostPool = new HashMap<String, JFBPoolData>();
        mUserPool = new HashMap<String, JFBPoolData>();
    }

    private static ObjectPool pool = null;

    private static ObjectPool getInstance() {
        if (null == pool) {
            pool = new ObjectPool();
        }
        return pool;
    }

    private synchronized static JFBPoolData updateData(JFBPoolData data, HashMap<String, JFBPoolData> pool) {
        // Objects without an id, or with a blank one, bypass the pool and are returned unchanged;
        // the key is the untrimmed id, so ids that differ only by whitespace get separate entries.
        if (null != data && data.id != null && !TextUtils.isEmpty(data.id.trim())) {
            assert pool != null;
            JFBPoolData pooled = pool.get(data.id);
            // On first sight the incoming object itself becomes the pooled one, so updateWith then
            // runs with itself as argument.
            if (null == pooled) {
                pool.put(data.id, data);
                pooled = data;
            }
            // 用本次数据增量更新池中对象
            pooled.updateWith(data);
            return pooled;
        }
        return data;
    }

    /**
     * Builds a new list instead of editing the input, so callers must keep the returned list; a
     * null list gives null.
     */
    private static ArrayList<? extends JFBPoolData> updateList(ArrayList<? extends JFBPoolData> list, HashMap<String, JFBPoolData> pool) {
        if (list == null) {
            return null;
        }
        ArrayList<JFBPoolData> retList = new ArrayList<>();
        for (JFBPoolData t : list) {
            t = updateData(t, pool);
            retList.add(t);
        }
        return retList;
    }

    public static JFBUser updateUser(JFBUser user) {
        return (JFBUser) ObjectPool.updateData(user, ObjectPool.getUserPool());
    }

    /**
     * Changes the post's own id and maps it under newId as well; the oldId entry is kept, so both
     * keys reach the same object, and an unknown oldId does nothing.
     */
    public static void updatePostId(String oldId, String newId) {
        HashMap<String, JFBPoolData> pool = ObjectPool.getPostPool();
        JFBPost post = (JFBPost) pool.get(oldId);
        if (post != null) {
            post.id = newId;
            pool.put(newId, post);
        }
    }

    public static JFBPost updatePost(JFBPost post) {
        return (JFBPost) ObjectPool.updateData(post, ObjectPool.getPostPool());
    }

    public static ArrayList<JFBPost> updatePosts(ArrayList<JFBPost> posts) {
        // The cast holds because the post pool is filled only through the post methods, so each
        // entry returned is a JFBPost.
        return (ArrayList<JFBPost>) ObjectPool.updateList(posts, ObjectPool.getPostPool());
    }

    public static ArrayList<JFBUser> updateUsers(ArrayList<JFBUser> users) {
        return (ArrayList<JFBUser>) ObjectPool.updateList(users, ObjectPool.getUserPool());
    }

    private static HashMap<String, JFBPoolData> getPostPool() {
        return ObjectPool.getInstance().mPostPool;
    }

    private static HashMap<String, JFBPoolData> getUserPool() {
        return ObjectPool.getInstance().mUserPool;
    }

    /**
     * Returns null for an id never pooled; the assert only runs when assertions are enabled.
     */
    public static JFBPost findPostById(String postId) {
        assert !TextUtils.isEmpty(postId);
        return (JFBPost) ObjectPool.getPostPool().get(postId);
    }

    public static JFBUser findUserById(String id) {
        assert !TextUtils.isEmpty(id);
        return (JFBUser) ObjectPool.getUserPool().get(id);
    }
}

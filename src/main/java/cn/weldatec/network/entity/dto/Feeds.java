/*
 * Friend-circle posts read from the JSON feeds key; updateData swaps them for their pooled
 * instances, and getFeeds creates an empty list when none was parsed, so it never returns null.
 */
package cn.weldatec.network.entity.dto;

import cn.weldatec.models.JFBPost;
import cn.weldatec.pool.ObjectPool;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * 用于盛放朋友圈的数据
 */
public class Feeds extends BaseDTO {

    private static final long serialVersionUID = -1035132549950786807L;

    @SerializedName("feeds")
    public ArrayList<JFBPost> feeds;

    @Override
    public void updateData() {
        if (feeds != null) {
            feeds = ObjectPool.updatePosts(feeds);
        }
    }

    public ArrayList<JFBPost> getFeeds() {
        if (feeds == null) {
            feeds = new ArrayList<JFBPost>();
        }
        return feeds;
    }
}

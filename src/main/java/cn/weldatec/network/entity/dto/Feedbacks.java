/*
 * Feedback list read from the JSON feeds key; updateData swaps the posts for their pooled
 * instances, and getFeeds creates an empty list when none was parsed, so it never returns null.
 */
package cn.weldatec.network.entity.dto;

import cn.weldatec.models.JFBPost;
import cn.weldatec.pool.ObjectPool;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * 意见反馈的列表数据
 * FileName: Feedbacks.java 
 */
public class Feedbacks extends BaseDTO {

	private static final long serialVersionUID = -1035132549950786807L;

	@SerializedName("feeds")
	public ArrayList<JFBPost> feedbacks;

	@Override
	public void updateData() {
		if (feedbacks != null) {
			feedbacks = ObjectPool.updatePosts(feedbacks);
		}
	}

	public ArrayList<JFBPost> getFeeds() {
		if (feedbacks == null) {
			feedbacks = new ArrayList<JFBPost>();
		}
		return feedbacks;
	}
}

/*
 * Comment model whose updateData swaps its user and post for the instances ObjectPool returns,
 * then recurses into the quoted comment.
 */
package cn.weldatec.models;

import cn.weldatec.pool.ObjectPool;

import com.google.gson.annotations.SerializedName;

public class JFBComment extends JFBData {

	private static final long serialVersionUID = -1211188775129673034L;

	public JFBUser user;

	@SerializedName("thread")
	public JFBPost post;

	@SerializedName("quote")
	public JFBComment replyComment;

	@SerializedName("created_time")
	public long createdAt;

	public String content;

	/**
	 * Transient, so a deserialized comment starts with false and runs updateData again; within one
	 * instance it stops repeated work.
	 */
	private transient boolean hasDoneUpdateData;

	@Override
	public void updateData() {
		if (!hasDoneUpdateData) {
			hasDoneUpdateData = true;
			user = ObjectPool.updateUser(user);
			post = ObjectPool.updatePost(post);
			// The chain of quotes ends at a null quote.
			if (replyComment != null)
				replyComment.updateData();
		}
	}
}

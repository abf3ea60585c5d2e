/*
 * Like record tying a user to a post at a given like time.
 */
package cn.weldatec.models;

import cn.weldatec.pool.ObjectPool;

import com.google.gson.annotations.SerializedName;

public class JFBLike extends JFBData {

	private static final long serialVersionUID = -4328176960893157187L;

	@SerializedName("like_time")
	public long likeTime;
	
	public JFBPost post;
	
	public JFBUser user;

	/**
	 * Unlike JFBComment and JFBPost, there is no once-only flag, so every call asks ObjectPool
	 * again.
	 */
	@Override
	public void updateData() {
		post = ObjectPool.updatePost(post);
		user = ObjectPool.updateUser(user);
	}
}

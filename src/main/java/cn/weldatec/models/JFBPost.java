/*
 * Post model kept in the object pool. Gson fills it from JSON, and updateWith merges another copy
 * into it. updateData then routes the user through ObjectPool and lets each reply comment fix its
 * own references. The enums map between JSON strings and forum or calorie categories. A transient
 * flag makes the reference fix-up run at most once per instance.
 */
package cn.weldatec.models;

import cn.weldatec.pool.ObjectPool;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class JFBPost extends JFBPoolData {

	private static final long serialVersionUID = -38442984326469018L;

	/**
	 * SerializedName sets the JSON values Gson reads and writes, and toString returns the same
	 * lowercase strings; for example, USER_FEEDBACK gives user_feedback.
	 */
	public static enum ForumType {
		@SerializedName("dynamic")
		DYNAMIC,
		@SerializedName("talk")
		TALK,
		@SerializedName("diary")
		DIARY,
		@SerializedName("weight")
		WEIGHT,
		@SerializedName("diet")
		DIET,
		@SerializedName("exercise")
		EXERCISE,
		@SerializedName("circumference")
		CIRCUMFERENCE,
		@SerializedName("user_feedback")
		USER_FEEDBACK,
		@SerializedName("append")
		APPEND;

		@Override
		public String toString() {
			String res;
			switch (this) {
			case DYNAMIC:
				res = "dynamic";
				break;
			case TALK:
				res = "talk";
				break;
			case DIARY:
				res = "diary";
				break;
			case WEIGHT:
				res = "weight";
				break;
			case DIET:
				res = "diet";
				break;
			case USER_FEEDBACK:
				res = "user_feedback";
				break;
			case CIRCUMFERENCE:
				res = "circumference";
				break;
			case APPEND:
				res = "append";
				break;
			// EXERCISE shares the default branch, so it also yields exercise.
			case EXERCISE:
			default:
				res = "exercise";
				break;
			}
			return res;
		}
	}

	/**
	 * This enum has no SerializedName annotations; only toString gives the lowercase form, for
	 * example LUNCH gives lunch.
	 */
	public static enum CalorieType {
		BREAKFAST,LUNCH,DINNER,OTHER,EXERCISE;

		@Override
		public String toString() {
			String res;
			switch (this) {
			case BREAKFAST:
				res = "breakfast";
				break;
			case LUNCH:
				res = "lunch";
				break;
			case DINNER:
				res = "dinner";
				break;
			case OTHER:
				res = "other";
				break;
			case EXERCISE:
				res = "exercise";
				break;
			default:
				res = "exercise";
				break;
			}
			return res;
		}
	}

	public JFBUser user;

	@SerializedName("forum_type")
	public ForumType mForumType;
	
	public CalorieType mCalorieType;

	public String content;

	public ArrayList<JFBImage> images;

	@SerializedName("isLike")
	public Boolean isLikedByMe;

	@SerializedName("num_like")
	public Integer numLike;

	@SerializedName("num_reply")
	public Integer numReply;

	@SerializedName("created_time")
	public long createAt;

	public Integer mStartWeight;

	public Integer mCurrentWeight;

	public Integer mTargetWeight;

	public List<JFBUser> likedUsers;
	
	@SerializedName("replies")
	public ArrayList<JFBComment> comments;

	private transient boolean hasDoneUpdateData;

	/**
	 * These measurements start at -1 and keep that value until something assigns them.
	 */
	public int current_bust = -1;
	public int current_waistline = -1;
	public int current_hip = -1;
	public int current_arm = -1;
	public int current_thigh = -1;
	public int current_calf = -1;

	@Override
	public void updateWith(JFBPoolData o) {
		// Merging with itself skips the copy and only fixes references.
		if (this == o) {
			updateData();
		} else {
			// The assert runs only when assertions are enabled; otherwise a wrong type reaches the
			// parent merge without this check.
			assert o instanceof JFBPost;
			super.updateWith(o, JFBPost.class);
			// If updateData already ran on this instance, the flag makes this call do nothing, so
			// references brought in by the merge are not routed through the pool here.
			updateData();
		}
	}

	@Override
	public void updateData() {
		if (!hasDoneUpdateData) {
			hasDoneUpdateData = true;
			user = ObjectPool.updateUser(user);
			if (comments != null) {
				// Each comment swaps its own user and post and recurses into its quote.
				for (JFBComment comment : comments) {
					comment.updateData();
				}
			}
		}
	}
}

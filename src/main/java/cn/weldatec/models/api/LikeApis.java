/*
 * Sends like and dislike actions for a post and fetches the likes of a subject. A like or dislike
 * is posted with typeid 1 and the post id. On success, a callback wrapper updates the post's liked
 * flag, liked-user list and like count in place before passing the reply on, while failed replies
 * pass through untouched.
 */
package cn.weldatec.models.api;

import android.text.TextUtils;

import cn.weldatec.models.JFBPost;
import cn.weldatec.models.JFBUser;
import cn.weldatec.network.RequestParams;
import cn.weldatec.network.entity.dto.BaseDTO;
import cn.weldatec.network.entity.dto.Likes;
import cn.weldatec.utils.Utils;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;

import java.util.ArrayList;

public class LikeApis extends HttpApiBase {

	private LikeApis() {

	}

	public static final String LIKE_COMMAND = "like";
	public static final String DISLIKE_COMMAND = "disLike";
	public static final String FROM_ID = "fromid";

	private static void actionForPost(final JFBPost post,
			RequestCallback callback, final String command) {
		assert command != null;
		// A null post or an empty id is dropped without calling the callback.
		if (post == null || TextUtils.isEmpty(post.id)) {
			assert false;
			return;
		}
		ApiParamBuilder builder = new ApiParamBuilder() {
			@Override
			public void addParams(RequestParams params) {
				params.put("typeid", "1");
				params.put(FROM_ID, post.id);
			}
		};
		RequestCallback realCallback = new ApiCallbackDecorator(callback) {
			@Override
			public void onRequestComplete(BaseDTO respObject) {
				if (!respObject.isSucceeded()) {
					super.onRequestComplete(respObject);
				} else {
					// Example: with numLike 3, a like sets isLikedByMe true, puts the current user
					// at the front of likedUsers if not already there, and makes numLike 4; a
					// dislike at 0 would reach -1 and is clamped back to 0.
					post.isLikedByMe = (command.equals(LIKE_COMMAND));
					if (post.numLike == null) {
						post.numLike = 0;
					}
					if (post.isLikedByMe) {
						if (post.likedUsers == null) {
							post.likedUsers = new ArrayList<JFBUser>();
						}
						if (!post.likedUsers.contains(CurrentUserApis
								.getCurrentUser())) {
							post.likedUsers.add(0,
									CurrentUserApis.getCurrentUser());
						}
						post.numLike++;
					} else {
						if (post.likedUsers != null) {
							String cuid = CurrentUserApis.getCurrentUserId();
							// Only the first entry with the current user's id is removed; breaking
							// right after the removal stops the for-each loop from going on over
							// the changed list.
							for (JFBUser u : post.likedUsers) {
								if (cuid.equals(u.id)) {
									post.likedUsers.remove(u);
									break;
								}
							}
						}
						post.numLike--;
						if (post.numLike < 0) {
							post.numLike = 0;
						}
					}
					super.onRequestComplete(respObject);
				}
			};
		};
		sendToQueue(command, builder, realCallback);
	}

	public static void likePost(JFBPost post, RequestCallback callback) {
		actionForPost(post, callback, LIKE_COMMAND);
	}

	public static void dislikePost(JFBPost post, RequestCallback callback) {
		actionForPost(post, callback, DISLIKE_COMMAND);
	}

	public static void requestLikes(final String subjectId,
			final ApiCountParam params, RequestCallback callback) {
		if (TextUtils.isEmpty(subjectId)) {
			assert false;
			return;
		}
		String command = "likes_of_subject";
		ApiCountListRequestBuilder builder = new ApiCountListRequestBuilder() {
			@Override
			public void addParams(RequestParams params) {
				super.addParams(params);
				params.put("subject_id", subjectId);
			};

			@Override
			public ApiCountParam getCountParams() {
				return params;
			}

			@Override
			public Class<?> getParseClazz() {
				return Likes.class;
			};
		};
		// The Gson here uses a strategy that skips no field or class, and it replaces the
		// handler's default parser for this request.
		Gson gson = Utils.getGsonExcludeFields(new ExclusionStrategy() {

			@Override
			public boolean shouldSkipField(FieldAttributes f) {
				return false;
			}

			@Override
			public boolean shouldSkipClass(Class<?> clazz) {
				return false;
			}
		});
		sendRequest(command, builder, callback, gson);
	}
}

/*
 * Renders a post's like line and its comment list inside a vertical layout inflated from
 * like_comment. A caller first sets the two display caps and the listener, then calls show with a
 * JFBPost. show stores the post and rebuilds only the comment rows, while showPostLike must be
 * called separately to build the like line from the same stored post. Tapping a comment row leads
 * to login, to a delete confirmation for the current user's own comment, or to the listener.
 * Deleting changes the shared post object's comment list and count and then redraws.
 */
package cn.weldatec.ui.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.weldatec.ActivityNavigation;
import cn.weldatec.R;
import cn.weldatec.models.JFBComment;
import cn.weldatec.models.JFBPost;
import cn.weldatec.models.JFBUser;
import cn.weldatec.models.api.CommentApis;
import cn.weldatec.models.api.CurrentUserApis;
import cn.weldatec.models.api.HttpApiBase;
import cn.weldatec.network.entity.dto.BaseDTO;
import cn.weldatec.ui.activity.MainActivity;
import cn.weldatec.utils.UiUtilities;

/**
 * @description 日记的点赞和评论
 *              评论和点赞都是日记的属性，由LikeAndCommentView接发要显示的评论和点赞数据，根据内容以及数据的换新动态生成
 * 
 */
public class LikeAndCommentView extends LinearLayout {
	/**
	 * Kept for inflating, reading resource strings, building dialogs and the Activity casts in the
	 * click path.
	 */
	private Context mContext;

	private SocialView mPostLikeTextView;

	private LinearLayout mPostCommentLinearLayout;

	/**
	 * Upper bound on names in the like line; as an int field it starts at 0, so no names are
	 * appended until setMaxLikeShowCount is called.
	 */
	private int mMaxLikeShowCount;

	/**
	 * Upper bound on comment rows; it starts at 0, so the loop in showPostComments adds no rows
	 * until a positive value is set.
	 */
	private int mMaxCommentShowCount;

	private PostLikeCommentListener mListener;

	/**
	 * Post stored by show; every other method reads or changes it, so none of them may run before
	 * show.
	 */
	private JFBPost mPostData;

	public LikeAndCommentView(Context context) {
		super(context);
		init(context);
	}

	public LikeAndCommentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	@SuppressLint("NewApi")
	public LikeAndCommentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		setOrientation(LinearLayout.VERTICAL);
		// Inflating with this as root attaches the layout's children to this view and returns this
		// view, which is why the result can be cast to LinearLayout.
		LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.like_comment, this);

		mPostLikeTextView = (SocialView) view.findViewById(R.id.number_textView);
		mPostCommentLinearLayout = (LinearLayout) view.findViewById(R.id.comment_linearLayout);
	}

	public void setMaxLikeShowCount(int count) {
		mMaxLikeShowCount = count;
	}

	public void setMaxCommentShowCount(int count) {
		mMaxCommentShowCount = count;
	}

	public void setLikeCommentListener(PostLikeCommentListener listener) {
		mListener = listener;
	}

	public void show(JFBPost data) {
		mPostData = data;
		showPostComments();
	}

	public void showPostLike() {
		// The like line is hidden when the like count is missing or not positive, or when no liked
		// users came with the post.
		if (mPostData.numLike == null || mPostData.numLike <= 0) {
			mPostLikeTextView.setVisibility(View.GONE);
		}
		else if (mPostData.likedUsers == null || mPostData.likedUsers.size() <= 0) {
			mPostLikeTextView.setVisibility(View.GONE);
		}
		else {
			SpannableStringBuilder ssBuilder = new SpannableStringBuilder();

			int likeCount = mPostData.likedUsers.size();
			// Example: 5 liked users with a cap of 3 give likeCount 3, so only users 0 to 2 are
			// considered.
			if (likeCount > mMaxLikeShowCount) {
				likeCount = mMaxLikeShowCount;
			}

			for (int i = 0; i < likeCount; i++) {
				JFBUser likeUser = mPostData.likedUsers.get(i);
				// Users without an id or a display string are skipped, but they still count toward
				// the cap.
				if (!TextUtils.isEmpty(likeUser.id) && !TextUtils.isEmpty(likeUser.getUserString())) {
					SpannableString name = getNameSpannableString(likeUser.getUserString(), likeUser.id);
					ssBuilder.append(name);
					// A full-width comma separates names and none follows the last counted index,
					// so three names give A，B，C.
					if (i < likeCount - 1) {
						ssBuilder.append("，");
					}

				}
			}

			// A space and the localized liked suffix close the line after the names.
			ssBuilder.append(" ");
			ssBuilder.append(mContext.getString(R.string.detail_like_content));
			mPostLikeTextView.setJFBLike(ssBuilder);
			mPostLikeTextView.setVisibility(View.VISIBLE);
		}
	}

	private SpannableString getNameSpannableString(String name, String userId) {
		SpannableString user = new SpannableString(name);
		// The span covers the whole name and carries the user id, so the name can act as a link to
		// that user.
		user.setSpan(new SocialLinkify.SocialATSpan(userId), 0, user.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return user;
	}

	public void showPostComments() {
		// A missing or non-positive reply count hides the section without clearing rows added
		// earlier.
		if (mPostData.numReply == null || mPostData.numReply <= 0) {
			mPostCommentLinearLayout.setVisibility(View.GONE);
		}
		else {
			// Old rows are cleared before rebuilding, so repeated calls, such as the redraw after
			// a delete, don't duplicate comments.
			mPostCommentLinearLayout.removeAllViews();
			if (mPostData.comments == null || mPostData.comments.size() <= 0) {
				mPostCommentLinearLayout.setVisibility(View.GONE);
			}
			else {
				int commentSize = mPostData.comments.size();
				// Both the list size and the cap bound the loop: 10 comments with a cap of 3 give
				// indices 0 to 2, and a row that fails the checks below still uses one of those
				// slots.
				for (int i = 0; i < commentSize && i < mMaxCommentShowCount; i++) {
					final JFBComment comment = mPostData.comments.get(i);
					final String user = comment.user.getUserString();
					String text = comment.content;
					String userID = comment.user.id;
					// Only comments with a display name, a user id and text get a row.
					if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(userID) && !TextUtils.isEmpty(text)) {
						final SocialViewLayout socialViewLayout = new SocialViewLayout(mContext);
						socialViewLayout.setComment(comment);
						mPostCommentLinearLayout.addView(socialViewLayout);

						socialViewLayout.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Login state is read at tap time, not when the row was built.
								String userID = CurrentUserApis.getCurrentUserId();
								if (TextUtils.isEmpty(userID)) {
									// When the host is MainActivity its toggle runs before the
									// login screen starts; any host must be an Activity for the
									// cast two lines down.
									if (mContext instanceof MainActivity) {
										((MainActivity) mContext).toggle();
									}
									UiUtilities.showLoginTips();
									ActivityNavigation.startLogin((Activity) mContext);
								}
								else if (comment.user != null && comment.user.id.equals(userID)) {
									showDeleteComment(comment);
								}
								else {
									if (mListener != null) {
										mListener.onCommentClick(socialViewLayout.getSocialView(), comment);
									}
								}

							}
						});

					}
				}
				// The container is made visible even if every comment was skipped.
				mPostCommentLinearLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	public void showDeleteComment(final JFBComment comment) {
		// deleteComment runs only from the confirm button; cancel has no listener and just closes
		// the dialog.
		JFBAlertDialog builder = new JFBAlertDialog(mContext, R.string.comment_delete);
		builder.setMessage(mContext.getString(R.string.comment_delete_msg));
		builder.setPositiveButton(mContext.getString(R.string.confirm), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteComment(comment);

			}
		}).setNegativeButton(mContext.getString(R.string.cancel), null);
		builder.show();
	}

	private void deleteComment(final JFBComment comment) {
		try {
			// A comment with no id exists only locally, so it is removed from the post without a
			// server call and the view is redrawn right away.
			if (TextUtils.isEmpty(comment.id)) {
				mPostData.comments.remove(comment);
				mPostData.numReply--;
				showPostComments();
				if (mListener != null) {
					mListener.onCommentDelete();
				}
				return;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		CommentApis.deleteComment(comment.id, new HttpApiBase.ApiBaseCallback() {

			@Override
			public void onRequestComplete(BaseDTO respObject) {

				// Only a successful response changes the post's count and list, redraws and
				// notifies the listener; any other reply leaves everything unchanged and shows no
				// message.
				if (respObject != null && respObject.isSucceeded()) {
					UiUtilities.showToastMessage(respObject.msg);
					mPostData.numReply--;
					mPostData.comments.remove(comment);
					showPostComments();
					if (mListener != null) {
						mListener.onCommentDelete();
					}
				}
			}
		});
	}

	/**
	 * Host callbacks: onCommentClick when another user's comment is tapped, onCommentDelete after
	 * a local or server delete.
	 */
	public interface PostLikeCommentListener {

		public void onCommentClick(TextView socialView, JFBComment comment);

		public void onCommentDelete();

	}
}

/*
 * Drives a post's like, comment and share bar: show copies the post's like state and counts into
 * the views, and taps on the buttons or their counters go to the like, comment or share action.
 * Like and comment need a logged-in user; otherwise the bar records which action was tapped,
 * registers itself with the hosting BaseActivity, and onLogonSuccess replays it. Likes go to the
 * server one at a time, guarded by isDoingLike, and only a successful reply flips isLikedByMe and
 * refreshes the count. Comment and share are handed to the listener, and only after
 * Utils.postIDValid accepts the post.
 */
package cn.weldatec.ui.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.weldatec.ActivityNavigation;
import cn.weldatec.JFBApplication;
import cn.weldatec.LogonStatusListener;
import cn.weldatec.R;
import cn.weldatec.models.JFBPost;
import cn.weldatec.models.api.CurrentUserApis;
import cn.weldatec.models.api.HttpApiBase;
import cn.weldatec.models.api.LikeApis;
import cn.weldatec.network.entity.dto.BaseDTO;
import cn.weldatec.ui.activity.BaseActivity;
import cn.weldatec.ui.activity.MainActivity;
import cn.weldatec.utils.UiUtilities;
import cn.weldatec.utils.Utils;

/**
 * 
 * PostActionBar 用于日记界面
 * PostActionBar提供赞，评论，分享等方法,使用时在设置了回调之后调用show即可
 *
 */
public class PostActionBar extends LinearLayout implements View.OnClickListener, LogonStatusListener {

	private static final String TAG = "PostActionBar";

	private Context mContext;

	private TextView mCommentCounTextView;

	private ImageView mCommentTextView;

	private ImageView mShareView;
	
	private TextView mLikeCountTextView;
	/**
	 * Like button; its selected state mirrors isLikedByMe.
	 */
	private View mLikeTextView;
	

	private PostActionBarListenrer mListener;

	private JFBPost mPostData;
	/**
	 * Extra comment tap area that runs the same action as the comment button and its counter.
	 */
	private View view_post_comment;
	/**
	 * Action waiting for login: the like or comment button id, or -1 once onLogonSuccess has run;
	 * it starts at 0.
	 */
	private int clickID;
	
	/**
	 * True while a like or dislike request is in flight; set before the request starts and cleared
	 * in onFinish.
	 */
	private Boolean isDoingLike = false;

	

	public PostActionBar(Context context) {
		super(context);
		init(context);
	}

	public PostActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	@SuppressLint("NewApi")
	public PostActionBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mContext = context;

		LinearLayout view = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.post_actionbar, this);
		
		mLikeTextView = UiUtilities.getView(view,R.id.text_post_like);
		mCommentTextView = UiUtilities.getView(view,R.id.text_post_comment);
		mShareView = UiUtilities.getView(view,R.id.image_post_share);
		mLikeTextView.setOnClickListener(this);
		mCommentTextView.setOnClickListener(this);
		mShareView.setOnClickListener(this);
		
		mLikeCountTextView = UiUtilities.getView(view,R.id.text_post_likecount);
		mCommentCounTextView = UiUtilities.getView(view,R.id.text_post_commentcount);
		view_post_comment = UiUtilities.getView(view,R.id.view_post_comment);
		
		mLikeCountTextView.setOnClickListener(this);
		mCommentCounTextView.setOnClickListener(this);
		view_post_comment.setOnClickListener(this);
		
		UiUtilities.getView(view,R.id.text_share_count).setOnClickListener(this);

	}

	/**
	 * 显示日记的点赞，评论
	 * @param data
	 */
	public void show(JFBPost data) {
		// Same as show(data, true).
		show(data, true);
	}

	/**
	 * 显示日记的点赞，评论
	 * @param data
	 * @param showComment 是否显示评论
	 */
	public void show(JFBPost data, boolean showComment) {
		mPostData = data;
		// A null post only clears the stored reference; the views keep their previous state.
		if (data != null) {
			if (mPostData.isLikedByMe != null && mPostData.isLikedByMe) {
				mLikeTextView.setSelected(true);
				mLikeCountTextView.setSelected(true);
			}
			else {
				mLikeTextView.setSelected(false);
				mLikeCountTextView.setSelected(false);
			}

			// A positive count shows the number, otherwise the label string, so numLike 0 or null
			// shows the like text.
			if (mPostData.numLike != null && mPostData.numLike > 0) {

				mLikeCountTextView.setText(String.valueOf(mPostData.numLike));
			}
			else {
				mLikeCountTextView.setText(R.string.like);
			}

			if (mPostData.numReply != null && mPostData.numReply > 0) {
				mCommentCounTextView.setText(String.valueOf(mPostData.numReply));
				mCommentCounTextView.setVisibility(View.VISIBLE);
			}
			else {
				mCommentCounTextView.setText("评论");
			}

			// INVISIBLE keeps the hidden button's space in the row.
			if (!showComment) {
				mCommentTextView.setVisibility(View.INVISIBLE);
				mCommentCounTextView.setVisibility(View.INVISIBLE);
			}
			
			// Runs after every non-null show so the buttons follow the current post's id.
			processInvalidId();
		}

	}
	private void processInvalidId(){
		// The like, comment and share buttons are disabled for posts whose id Utils.postIDValid
		// rejects; the counters and the extra comment area stay clickable.
		boolean enabled=Utils.postIDValid(mPostData);
		mLikeTextView.setEnabled(enabled);
		mCommentTextView.setEnabled(enabled);
		mShareView.setEnabled(enabled);
	}
	/**
	 * 更新评论个数
	 */
	public void updateCommentCount() {
		// Reads the shared post, so callers change numReply first and then call this.
		if (mPostData.numReply != null && mPostData.numReply > 0) {
			mCommentCounTextView.setText(String.valueOf(mPostData.numReply));
		}
		else {
			mCommentCounTextView.setText("评论");
		}
	}

	/**
	 * 更新点赞个数
	 */
	public void updateLikeCount() {
		// Redraws from the post's current numLike; this method never changes the count itself.
		if (mPostData.numLike != null && mPostData.numLike > 0) {
			mLikeCountTextView.setText(String.valueOf(mPostData.numLike));
		}
		else {
			mLikeCountTextView.setText(R.string.like);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Each action has two or three tap targets, and any other id is ignored.
		switch (id) {
			case R.id.view_post_comment:
			case R.id.text_post_comment:
			case R.id.text_post_commentcount:
				doCommentAction();
				break;
			case R.id.image_post_share:
			case R.id.text_share_count:
				doShareAction();
				break;
			case R.id.text_post_like:
			case R.id.text_post_likecount:
				doLikeAction();
				break;
		}
	}

	private void gotoLikeActivity() {
		ActivityNavigation.startSubjectLikesActivity(mContext, mPostData.id);
	}

	private void gotoCommentActivity() {
		ActivityNavigation.startSubjectCommentActivity(mContext, mPostData.id, false);
	}

	private void sendLike() {
		LikeApis.likePost(mPostData, new HttpApiBase.ApiBaseCallback() {
			@Override
			public void onRequestComplete(BaseDTO respObject) {
				// Only a successful reply marks the post liked and updates the views; a failure
				// leaves the state as it was.
				if (respObject != null && respObject.isSucceeded()) {
					mPostData.isLikedByMe = true;
					mLikeTextView.setSelected(true);
					updateLikeCount();
					if (mListener != null) {
						mListener.onLikeClicked();
					}
				}
			}
			@Override
			public void onFinish() {
				super.onFinish();
				// onFinish clears the guard once the request ends, so the next tap can send again.
				synchronized (isDoingLike) {
					isDoingLike = false;
				}
			}
		});
	}

	private void sendDislike() {
		LikeApis.dislikePost(mPostData, new HttpApiBase.ApiBaseCallback() {
			@Override
			public void onRequestComplete(BaseDTO respObject) {
				if (respObject != null && respObject.isSucceeded()) {
					mPostData.isLikedByMe = false;
					mLikeTextView.setSelected(false);
					updateLikeCount();
					if (mListener != null) {
						mListener.onLikeClicked();
					}
				}
			}
			@Override
			public void onFinish() {
				super.onFinish();
				synchronized (isDoingLike) {
					isDoingLike = false;
				}
			}
		});
		}

	private void doLikeAction() {
		// An empty user id means not logged in: the tap is recorded, this bar registers for the
		// logon callback, and MainActivity toggles while other hosts open the login screen; the
		// host must be a BaseActivity for the cast.
		String userIdString =CurrentUserApis.getCurrentUserId();
		if(TextUtils.isEmpty(userIdString)){
			clickID = R.id.text_post_like;
			UiUtilities.showLoginTips();
			((BaseActivity)mContext).setLogonStatusListener(this);
			if (mContext instanceof MainActivity) {
				MainActivity mainActivity = (MainActivity) mContext;
				mainActivity.toggle();
			}
			else {
				ActivityNavigation.startLogin((Activity) mContext);
			}
			return;
		}
		
		// Only valid post ids reach the server, and a tap while a request is pending is logged and
		// dropped.
		if (Utils.postIDValid(mPostData)) {
			synchronized (isDoingLike) {
				if (isDoingLike) {
					Log.i(TAG, "like action is doing");
					return;
				}
				else {
					isDoingLike = true;
				}
			}
			// The current state picks the call: a liked post sends a dislike, anything else,
			// including null, sends a like.
			if (mPostData.isLikedByMe != null && mPostData.isLikedByMe) {
				sendDislike();

			}
			else {
				sendLike();
			}
		}
	}

	private void doCommentAction() {
		String userIdString = CurrentUserApis.getCurrentUserId();
		// Same login redirect as for likes, recording the comment button instead.
		if(TextUtils.isEmpty(userIdString)){
			UiUtilities.showLoginTips();
			clickID = R.id.text_post_comment;
			((BaseActivity)mContext).setLogonStatusListener(this);
			if (mContext instanceof MainActivity) {
				MainActivity mainActivity = (MainActivity) mContext;
				mainActivity.toggle();
			}
			else {
				ActivityNavigation.startLogin((Activity) mContext);
			}
			
		}
		else{
			// When logged in, the listener starts the comment flow; without a listener or a valid
			// id the tap does nothing.
			if (Utils.postIDValid(mPostData) && mListener != null) {
				mListener.onCommentClicked(mPostData);
			}
		}
	}

	private void doShareAction() {
		// Share needs no login, only a valid id and a listener.
		if (Utils.postIDValid(mPostData) && mListener != null) {
			mListener.onShareClicked();
		}
	}

	/**
	 * 设置回调方法
	 * @param listener
	 */
	public void setActionBarListener(PostActionBarListenrer listener) {
		mListener = listener;
	}

	public interface PostActionBarListenrer {
		public void onLikeClicked();

		public void onCommentClicked(JFBPost post);

		public void onShareClicked();
	}

	/**
	 * Returns the comment button view itself, not the comment counter.
	 */
	public View getCommentButton() {
		return mCommentTextView;
	}

	@Override
	public void onLogonSuccess() {
		if(clickID == R.id.text_post_like){
			// After login the pending tap resumes as a like, 1500 ms later, with the same checks as
			// a tap: a valid id, no like in flight, and the post not liked yet.
			JFBApplication.getMainHandler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if (Utils.postIDValid(mPostData) && !isDoingLike
							&& !Boolean.TRUE.equals(mPostData.isLikedByMe)) {
						isDoingLike = true;
						sendLike();
					}
				}
			}, 1500);
			
		}
		else if(clickID == R.id.text_post_comment){
			// The comment action is replayed at once and now passes the login check.
			doCommentAction();
		}
		// Clearing the pending action stops a later logon from replaying it again.
		clickID = -1;
		
	}

}

/*
 * A post-detail header that shows the author's avatar, nickname, weight summary and post time
 * above the post text and images. Each constructor inflates the same layout through init, which
 * also wires avatar and nickname taps to the author's profile. Callers provide data through
 * show(JFBPost) or update(JFBPost); both render through the private show() only for a non-null
 * post, and the tap handlers read whichever post was stored last.
 */
package cn.weldatec.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.weldatec.ActivityNavigation;
import cn.weldatec.R;
import cn.weldatec.models.JFBPost;
import cn.weldatec.models.JFBUser;
import cn.weldatec.utils.ImageHelper;
import cn.weldatec.utils.TimeDateUtils;
import cn.weldatec.utils.UiUtilities;
import cn.weldatec.utils.Utils;

public class DetailPostContent extends LinearLayout{

	private ContentAndImageView mContentAndImageView;
	private RoundedAvatarView mRoundedAvatarView;
	private TextView mNicknameTextView;
	private TextView mSignTextView;
	private TextView mCreateAtTextView;


	/**
	 * Shared by rendering and by the two tap handlers, which read it at tap time.
	 */
	private JFBPost mPostData;

	public DetailPostContent(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public DetailPostContent(Context context) {
		super(context);
		init(context);
	}

	@SuppressLint("NewApi")
	public DetailPostContent(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}
	
	private void init(Context context){
		LayoutInflater.from(context).inflate(R.layout.detail_header, this, true);
		
		mRoundedAvatarView = UiUtilities.getView(this, R.id.image_feed_item_avatar);
		mNicknameTextView = UiUtilities.getView(this, R.id.text_feed_item_nickname);
		mSignTextView = UiUtilities.getView(this, R.id.text_feed_item_signature);
		mCreateAtTextView = UiUtilities.getView(this, R.id.text_feed_item_post_at);
		mContentAndImageView = UiUtilities.getView(this, R.id.content_image);
		mContentAndImageView.setShouldClick(false);
		mRoundedAvatarView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Avatar and nickname clicks open the author's profile. They are ignored when there
				// is no post or it has no user, or the view has no context.
				if (mPostData == null || mPostData.user == null || getContext() == null)
				{
					return;
				}

				ActivityNavigation.startUserProfile(getContext(),
						mPostData.user.id);
			}
		});
		mNicknameTextView.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (mPostData == null || mPostData.user == null || getContext() == null)
				{
					return;
				}

				ActivityNavigation.startUserProfile(getContext(),
						mPostData.user.id);				
			}
		});
	}


	private void show() {
		// Requires mPostData to be non-null; both public callers check this before calling.
		JFBPost data = mPostData;
		// A post without a user shows the default avatar and no name.
		JFBUser sender = data.user;
		cn.weldatec.models.JFBImage userAvatar = sender == null ? null : sender.avatarImage;
		
		ImageHelper.displayImage(userAvatar, mRoundedAvatarView,
				ImageHelper.AvatarOptions);

		mNicknameTextView.setText(sender == null ? "" : sender.getUserString());

		// The weight line needs start, current and target weights that are all positive; for
		// example start 80, current 75, target 0 hides it. A post with no user leaves the line as
		// it was.
		if (mSignTextView != null && data.user != null)
		{
			int start_weight = data.user.startWeight;
			int current_weight = data.user.currentWeight;
			int target_weight = data.user.targetWeight;
			if (start_weight > 0 && current_weight > 0 && target_weight > 0)
			{
				String formatString = Utils.formartWeightContent(start_weight, current_weight, target_weight);
				mSignTextView.setText(formatString);
				mSignTextView.setVisibility(View.VISIBLE);
			}
			else
			{
				mSignTextView.setVisibility(View.GONE);
			}
		}
		
		mCreateAtTextView.setText(TimeDateUtils.getPostFormatTime(data.createAt, getContext()));

		// Binds through the one-argument overload, so the image count is capped at
		// Integer.MAX_VALUE.
		mContentAndImageView.bindData(mPostData);
	}

	public void show(JFBPost post){
		// A null post is ignored: the previous post stays stored and the tap handlers keep using
		// it.
		if(post!=null){
			mPostData = post;
			show();
		}
	}
	
	public void update(JFBPost data){
		// Unlike show(JFBPost), a null post is stored here. The old content stays on screen, and
		// the click handlers then ignore taps.
		mPostData = data;
		if(data!=null){
			show();
		}
	}
	
}

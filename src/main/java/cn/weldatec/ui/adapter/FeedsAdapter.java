/*
 * Binds forum posts to rows inflated from feed_item, using a ViewHoldingListAdapter whose factory
 * builds one FeedsViewHolder for each row view. Each holder fills in the avatar, nickname, weight
 * signature, post time, content and like/comment widgets in updateViewFor, then handles actions
 * coming back from those widgets. It opens a CommentDialog near the tapped view, scrolls the
 * fragment's list when the dialog would cover it, and refreshes the fragment's list adapter after
 * likes, deletions and sent comments. The dialog, the activity used to build it, and the unsent
 * draft with its post id are static, so every holder and adapter instance shares them.
 */
package cn.weldatec.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.weldatec.ActivityNavigation;
import cn.weldatec.R;
import cn.weldatec.models.JFBComment;
import cn.weldatec.models.JFBPost;
import cn.weldatec.models.api.CurrentUserApis;
import cn.weldatec.ui.activity.BaseActivity;
import cn.weldatec.ui.activity.MainActivity;
import cn.weldatec.ui.fragment.FeedFragment;
import cn.weldatec.ui.widget.CommentDialog;
import cn.weldatec.ui.widget.ContentAndImageView;
import cn.weldatec.ui.widget.LikeAndCommentView;
import cn.weldatec.ui.widget.PostActionBar;
import cn.weldatec.ui.widget.RoundedAvatarView;
import cn.weldatec.utils.ImageHelper;
import cn.weldatec.utils.TimeDateUtils;
import cn.weldatec.utils.UiUtilities;
import cn.weldatec.utils.Utils;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.madgag.android.listviews.ViewCreator;
import com.madgag.android.listviews.ViewHolder;
import com.madgag.android.listviews.ViewHolderFactory;
import com.madgag.android.listviews.ViewHoldingListAdapter;
import com.madgag.android.listviews.ViewInflator;

import java.util.ArrayList;
import java.util.List;

/**
 * 论坛列表
 * 
 */
public class FeedsAdapter extends ViewHoldingListAdapter<JFBPost> {

	private ArrayList<JFBPost> mFeeds;
	
	/**
	 * Static and overwritten by each new adapter; every holder builds its CommentDialog from this
	 * activity, whichever adapter created it.
	 */
	private static Activity mActivity;
	private static CommentDialog mCommentDialog;
	
	/**
	 * Draft comment text kept between dialog openings on the post textPostId.
	 */
	private static String text;
	private static String textPostId;
	
	private FeedFragment mFeedFragment;

	/**
	 * The factory passes the fragment straight to each holder, so holders reach the list and its
	 * adapter through the fragment, not through this adapter.
	 */
	public FeedsAdapter(final FeedFragment feedFragment, List<JFBPost> itemList) {
		super(itemList, viewInflatorFor(feedFragment.getActivity(),
				R.layout.feed_item), new ViewHolderFactory<JFBPost>() {

			@Override
			public ViewHolder<JFBPost> createViewHolderFor(View view) {
				return new FeedsViewHolder(feedFragment, view);
			}

			@Override
			public Class<? extends ViewHolder<JFBPost>> getHolderClass() {
				
				return FeedsViewHolder.class;
			}
		});

		mFeedFragment = feedFragment;
		mActivity = feedFragment.getActivity();
	}

	/**
	 * The base adapter uses the returned creator to inflate resId whenever it needs a new row
	 * view.
	 */
	private static ViewCreator viewInflatorFor(Context context, int resId) {
		LayoutInflater inflater = LayoutInflater.from(context);
		return new ViewInflator(inflater, resId);
	}

	/**
	 * A holder is reused for many positions, and updateViewFor replaces mPostData each time.
	 * Listeners attached once in the constructor therefore act on the post bound most recently.
	 */
	public static class FeedsViewHolder implements ViewHolder<JFBPost>, View.OnClickListener, PostActionBar.PostActionBarListenrer,
	LikeAndCommentView.PostLikeCommentListener, CommentDialog.CommentDialogLocationChangeListener, CommentDialog.CommentSendListener {

		private BaseActivity activity;
		private FeedFragment mFeedFragment;
		private JFBPost mPostData;
		private Context mContext;
		private int mPosition;
		
		private RoundedAvatarView mAvatar;
		private TextView mNickname;
		private TextView mSignature;
		private TextView mPostAt;
		private ContentAndImageView mContentAndImageView;
		private PostActionBar mActionBar;
		private LikeAndCommentView mLikeCommentView;

		public FeedsViewHolder(FeedFragment feedFragment, View v) {
			mFeedFragment = feedFragment;
			mContext = feedFragment.getActivity();
			activity = (BaseActivity) feedFragment.getActivity();
			
			mAvatar = UiUtilities.getView(v, R.id.image_feed_item_avatar);
			mNickname = UiUtilities.getView(v, R.id.text_feed_item_nickname);
			mSignature = UiUtilities.getView(v, R.id.text_feed_item_signature);
			mPostAt = UiUtilities.getView(v, R.id.text_feed_item_post_at);
			mContentAndImageView = UiUtilities.getView(v, R.id.content_image);
			mActionBar = UiUtilities.getView(v, R.id.post_actionbar);
			mLikeCommentView = UiUtilities.getView(v, R.id.like_comment);
			// These limits are set once per row view and are not repeated on each bind.
			mLikeCommentView.setMaxCommentShowCount(5);
			mLikeCommentView.setMaxLikeShowCount(0);

			mAvatar.setOnClickListener(this);
			mActionBar.setActionBarListener(this);
			mLikeCommentView.setLikeCommentListener(this);
		}

		@Override
		public void updateViewFor(int position, JFBPost postData) {
			this.mPosition = position;
			this.mPostData = postData;
			Context context = this.mContext;


			if (mPostAt != null) {
				mPostAt.setText(TimeDateUtils.getPostFormatTime(postData.createAt, context));
			}

			// The signature shows only when all three weights are positive; for example, a start
			// weight of 0 hides it.
			if (mSignature != null && postData.user != null) {
				int startWeight = postData.user.startWeight;
				int currentWeight = postData.user.currentWeight;
				int targetWeight = postData.user.targetWeight;
				if (startWeight > 0 && currentWeight > 0
						&& targetWeight > 0) {
					String formartStr = Utils
							.formartWeightContent(startWeight,
									currentWeight, targetWeight);
					mSignature.setText(formartStr);
					mSignature.setVisibility(View.VISIBLE);
				} else {
					mSignature.setVisibility(View.GONE);
				}
			}
			

			if (postData.user != null) {
				ImageHelper.displayImage(postData.user.avatarImage,
						mAvatar, ImageHelper.AvatarOptions);
				mNickname.setText(postData.user.getUserString());
			}
			
			mContentAndImageView.bindData(postData, 3);
			mLikeCommentView.show(postData);
			
			mActionBar.show(postData);
		}

		@Override
		public void onCommentClick(TextView commentTextView, JFBComment comment) {
			// The comment text's parent is the anchor. showCommentView casts the anchor's parent
			// and grandparent to LinearLayout, so the layout must keep that nesting or a
			// ClassCastException follows.
			View v = (View) commentTextView.getParent();
			showCommentView(v, mPostData, comment);
		}

		@Override
		public void onCommentDelete() {
			// Redraws all rows so the removed comment disappears from this post's list.
			mFeedFragment.mListAdapter.notifyDataSetChanged();
		}
		
		@Override
		public void onLikeClicked() {
			if (mFeedFragment != null && mFeedFragment.mListAdapter != null) {
				mFeedFragment.mListAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onCommentClicked(JFBPost post) {
			View v = mActionBar.getCommentButton();
			showCommentView(v, post, null);
		}

		/**
		 * top is the parent's top plus the grandparent's top plus the anchor height. For example,
		 * 40 + 300 + 30 gives 370. bottom is the anchor's on-screen y plus the parent's top. Both
		 * values go to the dialog, which can report back through onCommentDialogLocationChange.
		 */
		public void showCommentView(View v, JFBPost postData, JFBComment comment) {
			int top = ((LinearLayout) v.getParent()).getTop();
			top += ((LinearLayout) v.getParent().getParent()).getTop();
			top += v.getHeight();
			
			int[] location = new int[2];
			v.getLocationOnScreen(location);
			int bottom = location[1] + ((LinearLayout) v.getParent()).getTop();
			
			// A new dialog is built on every open. The dismiss listener reads it back through this
			// static field.
			mCommentDialog = new CommentDialog(mActivity);
			
			mCommentDialog.setLocationChangeListener(this);
			mCommentDialog.setCommentSendListener(this);
			mCommentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					// The draft is saved on every dismiss, whether or not it was sent, and is tied
					// to this post's id.
					text = mCommentDialog.getCommentEditText().getText().toString();
					textPostId = postData.id;
				}
			});
			
			// The draft is restored only when it is non-empty and belongs to the same post, so
			// text typed for one post never appears under another.
			if (!TextUtils.isEmpty(text) && TextUtils.equals(textPostId, postData.id)) {
				mCommentDialog.getCommentEditText().setText(text);
			}
			mCommentDialog.show(postData, comment, 0, top, bottom);
		}

		@Override
		public void onCommentedSended(boolean isSucceeded) {
			if (isSucceeded) {
				mFeedFragment.mListAdapter.notifyDataSetChanged();
				// Only a successful send clears the draft, so a failed send keeps the text for the
				// next opening.
				text = "";
			}
		}

		@Override
		public void onCommentDialogLocationChange(int position, int bottom, int top, int commentDialogPosition) {
			// When the anchor's bottom lies below the dialog position, the list scrolls by the
			// gap. For example, a bottom of 900 and a position of 700 scroll 200 pixels.
			if (bottom > commentDialogPosition) {
				mFeedFragment.getListView().smoothScrollBy(bottom - commentDialogPosition, 0);
			}
		}
		
		@Override
		public void onShareClicked() {
			// Shares the content of the post bound to this row, under a fixed title.
			OnekeyShare oks = new OnekeyShare();
			oks.setTitle("分享");
	        oks.setText(mPostData.content);

	        oks.show(mFeedFragment.getActivity());
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.image_feed_item_avatar:
				
				// In MainActivity, a logged-out user gets a login tip and the toggle instead of
				// the profile. Other activities go on to open the profile.
				if (!CurrentUserApis.isLoggedIn() && activity instanceof MainActivity) {
					UiUtilities.showLoginTips();
					MainActivity mainActivity = (MainActivity) activity;
					mainActivity.toggle();
					break;
				}
				
				if (mPostData.user != null) {
					ActivityNavigation.startUserProfile(mContext, mPostData.user.id);
				}

				break;
			}
		}

	}

	
}

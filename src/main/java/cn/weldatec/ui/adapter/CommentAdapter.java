/*
 * Binds a list of comments to comment_item rows through the madgag ViewHoldingListAdapter. The
 * adapter inflates each row with a ViewInflator, and the anonymous factory wraps each new row in a
 * CommentsViewHolder. That holder looks up the child views once per row and refills them for each
 * comment on every bind.
 */
package cn.weldatec.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.weldatec.R;
import cn.weldatec.models.JFBComment;
import cn.weldatec.ui.widget.RoundedImageView;
import cn.weldatec.ui.widget.SocialView;
import cn.weldatec.utils.ImageHelper;
import cn.weldatec.utils.TimeDateUtils;
import cn.weldatec.utils.UiUtilities;

import com.madgag.android.listviews.ViewCreator;
import com.madgag.android.listviews.ViewHolder;
import com.madgag.android.listviews.ViewHolderFactory;
import com.madgag.android.listviews.ViewHoldingListAdapter;
import com.madgag.android.listviews.ViewInflator;

import java.util.ArrayList;
import java.util.List;

public class CommentAdapter
        extends ViewHoldingListAdapter<JFBComment> {

	private ArrayList<JFBComment> comments;
	private Activity mActivity;

	public CommentAdapter(Activity act, List<JFBComment> itemList) {
		super(itemList,
				viewInflatorFor(act, R.layout.comment_item),
				new ViewHolderFactory<JFBComment>() {
					@Override
					public ViewHolder<JFBComment> createViewHolderFor(
							View commentView) {
						return new CommentsViewHolder(commentView);
					}

					@Override
					public Class<? extends ViewHolder<JFBComment>> getHolderClass() {
						// Returns the holder's class so the base adapter can recognise holders of
						// this type.
						return CommentsViewHolder.class;
					}
				});

		mActivity = act;
	}

	/**
	 * Child views are found once per inflated row and reused on each later bind.
	 */
	private static class CommentsViewHolder implements ViewHolder<JFBComment> {
		private RoundedImageView commentAvatar;
		private SocialView commentNickname;
		private TextView commentCreateAt;
		private TextView commentContent;

		public CommentsViewHolder(View commentView) {
			commentAvatar = UiUtilities.getView(commentView, R.id.image_comment_item_avatar);
			commentNickname = UiUtilities.getView(commentView, R.id.text_comment_item_nickname);
			commentCreateAt = UiUtilities.getView(commentView, R.id.text_comment_item_create_at);
			commentContent = UiUtilities.getView(commentView, R.id.text_comment_item_content);
		}

		@Override
		public void updateViewFor(int position, JFBComment comment) {
			// comment.user must be non-null, or reading the avatar throws.
			ImageHelper.displayImage(comment.user.avatarImage, commentAvatar, ImageHelper.AvatarOptions);
			commentNickname.setJFBComment(comment, false, false);
			// The holder stores no Context, so the content view's context is used for time
			// formatting.
			commentCreateAt.setText(TimeDateUtils.getPostFormatTime(comment.createdAt, commentContent.getContext()));
			commentContent.setText(comment.content);
		}
	}

	/**
	 * Builds a ViewCreator that inflates resourceId with a LayoutInflater from the given context.
	 */
	private static ViewCreator viewInflatorFor(Context context, int resourceId) {
		LayoutInflater inflater = LayoutInflater.from(context);
		return new ViewInflator(inflater, resourceId);
	}

}

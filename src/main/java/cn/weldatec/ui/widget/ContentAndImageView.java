/*
 * A compound layout that shows a post's text above its images, hiding itself when given no post.
 */
package cn.weldatec.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.weldatec.R;
import cn.weldatec.models.JFBPost;
import cn.weldatec.utils.UiUtilities;

public class ContentAndImageView extends RelativeLayout {

	private Context mContext;

	private boolean shouldClick = true;

	private TextView mContentTextView;
	private PostImageWrapperView mPostImageWrapperView;

	private JFBPost mPostData;


	public ContentAndImageView(Context context, AttributeSet attrs) {
		// Both shorter constructors chain to the three-argument one, which inflates the layout and
		// looks up the two child views.
		this(context, attrs, 0);
	}

	public ContentAndImageView(Context context) {
		this(context, null);
	}

	public ContentAndImageView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mContext = context;

		LayoutInflater.from(context).inflate(R.layout.feed_item_content_image, this,
				true);

		mContentTextView = UiUtilities.getView(this,
				R.id.text_feed_item_content);
		mPostImageWrapperView = UiUtilities.getView(
				this, R.id.post_image_wrapper);
	}

	public void bindData(JFBPost data) {
		// Passes Integer.MAX_VALUE as maxImageCount when the caller gives none.
		bindData(data, Integer.MAX_VALUE);
	}

	public void bindData(JFBPost data, int maxImageCount) {
		// A null post hides the view and leaves the previously bound text and images in place; a
		// non-null post makes it visible before binding.
		if (data == null) {
			UiUtilities.setVisibilitySafe(this, View.GONE);
			return;
		} else {
			UiUtilities.setVisibilitySafe(this, View.VISIBLE);
		}
		// maxImageCount is passed unchanged to the image wrapper along with the post's images.
		mPostData = data;
		mContentTextView.setText(data.content);

		// Image
		mPostImageWrapperView.bindData(data.images, maxImageCount);
	}

	public void setShouldClick(boolean shouldClick) {
		this.shouldClick = shouldClick;
	}
}

/*
 * Shows one JFBImage in the single ImageView inflated from post_imgae_item, loading it through
 * ImageHelper with a progress indicator.
 */
package cn.weldatec.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.weldatec.R;
import cn.weldatec.models.JFBImage;
import cn.weldatec.utils.ImageHelper;

/**
 * 日记的多张图片显示的单个视图
 *PostImageViewItem只用一个ImageView显示图片
 *PostImageViewItem显示的是JFBImage的数据
 */
public class PostImageViewItem extends LinearLayout {
	private ImageView mImageView;

	private JFBImage mImageData;

	public PostImageViewItem(Context context) {
		super(context);
		initialization(context);
	}

	public PostImageViewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialization(context);
	}

	@SuppressLint("NewApi")
	public PostImageViewItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialization(context);
	}

	private void initialization(Context context) {
		LayoutInflater.from(context).inflate(R.layout.post_imgae_item, this, true);

		// The image view must be the first child of the inflated layout, or this cast fails.
		mImageView = (ImageView) getChildAt(0);

	}

	/**
	 * 显示图片数据
	 * @param image
	 */
	public void bindImage(JFBImage image) {
		mImageData = image;
		// Each call stores the image and starts a new load into the same view using the subject
		// options with progress.
		ImageHelper.displayImageWithProgress(image, mImageView, ImageHelper.SubjectImageOptionsWithProgress);
	}
}

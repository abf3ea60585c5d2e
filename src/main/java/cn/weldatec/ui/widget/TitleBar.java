/*
 * Header bar whose child views come from inflated XML. onFinishInflate looks up the left text
 * button, the back image, the title and the right image by id. Each setter then changes the
 * visibility, content or click listener of these views. The fields stay null until inflation
 * finishes, so the setters must run after it.
 */
package cn.weldatec.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.weldatec.R;
import cn.weldatec.utils.UiUtilities;

public class TitleBar extends RelativeLayout {

	private Button mLeftBtn;
	private ImageView mBackBtn;
	private TextView mTitle;
	private ImageView header_right_Image;

	public TitleBar(Context context) {
		this(context, null);
	}

	public TitleBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Sets up no views; the children are bound in onFinishInflate.
	 */
	public TitleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// These ids must exist in the inflated layout.
		mLeftBtn = UiUtilities.getView(this, R.id.header_left_btn);
		mBackBtn = UiUtilities.getView(this, R.id.header_action_bar_back);
		mTitle = UiUtilities.getView(this, R.id.title);
		header_right_Image = UiUtilities.getView(this, R.id.header_right_btn);
	}

	public void showLeftBack(OnClickListener listener) {
		UiUtilities.setVisibilitySafe(mLeftBtn, View.GONE);
		UiUtilities.setVisibilitySafe(mBackBtn, View.VISIBLE);
		mBackBtn.setOnClickListener(listener);
	}

	/**
	 * Clears the text so that only the background drawable shows; the back image keeps its current
	 * visibility.
	 */
	public void setLeftButtonDrawable(int res, OnClickListener listener) {
		mLeftBtn.setText("");
		mLeftBtn.setBackgroundResource(res);
		mLeftBtn.setOnClickListener(listener);
		UiUtilities.setVisibilitySafe(mLeftBtn, View.VISIBLE);
	}

	/**
	 * Empty or null text falls back to the back image, which gets the listener.
	 */
	public void setLeftButtonText(String text, OnClickListener listener) {
		if (TextUtils.isEmpty(text)) {
			mBackBtn.setOnClickListener(listener);
			UiUtilities.setVisibilitySafe(mBackBtn, View.VISIBLE);
			UiUtilities.setVisibilitySafe(mLeftBtn, View.GONE);
		} else {
			mLeftBtn.setText(text);
			mLeftBtn.setOnClickListener(listener);
			UiUtilities.setVisibilitySafe(mLeftBtn, View.VISIBLE);
			UiUtilities.setVisibilitySafe(mBackBtn, View.GONE);
		}
	}

	public void setRigthImageDrawable(int res, OnClickListener listener) {
		header_right_Image.setImageResource(res);
		header_right_Image.setOnClickListener(listener);
		UiUtilities.setVisibilitySafe(header_right_Image, View.VISIBLE);
	}

	/**
	 * The text chooses an icon, not a label: "1" shows the checkmark, any other non-empty text
	 * shows the save icon, and empty text hides the image but keeps its old listener.
	 */
	public void setRightButtonText(String text, OnClickListener listener) {
		if (TextUtils.isEmpty(text)) {
			UiUtilities.setVisibilitySafe(header_right_Image, View.GONE);
		} else if ("1".equals(text)) {
			header_right_Image.setImageResource(R.drawable.checkmark);
			header_right_Image.setOnClickListener(listener);
			UiUtilities.setVisibilitySafe(header_right_Image, View.VISIBLE);
		} else {
			header_right_Image.setImageResource(R.drawable.title_save);
			header_right_Image.setOnClickListener(listener);
			UiUtilities.setVisibilitySafe(header_right_Image, View.VISIBLE);
		}
	}

	/**
	 * An empty or null title hides the TextView instead of showing it blank.
	 */
	public void setTitle(String title) {
		if (TextUtils.isEmpty(title)) {
			UiUtilities.setVisibilitySafe(mTitle, View.GONE);
		} else {
			UiUtilities.setVisibilitySafe(mTitle, View.VISIBLE);
			mTitle.setText(title);
		}
	}
}

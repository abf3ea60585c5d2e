/*
 * Shows a placeholder for empty content: an icon, a title, a subtitle and up to two buttons,
 * inflated from one layout into this LinearLayout. A caller fills a Builder through chained with*
 * calls and passes it to setEmptyContentsBuilder, which copies each value onto the matching child
 * view and hides the parts left unset. The child views are looked up once during construction, so
 * setEmptyContentsBuilder can run at any time after the constructor returns.
 */
package cn.weldatec.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.weldatec.R;
import cn.weldatec.utils.UiUtilities;

@SuppressLint("NewApi")
public class EmptyContentView extends LinearLayout {

	/**  Empty View */
	private LinearLayout mEmptyButtonContainer;
	private ImageView mEmptyIcon;
	private TextView mEmptyTitleTextView;
	private TextView mEmptySubtitleTextView;
	private Button mEmptyButtonLeft;
	private Button mEmptyButtonRight;
	

	/**
	 * Holds the settings until setEmptyContentsBuilder reads them. An int resource of 0 means "not
	 * set", because it is the field's default value.
	 */
	public static class Builder {
		private int mBtnLeftTextRes;
		private int mBtnRightTextRes;
		private int mIconRes;
		private int mTitleTextRes;
		private int mSubTitleTextRes;
		private String mTitleText;
		private String mSubTitleText;
		private View.OnClickListener mLeftClickListener;
		private View.OnClickListener mRightClickListener;
		private boolean mShowLeftButton;
		private boolean mShowRightButton;

		/**
		 * Calling this both stores the label resource and turns the left button on; without it the
		 * button stays hidden even if a listener is given.
		 */
		public Builder withLeftButtons(int textRes) {
			this.mBtnLeftTextRes = textRes;
			this.mShowLeftButton = true;
			return this;
		}
		
		public Builder withRightButtons(int textRes) {
			this.mBtnRightTextRes = textRes;
			this.mShowRightButton = true;
			return this;
		}
		
		public Builder withTitle(String text) {
			this.mTitleText = text;
			return this;
		}
		
		/**
		 * A non-zero resource set here takes precedence over a String from withTitle(String),
		 * whichever was called first.
		 */
		public Builder withTitle(int textRes) {
			this.mTitleTextRes = textRes;
			return this;
		}
		
		public Builder withSubTitle(String text) {
			this.mSubTitleText = text;
			return this;
		}
		
		public Builder withSubTitle(int textRes) {
			this.mSubTitleTextRes = textRes;
			return this;
		}
		
		public Builder withIconRes(int res) {
			this.mIconRes = res;
			return this;
		}
		
		public Builder withLeftClickListener(View.OnClickListener listener) {
			this.mLeftClickListener = listener;
			return this;
		}
		
		public Builder withRightClickListener(View.OnClickListener listener) {
			this.mRightClickListener = listener;
			return this;
		}
	}
	
	public EmptyContentView(Context context) {
		super(context);
		initialize(context);
	}

	public EmptyContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public EmptyContentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	/**
	 * Runs from every constructor, so the fields below are set before any public method can use
	 * them.
	 */
	private void initialize(Context context) {
		inflate(context, R.layout.widget_empty_content_view, this);
		mEmptyButtonContainer = UiUtilities.getView(this, R.id.emtpy_button_container);
		mEmptyIcon = UiUtilities.getView(this, R.id.empty_icon);
		mEmptyTitleTextView = UiUtilities.getView(this, R.id.empty_text_title);
        mEmptySubtitleTextView = UiUtilities.getView(this, R.id.empty_text_subtitle);
        mEmptyButtonLeft = UiUtilities.getView(this, R.id.empty_button_left);
        mEmptyButtonRight = UiUtilities.getView(this, R.id.empty_button_right);
	}
	
	public void setEmptyContentsBuilder(Builder builder) {
		try {
			// An icon resource of 0 hides the icon instead of loading an image.
			if (builder.mIconRes != 0) {
				mEmptyIcon.setImageResource(builder.mIconRes);
			} else {
				UiUtilities.setVisibilitySafe(mEmptyIcon, GONE);
			}
			
			// The resource is tried first, then the String; for example, withTitle(R.string.x)
			// plus withTitle("abc") shows R.string.x. An empty or null String counts as unset.
			if (builder.mTitleTextRes != 0) {
				mEmptyTitleTextView.setText(builder.mTitleTextRes);
			} else if (!TextUtils.isEmpty(builder.mTitleText)) {
				mEmptyTitleTextView.setText(builder.mTitleText);
			} else {
				UiUtilities.setVisibilitySafe(mEmptyTitleTextView, GONE);
			}
			
			if (builder.mSubTitleTextRes != 0) {
				mEmptySubtitleTextView.setText(builder.mSubTitleTextRes);
			} else if (!TextUtils.isEmpty(builder.mSubTitleText)) {
				mEmptySubtitleTextView.setText(builder.mSubTitleText);
			} else {
				UiUtilities.setVisibilitySafe(mEmptySubtitleTextView, GONE);
			}
			// The whole container is hidden when neither button was requested. Unlike the icon and
			// texts, the container and both buttons get an explicit VISIBLE or GONE on every call.
			if (!builder.mShowLeftButton && !builder.mShowRightButton) {
				UiUtilities.setVisibilitySafe(mEmptyButtonContainer, GONE);
			} else {
				UiUtilities.setVisibilitySafe(mEmptyButtonContainer, VISIBLE);
				if (builder.mShowLeftButton) {
					UiUtilities.setVisibilitySafe(mEmptyButtonLeft, VISIBLE);
					mEmptyButtonLeft.setText(builder.mBtnLeftTextRes);
					// A null listener leaves any listener set earlier on the button in place.
					if (builder.mLeftClickListener != null) {
						mEmptyButtonLeft.setOnClickListener(builder.mLeftClickListener);
					}
				} else {
					UiUtilities.setVisibilitySafe(mEmptyButtonLeft, GONE);
				}
				if (builder.mShowRightButton) {
					UiUtilities.setVisibilitySafe(mEmptyButtonRight, VISIBLE);
					mEmptyButtonRight.setText(builder.mBtnRightTextRes);
					if (builder.mRightClickListener != null) {
						mEmptyButtonRight.setOnClickListener(builder.mRightClickListener);	
					}
				} else {
					UiUtilities.setVisibilitySafe(mEmptyButtonRight, GONE);
				}	
			}
		} catch (OutOfMemoryError e) {
			System.gc();
		}
	}

}

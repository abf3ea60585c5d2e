/*
 * TextView whose link handlers and own click work together through two flags that last for one
 * gesture. A link calls preventNextClick so the next performClick is swallowed once, and a long
 * press sets the flag that links read through ignoreSpannableClick.
 */
package cn.weldatec.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 点中文字中的链接（Span）后，不再触发整个 TextView 的点击；长按之后也不再响应链接点击。
 * 两个标记都在下一次按下时清除。
 */
public class ClickPreventableTextView extends TextView {

	private boolean mPreventClick;
	private boolean mIgnoreSpannableClick;

	public ClickPreventableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 本次触摸已触发长按时返回 true，此时链接不应再响应。
	 */
	public boolean ignoreSpannableClick() {
		return mIgnoreSpannableClick;
	}

	/**
	 * 链接已处理了点击，吞掉随后到来的 View 点击。
	 */
	public void preventNextClick() {
		mPreventClick = true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// Both flags are reset on every new press, so a flag left over from an earlier gesture
			// cannot affect a fresh tap.
			mPreventClick = false;
			mIgnoreSpannableClick = false;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean performLongClick() {
		mIgnoreSpannableClick = true;
		return super.performLongClick();
	}

	@Override
	public boolean performClick() {
		if (mPreventClick) {
			// The flag is cleared as soon as it is used, so only one click is swallowed.
			mPreventClick = false;
			return false;
		}
		return super.performClick();
	}
}

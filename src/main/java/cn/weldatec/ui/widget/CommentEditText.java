/*
 * EditText that reports the back key to a listener from onKeyPreIme, which sees the key before the
 * input method handles it.
 */
package cn.weldatec.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * 输入法显示时按返回键，会先通知 OnBackPressedListener（输入法本身照常收起）。
 */
public class CommentEditText extends EditText {

	public interface OnBackPressedListener {
		void OnBackPressed();
	}

	private OnBackPressedListener mOnBackPressedListener;

	public CommentEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnBackPressedListener(OnBackPressedListener listener) {
		mOnBackPressedListener = listener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only key-up is reported, so one back press calls the listener once, not on both down and
		// up.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
				&& mOnBackPressedListener != null) {
			mOnBackPressedListener.OnBackPressed();
		}
		// The super result is returned unchanged, so the event is never consumed here.
		return super.onKeyPreIme(keyCode, event);
	}
}

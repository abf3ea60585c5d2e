/*
 * Vertical picker built in code from a "+" button, a numeric EditText and a "-" button, holding
 * min, max and the current value in fields. The buttons step and wrap the value. Typed text
 * updates the value only when it parses to a number inside the range. Both paths go through
 * changeValue, the only place that calls the listener. updateInput writes the value back into the
 * box only when the text differs, which keeps the text watcher from looping.
 */
package cn.weldatec.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * 数字选择器：上面 "+"，中间可输入的数字，下面 "-"。到头后从另一端继续。
 * setValue/setMinValue/setMaxValue 不通知监听器，只有按钮和输入引起的变化才通知。
 */
public class NumberPicker extends LinearLayout implements View.OnClickListener {

	public interface OnValueChangeListener {
		void onValueChange(NumberPicker picker, int oldVal, int newVal);
	}

	private final Button mIncrementButton;
	private final Button mDecrementButton;
	private final EditText mInput;
	private int mMinValue;
	private int mMaxValue;
	private int mValue;
	private OnValueChangeListener mOnValueChangeListener;

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);

		mIncrementButton = new Button(context);
		mIncrementButton.setText("+");
		mIncrementButton.setOnClickListener(this);

		mInput = new EditText(context);
		mInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		mInput.setGravity(Gravity.CENTER);
		mInput.setMinEms(2);
		// The watcher also fires for setText done in code, but then the parsed number equals
		// mValue and changeValue returns without notifying.
		mInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// 范围外或不完整的输入先不算数，失去焦点时恢复为当前值
				try {
					int value = Integer.parseInt(s.toString());
					if (value >= mMinValue && value <= mMaxValue) {
						// Intermediate text counts only when it is in range. For example, with
						// range 30..180, typing 1, 15, 150 ignores the first two and accepts 150.
						changeValue(value);
					}
				} catch (NumberFormatException e) {
				}
			}
		});
		mInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// Leaving the box with empty or out-of-range text puts the current value back.
					updateInput();
				}
			}
		});

		mDecrementButton = new Button(context);
		mDecrementButton.setText("-");
		mDecrementButton.setOnClickListener(this);

		addView(mIncrementButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(mInput, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(mDecrementButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Writes the initial 0 into the empty box; the watcher then sees 0 equal to mValue and
		// does nothing.
		updateInput();
	}

	@Override
	public void onClick(View v) {
		// Any view other than the "+" button counts as decrement, since only the two buttons use
		// this listener.
		int value = v == mIncrementButton ? mValue + 1 : mValue - 1;
		if (value > mMaxValue) {
			// The value wraps at the ends. For example, with range 30..180, "+" at 180 gives 30
			// and "-" at 30 gives 180.
			value = mMinValue;
		} else if (value < mMinValue) {
			value = mMaxValue;
		}
		changeValue(value);
		// Refreshes the box after the change; its watcher sees the same value and does not notify
		// a second time.
		updateInput();
	}

	private void changeValue(int value) {
		int oldValue = mValue;
		// Equal values are not reported, which also stops the watcher's echo from notifying again.
		if (oldValue == value) {
			return;
		}
		mValue = value;
		if (mOnValueChangeListener != null) {
			mOnValueChangeListener.onValueChange(this, oldValue, value);
		}
	}

	private void updateInput() {
		String text = String.valueOf(mValue);
		if (!text.equals(mInput.getText().toString())) {
			mInput.setText(text);
		}
	}

	public void setMinValue(int minValue) {
		mMinValue = minValue;
		// Raising the minimum pulls the value up without calling the listener.
		if (mValue < minValue) {
			mValue = minValue;
		}
		updateInput();
	}

	public void setMaxValue(int maxValue) {
		mMaxValue = maxValue;
		if (mValue > maxValue) {
			mValue = maxValue;
		}
		updateInput();
	}

	public void setValue(int value) {
		// The value is clamped into the current range, so set min and max first. With the initial
		// 0..0 range, any value becomes 0.
		mValue = Math.max(mMinValue, Math.min(mMaxValue, value));
		updateInput();
	}

	public int getValue() {
		return mValue;
	}

	public void setOnValueChangedListener(OnValueChangeListener listener) {
		mOnValueChangeListener = listener;
	}

	/**
	 * false 时不能在输入框中输入，只能用按钮改变数值。
	 */
	public void setEditEnable(boolean enable) {
		// Touch-mode focus is set as well, so that enabling makes the box focusable for typing
		// again.
		mInput.setFocusable(enable);
		mInput.setFocusableInTouchMode(enable);
	}
}

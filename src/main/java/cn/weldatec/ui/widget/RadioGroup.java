/*
 * Once inflation finishes, finds the RadioButtons at any depth and registers itself as their
 * checked-change listener, keeping the single checked id in mCheckedId. check unchecks the
 * previous button and checks the new one, finding both by id through findViewById, which also
 * searches nested layouts.
 */
package cn.weldatec.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * 与 android.widget.RadioGroup 相同，但 RadioButton 可以嵌在任意层的子布局中（如分行排列）。
 * 只管理布局中已有的 RadioButton。
 */
public class RadioGroup extends LinearLayout implements CompoundButton.OnCheckedChangeListener {

	private int mCheckedId = View.NO_ID;

	public RadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		bindRadioButtons(this);
	}

	private void bindRadioButtons(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof RadioButton) {
				((RadioButton) child).setOnCheckedChangeListener(this);
				if (((RadioButton) child).isChecked()) {
					// If the layout marks several buttons checked, each later one in traversal
					// order replaces the earlier one, so only the last stays checked.
					check(child.getId());
				}
			} else if (child instanceof ViewGroup) {
				bindRadioButtons((ViewGroup) child);
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Uncheck events and repeats for the current id are ignored, which keeps the setChecked
		// calls inside check from re-entering it.
		if (isChecked && buttonView.getId() != mCheckedId) {
			check(buttonView.getId());
		}
	}

	public void check(int id) {
		int oldId = mCheckedId;
		// Updated before any setChecked call, so the listener callbacks those calls trigger
		// already see the new id and return.
		mCheckedId = id;
		if (oldId != View.NO_ID && oldId != id) {
			setCheckedState(oldId, false);
		}
		if (id != View.NO_ID) {
			setCheckedState(id, true);
		}
	}

	private void setCheckedState(int id, boolean checked) {
		// findViewById searches nested children, so a button in any sub-layout is reached; if ids
		// repeat, the first match is used.
		View view = findViewById(id);
		if (view instanceof RadioButton) {
			((RadioButton) view).setChecked(checked);
		}
	}

	public int getCheckedRadioButtonId() {
		return mCheckedId;
	}
}

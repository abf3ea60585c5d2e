/*
 * Date picker that reads a starting year, month and day from the launching intent and shows three
 * pickers. On confirm it returns the chosen date under the same keys with RESULT_OK, while tapping
 * the background or cancel finishes without a result. BaseActivity gives this class no window
 * transitions, so the view animations here are the only ones. It slides in on each resume. Finish
 * runs in two passes: the first plays the slide-out, and the animation's end calls finish again to
 * close.
 */
package cn.weldatec.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import cn.weldatec.R;
import cn.weldatec.ui.widget.NumberPicker;
import cn.weldatec.utils.UiUtilities;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class BirthdaySelectActivity extends BaseActivity {

	/**
	 * Defaults apply when the intent is null or lacks the extras: 1 January 1990, with months
	 * 1-based.
	 */
	private int curyear = 1990;
	private int curmonth = 1;
	private int curday = 1;

	private NumberPicker mNumberPickerYear;
	private NumberPicker mNumberPickerMonth;
	private NumberPicker mNumberPickerDay;

	private void getIntentData() {
		Intent intent = getIntent();
		if (intent != null) {
			curyear = intent.getIntExtra("year", 1990);
			curmonth = intent.getIntExtra("month", 1);
			curday = intent.getIntExtra("day", 1);
		}
	}

	private View mRootView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.birthday_select);

		mRootView = UiUtilities.getView(this, R.id.root_view);
		UiUtilities.getView(this, R.id.transparent_background)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		UiUtilities.getView(this, R.id.button_cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		UiUtilities.getView(this, R.id.button_confirm).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						year = mNumberPickerYear.getValue();
						// The month stays 1-based in the result; only the GregorianCalendar call
						// below subtracts one. For example, 2001, month 2 and day 31 give day 28.
						month = mNumberPickerMonth.getValue();
						// The day picker runs to 31 whatever the month, so a day past the month's end
						// is taken as its last day.
						day = Math.min(mNumberPickerDay.getValue(), new GregorianCalendar(year, month - 1, 1)
								.getActualMaximum(Calendar.DAY_OF_MONTH));
						Intent data = new Intent();
						data.putExtra("year", year);
						data.putExtra("month", month);
						data.putExtra("day", day);
						setResult(RESULT_OK, data);
						finish();
					}
				});

		// Must run before the pickers are set up, since their initial values come from the intent.
		getIntentData();

		mNumberPickerYear = (NumberPicker) findViewById(R.id.number_picker_year);
		mNumberPickerYear.setMaxValue(2014);
		mNumberPickerYear.setMinValue(1950);
		mNumberPickerYear.setValue(curyear);
		mNumberPickerYear.setFocusable(true);
		mNumberPickerYear.setFocusableInTouchMode(true);

		mNumberPickerMonth = (NumberPicker) findViewById(R.id.number_picker_month);
		mNumberPickerMonth.setMaxValue(12);
		mNumberPickerMonth.setMinValue(1);
		mNumberPickerMonth.setValue(curmonth);
		mNumberPickerMonth.setFocusable(true);
		mNumberPickerMonth.setFocusableInTouchMode(true);

		mNumberPickerDay = (NumberPicker) findViewById(R.id.number_picker_day);
		mNumberPickerDay.setMaxValue(31);
		mNumberPickerDay.setMinValue(1);
		mNumberPickerDay.setValue(curday);
		mNumberPickerDay.setFocusable(true);
		mNumberPickerDay.setFocusableInTouchMode(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared on each resume so the next finish starts with the exit animation.
		mFinishAnimation = false;
		mRootView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.logon_push_in));
		UiUtilities.setVisibilitySafe(mRootView, View.VISIBLE);
	}
	
	private boolean mFinishAnimation = false;
	@Override
	public void finish() {
		if (mFinishAnimation) {
			super.finish();
		} else {
			Animation animation = AnimationUtils.loadAnimation(this,
					R.anim.logon_push_out);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Set before calling finish again so that the call takes the super.finish
					// branch instead of looping.
					mFinishAnimation = true;
					finish();
				}
			});
			mRootView.startAnimation(animation);
			UiUtilities.setVisibilitySafe(mRootView, View.GONE);
		}
	}
	
	/**
	 * Last confirmed date, written only by the confirm handler just before it goes into the
	 * result.
	 */
	private int year;
	private int month;
	private int day;
}

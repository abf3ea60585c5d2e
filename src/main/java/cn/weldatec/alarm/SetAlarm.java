/*
 * Edits the time and label of one alarm, chosen by its list index from the alarm_id extra. The
 * time preference opens a 24-hour picker seeded from the current "HH:mm" value. The picked time is
 * held in mTime until the right title button copies the time and the label into the shared alarm
 * object. Either title button then finishes the activity.
 */
package cn.weldatec.alarm;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.TimePicker;

import cn.weldatec.R;
import cn.weldatec.models.JFBAlarm;
import cn.weldatec.models.api.CurrentUserApis;
import cn.weldatec.ui.widget.TitleBar;

import java.util.Locale;

/**
 * 编辑一个闹钟的时间和标签（标签就是闹钟列表里显示的名字）。alarm_id 是它在当前用户闹钟列表中的位置。
 * 打勾只改内存中的闹钟，回到减肥闹钟页点保存才提交给服务器。
 */
public class SetAlarm extends PreferenceActivity implements Preference.OnPreferenceClickListener,
		TimePickerDialog.OnTimeSetListener, View.OnClickListener {

	private JFBAlarm mAlarm;
	private String mTime;
	private Preference mTimePref;
	private LabelPreference mLabelPref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_alarm);
		addPreferencesFromResource(R.xml.alarm_prefs);
		TitleBar titleBar = (TitleBar) findViewById(R.id.titlebar);
		titleBar.setTitle(getString(R.string.set_alarm));
		titleBar.setLeftButtonText("取消", this);
		titleBar.setRightButtonText("1", this);

		// A missing extra defaults to index 0. An index outside the alarm list throws here.
		mAlarm = CurrentUserApis.getAlarms().get(getIntent().getIntExtra("alarm_id", 0));
		mTime = mAlarm.time;
		mTimePref = findPreference("time");
		mTimePref.setSummary(mTime);
		mTimePref.setOnPreferenceClickListener(this);
		mLabelPref = (LabelPreference) findPreference("label");
		mLabelPref.setLabel(mAlarm.name);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Expects the "HH:mm" form. Example: "07:30" seeds the picker with hour 7 and minute 30.
		String[] time = mTime.split(":");
		new TimePickerDialog(this, this, Integer.parseInt(time[0]), Integer.parseInt(time[1]), true).show();
		return true;
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// Zero-padded with Locale.US so the digits stay ASCII. Example: hour 7, minute 5 become
		// "07:05", the same form onPreferenceClick parses.
		mTime = String.format(Locale.US, "%02d:%02d", hourOfDay, minute);
		mTimePref.setSummary(mTime);
	}

	@Override
	public void onClick(View v) {
		// Only the right button saves. The left button falls through to finish without touching
		// mAlarm.
		if (v.getId() == R.id.header_right_btn) {
			mAlarm.time = mTime;
			mAlarm.name = mLabelPref.getLabel().toString();
		}
		finish();
	}
}

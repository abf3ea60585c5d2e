/*
 * Lists the user's alarms, lets each one be switched on or off, and on save sends them to the
 * server, stores them locally and schedules them with AlarmManager. initData fetches the list from
 * CurrentUserApis once. fillData builds one row per alarm from that list, and runs again in
 * onRestart when the user comes back from the edit screen. The toggles change only the in-memory
 * status; nothing is saved or scheduled until the save request succeeds, and then scheduleAlarms
 * reads the same list.
 */
package cn.weldatec.ui.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.weldatec.ActivityNavigation;
import cn.weldatec.JFBApplication;
import cn.weldatec.R;
import cn.weldatec.alarm.CallAlarm;
import cn.weldatec.models.JFBAlarm;
import cn.weldatec.models.api.CurrentUserApis;
import cn.weldatec.models.api.HttpApiBase;
import cn.weldatec.models.api.SetAlarmApis;
import cn.weldatec.network.entity.dto.BaseDTO;
import cn.weldatec.ui.widget.TitleBar;
import cn.weldatec.utils.UiUtilities;

import java.util.ArrayList;
import java.util.Calendar;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

/**
 * Activity-设置闹钟
 */
public class SettingAlarmActivity extends SwipeBackActivity implements View.OnClickListener {
	/** titlebar */
	private TitleBar		mTitleBar;
	/** LayoutInflater */
	private LayoutInflater	mInflater;
	/** wrapper */
	private LinearLayout	mWrapper;
	/** alarms */
	private ArrayList<JFBAlarm> alarms;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInflater = LayoutInflater.from(this);
		// Swipe-to-go-back is turned off, so the screen is left through its buttons rather than a
		// swipe.
		setSwipeBackEnable(false);
		setContentView(R.layout.setting_alarm);
		mTitleBar = UiUtilities.getView(this, R.id.titlebar);
		mTitleBar.setTitle("减肥闹钟");
		mTitleBar.setLeftButtonText("取消", this);
		mTitleBar.setRightButtonText("保存", this);
		mWrapper = UiUtilities.getView(this, R.id.ll_wrapper);
		initData();
		fillData();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// 从编辑闹钟页回来时刷新
		fillData();
	}

	/**
	 * initData
	 */
	private void initData() {
		alarms = CurrentUserApis.getAlarms();
	}

	/**
	 * fillData
	 */
	private void fillData() {
		final int len = alarms.size();
		// With an empty list the wrapper is left as the layout built it. Otherwise it is cleared
		// first, so a refresh from onRestart does not add the rows a second time.
		if (len > 0) {
			mWrapper.removeAllViews();
			for (int idx = 0; idx < len; idx++) {
				final JFBAlarm alarm = alarms.get(idx);
				View item = mInflater.inflate(R.layout.setting_alarm_item, null);
				TextView name = UiUtilities.getView(item, R.id.text_setting_alarm_item_name);
				name.setText(alarm.name);
				TextView time = UiUtilities.getView(item, R.id.text_setting_alarm_item_time);
				time.setText(alarm.time);
				ToggleButton button = UiUtilities.getView(item, R.id.btn_setting_alarm_item_toggle);
				// Status 0 means off and greys out the row's text; any other value is shown as on,
				// in dark text.
				if (alarm.status == 0) {
					button.setChecked(false);
					name.setTextColor(getResources().getColor(R.color.color_cccccc));
					time.setTextColor(getResources().getColor(R.color.color_cccccc));
				} else {
					button.setChecked(true);
					name.setTextColor(getResources().getColor(R.color.color_222222));
					time.setTextColor(getResources().getColor(R.color.color_222222));
				}
				// The listener only sets status to 1 or 0; the row's colours stay as they are
				// until fillData runs again.
				button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							alarm.status = 1;
						} else {
							alarm.status = 0;
						}
					}
				});
				// 点一行编辑这个闹钟的时间和标签
				final int position = idx;
				item.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ActivityNavigation.startSetAlarm(SettingAlarmActivity.this, position);
					}
				});
				mWrapper.addView(item);
				// A divider goes only between rows, so three alarms give three rows and two
				// dividers.
				if (idx != len - 1) {
					View settingItemLine = mInflater.inflate(R.layout.setting_item_line, null);
					mWrapper.addView(settingItemLine);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.header_left_btn:
				finish();
				break;
			case R.id.header_right_btn:
				saveAlarm();
				break;

			default:
				break;
		}
	}

	private void saveAlarm() {
		// The request carries the whole list, turned into JSON with the application's Gson. Only a
		// successful response saves locally, schedules the alarms and closes the screen; if the
		// request fails, the screen stays open and the edits remain in memory.
		SetAlarmApis.setAlarm(new SetAlarmApis.AlarmParam() {
			@Override
			public ArrayList<JFBAlarm> getAlarms() {
				return alarms;
			}

			@Override
			public String toAlarmJson() {
				return JFBApplication.getInstance().getGson().toJson(alarms);
			}
		}, new HttpApiBase.ApiBaseCallback() {
			@Override
			public boolean isShowProgross() {
				return true;
			}

			@Override
			public void onRequestComplete(BaseDTO respObject) {
				if (respObject.isSucceeded()) {
					CurrentUserApis.save();
					scheduleAlarms();
					UiUtilities.showToastMessage("保存成功");
					finish();
				}
			}
		});
	}

	/**
	 * 开着的闹钟每天到点广播给 CallAlarm，关着的取消
	 */
	private void scheduleAlarms() {
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		for (int idx = 0; idx < alarms.size(); idx++) {
			JFBAlarm alarm = alarms.get(idx);
			// The request code is the alarm's position in the list, so each position has its own
			// PendingIntent even though all the intents are alike. Cancelling or rescheduling at a
			// position replaces whatever an earlier save set there.
			PendingIntent operation = PendingIntent.getBroadcast(this, idx, new Intent(this, CallAlarm.class),
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			if (alarm.status == 0) {
				am.cancel(operation);
				continue;
			}
			// time is read as hours:minutes. The first alarm is today at that minute, or tomorrow
			// if that moment is now or already past. For example, at 08:30 an alarm set for 07:15
			// first fires tomorrow at 07:15, and one set for 21:00 fires today at 21:00, then
			// every day after.
			String[] time = alarm.time.split(":");
			Calendar at = Calendar.getInstance();
			at.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
			at.set(Calendar.MINUTE, Integer.parseInt(time[1]));
			at.set(Calendar.SECOND, 0);
			at.set(Calendar.MILLISECOND, 0);
			if (at.getTimeInMillis() <= System.currentTimeMillis()) {
				at.add(Calendar.DATE, 1);
			}
			am.setRepeating(AlarmManager.RTC_WAKEUP, at.getTimeInMillis(), AlarmManager.INTERVAL_DAY, operation);
		}
	}
}

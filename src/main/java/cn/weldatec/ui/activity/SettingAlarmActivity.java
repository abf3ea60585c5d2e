package cn.weldatec.ui.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.weldatec.R;
import cn.weldatec.models.JFBAlarm;
import cn.weldatec.models.api.CurrentUserApis;
import cn.weldatec.ui.widget.TitleBar;
import cn.weldatec.utils.UiUtilities;

import java.util.ArrayList;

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
		// Swipe-back is off here, so the page is left through the 取消 button or the system back
		// key.
		setSwipeBackEnable(false);
		setContentView(R.layout.setting_alarm);
		mTitleBar = UiUtilities.getView(this, R.id.titlebar);
		mTitleBar.setTitle("减肥闹钟");
		mTitleBar.setLeftButtonText("取消", this);
		mTitleBar.setRightButtonText("保存", this);
		mWrapper = UiUtilities.getView(this, R.id.ll_wrapper);
		// Alarms must be loaded before fillData, which reads the list.
		initData();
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
		if (len > 1) {
			// Clears anything already in the wrapper so only the generated rows remain.
			mWrapper.removeAllViews();
			for (int idx = 0; idx < len; idx++) {
				final JFBAlarm alarm = alarms.get(idx);
				View item = mInflater.inflate(R.layout.setting_alarm_item, null);
				TextView name = UiUtilities.getView(item, R.id.text_setting_alarm_item_name);
				name.setText(alarm.name);
				TextView time = UiUtilities.getView(item, R.id.text_setting_alarm_item_time);
				time.setText(alarm.time);
				ToggleButton button = UiUtilities.getView(item, R.id.btn_setting_alarm_item_toggle);
				// Status 0 means off and is drawn in grey; any other value means on and is drawn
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
				// Toggling changes only the status of the in-memory alarm object; nothing is saved
				// here.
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
				mWrapper.addView(item);
				// A divider line goes between rows but not after the last one.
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

	}
}

/*
 * Robolectric tests for SettingAlarmActivity, the reminder list, and SetAlarm, the screen that
 * edits one alarm. The list shows each alarm's name, time and 开 or 关. Tapping a row opens
 * SetAlarm, whose preference list offers the time at item 0 and the label at item 1, each in a
 * dialog. The list reloads edits on restart. Its header's right button saves every alarm to the
 * server profile and schedules those switched on with AlarmManager. The second test seeds the
 * server with one alarm and checks that the list shows only that alarm.
 */
package cn.weldatec.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

import cn.weldatec.ActivityNavigation;
import cn.weldatec.AppTestBase;
import cn.weldatec.R;
import cn.weldatec.alarm.CallAlarm;
import cn.weldatec.alarm.SetAlarm;

/** Job 37: the reminder alarms, edited and saved. */
public class SettingAlarmActivityTest extends AppTestBase {

	/** Opens the alarm list as settings does. */
	public static ActivityController<SettingAlarmActivity> openAlarms(MainActivity main) {
		// Starts the screen through the app's own navigation, checks that the intent targets
		// SettingAlarmActivity, and sets that activity up by hand.
		ActivityNavigation.startSettingAlarm(main);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingAlarmActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(SettingAlarmActivity.class, next).setup();
	}

	/** Opens the label dialog and returns it. */
	private static AlertDialog openLabel(ListView prefs) {
		// Item 1 of SetAlarm's list is the label; idling the main looper lets the dialog appear
		// before it is read.
		shadowOf(prefs).performItemClick(1);
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void alarmsAreEditedSavedAndScheduled() throws Exception {
		MainActivity main = signIn("al1", "小美");
		ActivityController<SettingAlarmActivity> controller = openAlarms(main);
		SettingAlarmActivity list = controller.get();
		ViewGroup rows = (ViewGroup) list.findViewById(R.id.ll_wrapper);
		// A new account lists the default alarms, all on, starting with weight at 09:00 and
		// breakfast at 13:00 and ending with exercise at 23:00.
		assertTrue(texts(rows).startsWith("体重提醒时间\n09:00\n开\n早餐提醒时间\n13:00\n开\n"));
		assertTrue(texts(rows).endsWith("运动提醒时间\n23:00\n开\n"));
		// Child 8 of the wrapper is the exercise row, as its 关 after the restart shows; its toggle
		// switches the alarm off.
		rows.getChildAt(8).findViewById(R.id.btn_setting_alarm_item_toggle).performClick();

		// Edit the breakfast alarm: its time, then its label.
		rows.getChildAt(2).performClick();
		// Tapping child 2, the breakfast row, starts SetAlarm.
		Intent edit = shadowOf(list).getNextStartedActivity();
		assertEquals(SetAlarm.class.getName(), edit.getComponent().getClassName());
		SetAlarm set = Robolectric.buildActivity(SetAlarm.class, edit).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView prefs = set.getListView();
		shadowOf(prefs).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The time is set to 08:30 on the picker and confirmed with the positive button.
		picker.updateTime(8, 30);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog label = openLabel(prefs);
		// No label is checked the first time; item 1 is chosen and confirmed, and shows as 记录饮食 in
		// the preferences.
		assertEquals(-1, label.getListView().getCheckedItemPosition());
		shadowOf(label.getListView()).performItemClick(1);
		label.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(texts(prefs).contains("时间\n08:30\n标签\n记录饮食\n"));
		// Reopened, the dialog checks the current label; a choice cancelled is dropped.
		label = openLabel(prefs);
		assertEquals(1, label.getListView().getCheckedItemPosition());
		shadowOf(label.getListView()).performItemClick(2);
		label.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		set.findViewById(R.id.header_right_btn).performClick();
		// Saving finishes SetAlarm at once, with no wait for the server.
		assertTrue(set.isFinishing());

		// Stopping, restarting and resuming reload the list, which now shows the breakfast row
		// renamed with 08:30 and exercise switched off.
		controller.pause().stop().restart().resume();
		rows = (ViewGroup) list.findViewById(R.id.ll_wrapper);
		assertTrue(texts(rows).contains("\n记录饮食\n08:30\n开\n"));
		assertTrue(texts(rows).endsWith("运动提醒时间\n23:00\n关\n"));

		list.findViewById(R.id.header_right_btn).performClick();
		waitFor("the save", () -> list.isFinishing());
		JsonArray kept = server.call(server.login("sinaweibo", "al1", "小美"), "getProfile")
				.getAsJsonObject("user").getAsJsonArray("alarms");
		// The server keeps all five alarms; entry 1 carries the new name and time, and the
		// switched-off exercise alarm has status 0.
		assertEquals(5, kept.size());
		JsonObject breakfast = kept.get(1).getAsJsonObject();
		assertEquals("记录饮食", breakfast.get("name").getAsString());
		assertEquals("08:30", breakfast.get("time").getAsString());
		assertEquals(0, kept.get(4).getAsJsonObject().get("status").getAsInt());

		// The four alarms on are set daily for CallAlarm; the one off is not.
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(
				(AlarmManager) list.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		assertEquals(4, scheduled.size());
		Calendar at = Calendar.getInstance();
		boolean breakfastSet = false;
		for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
			assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
			assertEquals(CallAlarm.class.getName(),
					shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
			// Each scheduled alarm's next trigger lies in the future, and one must fall at 08:30
			// local time, the edited breakfast time.
			assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
			at.setTimeInMillis(alarm.triggerAtTime);
			breakfastSet |= at.get(Calendar.HOUR_OF_DAY) == 8 && at.get(Calendar.MINUTE) == 30;
		}
		assertTrue(breakfastSet);
	}

	@Test
	public void aSingleAlarmIsListed() throws Exception {
		// Alarms stored on the server replace the defaults, so with one entry saved the list shows
		// just that row.
		server.call(server.login("sinaweibo", "al2", "小美"), "setAlarms", "alarms",
				"[{\"name\":\"体重提醒时间\",\"time\":\"07:30\",\"status\":1}]");
		ViewGroup rows = (ViewGroup) openAlarms(signIn("al2", "小美")).get().findViewById(R.id.ll_wrapper);
		assertEquals("体重提醒时间\n07:30\n开\n", texts(rows));
	}
}

/*
 * Seeds a breakfast record on the test server and saves the alarm settings through the alarm
 * screen. It then fires the scheduled PendingIntent by hand and checks the notification posted and
 * the screen its tap opens. After the other two meals are recorded, a second firing must post
 * nothing.
 */
package cn.weldatec.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

import cn.weldatec.AppTestBase;
import cn.weldatec.R;
import cn.weldatec.models.api.CurDayDiaryApis;
import cn.weldatec.ui.activity.PublishActivity;
import cn.weldatec.ui.activity.SettingAlarmActivity;
import cn.weldatec.ui.activity.SettingAlarmActivityTest;

/** Job 38: a saved alarm fires; CallAlarm asks for today's diary and reminds of the meals missing. */
public class CallAlarmTest extends AppTestBase {

	private static void recordMeal(String session, String meal, long ago) {
		// created_time is in seconds, ago seconds before now, so the record lands in today's
		// diary.
		server.call(session, "doThread", "forum_type", "diet", "calorie_type", meal, "content", "一碗粥",
				"created_time", String.valueOf(System.currentTimeMillis() / 1000 - ago));
	}

	@Test
	public void alarmRemindsOfMissingMealsAndOpensDiet() throws Exception {
		String session = server.login("sinaweibo", "ca1", "小丽");
		recordMeal(session, "breakfast", 3);
		final SettingAlarmActivity alarms = SettingAlarmActivityTest.openAlarms(signIn("ca1", "小丽")).get();
		// Tapping the header's right button saves; the activity finishing marks the save as done.
		alarms.findViewById(R.id.header_right_btn).performClick();
		waitFor("the save", () -> alarms.isFinishing());
		// The test sends the first scheduled alarm's operation itself instead of advancing a
		// clock.
		PendingIntent fire = shadowOf((AlarmManager) alarms.getSystemService(Context.ALARM_SERVICE))
				.getScheduledAlarms().get(0).operation;
		final NotificationManager nm = (NotificationManager) alarms.getSystemService(Context.NOTIFICATION_SERVICE);

		fire.send();
		waitFor("the reminder", () -> shadowOf(nm).size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		// Only breakfast was recorded, so the reminder names lunch and dinner.
		assertEquals("您还有午餐,晚餐未记录哦！", shadowOf(n).getContentText().toString());
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(PublishActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("DIET", tap.getStringExtra("forumType"));
		assertTrue((tap.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// Built from the notification's saved intent, as a tap would start it.
		PublishActivity publish = Robolectric.buildActivity(PublishActivity.class, tap).setup().get();
		assertTrue(texts(publish.getWindow().getDecorView()).contains("记录饮食"));

		// With all three meals recorded, the alarm posts nothing.
		recordMeal(session, "lunch", 2);
		recordMeal(session, "dinner", 1);
		// Clearing the first reminder means the final count of zero reflects only the second
		// firing.
		nm.cancelAll();
		fire.send();
		// Dinner showing in today's diary proves the second firing fetched the diary after all
		// three records. The idle that follows lets the reply's handling post whatever it would.
		waitFor("today's diary", () -> CurDayDiaryApis.getDiary().diary != null && CurDayDiaryApis.getDiary().diary.dinner != null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, shadowOf(nm).size());
	}
}

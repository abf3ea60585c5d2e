/*
 * A Robolectric test of RecordSizeActivity, the body measurement screen opened from the diary's 围度
 * item. Each measure is set on a RecoedSizeSelectActivity overlay whose pickers are stepped with
 * their buttons. The overlay's result is passed back to the measure screen, which shows the value
 * in centimetres. Pressing the header's right button sends the measures. The server profile keeps
 * them in tenths of a centimetre, with -1 for a measure never set.
 */
package cn.weldatec.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import cn.weldatec.AppTestBase;
import cn.weldatec.R;

/** Job 28: body measurements from the diary's 围度 item, each picked on the overlay screen. */
public class RecordSizeActivityTest extends AppTestBase {

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static RecordSizeActivity open(MainActivity main) {
		main.findViewById(R.id.diary_item_look_size).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(RecordSizeActivity.class, intent).setup().get();
	}

	/**
	 * Taps a measure, presses the picker buttons (child 0 is "+", 2 is "-") and records the value;
	 * returns what the overlay showed.
	 */
	private static String pick(Activity size, int measure, int kgTaps, int tenthTaps) {
		size.findViewById(measure).performClick();
		Intent intent = shadowOf(size).getNextStartedActivity();
		RecoedSizeSelectActivity select = Robolectric.buildActivity(RecoedSizeSelectActivity.class, intent).setup().get();
		// Each pair is a picker id and a signed tap count. A positive count presses child 0 that
		// many times and a negative one presses child 2, so -6 means six presses on child 2.
		for (int[] p : new int[][] { { R.id.numberPicker, kgTaps }, { R.id.numberPicker2, tenthTaps } }) {
			ViewGroup picker = (ViewGroup) select.findViewById(p[0]);
			for (int i = 0; i < Math.abs(p[1]); i++) {
				picker.getChildAt(p[1] > 0 ? 0 : 2).performClick();
			}
		}
		// The overlay's text is read before the record button is pressed.
		String shown = texts(select.getWindow().getDecorView());
		select.findViewById(R.id.button_record).performClick();
		// The overlay's result code and intent are handed back to the measure screen by hand.
		shadowOf(size).receiveResult(intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		return shown;
	}

	@Test
	public void recordsTheEnteredMeasures() throws Exception {
		String s = server.login("sinaweibo", "s28", "小孙");
		// Two waistline entries are posted a minute apart, 800 first and 760 now, in tenths of a
		// centimetre; the later one is shown as current, 76.0cm.
		long now = System.currentTimeMillis() / 1000;
		server.call(s, "doThread", "forum_type", "circumference", "waistline", "800", "created_time", "" + (now - 60));
		server.call(s, "doThread", "forum_type", "circumference", "waistline", "760", "created_time", "" + now);
		MainActivity main = signIn("s28", "小孙");
		main.findViewById(R.id.diary_item_look_size).performClick();
		ActivityController<RecordSizeActivity> sc = Robolectric.buildActivity(RecordSizeActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		// The assertions below run on the re-created instance.
		sc.recreate();
		RecordSizeActivity size = sc.get();
		assertEquals("76.0cm", text(size, R.id.waistline_tv_size));

		String waist = pick(size, R.id.waistline_tv_size, -6, -1);
		// The overlay names the earlier entry, 80.0cm, as the initial waistline.
		assertTrue(waist, waist.contains("初始腰围\n80.0cm"));
		assertEquals("74.9cm", text(size, R.id.waistline_tv_size));
		String bust = pick(size, R.id.bust_tv_size, 1, 0);
		// With no bust recorded before, the overlay warns that the first value becomes the initial
		// one and cannot be changed later.
		assertTrue(bust, bust.contains("第一次设置是初始胸围,设置后便不能修改"));
		assertEquals("96.0cm", text(size, R.id.bust_tv_size));

		size.findViewById(R.id.header_right_btn).performClick();
		waitFor("the measures sent", () -> size.isFinishing());
		JsonObject me = server.call(s, "getProfile").getAsJsonObject("user");
		// 74.9cm and 96.0cm arrive as 749 and 960; the untouched hip stays -1, and the start
		// waistline stays at the earliest entry, 800.
		assertEquals(749, me.get("current_waistline").getAsInt());
		assertEquals(960, me.get("current_bust").getAsInt());
		assertEquals(-1, me.get("current_hip").getAsInt());
		assertEquals(800, me.get("start_waistline").getAsInt());
		// A reopened screen shows the values just sent.
		RecordSizeActivity again = open(main);
		assertEquals("74.9cm", text(again, R.id.waistline_tv_size));
		assertEquals("96.0cm", text(again, R.id.bust_tv_size));
	}
}

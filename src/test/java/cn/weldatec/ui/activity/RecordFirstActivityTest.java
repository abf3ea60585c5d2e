/*
 * A Robolectric test of RecordFirstActivity, the first-time weight set-up started from the diary
 * header. It types the current weight on one pager page and presses next. It then types the target
 * on the second page, where the button reads 确定, and presses it again to save. The result is
 * handed back to the main screen by hand, and the header is checked for the new weights in
 * kilograms.
 */
package cn.weldatec.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import cn.weldatec.AppTestBase;
import cn.weldatec.R;
import cn.weldatec.ui.widget.NumberPicker;

/** Job 27: the first weight set-up, a two-page wizard reached from the diary header. */
public class RecordFirstActivityTest extends AppTestBase {

	/** The wizard page (a child of the pager) whose title is shown. */
	private static View page(Activity a, String title) {
		// Pages are found by the text they show rather than by index, since the pager may hold
		// several child views; a missing title fails the test.
		ViewGroup pager = (ViewGroup) a.findViewById(R.id.pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (texts(pager.getChildAt(i)).contains(title)) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("no page " + title);
	}

	/**
	 * Child 1 of the NumberPicker is its edit field, where typing sets the value.
	 */
	private static void type(View page, int picker, String value) {
		((EditText) ((NumberPicker) page.findViewById(picker)).getChildAt(1)).setText(value);
	}

	@Test
	public void firstSetUpSetsStartCurrentAndTargetWeight() throws Exception {
		String s = server.login("sinaweibo", "f27", "新人");
		ActivityController<MainActivity> c = signInController("f27", "新人");
		MainActivity main = c.get();
		assertTrue(main.findViewById(R.id.btn_diary_header).isShown());

		main.findViewById(R.id.btn_diary_header).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		RecordFirstActivity first = Robolectric.buildActivity(RecordFirstActivity.class, intent).setup().get();
		View current = page(first, "设置当前体重");
		// 72 and 5 give 72.5 kg, stored as 72500 for both the start and current weight.
		type(current, R.id.numberPicker, "72");
		type(current, R.id.numberPicker2, "5");
		first.findViewById(R.id.button_next).performClick();
		View target = page(first, "设置目标体重");
		assertEquals("确定", ((TextView) first.findViewById(R.id.button_next)).getText().toString());
		// Only the whole part is typed for the target, which is saved as 65000, that is 65.0 kg.
		type(target, R.id.numberPicker, "65");
		first.findViewById(R.id.button_next).performClick();
		waitFor("the weights saved", () -> first.isFinishing());

		JsonObject me = server.call(s, "getProfile").getAsJsonObject("user");
		assertEquals(72500, me.get("start_weight").getAsInt());
		assertEquals(72500, me.get("current_weight").getAsInt());
		assertEquals(65000, me.get("target_weight").getAsInt());
		// Robolectric does not return the wizard's result itself, so the result is passed to the
		// main screen before the refresh.
		shadowOf(main).receiveResult(intent, shadowOf(first).getResultCode(), shadowOf(first).getResultIntent());
		c.pause().resume();
		assertEquals(View.VISIBLE, main.findViewById(R.id.btn_diary_header_wrapper_1).getVisibility());
		assertEquals("72.5kg", ((TextView) main.findViewById(R.id.btn_diary_header_current)).getText().toString());
		assertEquals("65.0kg", ((TextView) main.findViewById(R.id.btn_diary_header_targer)).getText().toString());
	}
}

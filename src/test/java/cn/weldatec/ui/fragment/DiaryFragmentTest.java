/*
 * Robolectric tests of the diary page header and prompts on `MainActivity`. Signed out, they
 * expect a zero summary and a header button that opens nothing. Signed in, the meal and exercise
 * prompts and the weight progress circle follow today's posts and the profile's start, current and
 * target weights. The circle's private fields are read by reflection, and a restarted activity
 * checks that newly added posts change the prompts.
 */
package cn.weldatec.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

import cn.weldatec.AppTestBase;
import cn.weldatec.R;
import cn.weldatec.models.api.CurrentUserApis;
import cn.weldatec.ui.activity.MainActivity;
import cn.weldatec.ui.widget.CircleProgressBar;

/** Job 31: the 日记 page summary: meal and exercise prompts from today's diary, the weight circle. */
public class DiaryFragmentTest extends AppTestBase {

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private static String brief(MainActivity main, int item) {
		return ((TextView) main.findViewById(item).findViewById(R.id.text_diary_brief)).getText().toString();
	}

	/**
	 * Reads a private int field of `CircleProgressBar` by name, so it fails if the field is
	 * renamed or is not an int.
	 */
	private static int circle(MainActivity main, String field) throws Exception {
		Field f = CircleProgressBar.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.getInt(main.findViewById(R.id.circleProgressBar));
	}

	@Test
	public void summaryFromTodaysDiaryAndWeights() throws Exception {
		MainActivity out = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("0kg", text(out, R.id.text_diary_header_progress_value));
		// Signed out, the circle stands at half: progress × 100 / max = 50.
		assertEquals(50, circle(out, "mProgress") * 100 / circle(out, "mMax"));
		assertEquals("还未记录饮食哦！", brief(out, R.id.diary_item_diet));
		out.findViewById(R.id.btn_diary_header).performClick();
		// Signed out, tapping the header button starts no activity.
		assertNull(shadowOf(out).getNextStartedActivity());

		String s = server.login("sinaweibo", "d31", "小红");
		// Weights are in grams: start 80 kg, current 75 kg, target 70 kg.
		server.call(s, "modifyProfile", "start_weight", "80000", "current_weight", "75000", "target_weight", "70000");
		long now = System.currentTimeMillis() / 1000;
		server.call(s, "doThread", "forum_type", "diet", "calorie_type", "breakfast", "content", "燕麦", "created_time", "" + now);
		server.call(s, "doThread", "forum_type", "diet", "calorie_type", "dinner", "content", "青菜", "created_time", "" + now);

		MainActivity main = signIn("d31", "小红");
		// Breakfast and dinner are recorded for today, so the prompt asks for the missing lunch.
		waitFor("today's diary", () -> brief(main, R.id.diary_item_diet).equals("还未记录午餐哦！"));
		assertEquals("运动是减肥最有效的方法，动起来吧！", brief(main, R.id.diary_item_exercise));
		assertEquals("已减体重", text(main, R.id.text_diary_header_progress_desc));
		// Weight lost is start − current = 80000 − 75000 = 5000 g, shown as 5.0kg. The circle's
		// max is start − target = 10000 and its progress 5000.
		assertEquals("5.0kg", text(main, R.id.text_diary_header_progress_value));
		assertEquals(10000, circle(main, "mMax"));
		assertEquals(5000, circle(main, "mProgress"));
		assertEquals("75.0kg", text(main, R.id.btn_diary_header_current));
		assertEquals("70.0kg", text(main, R.id.btn_diary_header_targer));

		server.call(s, "doThread", "forum_type", "diet", "calorie_type", "lunch", "content", "米饭", "created_time", "" + now);
		server.call(s, "doThread", "forum_type", "exercise", "content", "跑步", "created_time", "" + now);
		// A new `MainActivity` is built so the diary is fetched again with lunch and exercise now
		// recorded.
		MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("the full diary", () -> brief(restarted, R.id.diary_item_diet).equals("饮食已记录，再接再厉哦！"));
		assertEquals("不错哟，动起来了，继续坚持，加油！", brief(restarted, R.id.diary_item_exercise));
	}

	@Test
	public void noStartOrTargetWeightShowsNoProgress() throws Exception {
		server.call(server.login("sinaweibo", "d31c", "小青"), "modifyProfile", "current_weight", "75000");
		MainActivity main = signIn("d31c", "小青");
		assertEquals("75.0kg", text(main, R.id.btn_diary_header_current));
		// With only a current weight, the header shows no weight lost.
		assertEquals("0.0kg", text(main, R.id.text_diary_header_progress_value));

		// Logs out so that the next `signIn` sets up a different user.
		CurrentUserApis.logout();
		server.call(server.login("sinaweibo", "d31d", "小蓝"), "modifyProfile", "start_weight", "80000", "current_weight", "75000");
		MainActivity next = signIn("d31d", "小蓝");
		assertEquals("5.0kg", text(next, R.id.text_diary_header_progress_value));
		// A start weight without a target still gives 80000 − 75000 = 5.0kg lost, but the circle's
		// max stays 0.
		assertEquals(0, circle(next, "mMax"));
	}
}

/*
 * Robolectric tests for the diet and exercise publish screens, run against the test server that
 * AppTestBase provides. Each test signs in, opens PublishActivity from a diary item on the main
 * screen, types into the editor and presses the header's right button. It then checks the diary
 * stored on the server through server.call, and what the refreshed main screen and a reopened
 * publish screen show. The offline test points JFBHttpClient.BASE_URL at a port with no listener
 * and clears static singletons by reflection to act out a restart. It then restores the URL and
 * broadcasts a connectivity change.
 */
package cn.weldatec.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import cn.weldatec.AppTestBase;
import cn.weldatec.R;
import cn.weldatec.cache.DataCacheByTime;
import cn.weldatec.models.api.CurDayDiaryApis;
import cn.weldatec.network.JFBHttpClient;
import cn.weldatec.task.RequestQueue;

/** Jobs 23 and 24: record diet (meals, drafts of other meals) and exercise from the 日记 page. */
public class PublishDietTest extends AppTestBase {

	/** A new process: no request queue or diary cache left in memory (both are static). */
	private static void freshProcess() throws Exception {
		// Nulling both static fields drops the queue and cache objects kept from the earlier
		// activity. init then sets the cache up again on the application context, so the restarted
		// activity cannot reuse the old in-memory objects.
		setStatic(RequestQueue.class, "instance", null);
		setStatic(DataCacheByTime.class, "cache", null);
		DataCacheByTime.init(RuntimeEnvironment.getApplication());
	}

	/**
	 * Writes a static field by its declared name: setAccessible lets it reach private fields, and
	 * the null target is what Field.set takes for a static field. A wrong name throws
	 * NoSuchFieldException and fails the test.
	 */
	private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/**
	 * Waits for today's diary to load after signing in, so the diary items and the publish screens
	 * opened from them start from the server's current state.
	 */
	private static ActivityController<MainActivity> signInMain(String openid, String nickname) throws Exception {
		ActivityController<MainActivity> c = signInController(openid, nickname);
		waitFor("today's diary", () -> CurDayDiaryApis.getDiary() != null);
		return c;
	}

	/**
	 * Robolectric records a started activity instead of running it, so the intent taken from the
	 * shadow is used to build and set up the PublishActivity by hand.
	 */
	private static PublishActivity open(MainActivity main, int item) {
		main.findViewById(item).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(PublishActivity.class, intent).setup().get();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/**
	 * Reads the diary as the server holds it, apart from anything the app keeps, to check what was
	 * really sent.
	 */
	private static JsonObject diary(String session) {
		return server.call(session, "getTodayDiary").getAsJsonObject("diary");
	}

	@Test
	public void dietSendsTheMealAndTheDraftOfAnotherMeal() throws Exception {
		String s = server.login("sinaweibo", "p23", "小李");
		ActivityController<MainActivity> c = signInMain("p23", "小李");
		MainActivity main = c.get();
		PublishActivity diet = open(main, R.id.diary_item_diet);
		assertTrue(texts(diet.getWindow().getDecorView()).contains("记录饮食"));
		EditText edit = (EditText) diet.findViewById(R.id.text_publish_edit);
		diet.findViewById(R.id.breakfast).performClick();
		edit.setText("燕麦牛奶");
		// Typed text belongs to the selected meal until it is sent, so breakfast reads 待添加 while
		// its text sits in the editor.
		assertEquals("待添加", text(diet, R.id.fistdesc));
		// Switching to lunch keeps breakfast's text as a draft and empties the editor; lunch, with
		// nothing typed, stays 未添加.
		diet.findViewById(R.id.lunch).performClick();
		assertEquals("", edit.getText().toString());
		assertEquals("待添加", text(diet, R.id.fistdesc));
		assertEquals("未添加", text(diet, R.id.lunchdesc));
		// Going back to breakfast puts its draft back into the editor.
		diet.findViewById(R.id.breakfast).performClick();
		assertEquals("燕麦牛奶", edit.getText().toString());
		diet.findViewById(R.id.lunch).performClick();
		edit.setText("米饭青菜");
		// One press sends the selected lunch together with the breakfast draft.
		diet.findViewById(R.id.header_right_btn).performClick();
		waitFor("the diet post", () -> diet.isFinishing());
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
		// Sending is asynchronous, so the server is polled until both meals appear, then each
		// meal's content is checked against the text typed for it.
		waitFor("both meals on the server", () -> diary(s).has("breakfast") && diary(s).has("lunch"));
		assertEquals("燕麦牛奶", diary(s).getAsJsonObject("breakfast").get("content").getAsString());
		assertEquals("米饭青菜", diary(s).getAsJsonObject("lunch").get("content").getAsString());
		// the draft's own reply may be dropped when the screen closes first: today's diary is fetched
		// again, as at a start
		CurDayDiaryApis.requestCurDayDiary(null);
		waitFor("today's diary with both meals", () -> CurDayDiaryApis.getDiary().diary != null
				&& CurDayDiaryApis.getDiary().diary.breakfast != null && CurDayDiaryApis.getDiary().diary.lunch != null);

		// Pausing and resuming refreshes the main screen; with breakfast and lunch recorded, the
		// diet item's brief names only the missing dinner.
		c.pause().resume();
		assertEquals("还未记录晚餐哦！", text(main.findViewById(R.id.diary_item_diet), R.id.text_diary_brief));
		PublishActivity again = open(main, R.id.diary_item_diet);
		// A reopened screen marks both sent meals 已添加 and the unsent dinner 未添加.
		assertEquals("已添加", text(again, R.id.fistdesc));
		assertEquals("已添加", text(again, R.id.lunchdesc));
		assertEquals("未添加", text(again, R.id.dinnerdesc));
	}

	@Test
	public void exerciseIsSentAndPrefillsTheEditor() throws Exception {
		String s = server.login("sinaweibo", "p24", "小周");
		ActivityController<MainActivity> c = signInMain("p24", "小周");
		MainActivity main = c.get();
		PublishActivity exercise = open(main, R.id.diary_item_exercise);
		assertTrue(texts(exercise.getWindow().getDecorView()).contains("记录运动"));
		assertEquals("未添加", text(exercise, R.id.exercisedesc));
		((EditText) exercise.findViewById(R.id.text_publish_edit)).setText("跑步三十分钟");
		exercise.findViewById(R.id.header_right_btn).performClick();
		waitFor("the exercise post", () -> exercise.isFinishing());
		// The server keeps exercise as an array of entries, and the first entry holds the text
		// just sent.
		assertEquals("跑步三十分钟", diary(s).getAsJsonArray("exercise").get(0).getAsJsonObject().get("content").getAsString());

		c.pause().resume();
		// After the refresh the exercise item shows the brief for a recorded exercise, and the
		// reopened screen marks it 已添加 with the sent text already in the editor.
		assertEquals("不错哟，动起来了，继续坚持，加油！", text(main.findViewById(R.id.diary_item_exercise), R.id.text_diary_brief));
		PublishActivity again = open(main, R.id.diary_item_exercise);
		assertEquals("已添加", text(again, R.id.exercisedesc));
		assertEquals("跑步三十分钟", text(again, R.id.text_publish_edit));
	}

	/** Offline: the meal is queued and kept in today's diary through a restart, then sent when the network returns. */
	@Test
	public void dietRecordedOfflineIsKeptAndSentWhenOnline() throws Exception {
		String s = server.login("sinaweibo", "p23b", "小吴");
		ActivityController<MainActivity> c = signInMain("p23b", "小吴");
		// Kept so the real address can be restored once the offline part is done.
		String online = JFBHttpClient.BASE_URL;
		int closed;
		// Binding port 0 takes a free port from the system; once the socket closes nothing listens
		// there, so requests to it fail to connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		// Only the ':port/' part is swapped, so host and path stay the same; this relies on the
		// URL holding the server's port followed by a slash.
		JFBHttpClient.BASE_URL = online.replace(":" + server.port() + "/", ":" + closed + "/");
		PublishActivity diet = open(c.get(), R.id.diary_item_diet);
		diet.findViewById(R.id.dinner).performClick();
		((EditText) diet.findViewById(R.id.text_publish_edit)).setText("青菜豆腐");
		diet.findViewById(R.id.header_right_btn).performClick();
		// The screen finishes even though the server is unreachable, because the post is queued;
		// the server has no dinner yet.
		waitFor("the queued diet post", () -> diet.isFinishing());
		assertFalse(diary(s).has("dinner"));

		// Destroying the activity, clearing CurDayDiaryApis.diary and calling freshProcess act out
		// a new process. The network is still cut, so today's diary can only come back from the
		// cache.
		c.pause().stop().destroy();
		setStatic(CurDayDiaryApis.class, "diary", null);
		freshProcess();
		ActivityController<MainActivity> c2 = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor("today's diary from the cache", () -> CurDayDiaryApis.getDiary() != null);
		c2.pause().resume();
		// The pending dinner counts as recorded, so only breakfast and lunch are named as missing,
		// and the publish screen marks dinner 待上传.
		assertEquals("还未记录早餐、午餐哦！", text(c2.get().findViewById(R.id.diary_item_diet), R.id.text_diary_brief));
		PublishActivity pending = open(c2.get(), R.id.diary_item_diet);
		assertEquals("待上传", text(pending, R.id.dinnerdesc));

		// With the real address back, the test expects the connectivity broadcast to send the
		// queued dinner out. The server is then polled until it holds the dinner.
		JFBHttpClient.BASE_URL = online;
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor("the dinner on the server", () -> diary(s).has("dinner"));
		assertEquals("青菜豆腐", diary(s).getAsJsonObject("dinner").get("content").getAsString());
	}
}

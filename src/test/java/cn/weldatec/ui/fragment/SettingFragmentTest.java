/*
 * Signs in, opens SettingActivity from the menu and signs out there. The test checks that sign-out
 * drops the session cookie, USER_PREFERENCE, today's diary and the feeds.json cache, and that the
 * next account starts empty. The AsyncTask that writes the feed cache is held in a
 * PausedExecutorService and run only after sign-out, so a write queued before sign-out must not
 * bring the file back.
 */
package cn.weldatec.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import cn.weldatec.AppTestBase;
import cn.weldatec.R;
import cn.weldatec.models.api.CurDayDiaryApis;
import cn.weldatec.models.api.CurrentUserApis;
import cn.weldatec.ui.activity.MainActivity;
import cn.weldatec.ui.activity.SettingActivity;

/** Jobs 33 and 3: the settings list from the menu, and signing out there. */
public class SettingFragmentTest extends AppTestBase {

	@Test
	public void signOutClearsTheUserAndCachesAndShowsTheSignInChoices() throws Exception {
		String a = server.login("sinaweibo", "a1", "阿甲");
		// created_time is now, in seconds, so the breakfast belongs to today's diary, which is
		// waited for below.
		server.call(a, "doThread", "forum_type", "diet", "calorie_type", "breakfast", "content", "两个鸡蛋",
				"created_time", String.valueOf(System.currentTimeMillis() / 1000));
		// the feed page's cache is written in the background; here that write waits until after sign-out
		PausedExecutorService disk = new PausedExecutorService();
		// From here, AsyncTasks on the default executor wait in disk until runAll.
		ShadowPausedAsyncTask.overrideExecutor(disk);
		ActivityController<MainActivity> mainController = signInController("a1", "阿甲");
		MainActivity main = mainController.get();
		waitFor("today's diary", () -> CurDayDiaryApis.getDiary() != null
				&& CurDayDiaryApis.getDiary().diary.breakfast != null);
		waitFor("the feed", () -> FeedFragmentTest.feedOf(main).mListAdapter.getCount() > 0);
		// A cookie_JFB_SESSION value shows the server session was stored; its removal is how the
		// test sees the server logout finish.
		SharedPreferences cookies = RuntimeEnvironment.getApplication().getSharedPreferences("CookiePrefsFile",
				Context.MODE_PRIVATE);
		assertNotNull(cookies.getString("cookie_JFB_SESSION", null));

		main.findViewById(R.id.left_setting_wrapper).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
		// main is paused while SettingActivity runs and resumed afterwards, so its menu can show
		// the signed-out state.
		mainController.pause();
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
		String list = texts(setting.getWindow().getDecorView());
		assertTrue(list, list.contains("设置") && list.contains("阿甲") && list.contains("关于减肥帮"));
		setting.findViewById(R.id.button_setting_logout).performClick();
		// The logout click finishes SettingActivity and signs out CurrentUserApis at once; the
		// cookie is cleared only when the server answers, so it is waited for.
		assertTrue(setting.isFinishing());
		assertFalse(CurrentUserApis.isLoggedIn());
		waitFor("logout on the server", () -> cookies.getString("cookie_JFB_SESSION", null) == null);
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("USER_PREFERENCE", Context.MODE_PRIVATE)
				.getAll().isEmpty());
		assertNull(CurDayDiaryApis.getDiary());
		// The delayed cache write runs only now, after sign-out; feeds.json must still be absent.
		disk.runAll();
		assertFalse(new File(main.getFilesDir(), "feeds.json").exists());

		mainController.resume();
		assertTrue(main.findViewById(R.id.view_left_sinaweibo).isShown());

		// The next account does not get the last one's cached diary.
		setAccount("SinaWeibo", "b1", "阿乙");
		main.findViewById(R.id.view_left_sinaweibo).performClick();
		waitFor("sign-in", () -> CurrentUserApis.isLoggedIn());
		waitFor("today's diary", () -> CurDayDiaryApis.getDiary() != null);
		// The new account's diary has no breakfast, so a1's 两个鸡蛋 diary was not reused.
		assertNull(CurDayDiaryApis.getDiary().diary.breakfast);
	}
}

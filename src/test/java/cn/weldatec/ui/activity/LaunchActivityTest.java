/*
 * Checks the start-up path end to end. A talk post is seeded on the test server, and the launcher
 * runs until it starts MainActivity and finishes. MainActivity is then built from that same intent
 * and shows both tabs and the seeded post. While the app has no user, no sign-out entry shows, and
 * the side menu offers the Weibo sign-in.
 */
package cn.weldatec.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import cn.weldatec.AppTestBase;
import cn.weldatec.R;

/** Job 1: the launcher hands over to MainActivity, which shows the diary and the feed from the server. */
public class LaunchActivityTest extends AppTestBase {

	@Test
	public void startShowsDiaryFeedAndSignInChoices() throws Exception {
		String session = server.login("sinaweibo", "w1", "小明");
		server.call(session, "doThread", "forum_type", "talk", "content", "今天跑了五公里", "created_time",
				String.valueOf(System.currentTimeMillis() / 1000));

		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		// Runs the main looper two seconds ahead so that a delayed handoff posted by the launcher
		// has run before its started intent is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(launch).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(launch.isFinishing());

		final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		final View root = main.getWindow().getDecorView();
		assertTrue(texts(root).contains("日记"));
		assertTrue(texts(root).contains("动态"));
		waitFor("the feed from the server", () -> texts(root).contains("今天跑了五公里"));

		View signIn = main.findViewById(R.id.left_logout);
		assertTrue(signIn.getVisibility() != View.VISIBLE || !signIn.isShown());
		main.findViewById(R.id.categroy).performClick();
		assertTrue(main.findViewById(R.id.view_left_sinaweibo).isShown());
	}
}

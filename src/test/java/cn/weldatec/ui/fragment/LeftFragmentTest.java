/*
 * Drives MainActivity's side menu through Robolectric against the test server. A like tapped while
 * signed out asks for sign-in and is carried out once a QZone sign-in succeeds. Douban sign-ins
 * that fail, first in the SDK and then on the server, leave the app open and signed out until one
 * succeeds. The rate entry starts a market VIEW intent. Each test builds a fresh activity and uses
 * waitFor for answers that arrive asynchronously.
 */
package cn.weldatec.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import cn.weldatec.AppTestBase;
import cn.weldatec.R;
import cn.weldatec.models.api.CurDayDiaryApis;
import cn.weldatec.models.api.CurrentUserApis;
import cn.weldatec.network.JFBHttpClient;
import cn.weldatec.ui.activity.MainActivity;

/** Jobs 2 and 39: signing in from the side menu, and rating the app. */
public class LeftFragmentTest extends AppTestBase {

	@Test
	public void signInShowsTheUserAndGoesOnWithTheLikeThatAskedForIt() throws Exception {
		// Another user posts the thread so the signed-out feed has a row with a like button; its
		// id is kept to read num_like on the server at the end.
		String other = server.login("sinaweibo", "w9", "小红");
		final String tid = server.call(other, "doThread", "forum_type", "talk", "content", "晚饭只吃沙拉",
				"created_time", "1700000000").getAsJsonObject("thread").get("id").getAsString();
		// Only this QZone account is set, so tapping the QZone entry signs in as 小王.
		setAccount("QZone", "q1", "小王");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final View root = main.getWindow().getDecorView();
		waitFor("the feed", () -> texts(root).contains("晚饭只吃沙拉"));

		// While signed out, the like is refused with the 请先登录 toast and the menu's sign-in entries
		// become visible.
		main.findViewById(R.id.text_post_like).performClick();
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		assertTrue(main.findViewById(R.id.view_left_qzone).isShown());
		main.findViewById(R.id.view_left_qzone).performClick();
		waitFor("sign-in", () -> CurrentUserApis.isLoggedIn());
		assertEquals("小王", CurrentUserApis.getCurrentUser().nickname);
		assertTrue(main.findViewById(R.id.left_login).isShown());
		assertTrue(texts(main.findViewById(R.id.left_login)).contains("小王"));
		waitFor("today's diary", () -> CurDayDiaryApis.getDiary() != null);

		// Advancing the main looper clock by two seconds runs tasks posted with a delay up to that
		// long; the like asked for before sign-in must then reach the server as num_like 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitFor("the like on the server", () -> server.call(other, "getThreadDetails", "tid", tid)
				.getAsJsonObject("thread").get("num_like").getAsInt() == 1);
	}

	@Test
	public void failedSignInsShowTheirMessageAndLeaveTheAppRunningUntilOneSucceeds() throws Exception {
		// With no Douban user_id, the Platform stub's showUser calls onError with
		// ACTION_AUTHORIZING, which the app must show as the authorizing_error toast.
		System.clearProperty("sharesdk.Douban.user_id");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// categroy is tapped before the Douban entry is used; the first test reached the entries
		// through the refused like instead.
		main.findViewById(R.id.categroy).performClick();
		main.findViewById(R.id.view_left_douban).performClick();
		waitFor("the error", () -> main.getString(R.string.authorizing_error).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(CurrentUserApis.isLoggedIn());

		// The server refuses the login (here: it does not know the command it is sent).
		setAccount("Douban", "d1", "豆豆");
		// Every command URL gets the refused_ prefix, so the server sees the unknown command
		// refused_login and its error text must appear unchanged as the toast.
		JFBHttpClient.SECURE_BASE_URL = server.baseUrl() + "refused_";
		main.findViewById(R.id.view_left_douban).performClick();
		waitFor("the refusal", () -> "未知命令 refused_login".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(CurrentUserApis.isLoggedIn());
		// After the refusal the entry stays visible and the activity is not finishing, so the same
		// screen can retry.
		assertTrue(main.findViewById(R.id.view_left_douban).isShown());
		assertFalse(main.isFinishing());

		// Once the server takes it, the account's gender "m" arrives as 男.
		System.setProperty("sharesdk.Douban.gender", "m");
		// The base URL is restored before the retry; the stub reads the gender property at call
		// time, so "m" is sent and the app must map it to 男.
		JFBHttpClient.SECURE_BASE_URL = server.baseUrl();
		main.findViewById(R.id.view_left_douban).performClick();
		waitFor("sign-in", () -> CurrentUserApis.isLoggedIn());
		assertEquals("男", CurrentUserApis.getCurrentUser().getGender());
	}

	@Test
	public void rateTheAppOpensTheMarket() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.categroy).performClick();
		main.findViewById(R.id.text_market_score).performClick();
		Intent market = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// The intent's data is a market details URI for id cn.weldatec.
		assertEquals("market://details?id=cn.weldatec", market.getDataString());
	}
}

package cn.weldatec;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qiniu.conf.Conf;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import cn.weldatec.cache.DataCacheByTime;
import cn.weldatec.models.api.CurrentUserApis;
import cn.weldatec.network.JFBHttpClient;
import cn.weldatec.ui.activity.MainActivity;
import stubserver.ApiServer;

/**
 * Base of the app's tests: a replacement server on this machine for each test class, the app
 * pointed at it, and the app's static singletons reset between tests (Robolectric keeps classes
 * loaded across tests but makes a new Application for each).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static ApiServer server;

	@BeforeClass
	public static void startServer() {
		server = ApiServer.start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void pointAtServer() throws Exception {
		JFBHttpClient.BASE_URL = server.baseUrl();
		JFBHttpClient.SECURE_BASE_URL = server.baseUrl();
		Conf.UP_HOST = server.uploadHost();
		Conf.QINIU_HOST = server.imageHost();
		for (String cls : new String[] { "cn.weldatec.network.JFBHttpClient", "cn.weldatec.models.api.CurrentUserApis",
				"cn.weldatec.pool.ObjectPool", "cn.weldatec.models.api.CurDayDiaryApis", "cn.weldatec.task.RequestQueue",
				"cn.weldatec.models.api.CacheApis", "cn.weldatec.models.api.CacheApisNew", "cn.weldatec.cache.DataCacheByTime" }) {
			resetStatics(Class.forName(cls));
		}
		DataCacheByTime.init(RuntimeEnvironment.getApplication());
	}

	/**
	 * The app and the server both take today's diary day in the default time zone, and a test seeds
	 * and reads today's records (some a few seconds back) within seconds: near midnight, wait until
	 * the day has turned.
	 */
	@Before
	public void awayFromMidnight() throws Exception {
		long now = System.currentTimeMillis();
		long ofDay = (now + TimeZone.getDefault().getOffset(now)) % 86400000L;
		if (ofDay > 86400000L - 30000 || ofDay < 5000) {
			Thread.sleep((86400000L + 5000 - ofDay) % 86400000L);
		}
	}

	/**
	 * Lets the replies to this test's requests land in this test: they come through the main looper,
	 * which the tests share, and a late one would set the next test's diary or user.
	 */
	@After
	public void settleRequests() throws Exception {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) field(field(JFBHttpClient.getInstance(), "client"), "threadPool");
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle()) {
				return;
			}
			Thread.sleep(20);
		}
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Sets to null each static, non-final object field that holds app state. */
	private static void resetStatics(Class<?> cls) throws Exception {
		for (Field f : cls.getDeclaredFields()) {
			int m = f.getModifiers();
			if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive()
					&& f.getType() != String.class) {
				f.setAccessible(true);
				f.set(null, null);
			}
		}
	}

	/** The account the sign-in stand-in completes with for that platform. */
	protected static void setAccount(String platform, String userId, String nickname) {
		System.setProperty("sharesdk." + platform + ".user_id", userId);
		System.setProperty("sharesdk." + platform + ".token", "token-" + userId);
		System.setProperty("sharesdk." + platform + ".nickname", nickname);
	}

	/**
	 * Signs in as a user would: opens MainActivity, the side menu, and taps Sina Weibo, which
	 * completes with the account set for it. Returns the MainActivity, with the user logged in.
	 */
	protected static MainActivity signIn(String openid, String nickname) throws Exception {
		return signInController(openid, nickname).get();
	}

	/** As signIn, handing back the MainActivity's controller, for tests that pause and resume it. */
	protected static ActivityController<MainActivity> signInController(String openid, String nickname) throws Exception {
		setAccount("SinaWeibo", openid, nickname);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.get().findViewById(R.id.categroy).performClick();
		controller.get().findViewById(R.id.view_left_sinaweibo).performClick();
		waitFor("sign-in", () -> CurrentUserApis.isLoggedIn());
		return controller;
	}

	/** Runs the main looper until the condition holds, as the app's server replies come in. */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** The texts of the shown text views below a view, one a line. */
	public static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		collectTexts(view, sb);
		return sb.toString();
	}

	private static void collectTexts(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), sb);
			}
		}
	}
}

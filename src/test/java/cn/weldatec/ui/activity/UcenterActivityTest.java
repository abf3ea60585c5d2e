/*
 * Robolectric tests for a user's space (`UcenterActivity`), reached from feed avatars, from
 * `ActivityNavigation.startUserProfile` and from an @name link. They check the header, the diary
 * and dynamic tabs with paging, the avatar viewer, and follow and unfollow, including an unfollow
 * sent while offline. They also cover an unknown uid, and a dynamic page that arrives after the
 * user switches back to the diary tab. Helpers walk the view tree to find rows and mention links,
 * build the next started activity, and read profile data straight from the test server to compare
 * with what is shown.
 */
package cn.weldatec.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;

import cn.weldatec.ActivityNavigation;
import cn.weldatec.AppTestBase;
import cn.weldatec.Constants;
import cn.weldatec.R;
import cn.weldatec.models.JFBPost;
import cn.weldatec.network.JFBHttpClient;
import cn.weldatec.ui.widget.SocialLinkify;

/** Jobs 14 and 15: a user's space, its tabs and paging, the avatar viewer, follow and unfollow, unknown users. */
public class UcenterActivityTest extends AppTestBase {

	/** The next activity the screen started, of that class, built as Android would. */
	private static <T extends Activity> T next(Activity from, Class<T> cls) {
		// Asserts the component class before building, so a wrong navigation fails here rather
		// than in `setup()`.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Taps the avatar of the shown feed row that holds that text. */
	private static void tapAvatarOfRow(View view, String content) {
		// A row is recognised as a direct child of a list whose texts contain the content. Every
		// matching row is tapped, so content that appears in more than one row taps more than one
		// avatar.
		if (view.getParent() instanceof AbsListView && texts(view).contains(content)) {
			view.findViewById(R.id.image_feed_item_avatar).performClick();
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				tapAvatarOfRow(((ViewGroup) view).getChildAt(i), content);
			}
		}
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void feedAvatarOpensSpaceWithHeaderTabsPagesAndAvatar() throws Exception {
		// Weights are sent as integers; `target_weight` "60000" sits beside weights such as
		// "70000" and "75000".
		String red = server.login("sinaweibo", "w9", "小红");
		server.call(red, "modifyProfile", "bbs_sign", "一起瘦", "target_weight", "60000");
		// Server times are in seconds. The weight post is dated 5000 s ago, and talk posts i =
		// 1..12 at now − 1000 + i, so 说说12 is newest and the weight post is oldest.
		long now = System.currentTimeMillis() / 1000;
		server.call(red, "doThread", "forum_type", "weight", "content", "称重", "current_weight", "70000",
				"start_weight", "75000", "created_time", String.valueOf(now - 5000));
		for (int i = 1; i <= 12; i++) {
			server.call(red, "doThread", "forum_type", "talk", "content", "说说" + i, "created_time",
					String.valueOf(now - 1000 + i));
		}
		MainActivity main = signIn("w1", "小明");
		View root = main.getWindow().getDecorView();
		waitFor("the feed", () -> texts(root).contains("说说12"));
		tapAvatarOfRow(root, "说说12");

		final UcenterActivity space = next(main, UcenterActivity.class);
		View sroot = space.getWindow().getDecorView();
		// The space opens on the diary tab, so only the weight post is listed and 说说12 must not
		// appear yet.
		waitFor("the diary tab", () -> texts(sroot).contains("称重"));
		assertEquals("小红", text(space, R.id.title));
		assertEquals("一起瘦", text(space, R.id.usertitle));
		assertTrue(space.findViewById(R.id.desc).getVisibility() == View.VISIBLE);
		assertEquals("0", text(space, R.id.user_fans));
		// The counts come from the posts above: 1 diary entry (the weight post), and 13 feed
		// posts, which are 12 talks plus that weight post.
		assertEquals("1", text(space, R.id.text_ucenter_diary_count));
		assertEquals("13", text(space, R.id.text_ucenter_feed_count));
		assertEquals("关注", text(space, R.id.user_attbtn));
		assertFalse(texts(sroot).contains("说说12"));

		space.findViewById(R.id.view_ucenter_feed).performClick();
		waitFor("the first page", () -> texts(sroot).contains("说说12"));
		// The first dynamic page holds 10 posts. Scrolling to the last row loads the rest, 13 − 10
		// = 3 more.
		assertEquals(10, space.mUcenterAdapter.getCount());
		space.mListView.setSelection(space.mListView.getCount() - 1);
		waitFor("the second page", () -> space.mUcenterAdapter.getCount() == 13);
		space.mListView.setSelection(space.mListView.getCount() - 1);
		// The trailing newline stops "说说1" from matching inside 说说10, 说说11 or 说说12.
		waitFor("the last post", () -> texts(sroot).contains("说说1\n"));

		space.findViewById(R.id.user_img).performClick();
		UserProfileAvatarViewer viewer = next(space, UserProfileAvatarViewer.class);
		// Back must finish the viewer; a fresh viewer is then built from the same Intent to test
		// closing by tap.
		viewer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(viewer.isFinishing());
		UserProfileAvatarViewer again = Robolectric.buildActivity(UserProfileAvatarViewer.class, viewer.getIntent()).setup().get();
		ImageView image = (ImageView) again.findViewById(R.id.image_avatar);
		waitFor("the default avatar", () -> image.getDrawable() != null);
		long t = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at the same point form a single tap, which must close the
		// viewer after the looper idles.
		image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(again.isFinishing());
	}

	/** The user id behind a session, as the server gives it. */
	static String id(String session) {
		// Sends the session with no uid, so the server answers with the signed-in user's own
		// profile.
		return server.call(session, "getProfile").getAsJsonObject("user").get("id").getAsString();
	}

	/** The fans count the server shows on a profile. */
	static int fans(String uid) {
		// Passes a null session with an explicit uid, reading the count as any visitor would see
		// it.
		return server.call(null, "getProfile", "uid", uid).getAsJsonObject("user").get("fans").getAsInt();
	}

	@Test
	public void followAndUnfollowFromSpaceReachServer() throws Exception {
		String red = server.login("sinaweibo", "w2", "小红");
		// 小红 follows 小明, so 小明 shows up in 小红's feed; 小红's own fans count starts at 0.
		server.call(red, "followUser", "touid", id(server.login("sinaweibo", "w1", "小明")));
		server.call(red, "doThread", "forum_type", "talk", "content", "四张图", "attachs",
				"[{\"path\":\"a\"},{\"path\":\"b\"},{\"path\":\"c\"},{\"path\":\"d\"}]");
		MainActivity main = signIn("w1", "小明");
		View root = main.getWindow().getDecorView();
		waitFor("the feed", () -> texts(root).contains("四张图"));
		tapAvatarOfRow(root, "四张图");
		UcenterActivity space = next(main, UcenterActivity.class);
		View sroot = space.getWindow().getDecorView();
		waitFor("the header", () -> space.findViewById(R.id.user_attbtn).getVisibility() == View.VISIBLE);
		assertEquals("关注", text(space, R.id.user_attbtn));

		space.findViewById(R.id.user_attbtn).performClick();
		// The button label flips at once on the click, before the server confirms the follow.
		assertEquals("已关注", text(space, R.id.user_attbtn));
		waitFor("the follow on the server", () -> fans(id(red)) == 1);
		// an unfollow made while the server is out of reach goes out when the network comes back
		String base = JFBHttpClient.BASE_URL;
		// Frees a port and points `BASE_URL` at it, so the unfollow request cannot connect.
		try (ServerSocket closed = new ServerSocket(0)) {
			JFBHttpClient.BASE_URL = base.replace(":" + server.port() + "/", ":" + closed.getLocalPort() + "/");
		}
		space.findViewById(R.id.user_attbtn).performClick();
		assertEquals("关注", text(space, R.id.user_attbtn));
		// Gives the failed request time to complete, then confirms the server still counts one
		// fan.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, fans(id(red)));
		JFBHttpClient.BASE_URL = base;
		waitFor("the unfollow on the server", () -> {
			// The broadcast is re-sent on every poll, because the pending unfollow goes out only
			// when a connectivity change is received after the URL is restored.
			space.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			return fans(id(red)) == 0;
		});

		// a profile row shows three photos but leaves the post's four to the detail screen
		space.findViewById(R.id.view_ucenter_feed).performClick();
		waitFor("the dynamic tab", () -> texts(sroot).contains("四张图"));
		((View) space.findViewById(R.id.text_ucenter_talk_item_content).getParent()).performClick();
		Intent detail = shadowOf(space).getNextStartedActivity();
		// The detail Intent carries all four images, although the row shows only three of them.
		assertEquals(4, ((JFBPost) detail.getSerializableExtra(Constants.INTENT_PARAM_POST)).images.size());

		// one's own space offers 找伙伴, which opens the ranking
		main.findViewById(R.id.left_avatar_view).performClick();
		UcenterActivity own = next(main, UcenterActivity.class);
		waitFor("own header", () -> own.findViewById(R.id.user_attbtn).getVisibility() == View.VISIBLE);
		// On one's own space the follow button becomes 找伙伴 and opens `MasterActivity`.
		assertEquals("找伙伴", text(own, R.id.user_attbtn));
		own.findViewById(R.id.user_attbtn).performClick();
		assertEquals(MasterActivity.class.getName(), shadowOf(own).getNextStartedActivity().getComponent().getClassName());
	}

	/** The first text view below the view with more than one user link (a comment holding an @name), or null. */
	private static TextView mention(View view) {
		// Requires more than one `SocialATSpan`, so a text with a single link is passed over. The
		// search is depth-first and returns the first match.
		if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned && ((Spanned) ((TextView) view)
				.getText()).getSpans(0, ((TextView) view).length(), SocialLinkify.SocialATSpan.class).length > 1) {
			return (TextView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = mention(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void unknownUserAndNameOnlyMentionShowNotExist() throws Exception {
		String red = server.login("sinaweibo", "w8", "小芳");
		String tid = server.call(red, "doThread", "forum_type", "talk", "content", "提到")
				.getAsJsonObject("thread").get("id").getAsString();
		server.call(red, "addPost", "tid", tid, "content", "@小芳 加油");
		MainActivity main = signIn("w1", "小明");
		// Uid 999 is not given to any user in this test, so the server reply should lead to the
		// empty view.
		ActivityNavigation.startUserProfile(main, "999", null);
		UcenterActivity space = next(main, UcenterActivity.class);
		waitFor("the reply", () -> space.findViewById(R.id.user_profile_empty).getVisibility() == View.VISIBLE);
		assertEquals("用户不存在", text(space, R.id.user_profile_empty));

		// an @name carries no uid: the app cannot ask for that user, but must not show one's own space
		View root = main.getWindow().getDecorView();
		waitFor("the comment", () -> mention(root) != null);
		TextView link = mention(root);
		SocialLinkify.SocialATSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.length(), SocialLinkify.SocialATSpan.class);
		for (SocialLinkify.SocialATSpan span : spans) {
			// Clicks only the span that starts where "@小芳" begins in the text, ignoring any other
			// link in the same view.
			if (((Spanned) link.getText()).getSpanStart(span) == link.getText().toString().indexOf("@小芳")) {
				span.onClick(link);
			}
		}
		UcenterActivity named = next(main, UcenterActivity.class);
		// The link passes only a nickname, and the space must show the empty view, not fall back
		// to the signed-in user 小明.
		assertEquals("小芳", named.getIntent().getStringExtra("nickname"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, named.findViewById(R.id.user_profile_empty).getVisibility());
		assertFalse(texts(named.getWindow().getDecorView()).contains("小明"));
	}

	private static Object field(Object o, String name) throws Exception {
		// `getDeclaredField` searches only the runtime class itself, so the field must be declared
		// there and not inherited.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void aDynamicPageArrivingAfterSwitchingBackStaysOutOfTheDiaryTab() throws Exception {
		String red = server.login("sinaweibo", "w7", "小红");
		server.call(red, "doThread", "forum_type", "weight", "content", "称重", "current_weight", "70000");
		MainActivity main = signIn("w1", "小明");
		ActivityNavigation.startUserProfile(main, id(red), null);
		UcenterActivity space = next(main, UcenterActivity.class);
		// Waits until the diary page has loaded, then switches to the dynamic tab and straight
		// back, so the dynamic reply arrives while the diary tab is showing.
		waitFor("the diary page", () -> field(space, "mDiaryData") != null);
		space.findViewById(R.id.view_ucenter_feed).performClick();
		space.findViewById(R.id.view_ucenter_diary).performClick();
		waitFor("the dynamic page", () -> field(space, "mTalkData") != null);
		// Once the late dynamic page is stored, the adapter must still hold only the one weight
		// entry of the diary tab.
		assertEquals(1, space.mUcenterAdapter.getCount());
	}
}

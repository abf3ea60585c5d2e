/*
 * Robolectric tests of the 动态 feed page inside `MainActivity`. They cover paging by creation time
 * (pull down for newer posts, scroll end for older), the error view when starting offline, and the
 * first page cached in feeds.json and reused by a fresh process. They also check that rows and
 * avatars open detail and profile only when signed in, and that a post published offline stays on
 * top after a restart. Offline is simulated by pointing `JFBHttpClient.BASE_URL` at a closed port.
 * A fresh process is simulated by clearing the static `CacheApis` instance, so only the file on
 * disk can supply the cached page.
 */
package cn.weldatec.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.weldatec.AppTestBase;
import cn.weldatec.R;
import cn.weldatec.models.JFBPost;
import cn.weldatec.models.api.CacheApis;
import cn.weldatec.network.JFBHttpClient;
import cn.weldatec.ui.activity.DetailActivity;
import cn.weldatec.ui.activity.MainActivity;
import cn.weldatec.ui.activity.PublishActivity;
import cn.weldatec.ui.activity.UcenterActivity;

/** Job 4: the 动态 page: paging by created_time, the cached first page, its rows and a post sent offline (D32). */
public class FeedFragmentTest extends AppTestBase {

	/** A new process starts with no feed cache in memory (CacheApis keeps its last save in a static). */
	private static void freshProcess() throws Exception {
		Field f = CacheApis.class.getDeclaredField("instance");
		f.setAccessible(true);
		// Sets the static field to null; a null target is passed because the field is static.
		f.set(null, null);
	}

	public static FeedFragment feedOf(MainActivity main) {
		// This is the tag `FragmentPagerAdapter` gives the page at index 1 of the view pager, so
		// the feed must sit at that position.
		return (FeedFragment) main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.viewpager + ":1");
	}

	public static List<String> contents(FeedFragment feed) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < feed.mListAdapter.getCount(); i++) {
			out.add(feed.mListAdapter.getItem(i).content);
		}
		return out;
	}

	/** A URL on this machine where nothing listens. */
	private static String offlineUrl() throws Exception {
		// Port 0 takes a free port, which is closed again when the try block exits, so nothing is
		// listening at the returned URL.
		try (ServerSocket s = new ServerSocket(0)) {
			return "http://127.0.0.1:" + s.getLocalPort() + "/?method=";
		}
	}

	/** The row of the first post (list position 1, after the pull-to-refresh header), once laid out. */
	private static View firstRow(FeedFragment feed) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Child indexes count from the first visible row, so this picks list position 1 whatever
		// the scroll; it is null if that row is off screen.
		return feed.getListView().getChildAt(1 - feed.getListView().getFirstVisiblePosition());
	}

	private static void post(String session, String content, long time) {
		server.call(session, "doThread", "forum_type", "talk", "content", content, "created_time", String.valueOf(time));
	}

	@Test
	public void listsNewestFirstPullsNewerAndPagesOlderUntilNoMore() throws Exception {
		String a = server.login("sinaweibo", "p1", "小红"), b = server.login("qzone", "p2", "小刚");
		// Post i is dated base + i, so 帖子31 is newest. Even i go to user a and odd i to user b.
		long base = System.currentTimeMillis() / 1000 + 100000; // newer than the other tests' posts
		for (int i = 1; i <= 31; i++) {
			post(i % 2 == 0 ? a : b, "帖子" + i, base + i);
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ViewGroup) main.findViewById(R.id.segment_container)).getChildAt(1).performClick();
		final FeedFragment feed = feedOf(main);
		// Pages hold 15 posts: the first shows 帖子31 down to 帖子17, the second ends with 帖子2 at
		// index 29, and the third adds only 帖子1 at index 30.
		waitFor("first page", () -> feed.mListAdapter.getCount() == 15 && !feed.mIsLoading);
		assertEquals("帖子31", contents(feed).get(0));
		assertEquals("帖子17", contents(feed).get(14));

		feed.onLastItemVisible();
		waitFor("second page", () -> feed.mListAdapter.getCount() == 30 && !feed.mIsLoading);
		assertEquals("帖子2", contents(feed).get(29));

		// nothing newer: the next end of the list still loads the rest
		feed.onPullDownToRefresh(feed.mPullToRefreshListView);
		waitFor("empty pull-down", () -> !feed.mIsLoading);
		feed.onLastItemVisible();
		waitFor("last page", () -> !feed.mIsLoading);
		assertEquals("帖子1", contents(feed).get(30));
		int all = feed.mListAdapter.getCount();

		// a page with nothing older stops paging
		feed.onLastItemVisible();
		waitFor("empty page", () -> !feed.mIsLoading);
		feed.onLastItemVisible();
		assertFalse(feed.mIsLoading);
		assertEquals(all, feed.mListAdapter.getCount());

		post(a, "新帖子1", base + 100);
		post(b, "新帖子2", base + 101);
		feed.onPullDownToRefresh(feed.mPullToRefreshListView);
		// Newer posts are put in front: 新帖子2, then 新帖子1, then the previous top 帖子31.
		waitFor("newer posts", () -> feed.mListAdapter.getCount() == all + 2);
		assertEquals("新帖子2", contents(feed).get(0));
		assertEquals("新帖子1", contents(feed).get(1));
		assertEquals("帖子31", contents(feed).get(2));
	}

	@Test
	public void offlineStartShowsErrorThenTheCachedFirstPage() throws Exception {
		String a = server.login("sinaweibo", "c1", "小兰");
		for (int i = 1; i <= 3; i++) {
			// These posts are dated at fixed, much older times than the other tests' posts.
			post(a, "缓存" + i, 1400000000L + i);
		}
		String online = JFBHttpClient.BASE_URL, offline = offlineUrl();

		JFBHttpClient.BASE_URL = offline;
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		final FeedFragment feed = feedOf(first.get());
		final View page = feed.getView();
		// Starting offline shows the timeout message and the pull-down hint with an empty list,
		// since nothing is cached yet.
		waitFor("error view", () -> texts(page).contains("请求网络超时"));
		assertTrue(texts(page).contains("下拉可以重新加载"));
		assertEquals(0, feed.mListAdapter.getCount());

		JFBHttpClient.BASE_URL = online;
		feed.onPullDownToRefresh(feed.mPullToRefreshListView);
		waitFor("feed after pull-down", () -> feed.mListAdapter.getCount() > 0 && !feed.mIsLoading);
		final List<String> shown = contents(feed);
		// The cache is written asynchronously, so the test waits for feeds.json before tearing the
		// activity down.
		waitFor("feeds.json", () -> RuntimeEnvironment.getApplication().getFileStreamPath("feeds.json").exists());
		first.pause().stop().destroy();

		freshProcess();
		JFBHttpClient.BASE_URL = offline;
		final FeedFragment next = feedOf(Robolectric.buildActivity(MainActivity.class).setup().get());
		waitFor("cached page", () -> next.mListAdapter.getCount() > 0);
		// With the process state cleared and the network offline, the new feed must list exactly
		// the posts shown before.
		assertEquals(shown, contents(next));
	}

	@Test
	public void rowAndAvatarOpenPostAndProfileOnlyWhenSignedIn() throws Exception {
		post(server.login("qzone", "r1", "小李"), "点我", 1300000000L);
		MainActivity out = Robolectric.buildActivity(MainActivity.class).setup().get();
		final FeedFragment feed = feedOf(out);
		waitFor("rows", () -> feed.mListAdapter.getCount() > 0 && !feed.mIsLoading);
		ListView list = feed.getListView();
		// Position 1 is the first post, because position 0 is the pull-to-refresh header.
		list.performItemClick(firstRow(feed), 1, 0);
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		// Signed out, a row tap asks the user to sign in and opens the sliding menu instead of the
		// post.
		assertTrue(out.getSlidingMenu().isMenuShowing());
		firstRow(feed).findViewById(R.id.image_feed_item_avatar).performClick();
		assertNull(shadowOf(out).getNextStartedActivity());

		MainActivity main = signIn("r2", "小王");
		final FeedFragment signed = feedOf(main);
		waitFor("rows", () -> signed.mListAdapter.getCount() > 0 && !signed.mIsLoading);
		list = signed.getListView();
		JFBPost first = signed.mListAdapter.getItem(0);
		list.performItemClick(firstRow(signed), 1, 0);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(first.id, ((JFBPost) detail.getSerializableExtra("post")).id);
		firstRow(signed).findViewById(R.id.image_feed_item_avatar).performClick();
		Intent profile = shadowOf(main).getNextStartedActivity();
		assertEquals(UcenterActivity.class.getName(), profile.getComponent().getClassName());
		// The profile Intent carries the post author's id as "uid".
		assertEquals(first.user.id, profile.getStringExtra("uid"));
	}

	@Test
	public void postSentOfflineShowsOnTopAndOnTheNextStart() throws Exception {
		post(server.login("qzone", "j0", "小吴"), "旧帖子", 1200000000L);
		MainActivity main = signIn("j1", "小周");
		final FeedFragment feed = feedOf(main);
		waitFor("feeds.json", () -> !feed.mIsLoading && feed.mListAdapter.getCount() > 0
				&& RuntimeEnvironment.getApplication().getFileStreamPath("feeds.json").exists());
		List<String> shown = contents(feed);

		JFBHttpClient.BASE_URL = offlineUrl();
		// Opens the compose screen from the feed page while `BASE_URL` points at a closed port.
		feed.getView().findViewById(R.id.feed_image).performClick();
		Intent compose = shadowOf(main).getNextStartedActivity();
		final Activity publish = Robolectric.buildActivity(PublishActivity.class, compose).setup().get();
		((EditText) publish.findViewById(R.id.text_publish_edit)).setText("没网时发的说说");
		publish.findViewById(R.id.header_right_btn).performClick();
		waitFor("publish", () -> publish.isFinishing());
		// The publish screen's result is handed to the main activity by hand; the feed must then
		// show the post first.
		shadowOf(main).receiveResult(compose, Activity.RESULT_OK, shadowOf(publish).getResultIntent());
		assertEquals("没网时发的说说", contents(feed).get(0));

		freshProcess();
		final FeedFragment next = feedOf(Robolectric.buildActivity(MainActivity.class).setup().get());
		waitFor("cached page", () -> next.mListAdapter.getCount() > 0);
		// After the restart, the cache must hold the offline post in front of the previously
		// cached page.
		shown.add(0, "没网时发的说说");
		assertEquals(shown, contents(next));
	}
}

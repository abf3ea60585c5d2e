/*
 * Robolectric tests for FansActivity, the list of a user's fans or partners. The list is reached
 * from that user's space screen or built directly with the type and uid extras. Tests seed follows
 * through server.call and call the activity's refresh and paging callbacks directly. They then
 * check the order of fans.users, the isLoading flag, and the follow button text on rows, using the
 * fans and id helpers from UcenterActivityTest.
 */
package cn.weldatec.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static cn.weldatec.ui.activity.UcenterActivityTest.fans;
import static cn.weldatec.ui.activity.UcenterActivityTest.id;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

import cn.weldatec.AppTestBase;
import cn.weldatec.R;
import cn.weldatec.network.JFBHttpClient;

/** Job 16 (and 15 from the list): another user's fans and partners, paging at the head, follow from a row. */
public class FansActivityTest extends AppTestBase {

	/**
	 * Checks that the last started intent targets cls, then builds and sets up that activity from
	 * it.
	 */
	private static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	@Test
	public void spaceListsTheirFansAndPartnersAndFollowsFromARow() throws Exception {
		String red = server.login("sinaweibo", "w2", "小红");
		String gang = server.login("sinaweibo", "w3", "小刚");
		// One account follows her, and she follows the signed-in user. Her fans therefore exclude
		// the viewer, while her partners include the viewer.
		server.call(gang, "followUser", "touid", id(red));
		server.call(red, "followUser", "touid", id(server.login("sinaweibo", "w1", "小明")));
		server.call(red, "doThread", "forum_type", "talk", "content", "红的说说");
		MainActivity main = signIn("w1", "小明");
		View root = main.getWindow().getDecorView();
		waitFor("the feed", () -> texts(root).contains("红的说说"));
		// Tapping the avatar on her post opens her space.
		main.findViewById(R.id.image_feed_item_avatar).performClick();
		UcenterActivity space = next(main, UcenterActivity.class);
		// The follow button becomes visible only once her profile header has loaded.
		waitFor("the header", () -> space.findViewById(R.id.user_attbtn).getVisibility() == View.VISIBLE);

		space.findViewById(R.id.fensi).performClick();
		FansActivity fansList = next(space, FansActivity.class);
		View froot = fansList.getWindow().getDecorView();
		waitFor("her fans", () -> texts(froot).contains("小刚"));
		assertTrue(texts(froot).contains("我的粉丝"));
		// She follows the viewer, but the viewer does not follow her, so the viewer is not among
		// her fans.
		assertFalse(texts(froot).contains("小明"));
		TextView button = (TextView) fansList.findViewById(R.id.att_btn);
		assertEquals("加关注", button.getText().toString());
		button.performClick();
		// fans(id(...)) counts that user's fans on the server, so it rises to 1 when the viewer
		// follows from the row.
		waitFor("the follow on the server", () -> fans(id(gang)) == 1);
		assertEquals("已关注", ((TextView) fansList.findViewById(R.id.att_btn)).getText().toString());
		fansList.findViewById(R.id.att_btn).performClick();
		waitFor("the unfollow on the server", () -> fans(id(gang)) == 0);
		assertEquals("加关注", ((TextView) fansList.findViewById(R.id.att_btn)).getText().toString());

		// a new fan comes in at the head on pull-down
		server.call(server.login("sinaweibo", "w4", "小李"), "followUser", "touid", id(red));
		// Calls the pull-down callback directly, as the list widget would.
		fansList.onPullDownToRefresh(null);
		waitFor("the new fan", () -> fansList.fans.users.size() == 2);
		// A pull-down puts new fans at the head of the list.
		assertEquals("小李", fansList.fans.users.get(0).nickname);

		space.findViewById(R.id.huoban).performClick();
		FansActivity partners = next(space, FansActivity.class);
		View proot = partners.getWindow().getDecorView();
		waitFor("her partners", () -> texts(proot).contains("小明"));
		assertTrue(texts(proot).contains("我的伙伴"));
		// The row showing the viewer has a different button label from the follow toggle.
		assertEquals("找伙伴", ((TextView) partners.findViewById(R.id.att_btn)).getText().toString());
	}

	/** Her fans list, opened as her space opens it. */
	private static FansActivity fansOf(String session) {
		// Sets the same type and uid extras the space screen sends.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FansActivity.class).putExtra("type", "fans");
		return Robolectric.buildActivity(FansActivity.class, intent.putExtra("uid", id(session))).setup().get();
	}

	@Test
	public void olderFansGoToTheEndAfterAFailedOrDroppedRefresh() throws Exception {
		String red = server.login("sinaweibo", "f0", "小红");
		// 41 accounts follow her in order. Fan 41 is the newest and fan 1 the oldest, which is two
		// full pages of 20 plus one.
		for (int i = 1; i <= 41; i++) {
			server.call(server.login("sinaweibo", "f" + i, "粉" + i), "followUser", "touid", id(red));
		}
		FansActivity list = fansOf(red);
		waitFor("the first page", () -> list.fans.users.size() == 20);
		String base = JFBHttpClient.BASE_URL;
		// The socket takes a free port and is closed when the try block ends. The rewritten URL
		// then points at a port where nothing listens, so the refresh fails.
		try (ServerSocket closed = new ServerSocket(0)) {
			JFBHttpClient.BASE_URL = base.replace(":" + server.port() + "/", ":" + closed.getLocalPort() + "/");
		}
		list.onPullDownToRefresh(null);
		// isLoading is cleared even when the refresh fails.
		waitFor("the failed refresh", () -> !list.isLoading);
		JFBHttpClient.BASE_URL = base;
		list.onLastItemVisible();
		waitFor("the second page", () -> list.fans.users.size() == 40);
		// The next page is appended at the end. The head stays the newest fan, so the failed
		// refresh did not send the page to the head.
		assertEquals("粉41", list.fans.users.get(0).nickname);
		// a pull-down while the last page loads is dropped, and that page still goes to the end
		list.onLastItemVisible();
		list.onPullDownToRefresh(null);
		waitFor("the last page", () -> list.fans.users.size() == 41);
		// The last item is fan 1, the oldest, at index 40 of 41.
		assertEquals("粉1", list.fans.users.get(40).nickname);
	}

	@Test
	public void theEmptyTextGoesWhenARefreshBringsFans() throws Exception {
		String red = server.login("sinaweibo", "e1", "小红");
		FansActivity list = fansOf(red);
		View empty = list.findViewById(R.id.user_profile_empty);
		// The empty text shows while she has no fans.
		waitFor("the empty list", () -> empty.getVisibility() == View.VISIBLE);
		server.call(server.login("sinaweibo", "e2", "小刚"), "followUser", "touid", id(red));
		list.onPullDownToRefresh(null);
		waitFor("the new fan", () -> list.fans.users.size() == 1);
		// A refresh that brings fans hides the empty text again.
		assertEquals(View.GONE, empty.getVisibility());
	}

	@Test
	public void aRowThatShowedMeCanFollowTheFanItShowsNext() throws Exception {
		String red = server.login("sinaweibo", "v2", "小红");
		server.call(server.login("sinaweibo", "v1", "小明"), "followUser", "touid", id(red));
		signIn("v1", "小明");
		FansActivity fansList = fansOf(red);
		View root = fansList.getWindow().getDecorView();
		// The viewer's own row in her fans shows the partner label instead of a follow button.
		waitFor("me among her fans", () -> texts(root).contains("找伙伴"));
		server.call(server.login("sinaweibo", "v4", "小李"), "followUser", "touid", id(red));
		fansList.onPullDownToRefresh(null);
		// After the refresh the new fan is on top, and the first att_btn found is that row's
		// button.
		waitFor("the new fan on top", () -> texts(root).contains("加关注"));
		TextView button = (TextView) fansList.findViewById(R.id.att_btn);
		assertEquals("加关注", button.getText().toString());
		// The top row must show a clickable follow button, even if the row view earlier showed the
		// viewer.
		assertTrue(button.isClickable());
	}
}

package cn.weldatec.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import cn.weldatec.AppTestBase;
import cn.weldatec.R;

/** Job 16 (and 15 from the list): another user's fans and partners, paging at the head, follow from a row. */
public class FansActivityTest extends AppTestBase {

	private static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static String id(String session) {
		return server.call(session, "getProfile").getAsJsonObject("user").get("id").getAsString();
	}

	private static int fans(String uid) {
		return server.call(null, "getProfile", "uid", uid).getAsJsonObject("user").get("fans").getAsInt();
	}

	@Test
	public void spaceListsTheirFansAndPartnersAndFollowsFromARow() throws Exception {
		String red = server.login("sinaweibo", "w2", "小红");
		String gang = server.login("sinaweibo", "w3", "小刚");
		server.call(gang, "followUser", "touid", id(red));
		server.call(red, "followUser", "touid", id(server.login("sinaweibo", "w1", "小明")));
		server.call(red, "doThread", "forum_type", "talk", "content", "红的说说");
		MainActivity main = signIn("w1", "小明");
		View root = main.getWindow().getDecorView();
		waitFor("the feed", () -> texts(root).contains("红的说说"));
		main.findViewById(R.id.image_feed_item_avatar).performClick();
		UcenterActivity space = next(main, UcenterActivity.class);
		waitFor("the header", () -> space.findViewById(R.id.user_attbtn).getVisibility() == View.VISIBLE);

		space.findViewById(R.id.fensi).performClick();
		FansActivity fansList = next(space, FansActivity.class);
		View froot = fansList.getWindow().getDecorView();
		waitFor("her fans", () -> texts(froot).contains("小刚"));
		assertTrue(texts(froot).contains("我的粉丝"));
		assertFalse(texts(froot).contains("小明"));
		TextView button = (TextView) fansList.findViewById(R.id.att_btn);
		assertEquals("加关注", button.getText().toString());
		button.performClick();
		waitFor("the follow on the server", () -> fans(id(gang)) == 1);
		assertEquals("已关注", ((TextView) fansList.findViewById(R.id.att_btn)).getText().toString());
		fansList.findViewById(R.id.att_btn).performClick();
		waitFor("the unfollow on the server", () -> fans(id(gang)) == 0);
		assertEquals("加关注", ((TextView) fansList.findViewById(R.id.att_btn)).getText().toString());

		// a new fan comes in at the head on pull-down
		server.call(server.login("sinaweibo", "w4", "小李"), "followUser", "touid", id(red));
		fansList.onPullDownToRefresh(null);
		waitFor("the new fan", () -> fansList.fans.users.size() == 2);
		assertEquals("小李", fansList.fans.users.get(0).nickname);

		space.findViewById(R.id.huoban).performClick();
		FansActivity partners = next(space, FansActivity.class);
		View proot = partners.getWindow().getDecorView();
		waitFor("her partners", () -> texts(proot).contains("小明"));
		assertTrue(texts(proot).contains("我的伙伴"));
		assertEquals("找伙伴", ((TextView) partners.findViewById(R.id.att_btn)).getText().toString());
	}

	@Test
	public void aRowThatShowedMeCanFollowTheFanItShowsNext() throws Exception {
		String red = server.login("sinaweibo", "v2", "小红");
		server.call(server.login("sinaweibo", "v1", "小明"), "followUser", "touid", id(red));
		signIn("v1", "小明");
		Intent intent = new Intent().putExtra("type", "fans").putExtra("uid", id(red));
		FansActivity fansList = Robolectric.buildActivity(FansActivity.class, intent).setup().get();
		View root = fansList.getWindow().getDecorView();
		waitFor("me among her fans", () -> texts(root).contains("找伙伴"));
		server.call(server.login("sinaweibo", "v4", "小李"), "followUser", "touid", id(red));
		fansList.onPullDownToRefresh(null);
		waitFor("the new fan on top", () -> texts(root).contains("加关注"));
		TextView button = (TextView) fansList.findViewById(R.id.att_btn);
		assertEquals("加关注", button.getText().toString());
		assertTrue(button.isClickable());
	}
}

/*
 * Drives the weight-loss ranking against the test server. weigh seeds weigh-ins, and openRanking
 * signs a user in, opens the ranking from the side menu and waits for a first page of 20 rows. The
 * tests then call the activity's handlers directly and read master.ranks, the adapter and the
 * bottom bar. They cover the week, month and total tabs, the level filter, paging both ways,
 * following, the offline cache and row reuse.
 */
package cn.weldatec.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.weldatec.AppTestBase;
import cn.weldatec.R;
import cn.weldatec.models.JFBMaster;
import cn.weldatec.network.JFBHttpClient;

/** Job 17: the weight-loss ranking, opened from the side menu. */
public class MasterActivityTest extends AppTestBase {

	/**
	 * Seconds since the epoch, fixed once when the class loads, so every weigh-in of a run is
	 * dated from the same moment.
	 */
	private static final long NOW = System.currentTimeMillis() / 1000;

	/** A user who weighed start grams ten days ago and now grams today. */
	static void weigh(String openid, String nickname, int start, int now) {
		String s = server.login("sinaweibo", openid, nickname);
		// The first thread records the start weight as the current one too and is dated ten days
		// back. The second records the new weight now, so the drop is start minus now.
		server.call(s, "doThread", "forum_type", "weight", "start_weight", "" + start, "current_weight", "" + start,
				"target_weight", "50000", "created_time", "" + (NOW - 10 * 86400));
		server.call(s, "doThread", "forum_type", "weight", "current_weight", "" + now, "created_time", "" + NOW);
	}

	/** 22 users of level 3 (65 kg), the i-th losing i*100 g; signs in as openid and opens the ranking from the menu. */
	private static MasterActivity openRanking(String openid) throws Exception {
		// User i loses i*100 g, so user 1 loses 100 g and user 22 loses 2200 g; a caller who loses
		// more ranks above all of them.
		for (int i = 1; i <= 22; i++) {
			weigh("o" + i, "用户" + i, 65000, 65000 - i * 100);
		}
		MainActivity main = signIn(openid, "我");
		main.findViewById(R.id.text_left_master).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		final MasterActivity m = Robolectric.buildActivity(MasterActivity.class, intent).setup().get();
		waitFor("the first page", () -> m.master.ranks.size() == 20);
		return m;
	}

	private static String bottom(MasterActivity m) {
		return ((TextView) m.findViewById(R.id.user_master_text)).getText().toString();
	}

	@Test
	public void tabsFilterAndPaging() throws Exception {
		weigh("me", "我", 80000, 74000);
		final MasterActivity m = openRanking("me");
		// 80000 g down to 74000 g is 6000 g, shown as 6.0kg. That beats the best seeded drop of
		// 2200 g, hence rank 1.
		waitFor("my rank", () -> bottom(m).equals("您周减体重6.0kg，第1名"));
		assertTrue(texts(m.mListView).contains("周减"));

		// Someone overtakes; pull down fetches the rows above the first one.
		weigh("new", "新人", 90000, 80000);
		m.onPullDownToRefresh(m.mListView);
		// The newcomer drops 10000 g, more than the signed-in user's 6000 g, so the pull down adds
		// one row ahead of the first page: 20 becomes 21.
		waitFor("the newcomer on top", () -> m.master.ranks.size() == 21);
		assertEquals("新人", m.master.ranks.get(0).user.nickname);

		m.findViewById(R.id.month_layout).performClick();
		assertEquals("您月减体重6.0kg，第1名", bottom(m));
		waitFor("the month list", () -> "月减".equals(m.adapter.getType()) && m.master.ranks.size() == 20);

		// The filter: level 3 (60-70kg), not the signed-in user's level 4.
		m.findViewById(R.id.header_right_btn).performClick();
		View pop = m.pw.getContentView();
		pop.findViewById(R.id.radiobtn3).performClick();
		pop.findViewById(R.id.feed_filter_ok).performClick();
		// The seeded users all weighed 65 kg, and the top of that level is user 22 with the
		// largest drop of 2200 g.
		waitFor("level 3", () -> m.master.ranks.get(0).user.nickname.equals("用户22"));
		// Pull up pages on in the chosen level.
		m.onPullUpToRefresh(m.mListView);
		// The filtered first page holds 20 of the 22 seeded users, and one pull up brings the last
		// two.
		waitFor("the rest of level 3", () -> m.master.ranks.size() == 22);
		for (JFBMaster.Ranks r : m.master.ranks) {
			assertEquals("3", r.level);
		}
		m.findViewById(R.id.all_layout).performClick();
		assertEquals("您总减体重6.0kg", bottom(m));
	}

	@Test
	public void followAvatarAndShare() throws Exception {
		weigh("me", "我", 80000, 74000);
		final MasterActivity m = openRanking("me");
		waitFor("my rank", () -> bottom(m).startsWith("您周减体重6.0kg"));
		int pos = 0;
		while (!m.master.ranks.get(pos).user.nickname.equals("用户22")) {
			pos++;
		}
		View row = m.adapter.getView(pos, null, m.mListView.getRefreshableView());
		final TextView follow = (TextView) row.findViewById(R.id.att_btn);
		assertEquals("关注", follow.getText().toString());
		follow.performClick();
		waitFor("followed", () -> follow.getText().toString().equals("已关注"));

		row.findViewById(R.id.user_img).performClick();
		Intent profile = shadowOf(m).getNextStartedActivity();
		assertEquals(UcenterActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(m.master.ranks.get(pos).uid, profile.getStringExtra("uid"));

		m.findViewById(R.id.share).performClick();
		// A 6.0 kg drop puts the signed-in user first, so the share toast carries rank 1.
		assertEquals("分享：我在减肥帮中的当前排名1", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void userWithoutWeightCanStillUseTheList() throws Exception {
		final MasterActivity m = openRanking("nw");
		waitFor("no weight", () -> bottom(m).equals("你还未记录体重哦"));
		assertEquals(View.GONE, m.findViewById(R.id.share).getVisibility());
		m.findViewById(R.id.month_layout).performClick();
		waitFor("the month list", () -> "月减".equals(m.adapter.getType()));
		assertEquals("你还未记录体重哦", bottom(m));
	}

	@Test
	public void offlineShowsTheCachedPageAndLoadsAgainLater() throws Exception {
		weigh("me", "我", 80000, 74000);
		openRanking("me").finish();
		String up = JFBHttpClient.BASE_URL;
		// Points API calls at a path of the image host so the live load does not reach the API.
		// The new activity then shows the page saved by the earlier openRanking.
		JFBHttpClient.BASE_URL = server.imageHost() + "none?method=";
		final MasterActivity m = Robolectric.buildActivity(MasterActivity.class).setup().get();
		// 分享 before any rank has come shares nothing
		m.findViewById(R.id.share).performClick();
		waitFor("the cached page", () -> m.master.ranks.size() == 20 && bottom(m).equals("你还未记录体重哦"));
		// No rank came: the bottom bar opens nothing.
		m.findViewById(R.id.bottom_layout).performClick();
		assertNull(shadowOf(m).getNextStartedActivity());

		JFBHttpClient.BASE_URL = up;
		m.findViewById(R.id.week_layout).performClick();
		// The week tab reloads once the address is restored; the wait needs the loading dialog
		// closed and the local-cache flag cleared.
		waitFor("the live page", () -> !ShadowDialog.getLatestDialog().isShowing() && !m.hasLocal);
	}

	@Test
	public void reachingTheEndWhileATabLoadsLeavesTheTabWhole() throws Exception {
		final MasterActivity m = openRanking("me");
		m.findViewById(R.id.month_layout).performClick();
		// Reaching the end while the month tab is still loading must not append a page, so the
		// list holds just the month's 20 rows.
		m.onLastItemVisible();
		waitFor("the month list", () -> "月减".equals(m.adapter.getType()));
		assertEquals(20, m.master.ranks.size());
	}

	@Test
	public void aRowWithoutTheFollowButtonShowsItForTheNextUser() throws Exception {
		final MasterActivity m = openRanking("me");
		// state 0, as the server answers a caller it does not know
		m.master.ranks.get(0).user.tome = 0;
		View row = m.adapter.getView(0, null, m.mListView.getRefreshableView());
		assertEquals(View.GONE, row.findViewById(R.id.att_btn).getVisibility());
		// Passes the first row back as the view to reuse, so the adapter has to show the follow
		// button again for the next user rather than keep it hidden.
		row = m.adapter.getView(1, row, m.mListView.getRefreshableView());
		assertEquals(View.VISIBLE, row.findViewById(R.id.att_btn).getVisibility());
	}
}

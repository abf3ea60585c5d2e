/*
 * Checks the ranking around the signed-in user, reached either from the ranking's bottom bar or
 * started directly with a period and a rank. seedAndSignIn places that user 26th of 31. The tests
 * page both ways from there and load again after a failed first load.
 */
package cn.weldatec.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import cn.weldatec.ActivityNavigation;
import cn.weldatec.AppTestBase;
import cn.weldatec.R;
import cn.weldatec.network.JFBHttpClient;

/** Job 18: the ranking around the signed-in user, opened from the ranking's bottom bar. */
public class MyMasterActivityTest extends AppTestBase {

	/** 30 users of level 3, the i-th losing i*100 g, and the signed-in user losing 550 g: rank 26. */
	private static MainActivity seedAndSignIn() throws Exception {
		for (int i = 1; i <= 30; i++) {
			MasterActivityTest.weigh("o" + i, "用户" + i, 65000, 65000 - i * 100);
		}
		// Going from 66000 g to 65450 g is a 550 g drop. Users 6 to 30 lose 600 to 3000 g, so 25
		// rank above and this user is 26th.
		MasterActivityTest.weigh("me", "我", 66000, 65450);
		return signIn("me", "我");
	}

	@Test
	public void pagesAroundMyRankBothWays() throws Exception {
		MainActivity main = seedAndSignIn();
		main.findViewById(R.id.text_left_master).performClick();
		final MasterActivity master = Robolectric.buildActivity(MasterActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		waitFor("my rank", () -> master.ranks != null);
		master.findViewById(R.id.bottom_layout).performClick();
		final MyMasterActivity m = Robolectric.buildActivity(MyMasterActivity.class,
				shadowOf(master).getNextStartedActivity()).setup().get();
		assertTrue(texts(m.getWindow().getDecorView()).contains("瘦身达人TOP20"));
		waitFor("the twenty above me", () -> m.master.ranks.size() == 20);
		// The first page is the twenty rows above rank 26, that is ranks 6 to 25.
		assertEquals("6", m.master.ranks.get(0).rank);

		m.onPullDownToRefresh(m.mListView);
		waitFor("the top five", () -> m.master.ranks.size() == 25);
		assertEquals("1", m.master.ranks.get(0).rank);
		m.onPullUpToRefresh(m.mListView);
		waitFor("me and those below", () -> m.master.ranks.size() == 31);
		// After both pulls the list starts at rank 1, so index 25 is rank 26. The 31 rows are the
		// 30 seeded users plus this one.
		assertEquals("我", m.master.ranks.get(25).user.nickname);
		assertEquals("26", m.master.ranks.get(25).rank);
	}

	@Test
	public void loadsAgainAfterAFailure() throws Exception {
		MainActivity main = seedAndSignIn();
		String up = JFBHttpClient.BASE_URL;
		// Sends API calls to a path of the image host so the first load does not reach the API.
		// The address is restored before the pull down that must then load.
		JFBHttpClient.BASE_URL = server.imageHost() + "none?method=";
		ActivityNavigation.startMyMaster(main, "week", "26");
		final MyMasterActivity m = Robolectric.buildActivity(MyMasterActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		waitFor("the loading to end", () -> !ShadowDialog.getLatestDialog().isShowing());

		JFBHttpClient.BASE_URL = up;
		m.onPullDownToRefresh(m.mListView);
		waitFor("the first page", () -> m.master.ranks.size() == 20);
	}
}

/*
 * Checks HomeTitleBar's filter popup on the 动态 page. A tap outside or cancel closes it and changes
 * nothing. OK applies the data type and, when signed in, the followed-users choice, and the right
 * header button names the user choice applied. The popup is read from the private popupWindow
 * field by reflection. Two users post four threads at distinct times, and a third account, me,
 * follows the second.
 */
package cn.weldatec.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static cn.weldatec.ui.fragment.FeedFragmentTest.contents;
import static cn.weldatec.ui.fragment.FeedFragmentTest.feedOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RadioGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;

import cn.weldatec.AppTestBase;
import cn.weldatec.R;
import cn.weldatec.ui.activity.MainActivity;
import cn.weldatec.ui.fragment.FeedFragment;

/** Job 5: the filter popup of the 动态 page. */
public class HomeTitleBarTest extends AppTestBase {

	private static PopupWindow popup(MainActivity main) throws Exception {
		// Reflection on popupWindow; renaming that field makes this throw NoSuchFieldException.
		Field f = HomeTitleBar.class.getDeclaredField("popupWindow");
		f.setAccessible(true);
		return (PopupWindow) f.get(main.findViewById(R.id.titlebar));
	}

	/** Goes to page 动态 and opens the filter; returns the popup's view. */
	private static View openFilter(MainActivity main) throws Exception {
		((ViewGroup) main.findViewById(R.id.segment_container)).getChildAt(1).performClick();
		main.findViewById(R.id.header_right_btn).performClick();
		assertTrue(popup(main).isShowing());
		return popup(main).getContentView();
	}

	@Test
	public void filtersByDataAndFollowedUsers() throws Exception {
		String a = server.login("qzone", "fa", "小红"), b = server.login("qzone", "fb", "小刚");
		// Starting 100 seconds ago, +1 to +4 give the four posts distinct, ordered times.
		long t = System.currentTimeMillis() / 1000 - 100;
		server.call(a, "doThread", "forum_type", "talk", "content", "A说说", "created_time", "" + (t + 1));
		server.call(a, "doThread", "forum_type", "weight", "content", "A体重", "current_weight", "60000", "created_time", "" + (t + 2));
		server.call(b, "doThread", "forum_type", "diet", "content", "B早餐", "calorie_type", "breakfast", "created_time", "" + (t + 3));
		server.call(b, "doThread", "forum_type", "talk", "content", "B说说", "created_time", "" + (t + 4));
		String bid = server.call(b, "getProfile").getAsJsonObject("user").get("id").getAsString();
		// A third login, me, follows B, so the signed-in feed can narrow to B's posts.
		server.call(server.login("sinaweibo", "me", "我"), "followUser", "touid", bid);

		MainActivity out = Robolectric.buildActivity(MainActivity.class).setup().get();
		final Button right = (Button) out.findViewById(R.id.header_right_btn);
		// The right button stays GONE until the 动态 page is chosen in openFilter.
		assertEquals(View.GONE, right.getVisibility());
		final FeedFragment feed = feedOf(out);
		waitFor("feed", () -> feed.mListAdapter.getCount() == 4);
		View filter = openFilter(out);
		assertEquals(View.VISIBLE, right.getVisibility());
		// Signed out, the followed-users choice is hidden.
		assertEquals(View.GONE, filter.findViewById(R.id.select_user).getVisibility());

		// a tap outside or cancel closes it and keeps the list
		filter.findViewById(R.id.weight_data).performClick();
		filter.findViewById(R.id.feed_filter_wrapper).performClick();
		assertFalse(popup(out).isShowing());
		openFilter(out).findViewById(R.id.text_feed_filter_cancel).performClick();
		assertFalse(popup(out).isShowing());
		assertEquals(4, feed.mListAdapter.getCount());

		filter = openFilter(out);
		filter.findViewById(R.id.weight_data).performClick();
		filter.findViewById(R.id.text_feed_filter_ok).performClick();
		assertFalse(popup(out).isShowing());
		// Only A's weight post remains; the button shows 全部, the user choice still being all
		// users.
		waitFor("weight posts", () -> contents(feed).equals(Arrays.asList("A体重")));
		assertEquals("全部", right.getText().toString());

		MainActivity main = signIn("me", "我");
		final FeedFragment signed = feedOf(main);
		waitFor("feed", () -> signed.mListAdapter.getCount() == 4);
		filter = openFilter(main);
		assertEquals(View.VISIBLE, filter.findViewById(R.id.select_user).getVisibility());
		filter.findViewById(R.id.att_user).performClick();
		filter.findViewById(R.id.diary_data).performClick();
		filter.findViewById(R.id.text_feed_filter_ok).performClick();
		// Followed users plus diary data leave only B早餐: A's posts and B's talk post drop out.
		waitFor("diary posts of followed users", () -> contents(signed).equals(Arrays.asList("B早餐")));
		// With followed users applied, the button reads 关注.
		assertEquals("关注", ((Button) main.findViewById(R.id.header_right_btn)).getText().toString());
	}

	@Test
	public void aCancelledTypeIsNotAppliedWithALaterChoice() throws Exception {
		MainActivity main = signIn("me2", "我");
		View filter = openFilter(main);
		// The weight choice is cancelled and then another choice is confirmed with OK.
		filter.findViewById(R.id.weight_data).performClick();
		filter.findViewById(R.id.text_feed_filter_cancel).performClick();
		filter = openFilter(main);
		filter.findViewById(R.id.att_user).performClick();
		filter.findViewById(R.id.text_feed_filter_ok).performClick();
		waitFor("the filtered feed", () -> !ShadowDialog.getLatestDialog().isShowing());
		// the filter applied, as the popup shows it next: followed users, all data
		filter = openFilter(main);
		// The reopened popup must show followed users with all data, so the cancelled weight
		// choice was discarded rather than applied with the later OK.
		assertEquals(R.id.att_user, ((RadioGroup) filter.findViewById(R.id.select_user)).getCheckedRadioButtonId());
		assertEquals(R.id.all_data, ((RadioGroup) filter.findViewById(R.id.select_data)).getCheckedRadioButtonId());
	}
}

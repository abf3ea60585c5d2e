/*
 * Checks the discussion page reached from settings. The server gets 53 threads and 51 comments on
 * thread "53", and the app holds an account that is not signed in. The test loads the comments and
 * pages on by scrolling. It then sends a comment through the sign-in dialog and reopens the reply
 * box three times.
 */
package cn.weldatec.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

import cn.weldatec.AppTestBase;
import cn.weldatec.R;
import cn.weldatec.models.api.CurrentUserApis;
import cn.weldatec.ui.widget.LoginDialog;

/** Job 36: the discussion page from the settings list: its comments load and page, and a comment is sent. */
public class PostDetailActivityTest extends AppTestBase {

	@Test
	public void loadsAndPagesCommentsAndSendsOneAfterSigningIn() throws Exception {
		String w = server.login("sinaweibo", "w1", "老王");
		for (int i = 1; i <= 53; i++) {
			server.call(w, "doThread", "forum_type", "talk", "content", i == 53 ? "关于减肥帮" : "帖子" + i,
					"created_time", String.valueOf(1700000000 + i));
		}
		for (int i = 1; i <= 51; i++) {
			server.call(w, "addPost", "tid", "53", "content", "评论" + i);
		}
		setAccount("SinaWeibo", "n1", "小新");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.categroy).performClick();
		main.findViewById(R.id.left_setting_wrapper).performClick();
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		setting.findViewById(R.id.view_setting_service_feedback).performClick();
		PostDetailActivity page = Robolectric.buildActivity(PostDetailActivity.class,
				shadowOf(setting).getNextStartedActivity()).setup().get();
		PullToRefreshListView ptr = page.findViewById(R.id.pull_refresh_list);
		ListView list = ptr.getRefreshableView();
		waitFor("the comments", () -> texts(list).contains("评论51"));
		assertTrue(texts(list).contains("老王"));

		int firstPage = list.getAdapter().getCount();
		// Scrolls half a screen at a time until the first page's last row is visible, giving up
		// after 100 tries.
		for (int i = 0; i < 100 && list.getLastVisiblePosition() < firstPage - 1; i++) {
			list.scrollListBy(list.getHeight() / 2);
		}
		((AbsListView.OnScrollListener) ptr).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The idle scroll state at the list's end goes to the pull-to-refresh view as the list's
		// scroll listener and asks for the next page. With 51 comments, that page adds one row.
		waitFor("the next page", () -> list.getAdapter().getCount() == firstPage + 1);

		((EditText) page.findViewById(R.id.comment_editText)).setText("我也来说两句");
		page.findViewById(R.id.send_button).performClick();
		// Sending with no user signed in opens the sign-in dialog instead of posting. Choosing
		// Weibo there signs in, and the comment then goes out.
		Dialog login = ShadowDialog.getLatestDialog();
		assertTrue(login instanceof LoginDialog);
		login.findViewById(R.id.sina_tv).performClick();
		waitFor("sign-in", () -> CurrentUserApis.isLoggedIn());
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		// Scrolls back to the top, where the new comment is listed.
		for (int i = 0; i < 100 && list.getFirstVisiblePosition() > 0; i++) {
			list.scrollListBy(-list.getHeight() / 2);
		}
		assertTrue(texts(list).contains("我也来说两句"));
		// The newest comment comes first in the server's list for thread 53.
		waitFor("the comment on the server", () -> server.call(w, "getPostList", "tid", "53")
				.getAsJsonArray("feeds").get(0).getAsJsonObject().get("content").getAsString().equals("我也来说两句"));

		// a reply to 老王, ended and begun again: one wait for the keyboard, the first one's is over
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		for (int i = 0; i < 3; i++) {
			// Position 2 is treated as 老王's comment row; the hint checked below confirms the reply
			// is to him.
			list.performItemClick(null, 2, 0);
		}
		assertEquals("回复老王", ((EditText) page.findViewById(R.id.comment_editText)).getHint().toString());
		assertEquals(1, DetailActivityTest.newTimers(before));
	}
}

/*
 * Checks the notice list against the test server. Each test has other users comment on or follow
 * the signed-in user through server calls, signs in and opens the list with openMessages. Rows are
 * found by their text with row. The returned controller is kept so that a new intent can reload
 * the list after more notices arrive. That shifts older rows down and shows whether a row's state
 * follows its notice rather than its position.
 */
package cn.weldatec.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import cn.weldatec.AppTestBase;
import cn.weldatec.R;

/** Jobs 19 and 20: notices of comments and follow requests; open the comment, agree or ignore. */
public class MessagesActivityTest extends AppTestBase {

	private static String id(String session) {
		// Reads the user id from that session's own profile; followUser needs it as touid.
		return server.call(session, "getProfile").getAsJsonObject("user").get("id").getAsString();
	}

	/** Opens 我的消息 from the side menu; returns its controller (for a new intent). */
	private static ActivityController<MessagesActivity> openMessages(MainActivity main) {
		main.findViewById(R.id.text_left_message).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(MessagesActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(MessagesActivity.class, intent).setup();
	}

	/** The shown row holding that text, or null. */
	private static View row(MessagesActivity a, String text) {
		// Only attached children are scanned, so a notice scrolled out of view counts as absent.
		ListView list = ((PullToRefreshListView) a.findViewById(R.id.ptr_listview)).getRefreshableView();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private static TextView in(View row, int id) {
		return (TextView) row.findViewById(id);
	}

	@Test
	public void commentNoticeOpensPostAtCommentAndGreysOnlyItsRow() throws Exception {
		String me = server.login("sinaweibo", "w1", "小明");
		String tid = server.call(me, "doThread", "forum_type", "talk", "content", "我的帖子")
				.getAsJsonObject("thread").get("id").getAsString();
		server.call(server.login("sinaweibo", "w2", "小红"), "addPost", "tid", tid, "content", "加油哦");
		Thread.sleep(1100); // a notice finds its comment by the second it was made
		server.call(server.login("sinaweibo", "w3", "小刚"), "addPost", "tid", tid, "content", "坚持");
		MainActivity main = signIn("w1", "小明");
		ActivityController<MessagesActivity> controller = openMessages(main);
		MessagesActivity messages = controller.get();
		waitFor("the notices", () -> row(messages, "小红 评论了你的帖子") != null && row(messages, "小刚") != null);
		View red = row(messages, "小红 评论了你的帖子");
		// A comment notice's row also carries the comment text and the text of the post.
		assertTrue(texts(red).contains("加油哦"));
		assertTrue(texts(red).contains("我的帖子"));

		red.performClick();
		Intent open = shadowOf(messages).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), open.getComponent().getClassName());
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, open).setup().get();
		TextView input = (TextView) detail.findViewById(R.id.comment_editText);
		// The hint naming the commenter shows that the post opened in reply mode on that comment,
		// not just on the post.
		waitFor("reply mode on her comment", () -> "回复小红".equals(String.valueOf(input.getHint())));

		// a newer notice shifts the rows: only the read one stays grey
		server.call(server.login("sinaweibo", "w4", "小李"), "addPost", "tid", tid, "content", "好样的");
		// A new intent on the same controller reloads the list, with the fourth comment's notice
		// now among the rows.
		controller.newIntent(new Intent(messages, MessagesActivity.class));
		waitFor("the new notice", () -> row(messages, "小李") != null);
		waitFor("the rows redrawn", () -> row(messages, "小红 评论了你的帖子") != null);
		// Only the row opened above turns grey; the unread notices of the third and fourth
		// comments keep another colour.
		assertEquals(Color.GRAY, in(row(messages, "小红 评论了你的帖子"), R.id.text_message_item_title).getCurrentTextColor());
		assertNotEquals(Color.GRAY, in(row(messages, "小刚"), R.id.text_message_item_title).getCurrentTextColor());
		assertNotEquals(Color.GRAY, in(row(messages, "小李"), R.id.text_message_item_title).getCurrentTextColor());
	}

	@Test
	public void followRequestsAgreeFollowsBackAndIgnoreReachesServer() throws Exception {
		String me = server.login("sinaweibo", "w1", "小明");
		String gang = server.login("sinaweibo", "w3", "小刚");
		server.call(gang, "followUser", "touid", id(me));
		// Two followers give two requests: one to agree to and one to ignore.
		server.call(server.login("sinaweibo", "w4", "小李"), "followUser", "touid", id(me));
		MainActivity main = signIn("w1", "小明");
		ActivityController<MessagesActivity> controller = openMessages(main);
		MessagesActivity messages = controller.get();
		waitFor("the requests", () -> row(messages, "小刚 关注了你") != null && row(messages, "小李 关注了你") != null);

		in(row(messages, "小刚 关注了你"), R.id.text_message_item_agree_btn).performClick();
		waitFor("agreed", () -> texts(row(messages, "小刚 关注了你")).contains("已同意"));
		assertEquals(View.GONE, row(messages, "小刚 关注了你").findViewById(R.id.text_message_item_agree_btn).getVisibility());
		// Agreeing also follows the requester back, so the requester's profile, fetched with their
		// own session, shows one fan.
		waitFor("the follow back on the server", () -> server.call(gang, "getProfile", "uid", id(gang))
				.getAsJsonObject("user").get("fans").getAsInt() == 1);

		in(row(messages, "小李 关注了你"), R.id.text_message_item_not_agree_btn).performClick();
		waitFor("ignored", () -> texts(row(messages, "小李 关注了你")).contains("已忽略"));
		// Finds the ignored notice among the signed-in user's notices by its title, and its
		// extend_params.ignore must read "1". The wait goes on while no matching notice exists.
		waitFor("the ignore on the server", () -> {
			for (JsonElement n : server.call(me, "getNoticeList").getAsJsonArray("notices")) {
				if (n.getAsJsonObject().get("title").getAsString().startsWith("小李")) {
					return "1".equals(n.getAsJsonObject().getAsJsonObject("extend_params").get("ignore").getAsString());
				}
			}
			return false;
		});

		// a newer request shifts the rows: it shows its time and buttons, not the text of the row before
		server.call(server.login("sinaweibo", "w5", "小王"), "followUser", "touid", id(me));
		controller.newIntent(new Intent(messages, MessagesActivity.class));
		waitFor("the new request", () -> row(messages, "小王 关注了你") != null);
		View wang = row(messages, "小王 关注了你");
		assertEquals(View.VISIBLE, wang.findViewById(R.id.text_message_item_agree_btn).getVisibility());
		String time = in(wang, R.id.text_message_item_create_at).getText().toString();
		// The new row's time field must hold a time, not the agreed or ignored text a reused row
		// could carry over.
		assertTrue(time, !time.isEmpty() && !time.equals("已忽略") && !time.equals("已同意"));
	}
}

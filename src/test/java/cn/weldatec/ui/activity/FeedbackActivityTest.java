/*
 * Robolectric tests for FeedbackActivity, which shows the signed-in user's feedback threads. The
 * tests cover paging with pull-up, opening a thread in DetailActivity, the inline reply bar, and
 * sending new feedback through PublishActivity from a floating button. Tests seed threads on the
 * stub server, then check the list through the adapter inside the header wrapper, and check the
 * server through getThreadList and getPostList. The pull-up is triggered by reading the widget's
 * private refresh listener through reflection.
 */
package cn.weldatec.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import cn.weldatec.AppTestBase;
import cn.weldatec.Constants;
import cn.weldatec.R;
import cn.weldatec.models.JFBPost;

/** Job 21: the user's feedback threads, the reply bar, and new feedback from the floating button. */
public class FeedbackActivityTest extends AppTestBase {

	/**
	 * The list's adapter is a HeaderViewListAdapter because of the pull-to-refresh header.
	 * Unwrapping it gives data positions that start at 0.
	 */
	private static ListAdapter items(FeedbackActivity feedback) {
		ListView list = ((PullToRefreshListView) feedback.findViewById(R.id.ptr_listview)).getRefreshableView();
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static String content(FeedbackActivity feedback, int i) {
		return ((JFBPost) items(feedback).getItem(i)).content;
	}

	/**
	 * Reads PullToRefreshBase's private mOnRefreshListener2 field, so a test can fire the same
	 * pull-up callback the widget calls.
	 */
	private static PullToRefreshBase.OnRefreshListener2 pull(FeedbackActivity feedback) throws Exception {
		Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		f.setAccessible(true);
		return (PullToRefreshBase.OnRefreshListener2) f.get(feedback.findViewById(R.id.ptr_listview));
	}

	/** The contents of the user's feedback threads on the server, newest first. */
	private static String feedbacks(String session) {
		StringBuilder sb = new StringBuilder();
		for (JsonElement e : server.call(session, "getThreadList", "forum_type", "user_feedback").getAsJsonArray("feeds")) {
			sb.append(e.getAsJsonObject().get("content").getAsString()).append('\n');
		}
		return sb.toString();
	}

	@Test
	public void threadsLoadPageOpenAndTakeReplies() throws Exception {
		String me = server.login("sinaweibo", "f1", "小美");
		String other = server.login("sinaweibo", "f2", "小白");
		// Each thread's created_time is one second later than the one before, so "意见17" is the
		// newest. The other user's thread is the oldest.
		long t = System.currentTimeMillis() / 1000 - 100;
		for (int i = 1; i <= 17; i++) {
			server.call(me, "doThread", "forum_type", "user_feedback", "content", "意见" + i, "created_time", "" + (t + i));
		}
		server.call(other, "doThread", "forum_type", "user_feedback", "content", "别人的意见", "created_time", "" + t);

		MainActivity main = signIn("f1", "小美");
		main.findViewById(R.id.left_feedback_wrapper).performClick();
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		assertTrue(texts(feedback.getWindow().getDecorView()).contains("意见反馈"));
		// The first page holds 15 threads, and the pull-up brings the remaining 2.
		waitFor("first page", () -> items(feedback).getCount() == 15);
		assertEquals("意见17", content(feedback, 0));
		pull(feedback).onPullUpToRefresh(null);
		waitFor("second page", () -> items(feedback).getCount() == 17);
		assertEquals("意见1", content(feedback, 16));
		// Only the signed-in user's own feedback threads are listed.
		assertFalse(texts(feedback.getWindow().getDecorView()).contains("别人的意见"));

		// A row opens the thread.
		ListView list = ((PullToRefreshListView) feedback.findViewById(R.id.ptr_listview)).getRefreshableView();
		// Running the main looper lets the list lay out its rows before the click.
		shadowOf(Looper.getMainLooper()).idle();
		// Position 1 is the first data row after the header.
		list.performItemClick(null, 1, 0);
		Intent detail = shadowOf(feedback).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		// The row passes the whole post as a serializable extra.
		JFBPost opened = (JFBPost) detail.getSerializableExtra(Constants.INTENT_PARAM_POST);
		assertEquals("意见17", opened.content);

		// The reply bar of the first row: the 140-character rule, then a reply.
		View row = null;
		for (int i = 0; i < list.getChildCount(); i++) {
			// The trailing newline in "意见17\n" keeps other titles from matching.
			row = texts(list.getChildAt(i)).contains("意见17\n") ? list.getChildAt(i) : row;
		}
		row.findViewById(R.id.text_post_comment).performClick();
		View bar = feedback.findViewById(R.id.view_feed_comment);
		assertTrue(bar.isShown());
		// the keyboard takes the lower two thirds: the post moves up, above the reply bar
		View content = ((ViewGroup) feedback.findViewById(android.R.id.content)).getChildAt(0);
		// Bottom padding of two thirds of the content height stands in for the soft keyboard.
		content.setPadding(0, 0, 0, content.getHeight() * 2 / 3);
		shadowOf(Looper.getMainLooper()).idle();
		int[] top = new int[2], at = new int[2], barAt = new int[2];
		list.getLocationOnScreen(top);
		row.findViewById(R.id.text_post_comment).getLocationOnScreen(at);
		((ViewGroup) bar).getChildAt(1).getLocationOnScreen(barAt);
		// The tapped row must end up between the list top and the reply bar's input. The message
		// shows all three y positions if it fails.
		assertTrue(top[1] + " " + at[1] + " " + barAt[1], top[1] < at[1] && at[1] < barAt[1]);
		EditText input = feedback.findViewById(R.id.text_feed_comment);
		TextView left = feedback.findViewById(R.id.text_feed_reply_length);
		// 141 chars gives a remaining count of 140 - 141 = -1, and the count is shown.
		input.setText(new String(new char[141]).replace('\0', '长'));
		assertEquals("-1", left.getText().toString());
		assertTrue(left.isShown());
		feedback.findViewById(R.id.button_feed_reply_send).performClick();
		assertEquals("评论长度不能超过140个字", ShadowToast.getTextOfLatestToast());
		input.setText("   ");
		// Whitespace-only input is cleared from the field, and send stays disabled.
		assertEquals("", input.getText().toString());
		assertFalse(feedback.findViewById(R.id.button_feed_reply_send).isEnabled());
		input.setText("已经收到，谢谢");
		feedback.findViewById(R.id.button_feed_reply_send).performClick();
		// A successful send hides the reply bar and shows the success toast.
		assertFalse(bar.isShown());
		assertEquals(feedback.getString(R.string.comment_send_success), ShadowToast.getTextOfLatestToast());
		// The reply is posted to the opened thread, matched by its id.
		waitFor("the reply on the server", () -> server.call(me, "getPostList", "tid", opened.id).getAsJsonArray("feeds").size() == 1);
		assertEquals("已经收到，谢谢", server.call(me, "getPostList", "tid", opened.id).getAsJsonArray("feeds")
				.get(0).getAsJsonObject().get("content").getAsString());
	}

	@Test
	public void floatingButtonSendsFeedbackWithDeviceLinesAndRefreshes() throws Exception {
		MainActivity main = signIn("f3", "小青");
		main.findViewById(R.id.left_feedback_wrapper).performClick();
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		// With no feedback yet, the empty view shows.
		waitFor("the empty list", () -> feedback.findViewById(R.id.no_result_view).isShown());

		// The floating button is found by its tag under the content root.
		View button = ((ViewGroup) feedback.findViewById(android.R.id.content)).findViewWithTag("publish_icon");
		assertTrue(button.isShown());
		button.performClick();
		Intent open = shadowOf(feedback).getNextStartedActivity();
		PublishActivity publish = Robolectric.buildActivity(PublishActivity.class, open).setup().get();
		assertTrue(texts(publish.getWindow().getDecorView()).contains("发表意见"));
		((EditText) publish.findViewById(R.id.text_publish_edit)).setText("希望增加夜间模式");
		publish.findViewById(R.id.header_right_btn).performClick();
		waitFor("the feedback sent", publish::isFinishing);
		assertEquals(publish.getString(R.string.publish_feedback_success), ShadowToast.getTextOfLatestToast());
		String sent = feedbacks(server.login("sinaweibo", "f3", "小青"));
		// The sent text is the description followed by device, system and app version lines, each
		// separated by CRLF.
		assertTrue(sent, sent.startsWith("描述：希望增加夜间模式\r\n机型："));
		assertTrue(sent, sent.contains("\r\n系统：Android ") && sent.contains("\r\n版本："));

		// Delivering RESULT_OK back to the feedback screen makes it refresh its list, and the new
		// thread replaces the empty view.
		shadowOf(feedback).receiveResult(open, Activity.RESULT_OK, shadowOf(publish).getResultIntent());
		waitFor("the list refreshed", () -> items(feedback).getCount() == 1);
		assertTrue(content(feedback, 0).startsWith("描述：希望增加夜间模式"));
		assertFalse(feedback.findViewById(R.id.no_result_view).isShown());
	}
}

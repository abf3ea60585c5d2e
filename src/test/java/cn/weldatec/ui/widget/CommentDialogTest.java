/*
 * Exercises CommentDialog opened from feed rows against the test server. It covers refusal of
 * empty, blank and over-140-character comments, sending a trimmed comment, replying to another
 * comment with a quote, keeping an unsent draft per post, leaving no keyboard check due after
 * close, and ignoring a tap right of a mention at a line end. Helpers find a row by its text among
 * the PullToRefreshListView's children, or a SocialViewLayout by depth-first search. Results are
 * read back from the server with getPostList.
 */
package cn.weldatec.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import cn.weldatec.AppTestBase;
import cn.weldatec.R;
import cn.weldatec.ui.activity.MainActivity;

/** Job 7 from the feed: the comment dialog of a feed row. */
public class CommentDialogTest extends AppTestBase {

	/**
	 * Returns the new thread's id; created_time is the current time in seconds.
	 */
	private static String post(String session, String content) {
		return server.call(session, "doThread", "forum_type", "talk", "content", content, "created_time",
				String.valueOf(System.currentTimeMillis() / 1000)).getAsJsonObject("thread").get("id").getAsString();
	}

	private static JsonArray comments(String session, String tid) {
		// Returns the thread's comments under feeds; the tests read element 0 as the comment just
		// sent.
		return server.call(session, "getPostList", "tid", tid, "key", "tid").getAsJsonArray("feeds");
	}

	/** The feed row showing the text. */
	static View row(MainActivity main, String text) {
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.ptr_listview)).getRefreshableView();
		// Only rows currently attached to the ListView are searched; a row not laid out ends in
		// the AssertionError.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no feed row with " + text);
	}

	/** Taps the comment button of the feed row showing the text. */
	private static CommentDialog open(MainActivity main, String text) {
		row(main, text).findViewById(R.id.text_post_comment).performClick();
		// If the tap opened a dialog of another class, this cast throws.
		return (CommentDialog) ShadowDialog.getLatestDialog();
	}

	private static SocialViewLayout commentLine(View view, String text) {
		// The view itself is checked before its children, in child order; null when nothing in the
		// subtree matches.
		if (view instanceof SocialViewLayout && texts(view).contains(text)) {
			return (SocialViewLayout) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			SocialViewLayout found = commentLine(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void commentAndReplyFromAFeedRow() throws Exception {
		String other = server.login("sinaweibo", "c1", "小红");
		String tid = post(other, "午餐吃了沙拉");
		server.call(other, "addPost", "tid", tid, "content", "真健康");
		MainActivity main = signIn("c2", "小明");
		waitFor("the post in the feed", () -> texts(main.getWindow().getDecorView()).contains("真健康"));

		CommentDialog dialog = open(main, "午餐吃了沙拉");
		EditText edit = dialog.getCommentEditText();
		View send = dialog.findViewById(R.id.button_feed_reply_send);
		// This is the hint when not replying; the reply dialog below shows 回复 plus the author
		// instead.
		assertEquals("增重咱就吐槽~减重咱就鼓励~", edit.getHint().toString());
		send.performClick();
		assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
		// Whitespace only counts as empty, giving the same toast as no text at all.
		edit.setText("   ");
		send.performClick();
		assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
		// new char[141] holds 141 '\0' chars, each replaced by 瘦: one over the 140 limit.
		edit.setText(new String(new char[141]).replace('\0', '瘦'));
		send.performClick();
		assertEquals("评论长度不能超过140个字", ShadowToast.getTextOfLatestToast());
		// The surrounding spaces are trimmed; the server must store 看起来不错, and sending closes the
		// dialog.
		edit.setText("  看起来不错 ");
		send.performClick();
		assertFalse(dialog.isShowing());
		// Two comments: the earlier 真健康 plus the new one.
		waitFor("the comment on the server", () -> comments(other, tid).size() == 2);
		assertEquals("看起来不错", comments(other, tid).get(0).getAsJsonObject().get("content").getAsString());
		// The row's comment count must update from 1 to 2 without reopening the feed.
		waitFor("the row's count", () -> "2".equals(((TextView) row(main, "午餐吃了沙拉")
				.findViewById(R.id.text_post_commentcount)).getText().toString()));

		// a tap on the other user's comment line replies to it
		commentLine(row(main, "午餐吃了沙拉"), "真健康").performClick();
		// Tapping another user's comment line opens a reply dialog whose hint names that comment's
		// author.
		CommentDialog reply = (CommentDialog) ShadowDialog.getLatestDialog();
		assertEquals("回复小红", reply.getCommentEditText().getHint().toString());
		reply.getCommentEditText().setText("同意");
		reply.findViewById(R.id.button_feed_reply_send).performClick();
		waitFor("the reply on the server", () -> comments(other, tid).size() == 3);
		JsonObject sent = comments(other, tid).get(0).getAsJsonObject();
		assertEquals("同意", sent.get("content").getAsString());
		// The reply carries the replied-to comment under quote.
		assertEquals("真健康", sent.getAsJsonObject("quote").get("content").getAsString());
	}

	@Test
	public void anUnsentDraftStaysWithItsPost() throws Exception {
		String other = server.login("sinaweibo", "c3", "小红");
		post(other, "早餐燕麦");
		post(other, "晚餐鸡胸肉");
		MainActivity main = signIn("c4", "小明");
		waitFor("the posts in the feed", () -> texts(main.getWindow().getDecorView()).contains("早餐燕麦")
				&& texts(main.getWindow().getDecorView()).contains("晚餐鸡胸肉"));

		CommentDialog first = open(main, "早餐燕麦");
		first.getCommentEditText().setText("燕麦不错");
		// Back closes the dialog; idling runs the posted dismissal before the same row is opened
		// again.
		first.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		CommentDialog again = open(main, "早餐燕麦");
		assertEquals("燕麦不错", again.getCommentEditText().getText().toString());
		again.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// The draft belongs to 早餐燕麦 only; another post's dialog opens empty.
		assertEquals("", open(main, "晚餐鸡胸肉").getCommentEditText().getText().toString());
	}

	@Test
	public void aClosedDialogStopsWaitingForTheKeyboard() throws Exception {
		post(server.login("sinaweibo", "c5", "小红"), "午饭面条");
		MainActivity main = signIn("c6", "小明");
		waitFor("the post in the feed", () -> texts(main.getWindow().getDecorView()).contains("午饭面条"));
		CommentDialog dialog = open(main, "午饭面条");
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// The open dialog's scheduled work gets a second to run before back is pressed, so only
		// tasks left after closing are measured.
		looper.idleFor(Duration.ofSeconds(1));
		dialog.onBackPressed();
		looper.idleFor(Duration.ofSeconds(1));
		// no check of the closed dialog's height is left due (0: nothing is due at all)
		long next = looper.getNextScheduledTaskTime().toMillis();
		assertTrue(next == 0 || next > SystemClock.uptimeMillis() + 1000);
	}

	@Test
	public void aTapRightOfAMentionEndingALineOpensNoProfile() throws Exception {
		String other = server.login("sinaweibo", "c7", "小红");
		String tid = post(other, "晚饭沙拉");
		// The first display line ends with the mention @小刚; the newline starts the rest, leaving
		// blank space right of the mention.
		server.call(other, "addPost", "tid", tid, "content", "加油 @小刚\n今天吃得很健康啊大家一起加油");
		MainActivity main = signIn("c8", "小明");
		waitFor("the comment", () -> texts(main.getWindow().getDecorView()).contains("大家一起"));
		SocialView line = commentLine(row(main, "晚饭沙拉"), "大家一起").getSocialView();
		// the empty space right of the first line, which ends with the mention
		float x = line.getWidth() - 1, y = line.getTotalPaddingTop() + line.getLayout().getLineBottom(0) / 2;
		long t = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at one point form a tap; no started activity means no
		// profile was opened.
		line.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		line.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}

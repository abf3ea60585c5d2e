/*
 * Robolectric tests that drive DetailActivity against the stub API server. Each test seeds users,
 * posts and comments directly through server.call. It then signs in, or builds the activity from
 * the intent that the feed, a notice or a helper started. Next it acts on the views, and it polls
 * with waitFor until the screen or the server shows the result, because loading is asynchronous.
 * The helpers post, thread and comments read and write server state without going through the UI,
 * so each test can check the app's effect on the server. Some tests point the static
 * JFBHttpClient.BASE_URL at a stopped server to act offline.
 */
package cn.weldatec.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

import cn.weldatec.ActivityNavigation;
import cn.weldatec.AppTestBase;
import cn.weldatec.R;
import cn.weldatec.models.JFBPost;
import cn.weldatec.network.JFBHttpClient;
import cn.weldatec.ui.widget.CommentInputView;
import cn.weldatec.ui.widget.JFBAlertDialog;
import stubserver.ApiServer;

/** Jobs 6 to 12: a post opened from the feed, its comments, likes, share, report and append. */
public class DetailActivityTest extends AppTestBase {

	/**
	 * Creates a talk thread as the given session and returns the id string from the response's
	 * thread object. The created_time is the current Unix time in seconds, so a new post sorts as
	 * the newest.
	 */
	private static String post(String session, String content) {
		return server.call(session, "doThread", "forum_type", "talk", "content", content, "created_time",
				String.valueOf(System.currentTimeMillis() / 1000)).getAsJsonObject("thread").get("id").getAsString();
	}

	/**
	 * Fetches the thread as the given session sees it. Per-viewer fields such as isLike depend on
	 * which session asks.
	 */
	private static JsonObject thread(String session, String tid) {
		return server.call(session, "getThreadDetails", "tid", tid).getAsJsonObject("thread");
	}

	/**
	 * Returns the thread's comments as the server lists them. The tests read index 0 as the
	 * newest.
	 */
	private static JsonArray comments(String session, String tid) {
		return server.call(session, "getPostList", "tid", tid, "key", "tid").getAsJsonArray("feeds");
	}

	/** Signs in, waits for the post in the feed and taps its row, as a user opens a post. */
	private static DetailActivity openFromFeed(String openid, String nickname, String content) throws Exception {
		// Signs in through the app, so the activity runs with the user's session.
		MainActivity main = signIn(openid, nickname);
		final View root = main.getWindow().getDecorView();
		// The feed loads asynchronously, so the row must be on screen before the click, or the
		// click would hit nothing.
		waitFor("the post in the feed", () -> texts(root).contains(content));
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.ptr_listview)).getRefreshableView();
		// The position getHeaderViewsCount() is the first data row after the pull-to-refresh
		// header. The target post must therefore be the newest one in the feed.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		// The row click only records the started intent. The check makes sure it targets
		// DetailActivity before the activity is built from it.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
		// setup() runs the full create, start and resume sequence, so the screen begins loading
		// its post and comments.
		return Robolectric.buildActivity(DetailActivity.class, next).setup().get();
	}

	/** Taps the n-th comment row (0 = newest): the header and the reply-count row come first. */
	private static void tapComment(DetailActivity detail, int n) {
		((ListView) detail.findViewById(R.id.listView)).performItemClick(null, n + 2, 0);
	}

	/**
	 * Opens the "more" popup from the right header button and returns its content view. This works
	 * only once the post has loaded, because before that no popup is shown.
	 */
	private static View popup(DetailActivity detail) {
		detail.findViewById(R.id.header_right_btn).performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** The live java.util.Timer threads not in before: a reply waits on one for the keyboard. */
	static long newTimers(Set<Thread> before) {
		// java.util.Timer names its threads "Timer-" plus a number by default. Threads already in
		// the earlier snapshot are excluded, so only timers started since then are counted.
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().startsWith("Timer-") && !before.contains(t)).count();
	}

	@Test
	public void openingAPostShowsItAndItsComments() throws Exception {
		// A second account writes the post and its comments, so the viewer sees another user's
		// thread.
		String other = server.login("sinaweibo", "d1", "小红");
		String tid = post(other, "晚饭吃了沙拉");
		server.call(other, "addPost", "tid", tid, "content", "第一条评论");
		server.call(other, "addPost", "tid", tid, "content", "第二条评论");

		DetailActivity detail = openFromFeed("d2", "小明", "晚饭吃了沙拉");
		final View root = detail.getWindow().getDecorView();
		waitFor("the comments", () -> texts(root).contains("第二条评论"));
		String shown = texts(root);
		assertTrue(shown, shown.contains("动态详情") && shown.contains("晚饭吃了沙拉") && shown.contains("第一条评论"));
		// In the joined screen text the second comment comes before the first, so the list shows
		// comments newest first.
		assertTrue(shown, shown.indexOf("第二条评论") < shown.indexOf("第一条评论"));
		// The count row shows the thread's reply total, here the two seeded comments.
		assertEquals("2", ((TextView) root.findViewById(R.id.text_comment_item_total)).getText().toString());

		// the count row reloads the list: a new comment joins the ones shown
		server.call(other, "addPost", "tid", tid, "content", "第三条评论");
		// Tapping the count row triggers a reload, which is the only way this test picks up the
		// third comment.
		root.findViewById(R.id.text_comment_item_total).performClick();
		waitFor("the new comment", () -> texts(root).contains("第三条评论"));
		// the post, the count row and all three comments
		assertEquals(5, ((ListView) detail.findViewById(R.id.listView)).getCount());
	}

	@Test
	public void commentAndReplyFromThePostScreen() throws Exception {
		String other = server.login("sinaweibo", "d3", "小红");
		String tid = post(other, "今天称重了");
		DetailActivity detail = openFromFeed("d4", "小明", "今天称重了");
		final View root = detail.getWindow().getDecorView();
		CommentInputView input = (CommentInputView) detail.findViewById(R.id.comment_input_view);
		EditText edit = input.getEditText();
		View send = input.findViewById(R.id.send_button);

		// the first comment on the post
		waitFor("the empty comment list", () -> texts(root).contains("暂无评论"));
		edit.setText("加油加油");
		send.performClick();
		// The success toast appears right after the click, before the server has the comment, so
		// the server and the screen are polled separately.
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		waitFor("the comment on the server", () -> comments(other, tid).size() == 1);
		waitFor("the comment on screen", () -> texts(root).contains("加油加油"));

		// The keyboard's send action takes the same path as the send button. On empty text it
		// prompts instead of sending.
		edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
		// Text made only of spaces counts as empty.
		edit.setText("   ");
		send.performClick();
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
		// new char[141] holds 141 '\0' chars, and replace turns each into one visible char. The
		// counter then shows 140 - 141 = -1, and sending is refused.
		edit.setText(new String(new char[141]).replace('\0', '瘦'));
		assertEquals("-1", ((TextView) input.findViewById(R.id.leftcount_textView)).getText().toString());
		send.performClick();
		assertEquals("内容不能超过140个字", ShadowToast.getTextOfLatestToast());
		// None of the refused sends reached the server; only the first comment is there.
		assertEquals(1, comments(other, tid).size());
		edit.setText("");

		// a reply to the other user's comment, after the count row reloads the list
		server.call(other, "addPost", "tid", tid, "content", "谢谢");
		// Reloads through the count row, so the other user's new comment becomes row 0, the
		// newest.
		detail.getWindow().getDecorView().findViewById(R.id.text_comment_item_total).performClick();
		waitFor("the other user's comment", () -> texts(root).contains("谢谢"));
		// Tapping another user's comment puts the input into reply mode, and the hint names the
		// comment's author.
		tapComment(detail, 0);
		assertEquals("回复小红", edit.getHint().toString());
		edit.setText("不客气");
		send.performClick();
		// Three comments: the first one, the other user's comment, and this reply.
		waitFor("the reply on the server", () -> comments(other, tid).size() == 3);
		// Index 0 is the newest, which is the reply. Its quote holds the comment it answers.
		JsonObject reply = comments(other, tid).get(0).getAsJsonObject();
		assertEquals("不客气", reply.get("content").getAsString());
		assertEquals("谢谢", reply.getAsJsonObject("quote").get("content").getAsString());

		// a notice opening the post at one's own comment: replying to it is refused
		ActivityNavigation.startDetail(detail, tid, reply.get("created_time").getAsLong());
		DetailActivity again = Robolectric.buildActivity(DetailActivity.class, shadowOf(detail).getNextStartedActivity())
				.setup().get();
		CommentInputView input2 = (CommentInputView) again.findViewById(R.id.comment_input_view);
		// Reply mode is set only after the comments load, hence the wait.
		waitFor("the reply mode", () -> input2.getReplyComment() != null);
		input2.getEditText().setText("自己回复自己");
		input2.findViewById(R.id.send_button).performClick();
		assertEquals("不能回复自己的评论", ShadowToast.getTextOfLatestToast());
		// The refused self-reply never reached the server.
		assertEquals(3, comments(other, tid).size());
	}

	@Test
	public void aCommentWrittenOfflineIsShownAndSentOnceWhenTheNetworkReturns() throws Exception {
		String other = server.login("sinaweibo", "d16", "小红");
		String tid = post(other, "周末爬山");
		MainActivity main = signIn("d17", "小明");
		waitFor("the post in the feed", () -> texts(main.getWindow().getDecorView()).contains("周末爬山"));
		// Port 0 lets the system pick a free port. Stopping that server right away leaves a base
		// URL where requests fail.
		ApiServer gone = ApiServer.start(0);
		JFBHttpClient.BASE_URL = gone.baseUrl();
		gone.stop();

		// offline: the post opens from the feed, its comments cannot load, and a comment is queued
		ListView feed = ((PullToRefreshListView) main.findViewById(R.id.ptr_listview)).getRefreshableView();
		feed.performItemClick(null, feed.getHeaderViewsCount(), 0);
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		CommentInputView input = (CommentInputView) detail.findViewById(R.id.comment_input_view);
		input.getEditText().setText("一起去");
		input.findViewById(R.id.send_button).performClick();
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		waitFor("the comment on screen", () -> texts(detail.getWindow().getDecorView()).contains("一起去"));
		// waitFor is used here as a one-second sleep, so the queued delivery can try and fail.
		long offline = System.currentTimeMillis() + 1000;
		waitFor("the failed delivery", () -> System.currentTimeMillis() > offline);
		// The comment is shown locally but the server has none.
		assertEquals(0, comments(other, tid).size());

		// the network returns; the app's receiver hears of it twice and restarts the queue each time
		JFBHttpClient.BASE_URL = server.baseUrl();
		// Sets an active, connected Wi-Fi network, so the app's connectivity receiver sees the
		// network as up.
		shadowOf((ConnectivityManager) detail.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, State.CONNECTED));
		// Two broadcasts in a row check that restarting the queue twice does not send the queued
		// comment twice.
		detail.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		detail.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor("the comment on the server", () -> comments(other, tid).size() > 0);
		// A further second lets any duplicate delivery arrive before counting.
		long online = System.currentTimeMillis() + 1000;
		waitFor("every delivery", () -> System.currentTimeMillis() > online);
		assertEquals(1, comments(other, tid).size());
		// The server's reply counter agrees with exactly one delivered comment.
		assertEquals(1, thread(other, tid).get("num_reply").getAsInt());
	}

	@Test
	public void deleteOwnCommentAfterConfirmation() throws Exception {
		String me = server.login("sinaweibo", "d6", "小明");
		String other = server.login("sinaweibo", "d5", "小红");
		// A third account with the same nickname as the viewer. Telling comments apart must
		// therefore use something other than the nickname.
		String namesake = server.login("sinaweibo", "d7", "小明");
		String tid = post(other, "跑步打卡");
		server.call(namesake, "addPost", "tid", tid, "content", "同名的评论");
		// The viewer's comment is added last, so it is row 0 and the same-nickname comment is row
		// 1.
		server.call(me, "addPost", "tid", tid, "content", "我的评论");
		DetailActivity detail = openFromFeed("d6", "小明", "跑步打卡");
		final View root = detail.getWindow().getDecorView();
		waitFor("the comments", () -> texts(root).contains("我的评论") && texts(root).contains("同名的评论"));
		// The thread snapshot is taken before any reply starts a keyboard timer. The count at the
		// end is measured against it.
		Set<Thread> before = Thread.getAllStackTraces().keySet();

		// another user's comment, even under the same nickname, offers a reply
		tapComment(detail, 1);
		// The tap must not open the delete dialog.
		assertFalse(ShadowDialog.getLatestDialog() instanceof JFBAlertDialog);
		CommentInputView input = (CommentInputView) detail.findViewById(R.id.comment_input_view);
		assertEquals("回复小明", input.getEditText().getHint().toString());

		// The viewer's own comment asks for confirmation instead of starting a reply.
		tapComment(detail, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof JFBAlertDialog && dialog.isShowing());
		assertTrue(texts(dialog.getWindow().getDecorView()).contains("确定要删除这条评论吗？"));
		// Confirming with the positive button sends the delete.
		dialog.findViewById(R.id.button_dialog_positive).performClick();
		waitFor("the comment gone from the screen", () -> !texts(root).contains("我的评论"));
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		JsonArray left = comments(other, tid);
		// Only the same-nickname comment remains on the server, and its reply counter dropped to
		// 1.
		assertEquals(1, left.size());
		assertEquals("同名的评论", left.get(0).getAsJsonObject().get("content").getAsString());
		assertEquals(1, thread(other, tid).get("num_reply").getAsInt());
		// the row left is the other user's comment: a tap ends the reply, it does not offer deletion
		tapComment(detail, 0);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// a new reply: one wait for the keyboard, the first reply's is over
		tapComment(detail, 0);
		// Exactly one Timer thread is live beyond the snapshot, even though two replies were
		// started since it was taken.
		assertEquals(1, newTimers(before));
	}

	@Test
	public void likeAndUnlikeFromThePostScreen() throws Exception {
		String other = server.login("sinaweibo", "d8", "小红");
		String tid = post(other, "早餐一个苹果");
		DetailActivity detail = openFromFeed("d9", "小明", "早餐一个苹果");
		// Logging in again with the signed-in user's openid returns a session for the same
		// account. isLike is read as that user.
		String me = server.login("sinaweibo", "d9", "小明");
		TextView like = (TextView) detail.findViewById(R.id.text_detail_like);
		waitFor("the post loaded", () -> texts(detail.getWindow().getDecorView()).contains("暂无评论"));

		// the bottom bar, before the "more" popup was ever opened
		like.performClick();
		waitFor("the like", () -> like.isSelected());
		assertEquals("喜欢成功", ShadowToast.getTextOfLatestToast());
		// The like label puts the count in front of the word, so one like reads as "1喜欢".
		assertEquals("1喜欢", like.getText().toString());
		assertTrue(thread(me, tid).get("isLike").getAsBoolean());

		// The popup's like item shows the opposite action, because the post is already liked.
		TextView popLike = (TextView) popup(detail).findViewById(R.id.like);
		assertEquals("取消喜欢", popLike.getText().toString());
		popLike.performClick();
		waitFor("the unlike", () -> !like.isSelected());
		assertEquals("已取消喜欢", ShadowToast.getTextOfLatestToast());
		// With zero likes the label drops the count.
		assertEquals("喜欢", like.getText().toString());
		// The like count on the server is back to 0, as seen from the author's session.
		assertEquals(0, thread(other, tid).get("num_like").getAsInt());
	}

	@Test
	public void tapsBeforeThePostArrivesDoNothing() throws Exception {
		// opened from a notice with the post id only, and the post does not arrive
		MainActivity main = signIn("d18", "小明");
		ApiServer gone = ApiServer.start(0);
		JFBHttpClient.BASE_URL = gone.baseUrl();
		gone.stop();
		// Starting with a post id only means the screen has no post object until the load
		// succeeds, and here the load fails.
		ActivityNavigation.startDetail(main, "1");
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		detail.findViewById(R.id.header_right_btn).performClick();
		detail.findViewById(R.id.text_detail_share).performClick();
		detail.findViewById(R.id.text_detail_like).performClick();
		// None of the three taps opened a popup.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
	}

	@Test
	public void shareFromThePostScreen() throws Exception {
		String other = server.login("sinaweibo", "d10", "小红");
		post(other, "午饭吃了杂粮饭");
		DetailActivity detail = openFromFeed("d11", "小明", "午饭吃了杂粮饭");
		detail.findViewById(R.id.text_detail_share).performClick();
		// The share action shows a toast with the post's content.
		assertEquals("分享：午饭吃了杂粮饭", ShadowToast.getTextOfLatestToast());
		// Clearing the toasts means the next assertion can only pass on a new toast from the
		// popup's share item.
		ShadowToast.reset();
		popup(detail).findViewById(R.id.share).performClick();
		assertEquals("分享：午饭吃了杂粮饭", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void reportAnotherUsersPost() throws Exception {
		String other = server.login("sinaweibo", "d12", "小红");
		String tid = post(other, "广告内容");
		DetailActivity detail = openFromFeed("d13", "小明", "广告内容");
		View pop = popup(detail);
		// The append item is hidden on another user's post.
		assertEquals(View.GONE, pop.findViewById(R.id.add).getVisibility());
		// The popup's set item sends a report for the post.
		pop.findViewById(R.id.set).performClick();
		waitFor("the report answered", () -> "举报成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, server.reports().size());
		// The stub server records reports as "thread " plus the thread id.
		assertTrue(server.reports().contains("thread " + tid));
	}

	@Test
	public void appendToOwnPostReloadsIt() throws Exception {
		String me = server.login("sinaweibo", "d14", "小明");
		String other = server.login("sinaweibo", "d15", "小红");
		String tid = post(me, "第一天打卡");
		server.call(other, "addPost", "tid", tid, "content", "坚持住");
		DetailActivity detail = openFromFeed("d14", "小明", "第一天打卡");
		final View root = detail.getWindow().getDecorView();
		waitFor("the comment", () -> texts(root).contains("坚持住"));

		// The append item shows on the viewer's own post and opens DetailAddActivity with the post
		// id.
		popup(detail).findViewById(R.id.add).performClick();
		Intent addIntent = shadowOf(detail).getNextStartedActivity();
		assertEquals(tid, addIntent.getStringExtra("id"));
		DetailAddActivity add = Robolectric.buildActivity(DetailAddActivity.class, addIntent).setup().get();
		assertTrue(texts(add.getWindow().getDecorView()).contains("补充"));
		add.findViewById(R.id.header_right_btn).performClick();
		// An empty append is refused with a prompt.
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.text_publish_edit)).setText("晚上又跑了三公里");
		add.findViewById(R.id.header_right_btn).performClick();
		waitFor("the add screen closing", () -> add.isFinishing());
		// The add screen finishes with RESULT_OK after the server accepts the appended text.
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		assertTrue(thread(me, tid).get("content").getAsString().contains("三公里"));

		// Delivers that result back to the detail screen as the system would. This is what makes
		// it reload the post.
		shadowOf(detail).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
		waitFor("the post reloaded", () -> texts(root).contains("晚上又跑了三公里"));
		// The comments stay in place after the reload.
		assertTrue(texts(root).contains("坚持住"));
	}

	@Test
	public void theHeaderTakesAPostWithoutItsUserAndNoAvatar() throws Exception {
		post(server.login("sinaweibo", "dh1", "小红"), "有主的帖子");
		DetailActivity detail = openFromFeed("dh2", "小明", "有主的帖子");
		// detailPostContent is the post header view, reached directly through the field.
		View header = detail.detailPostContent;
		JFBPost bare = new JFBPost();
		bare.content = "无主的帖子";
		// A post with no user must still render its content and drop the previous author's name.
		detail.detailPostContent.show(bare);
		assertTrue(texts(header).contains("无主的帖子") && !texts(header).contains("小红"));
		((ImageView) header.findViewById(R.id.image_feed_item_avatar)).setImageDrawable(null);
		header.findViewById(R.id.image_feed_item_avatar).performClick();
		detail.detailPostContent.update(null);
		header.findViewById(R.id.text_feed_item_nickname).performClick();
		assertNull(shadowOf(detail).getNextStartedActivity());
	}
}

/*
 * Signs in as one user and likes another user's post from its feed row. It checks the row's
 * selected state and count and the server's isLike and num_like, then unlikes through the count
 * view. Finally it taps share, which must toast 分享 followed by the post text. Rows are found again
 * with CommentDialogTest.row on each step rather than kept in a variable.
 */
package cn.weldatec.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cn.weldatec.AppTestBase;
import cn.weldatec.R;
import cn.weldatec.ui.activity.MainActivity;

/** Jobs 9 and 10 from the feed: a feed row's like and share buttons. */
public class PostActionBarTest extends AppTestBase {

	@Test
	public void likeUnlikeAndShareFromAFeedRow() throws Exception {
		String other = server.login("sinaweibo", "a1", "小红");
		String tid = server.call(other, "doThread", "forum_type", "talk", "content", "今天瘦了一斤", "created_time",
				String.valueOf(System.currentTimeMillis() / 1000)).getAsJsonObject("thread").get("id").getAsString();
		MainActivity main = signIn("a2", "小明");
		// A server session for the same account a2, so isLike is read from that user's point of
		// view.
		String me = server.login("sinaweibo", "a2", "小明");
		waitFor("the post in the feed", () -> texts(main.getWindow().getDecorView()).contains("今天瘦了一斤"));

		CommentDialogTest.row(main, "今天瘦了一斤").findViewById(R.id.text_post_like).performClick();
		waitFor("the like", () -> CommentDialogTest.row(main, "今天瘦了一斤").findViewById(R.id.text_post_like).isSelected());
		// After one like the count reads 1.
		assertEquals("1", ((TextView) CommentDialogTest.row(main, "今天瘦了一斤").findViewById(R.id.text_post_likecount)).getText().toString());
		JsonObject post = server.call(me, "getThreadDetails", "tid", tid).getAsJsonObject("thread");
		assertTrue(post.get("isLike").getAsBoolean());
		assertEquals(1, post.get("num_like").getAsInt());

		// Tapping the count view toggles the like as well.
		CommentDialogTest.row(main, "今天瘦了一斤").findViewById(R.id.text_post_likecount).performClick();
		waitFor("the unlike", () -> !CommentDialogTest.row(main, "今天瘦了一斤").findViewById(R.id.text_post_like).isSelected());
		// With no likes left, the count view shows 喜欢 instead of a number.
		assertEquals("喜欢", ((TextView) CommentDialogTest.row(main, "今天瘦了一斤").findViewById(R.id.text_post_likecount)).getText().toString());
		assertFalse(server.call(me, "getThreadDetails", "tid", tid).getAsJsonObject("thread").get("isLike").getAsBoolean());

		CommentDialogTest.row(main, "今天瘦了一斤").findViewById(R.id.image_post_share).performClick();
		// The toast expects 分享, a full-width colon and the post content, the title and text passed
		// to OnekeyShare.
		assertEquals("分享：今天瘦了一斤", ShadowToast.getTextOfLatestToast());
	}
}

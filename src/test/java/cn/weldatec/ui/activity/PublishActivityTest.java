/*
 * Checks publishing a talk post end to end against the test server. The helpers drive the screen
 * as a user would. choose taps the grid's last cell, the add cell, and then a camera or gallery
 * choice. result feeds the photo back and runs the crop screen when one starts, and send fills in
 * the text and taps the header button. The photos are real JPEGs from photo, so size checks and
 * uploads see real files. The tests cover uploads and the feed after a post, the limits on photos
 * and text, and the request queue while offline and after reconnecting.
 */
package cn.weldatec.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.qiniu.conf.Conf;

import org.apache.http.cookie.Cookie;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;

import cn.weldatec.AppTestBase;
import cn.weldatec.R;
import cn.weldatec.network.JFBHttpClient;
import cn.weldatec.network.PersistentCookieStore;
import cn.weldatec.task.RequestQueue;
import cn.weldatec.ui.widget.PostImageViewItem;
import eu.janmuller.android.simplecropimage.CropImage;

/** Job 22: a talk post with photos from the feed's button, its queued uploads, the feed after; an offline post waits in the queue. */
public class PublishActivityTest extends AppTestBase {

	@Before
	public void storageMounted() {
		// Runs before each test, so every test starts with external storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Writes a w×h JPEG to the file, as the gallery or the camera would. */
	private static File photo(File file, int w, int h) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(file);
		// Writes at JPEG quality 90. The file must hold a decodable image, since the screen checks
		// photo sizes.
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	private static File cached(String name, int w, int h) throws Exception {
		// Puts the file in the app's cache directory; the gallery result then names it by file
		// URI.
		return photo(new File(RuntimeEnvironment.getApplication().getCacheDir(), name), w, h);
	}

	/** Taps the grid's add cell and a choice of the camera/gallery dialog; returns the started intent. */
	private static Intent choose(PublishActivity publish, int choice) {
		GridView grid = publish.findViewById(R.id.gridview);
		// Idles the main looper first so the grid's cells are in place before its last cell is
		// tapped.
		shadowOf(Looper.getMainLooper()).idle();
		grid.performItemClick(null, grid.getCount() - 1, 0);
		ShadowDialog.getLatestDialog().findViewById(choice).performClick();
		return shadowOf(publish).getNextStartedActivity();
	}

	/** Hands a result back to the publish screen, then runs the crop screen if one was started. */
	private static void result(PublishActivity publish, Intent request, Intent data) {
		shadowOf(publish).receiveResult(request, Activity.RESULT_OK, data);
		// A crop screen is not always started. When one is, it runs on the photo, and its own
		// result code and data go back to the publish screen.
		Intent crop = shadowOf(publish).getNextStartedActivity();
		if (crop != null) {
			assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
			CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
			shadowOf(publish).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		}
	}

	/** Opens the publish screen from the feed's button. */
	private static PublishActivity open(MainActivity main) {
		main.findViewById(R.id.feed_image).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(PublishActivity.class, open).setup().get();
	}

	private static void send(PublishActivity publish, String text) {
		((EditText) publish.findViewById(R.id.text_publish_edit)).setText(text);
		publish.findViewById(R.id.header_right_btn).performClick();
	}

	private static int photos(PublishActivity publish) {
		shadowOf(Looper.getMainLooper()).idle();
		// The last cell is the add cell, not a photo, so it is left out of the count.
		return ((GridView) publish.findViewById(R.id.gridview)).getCount() - 1;
	}

	private static void pullDown(View list) throws Exception {
		// Reaches the refresh listener through the library's private field so the test can call
		// its pull-down handler directly.
		Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		f.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener2) f.get(list)).onPullDownToRefresh((PullToRefreshBase) list);
	}

	private static int count(View view, Class<?> cls) {
		// A view counts only if it is of the class and shown; matches nested inside a match count
		// as well.
		int n = cls.isInstance(view) && view.isShown() ? 1 : 0;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				n += count(((ViewGroup) view).getChildAt(i), cls);
			}
		}
		return n;
	}

	/** The talk post with that text on the server, or null. */
	/** Whether a queued request has had a failed try and waits, not being sent, for the next run. */
	private static boolean triedOffline() {
		final boolean[] tried = {false};
		// Each queued request is only inspected, since the callback returns false for each. The
		// result records whether any request has a retry count above zero.
		RequestQueue.processInQueue(p -> {
			tried[0] |= p.retryTimes > 0;
			return false;
		});
		return tried[0];
	}

	private static JsonObject talk(String content) {
		// Lists talk threads without a session and matches the content exactly.
		for (JsonElement e : server.call(null, "getThreadList", "forum_type", "talk").getAsJsonArray("feeds")) {
			if (content.equals(e.getAsJsonObject().get("content").getAsString())) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	/** The size of what the URL serves, or 0 when it serves nothing. */
	private static int fetch(String url) {
		try (InputStream in = new URL(url).openStream()) {
			// Any IOException, such as a refused connection, maps to 0, so the upload wait keeps
			// trying.
			return in.readAllBytes().length;
		} catch (java.io.IOException e) {
			return 0;
		}
	}

	@Test
	public void talkWithPhotosReachesServerAndFeed() throws Exception {
		MainActivity main = signIn("t1", "小红");
		((ViewGroup) main.findViewById(R.id.segment_container)).getChildAt(1).performClick();
		// The second feed segment was selected first; the publish screen is then opened from the
		// feed button.
		main.findViewById(R.id.feed_image).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		PublishActivity publish = Robolectric.buildActivity(PublishActivity.class, open).setup().get();
		assertTrue(texts(publish.getWindow().getDecorView()).contains("发布说说"));

		Intent pick = choose(publish, R.id.gallery);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// A 400×300 and a 300×300 gallery photo are both accepted, giving two photos.
		result(publish, pick, new Intent().setData(Uri.fromFile(cached("a.jpg", 400, 300))));
		result(publish, choose(publish, R.id.gallery), new Intent().setData(Uri.fromFile(cached("b.jpg", 300, 300))));
		assertEquals(2, photos(publish));

		// A tap on a photo opens it; its delete removes it.
		((GridView) publish.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
		Intent view = shadowOf(publish).getNextStartedActivity();
		PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, view).setup().get();
		photo.findViewById(R.id.delete_img).performClick();
		assertTrue(photo.isFinishing());
		// The viewer's delete result goes back to the publish screen, which drops that photo: 2
		// becomes 1.
		shadowOf(publish).receiveResult(view, shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
		assertEquals(1, photos(publish));

		// The camera writes the photo to the file its intent names.
		Intent camera = choose(publish, R.id.paizhao);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The photo is written where the capture intent's EXTRA_OUTPUT points, so an empty result
		// intent is enough for the screen to find it.
		photo(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 640, 480);
		result(publish, camera, new Intent());
		assertEquals(2, photos(publish));

		send(publish, "晚饭后散步一小时");
		waitFor("the post sent", publish::isFinishing);
		assertEquals(publish.getString(R.string.publish_success), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(publish).getResultCode());
		// Hands the result to the main screen, as the finished publish screen would.
		shadowOf(main).receiveResult(open, Activity.RESULT_OK, shadowOf(publish).getResultIntent());

		// One queued upload a photo; the photos are served back.
		JsonObject post = talk("晚饭后散步一小时");
		assertEquals(2, post.getAsJsonArray("images").size());
		for (int i = 0; i < 2; i++) {
			String url = post.getAsJsonArray("images").get(i).getAsJsonObject().get("url").getAsString();
			assertTrue(url.startsWith(Conf.QINIU_HOST));
			// A body of more than 1000 bytes shows the uploaded JPEG is being served from the
			// photo host.
			waitFor("upload " + i, () -> fetch(url) > 1000);
		}

		View list = main.findViewById(R.id.ptr_listview);
		pullDown(list);
		waitFor("the post in the feed", () -> texts(list).contains("晚饭后散步一小时"));
		// Counts the image cells shown in the feed; the test expects exactly the new post's two.
		assertEquals(2, count(list, PostImageViewItem.class));
	}

	@Test
	public void refusesSmallPhotosAFourthPhotoAndEmptyText() throws Exception {
		PublishActivity publish = open(signIn("t2", "小刚"));
		// A photo 149 px wide is refused from the gallery, while the 150×150 photos below are
		// accepted.
		result(publish, choose(publish, R.id.gallery), new Intent().setData(Uri.fromFile(cached("s.jpg", 149, 400))));
		assertEquals(publish.getString(R.string.photo_too_small_tip), ShadowToast.getTextOfLatestToast());
		Intent camera = choose(publish, R.id.paizhao);
		photo(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 400, 120);
		result(publish, camera, new Intent());
		// A 400×120 shot reaches cropping but is refused there.
		assertEquals(publish.getString(R.string.crop_too_small_tip), ShadowToast.getTextOfLatestToast());
		assertEquals(0, photos(publish));

		for (int i = 0; i < 3; i++) {
			result(publish, choose(publish, R.id.gallery), new Intent().setData(Uri.fromFile(cached(i + ".jpg", 150, 150))));
		}
		assertEquals(3, photos(publish));
		// Keeps the last chooser dialog. With three photos the grid has four cells, so position 3
		// is the add cell, and tapping it must only toast the limit without opening a new dialog.
		Dialog chooser = ShadowDialog.getLatestDialog();
		((GridView) publish.findViewById(R.id.gridview)).performItemClick(null, 3, 0);
		assertEquals("最多上传三张图片", ShadowToast.getTextOfLatestToast());
		assertTrue(chooser == ShadowDialog.getLatestDialog());

		send(publish, "");
		assertEquals(publish.getString(R.string.publish_input_content_need), ShadowToast.getTextOfLatestToast());
		assertFalse(publish.isFinishing());
	}

	@Test
	public void offlinePostWaitsInQueueAndALaterRefusalIsReported() throws Exception {
		MainActivity main = signIn("t3", "小兰");
		String online = JFBHttpClient.BASE_URL;
		// Binds a free port and closes it at once, so the address built from it refuses
		// connections while the test is offline.
		ServerSocket closed = new ServerSocket(0);
		String offline = "http://127.0.0.1:" + closed.getLocalPort() + "/?method=";
		closed.close();

		JFBHttpClient.BASE_URL = offline;
		PublishActivity publish = open(main);
		send(publish, "离线时写的说说");
		// The screen finishes and reports success although the post is only queued. The server has
		// no copy until the connectivity broadcast makes the queue run again.
		waitFor("the post queued and its offline try failed", () -> publish.isFinishing() && triedOffline());
		assertEquals(publish.getString(R.string.publish_success), ShadowToast.getTextOfLatestToast());
		assertNull(talk("离线时写的说说"));
		JFBHttpClient.BASE_URL = online;
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor("the queued post on the server", () -> talk("离线时写的说说") != null);

		// Queued again, and the session ends on the server before it goes out.
		JFBHttpClient.BASE_URL = offline;
		PublishActivity second = open(main);
		send(second, "会被拒绝的说说");
		waitFor("the post queued and its offline try failed", () -> second.isFinishing() && triedOffline());
		for (Cookie c : new PersistentCookieStore(main).getCookies()) {
			// Each stored cookie value is used as a server session and logged out, so the queued
			// request goes out with an ended session.
			server.call(c.getValue(), "logout");
		}
		JFBHttpClient.BASE_URL = online;
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The refusal is reported as the publish-failed toast, and the post never reaches the
		// server.
		waitFor("the refusal", () -> main.getString(R.string.publish_fail).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(talk("会被拒绝的说说"));
	}
}

/*
 * Robolectric tests that drive the profile editor end to end against the test server: `open` walks
 * from the main screen's left menu through the settings list to `SettingUserActivity`. The first
 * test edits nickname, signature, gender, birthday and avatar, then checks the saved values on the
 * server. The other tests cover a blank or unchanged nickname and a save that fails while the
 * server is unreachable. Each hop between screens builds the next activity from the Intent the
 * previous one started and hands results back with `receiveResult`, because Robolectric starts
 * nothing on its own.
 */
package cn.weldatec.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;

import javax.imageio.ImageIO;

import cn.weldatec.AppTestBase;
import cn.weldatec.R;
import cn.weldatec.network.JFBHttpClient;
import cn.weldatec.ui.widget.NumberPicker;
import eu.janmuller.android.simplecropimage.CropImage;

/** Job 32: editing the profile from the settings list. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingUserActivityTest extends AppTestBase {

	/**
	 * Needs a signed-in `MainActivity`, since it clicks the left menu's settings entry and expects
	 * a started activity to build from.
	 */
	private static SettingUserActivity open(MainActivity main) {
		main.findViewById(R.id.left_setting_wrapper).performClick();
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		setting.findViewById(R.id.setting_item_user).performClick();
		return Robolectric.buildActivity(SettingUserActivity.class, shadowOf(setting).getNextStartedActivity())
				.setup().get();
	}

	@Test
	public void editsTheProfileAndAvatar() throws Exception {
		String s = server.login("sinaweibo", "u1", "小明");
		ActivityController<MainActivity> c = signInController("u1", "小明");
		MainActivity main = c.get();
		// The main screen is paused while the editor is in front, so the later `c.resume()` can
		// show whether the left menu picks up the new nickname.
		c.pause();
		SettingUserActivity user = open(main);
		assertEquals("小明", ((EditText) user.findViewById(R.id.edit_setting_user_nickname)).getText().toString());

		((EditText) user.findViewById(R.id.edit_setting_user_nickname)).setText(" 小明明 ");
		((EditText) user.findViewById(R.id.edit_setting_user_bbssign)).setText("每天跑步");
		user.findViewById(R.id.text_setting_user_gender).performClick();
		ListView genders = ShadowDialog.getLatestDialog().findViewById(R.id.listview_dialog);
		// Picks the second gender row, position 1, which the server later reports as gender 1.
		genders.performItemClick(genders.getAdapter().getView(1, null, genders), 1, 1);

		user.findViewById(R.id.text_setting_user_birthday).performClick();
		Intent pick = shadowOf(user).getNextStartedActivity();
		BirthdaySelectActivity birthday = Robolectric.buildActivity(BirthdaySelectActivity.class, pick).setup().get();
		((NumberPicker) birthday.findViewById(R.id.number_picker_year)).setValue(1988);
		((NumberPicker) birthday.findViewById(R.id.number_picker_month)).setValue(6);
		((NumberPicker) birthday.findViewById(R.id.number_picker_day)).setValue(15);
		birthday.findViewById(R.id.button_confirm).performClick();
		// Idles the main looper for a second before checking that the picker has finished, so work
		// it posted with a delay can run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(birthday.isFinishing());
		// Passes the picker's result code and Intent back to the editor, which should then show
		// the date as 1988-6-15.
		shadowOf(user).receiveResult(pick, shadowOf(birthday).getResultCode(), shadowOf(birthday).getResultIntent());
		assertEquals("1988-6-15", texts(user.findViewById(R.id.text_setting_user_birthday)).trim());

		// The avatar flow only goes ahead with external storage mounted, so the shadow reports it
		// as mounted before the gallery is chosen.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "avatar.jpg");
		// Writes a real 300×200 JPEG, so the crop screen has a decodable image behind the file URI
		// returned from the gallery.
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		user.findViewById(R.id.setting_item_user).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.gallery).performClick();
		Intent gallery = shadowOf(user).getNextStartedActivity();
		shadowOf(user).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		Intent crop = shadowOf(user).getNextStartedActivity();
		// The crop request must ask for a 640-pixel-wide output.
		assertEquals(640, crop.getIntExtra("outputX", 0));
		CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
		shadowOf(user).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

		user.findViewById(R.id.header_right_btn).performClick();
		// The save runs asynchronously, so the test polls until the editor finishes rather than
		// asserting straight after the click.
		waitFor("the profile saved", () -> user.isFinishing());
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(user).getResultCode());
		// The avatar upload can land after the profile save, so this polls until `avatar_url`
		// points at the image host.
		waitFor("the profile on the server", () -> server.call(s, "getProfile").getAsJsonObject("user")
				.get("avatar_url").getAsString().startsWith(server.imageHost()));
		JsonObject me = server.call(s, "getProfile").getAsJsonObject("user");
		// The nickname was entered as " 小明明 "; the server must hold it without the surrounding
		// spaces.
		assertEquals("小明明", me.get("nickname").getAsString());
		assertEquals("每天跑步", me.get("bbs_sign").getAsString());
		assertEquals(1, me.get("gender").getAsInt());
		assertEquals(1988, me.get("byear").getAsInt());
		assertEquals(6, me.get("bmonth").getAsInt());
		assertEquals(15, me.get("bday").getAsInt());
		String avatar = me.get("avatar_url").getAsString();
		// Expects a path with a six-digit directory and a 32-character uppercase hex file name
		// ending in .jpg.
		assertTrue(avatar, avatar.matches(".*/img/\\d{6}/avatar/[0-9A-F]{32}\\.jpg"));
		// Polls until the avatar URL answers HTTP 200, disconnecting each attempt so no connection
		// is left open.
		waitFor("the avatar uploaded", () -> {
			HttpURLConnection conn = (HttpURLConnection) new URL(avatar).openConnection();
			try {
				return conn.getResponseCode() == 200;
			} finally {
				conn.disconnect();
			}
		});

		c.resume();
		assertTrue(texts(main.findViewById(R.id.left_login)).contains("小明明"));
	}

	@Test
	public void refusesAnEmptyNicknameAndClosesWhenNothingChanged() throws Exception {
		// `server.login` is not called for this user here, so the test relies on `signIn` alone to
		// create the account.
		SettingUserActivity user = open(signIn("u2", "小红"));
		EditText nickname = user.findViewById(R.id.edit_setting_user_nickname);
		// A nickname of spaces only counts as empty: the save is refused and the editor stays
		// open.
		nickname.setText("  ");
		user.findViewById(R.id.header_right_btn).performClick();
		assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(user.isFinishing());

		// Putting back the original nickname leaves nothing to send, so the editor reports no
		// change and closes.
		nickname.setText("小红");
		user.findViewById(R.id.header_right_btn).performClick();
		assertEquals("资料无变更", ShadowToast.getTextOfLatestToast());
		assertTrue(user.isFinishing());
	}

	@Test
	public void aSaveThatFailedOfflineIsSentOnTheNextPress() throws Exception {
		String s = server.login("sinaweibo", "u3", "小刚");
		SettingUserActivity user = open(signIn("u3", "小刚"));
		((EditText) user.findViewById(R.id.edit_setting_user_nickname)).setText("小刚刚");
		String online = JFBHttpClient.BASE_URL;
		// Binding port 0 takes a free port, and leaving the try block releases it, so the
		// rewritten URL points at a port where nothing listens.
		try (ServerSocket closed = new ServerSocket(0)) {
			JFBHttpClient.BASE_URL = online.replace(":" + server.port() + "/", ":" + closed.getLocalPort() + "/");
		}
		user.findViewById(R.id.header_right_btn).performClick();
		// The failure is reported asynchronously through a toast, and the editor must stay open so
		// the user can retry.
		waitFor("the failed save", () -> "未知错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(user.isFinishing());

		// After `BASE_URL` is restored, a second press must send the pending nickname and finish.
		JFBHttpClient.BASE_URL = online;
		user.findViewById(R.id.header_right_btn).performClick();
		waitFor("the profile saved", () -> user.isFinishing());
		assertEquals("小刚刚", server.call(s, "getProfile").getAsJsonObject("user").get("nickname").getAsString());
	}
}

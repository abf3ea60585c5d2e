/*
 * Robolectric tests for RecordActivity, reached from the current and target buttons of the diary
 * header, run with native graphics so the photo steps work on real bitmaps. Weights are typed into
 * two NumberPickers, whole kilograms and tenths, and the server stores them in thousandths of a
 * kilogram, so 64 and 1 become 64100. A photo goes from gallery result to crop activity to crop
 * result. Each result is handed back through the shadow, because Robolectric does not deliver
 * results itself. Each test then checks the profile and diary on the server and the refreshed
 * header.
 */
package cn.weldatec.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

import cn.weldatec.AppTestBase;
import cn.weldatec.R;
import cn.weldatec.ui.widget.NumberPicker;
import eu.janmuller.android.simplecropimage.CropImage;

/** Jobs 25 and 26: record today's weight (pickers, photos) and set the target weight from the diary header. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordActivityTest extends AppTestBase {

	/**
	 * Reports external storage as mounted, so the storage state the app reads is mounted in every
	 * test.
	 */
	@Before
	public void sdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Takes the intent the click started and builds the RecordActivity from it by hand, since
	 * Robolectric only records started activities.
	 */
	private static RecordActivity open(MainActivity main, int button) {
		main.findViewById(button).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(RecordActivity.class, intent).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Types into the picker's number field, as the user can. */
	private static void type(Activity a, int picker, String value) {
		((EditText) ((NumberPicker) a.findViewById(picker)).getChildAt(1)).setText(value);
	}

	/** Chooses a 200×200 photo from the gallery and lets the crop screen return it. */
	private static void addPhoto(Activity record) throws Exception {
		// A real 200×200 JPEG is written to the cache directory so the crop screen has an image
		// file to open.
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
		ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		record.findViewById(R.id.choose_photo).performClick();
		Intent pick = shadowOf(record).getNextStartedActivity();
		// Returning the gallery pick with the photo's file URI makes the record screen start the
		// crop activity, whose intent is taken next.
		shadowOf(record).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		Intent crop = shadowOf(record).getNextStartedActivity();
		CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
		// The cropper's own result code and intent are passed back, as the system would pass them
		// after it finishes.
		shadowOf(record).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
	}

	/**
	 * True only when a GET of the URL answers 200; disconnect runs in finally even when the
	 * request throws.
	 */
	private static boolean served(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			return conn.getResponseCode() == 200;
		} finally {
			conn.disconnect();
		}
	}

	@Test
	public void recordsTodaysWeightWithPhotos() throws Exception {
		String s = server.login("sinaweibo", "r25", "小王");
		// Weights are sent in thousandths of a kilogram: start 80.0 kg, current 75.0 kg and target
		// 70.0 kg.
		server.call(s, "modifyProfile", "start_weight", "80000", "current_weight", "75000", "target_weight", "70000");
		ActivityController<MainActivity> c = signInController("r25", "小王");
		MainActivity main = c.get();
		// With a start weight set, tapping the target button starts no activity.
		main.findViewById(R.id.btn_diary_header_targer).performClick();
		assertNull(shadowOf(main).getNextStartedActivity());

		RecordActivity record = open(main, R.id.btn_diary_header_current);
		// The picker opens on the current weight in whole kilograms, 75.
		assertEquals(75, ((NumberPicker) record.findViewById(R.id.numberPicker)).getValue());
		type(record, R.id.numberPicker, "64");
		type(record, R.id.numberPicker2, "1");
		// Three photos reach the limit, so a fourth from the camera is refused with a toast and
		// starts nothing.
		for (int i = 0; i < 3; i++) {
			addPhoto(record);
		}
		assertEquals(View.VISIBLE, record.findViewById(R.id.widget_content).getVisibility());
		record.findViewById(R.id.take_photo).performClick();
		assertEquals("最多上传三张图片", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(record).getNextStartedActivity());

		// After the post, the screen finishes with RESULT_OK, and 64 kg plus 1 tenth is stored as
		// 64100.
		record.findViewById(R.id.button_record).performClick();
		waitFor("the weight post", () -> record.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(record).getResultCode());
		assertEquals(64100, server.call(s, "getProfile").getAsJsonObject("user").get("current_weight").getAsInt());
		JsonArray images = server.call(s, "getTodayDiary").getAsJsonObject("diary").getAsJsonObject("weight")
				.getAsJsonArray("android_images");
		assertEquals(3, images.size());
		// The diary keeps three image URLs. The first and last are polled until the server serves
		// them, since they may not be uploaded yet when the screen finishes.
		waitFor("the photos uploaded", () -> served(images.get(0).getAsString()) && served(images.get(2).getAsString()));

		c.pause().resume();
		assertEquals("64.1kg", text(main, R.id.btn_diary_header_current));
		// The progress value is start minus current: 80.0 - 64.1 = 15.9 kg.
		assertEquals("15.9kg", text(main, R.id.text_diary_header_progress_value));
	}

	@Test
	public void setsTheTargetWhileNoStartWeight() throws Exception {
		String s = server.login("sinaweibo", "r26", "小赵");
		// Only a current weight is set, so there is no start weight.
		server.call(s, "modifyProfile", "current_weight", "75000");
		ActivityController<MainActivity> c = signInController("r26", "小赵");
		MainActivity main = c.get();
		// Here the target button opens RecordActivity in target mode, titled 目标体重 and with the
		// photo section gone.
		RecordActivity record = open(main, R.id.btn_diary_header_targer);
		assertEquals("目标体重", text(record, R.id.record_number_title));
		assertEquals(View.GONE, record.findViewById(R.id.phone_layout).getVisibility());
		type(record, R.id.numberPicker, "68");
		type(record, R.id.numberPicker2, "5");
		// 68 and 5 give 68.5 kg, stored as 68500, and the current weight stays at 75000.
		record.findViewById(R.id.button_record).performClick();
		waitFor("the target saved", () -> record.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(record).getResultCode());
		JsonObject me = server.call(s, "getProfile").getAsJsonObject("user");
		assertEquals(68500, me.get("target_weight").getAsInt());
		assertEquals(75000, me.get("current_weight").getAsInt());

		c.pause().resume();
		assertEquals("68.5kg", text(main, R.id.btn_diary_header_targer));
	}
}

/*
 * Robolectric tests of SettingFeedBackActivity, the customer service screen reached from the side
 * menu and settings. One test sends feedback. Text of only spaces is refused with a toast, and
 * typed text plus a contact is stored on the server as a user_feedback thread. The other test
 * checks that the phone dialog starts a dial intent. It also checks the mail dialog's two items:
 * one starts a mailto intent and the other copies the address to the clipboard.
 */
package cn.weldatec.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonArray;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.weldatec.AppTestBase;
import cn.weldatec.R;

/** Job 35: customer service from the settings list: send feedback, dial, mail, copy the address. */
public class SettingFeedBackActivityTest extends AppTestBase {

	private static void tapItem(int position) {
		// The dialog's list is clicked with a view its adapter builds for that position, so the
		// item listener gets a real view, and the position serves as both index and id.
		ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.listview_dialog);
		items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
	}

	/** Signs in, then side menu, 设置, 联系客服. */
	private static SettingFeedBackActivity openService(String openid) throws Exception {
		MainActivity main = signIn(openid, "小周");
		main.findViewById(R.id.left_setting_wrapper).performClick();
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		setting.findViewById(R.id.view_setting_service_contact).performClick();
		return Robolectric.buildActivity(SettingFeedBackActivity.class,
				shadowOf(setting).getNextStartedActivity()).setup().get();
	}

	@Test
	public void sendsTheTypedFeedbackWithTheContactAndRefusesABlankOne() throws Exception {
		SettingFeedBackActivity service = openService("s36");
		((EditText) service.findViewById(R.id.edit_setting_service_feedback)).setText("  ");
		// The feedback field holds only spaces, so sending is refused with the content-needed
		// toast.
		service.findViewById(R.id.header_right_btn).performClick();
		assertEquals(service.getString(R.string.publish_input_content_need), ShadowToast.getTextOfLatestToast());

		((EditText) service.findViewById(R.id.edit_setting_service_feedback)).setText("希望能导出体重");
		((EditText) service.findViewById(R.id.edit_setting_service_contact)).setText("13800000000");
		// With text and a contact typed, the send runs in the background and then finishes the
		// screen.
		service.findViewById(R.id.header_right_btn).performClick();
		waitFor("the feedback sent", () -> service.isFinishing());
		assertEquals(service.getString(R.string.publish_feedback_success), ShadowToast.getTextOfLatestToast());
		// The server keeps the feedback as one thread whose content starts with the 描述 line ending
		// in CRLF and includes the 联系方式 line.
		JsonArray held = server.call(server.login("sinaweibo", "s36", "小周"), "getThreadList",
				"forum_type", "user_feedback").getAsJsonArray("feeds");
		assertEquals(1, held.size());
		String content = held.get(0).getAsJsonObject().get("content").getAsString();
		assertTrue(content, content.startsWith("描述：希望能导出体重\r\n") && content.contains("联系方式：13800000000"));
	}

	@Test
	public void offersToDialAndToMailOrCopy() throws Exception {
		SettingFeedBackActivity service = openService("s35");

		// The phone dialog shows the number, and its positive button starts ACTION_DIAL with a
		// tel: URI, which opens the dialer without placing a call.
		service.findViewById(R.id.view_setting_service_tel).performClick();
		Dialog dial = ShadowDialog.getLatestDialog();
		assertTrue(texts(dial.getWindow().getDecorView()).contains("400-000-0000"));
		dial.findViewById(R.id.button_dialog_positive).performClick();
		Intent intent = shadowOf(service).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, intent.getAction());
		assertEquals("tel:400-000-0000", intent.getDataString());

		service.findViewById(R.id.view_setting_service_mail).performClick();
		// Item 0 of the mail dialog starts ACTION_SENDTO with a mailto: URI.
		tapItem(0);
		intent = shadowOf(service).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, intent.getAction());
		assertEquals("mailto:service@example.com", intent.getDataString());

		service.findViewById(R.id.view_setting_service_mail).performClick();
		// Item 1 copies the address to the clipboard and shows the 复制成功 toast.
		tapItem(1);
		assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
		ClipboardManager clipboard = (ClipboardManager) service.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("service@example.com", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}
}

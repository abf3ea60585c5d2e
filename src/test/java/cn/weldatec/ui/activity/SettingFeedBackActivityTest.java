package cn.weldatec.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.weldatec.AppTestBase;
import cn.weldatec.R;

/** Job 35: customer service from the settings list: dial, mail, copy the address. */
public class SettingFeedBackActivityTest extends AppTestBase {

	private static void tapItem(int position) {
		ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.listview_dialog);
		items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
	}

	@Test
	public void offersToDialAndToMailOrCopy() throws Exception {
		MainActivity main = signIn("s35", "小周");
		main.findViewById(R.id.left_setting_wrapper).performClick();
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		setting.findViewById(R.id.view_setting_service_contact).performClick();
		SettingFeedBackActivity service = Robolectric.buildActivity(SettingFeedBackActivity.class,
				shadowOf(setting).getNextStartedActivity()).setup().get();

		service.findViewById(R.id.view_setting_service_tel).performClick();
		Dialog dial = ShadowDialog.getLatestDialog();
		assertTrue(texts(dial.getWindow().getDecorView()).contains("400-000-0000"));
		dial.findViewById(R.id.button_dialog_positive).performClick();
		Intent intent = shadowOf(service).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, intent.getAction());
		assertEquals("tel:400-000-0000", intent.getDataString());

		service.findViewById(R.id.view_setting_service_mail).performClick();
		tapItem(0);
		intent = shadowOf(service).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, intent.getAction());
		assertEquals("mailto:service@example.com", intent.getDataString());

		service.findViewById(R.id.view_setting_service_mail).performClick();
		tapItem(1);
		assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
		ClipboardManager clipboard = (ClipboardManager) service.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("service@example.com", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}
}

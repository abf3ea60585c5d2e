/*
 * A Robolectric test that goes from the side menu to settings and on to the about screen. It
 * checks the shown text for the app title and version 1.0, then presses the update button.
 */
package cn.weldatec.ui.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import cn.weldatec.AppTestBase;
import cn.weldatec.R;

/** Job 34: about, and the update check, from the settings list. */
public class SettingAboutActivityTest extends AppTestBase {

	@Test
	public void showsTheVersionAndFindsNoUpdate() throws Exception {
		MainActivity main = signIn("s34", "小李");
		main.findViewById(R.id.left_setting_wrapper).performClick();
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		setting.findViewById(R.id.setting_item_text_about).performClick();
		SettingAboutActivity about = Robolectric.buildActivity(SettingAboutActivity.class,
				shadowOf(setting).getNextStartedActivity()).setup().get();
		String shown = texts(about.getWindow().getDecorView());
		assertTrue(shown, shown.contains("关于减肥帮") && shown.contains("1.0版本"));
		about.findViewById(R.id.button_setting_about_update).performClick();
		// The answer comes back asynchronously, so the test waits for the no-update toast instead
		// of checking for it at once.
		waitFor("the answer", () -> "暂无更新喔。".equals(ShadowToast.getTextOfLatestToast()));
	}
}

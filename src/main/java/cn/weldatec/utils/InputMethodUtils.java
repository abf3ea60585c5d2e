/*
 * Shows and hides the soft keyboard through InputMethodManager.
 */
package cn.weldatec.utils;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

/**
 * 软键盘的显示和隐藏
 */
public class InputMethodUtils {

	public static void hideSoftInputMethod(Context context, IBinder windowToken) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The window token says which window's keyboard to hide; flag 0 hides it whatever way it
		// was shown.
		imm.hideSoftInputFromWindow(windowToken, 0);
	}

	public static void showSoftInputMethod(Activity activity) {
		// Asks for the keyboard to be visible when the window gets focus, which covers the case
		// with no focused view.
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		View focus = activity.getCurrentFocus();
		if (focus != null) {
			// The focused view also asks directly, so the keyboard can appear right away.
			showSoftInputMethod(activity, focus);
		}
	}

	public static void showSoftInputMethod(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}
}

/*
 * Screen metric helpers built on the Context's DisplayMetrics.
 */
package cn.weldatec.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class DeviceScreenUtils {

	public static DisplayMetrics getDisplayMetrics(Context context) {
		return context.getResources().getDisplayMetrics();
	}

	/**
	 * dp 转像素，四舍五入
	 */
	public static int dp2px(float dp, Context context) {
		// Adding 0.5 before truncating rounds half up: 11 dp at density 1.5 is 16.5, which becomes
		// 17 px.
		return (int) (dp * getDisplayMetrics(context).density + 0.5f);
	}
}

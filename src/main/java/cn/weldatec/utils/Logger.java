/*
 * A debug logging wrapper; one overload uses the fixed TAG.
 */
package cn.weldatec.utils;

import android.util.Log;

import cn.weldatec.BuildConfig;

/**
 * 调试日志，只在 DEBUG 版本输出。
 */
public class Logger {
	private static final String TAG = "JFB";

	/**
	 * Public and mutable, so logging can be switched on or off at runtime.
	 */
	public static boolean DEBUG = BuildConfig.DEBUG;

	public static void d(String tag, String msg) {
		if (DEBUG) {
			// The concatenation turns a null msg into the text "null".
			Log.d(tag, msg + "");
		}
	}

	public static void d(String msg) {
		d(TAG, msg);
	}
}

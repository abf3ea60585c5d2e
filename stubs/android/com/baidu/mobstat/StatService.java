// Stand-in for Baidu statistics (com.baidu.mobstat.StatService): every call does nothing.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}

// Stand-in for Baidu push (com.baidu.android.pushservice.PushManager): starting the push service does nothing.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {

	public static void startWork(Context context, int loginType, String apiKey) {
	}
}

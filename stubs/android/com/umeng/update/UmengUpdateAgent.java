// Stand-in for Umeng's update check (com.umeng.update.UmengUpdateAgent): every check answers
// "no update" (status NO_UPDATE = 1) to the listener, on the main thread.
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {

	private static final int NO_UPDATE = 1;

	private static UmengUpdateListener sListener;

	/** Back to the default options, which include no listener. */
	public static void setDefault() {
		sListener = null;
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		sListener = listener;
	}

	public static void update(Context context) {
		answerNoUpdate();
	}

	public static void forceUpdate(Context context) {
		answerNoUpdate();
	}

	private static void answerNoUpdate() {
		final UmengUpdateListener listener = sListener;
		if (listener == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onUpdateReturned(NO_UPDATE, null);
			}
		});
	}
}

/*
 * Shows the launch screen for a fixed delay, then jumps to MainActivity.
 */
package cn.weldatec.ui.activity;

import android.os.Bundle;

import cn.weldatec.ActivityNavigation;
import cn.weldatec.JFBApplication;

/**
 * Activity-启动页
 * 启动图由清单里给它的主题startup（窗口背景launchpage）显示，停留片刻后进入MainActivity并结束自己。
 * 它是当前Activity时JFBHttpClient.cancelAllRequests不取消请求，所以它发出的请求在它结束后仍会继续。
 */
public class LaunchActivity extends BaseActivity {

	/** 启动页停留时间（毫秒） */
	private static final long LAUNCH_DELAY = 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The runnable goes to the application's shared main handler and is never removed here, so
		// it still runs after this activity has ended.
		JFBApplication.getMainHandler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// 等待期间按了返回键则不再进入主页
				if (!isFinishing()) {
					ActivityNavigation.JumpToActivity(LaunchActivity.this, MainActivity.class, true);
				}
			}
		}, LAUNCH_DELAY);
	}
}

// Stand-in for SwipeBackLayout's activity (me.imid.swipebacklayout.lib.app.SwipeBackActivity), on the
// app's BaseActivity as the app needs. There is no swipe-to-close gesture, so the switch only holds
// its value.
package me.imid.swipebacklayout.lib.app;

import cn.weldatec.ui.activity.BaseActivity;

public class SwipeBackActivity extends BaseActivity {

	private boolean mSwipeBackEnable = true;

	public void setSwipeBackEnable(boolean enable) {
		mSwipeBackEnable = enable;
	}
}

/*
 * Shows a title fragment over the message list. All of the app's notifications are cleared when
 * the screen is created and again on each new intent, and the new intent is then passed on to the
 * message fragment.
 */
package cn.weldatec.ui.activity;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import cn.weldatec.JFBApplication;
import cn.weldatec.ui.fragment.MessageFragment;
import cn.weldatec.ui.fragment.TitleFragment;

public class MessagesActivity extends TitleFragmentActivity {
	NotificationManager nm = (NotificationManager) JFBApplication.sAppContext
			.getSystemService(NOTIFICATION_SERVICE);
	private MessageFragment messageFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = "我的消息";
		messageFragment=new MessageFragment();
		setFragments(TitleFragment.create(title), messageFragment);
		nm.cancelAll();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		nm.cancelAll();
		// Null only if a new intent arrives before onCreate has set it.
		if(messageFragment!=null){
			messageFragment.onNewIntent();
		}
	}
	
	

}

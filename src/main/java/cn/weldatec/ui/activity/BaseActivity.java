/*
 * Common base for the app's activities. On create it caches the application object and initialises
 * ShareSDK. Between resume and pause it records itself as the application's current activity and
 * forwards both events to the two analytics agents. Starting an activity or finishing this one
 * picks a transition from the target's class or from this activity's own class. notifyLogonSuccess
 * reaches the current activity through the application record. Two lazily built loading dialogs
 * differ only in how they handle the back key.
 */
package cn.weldatec.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import cn.weldatec.JFBApplication;
import cn.weldatec.LogonStatusListener;
import cn.weldatec.R;
import cn.weldatec.network.JFBHttpClient;
import cn.weldatec.network.entity.dto.CurDiary;
import cn.weldatec.ui.widget.ProgressLoading;
import cn.weldatec.utils.InputMethodUtils;
import cn.sharesdk.framework.ShareSDK;

import com.baidu.mobstat.StatService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends FragmentActivity {

	/**
	 * Called by notifyLogonSuccess only while this activity is the one recorded as current,
	 * between onResume and onPause.
	 */
	protected LogonStatusListener mLogonListener;
	
	protected JFBApplication mAppCtx;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mAppCtx = (JFBApplication) getApplication();
		//分享
		ShareSDK.initSDK(this);
	}

	public void hideSoftInputMethod() {
		try {
			// getCurrentFocus() is null when nothing has focus; the exception is swallowed, so
			// nothing happens.
			InputMethodUtils.hideSoftInputMethod(this, getCurrentFocus().getWindowToken());
		} catch (Exception e) {

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mAppCtx.setCurrentActivity(this);
		
		MobclickAgent.onResume(this);
	    StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mAppCtx.setCurrentActivity(null);
		
		
		MobclickAgent.onPause(this);
	    StatService.onPause(this);
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		// CLEAR_TOP goes back to an existing activity, so this one's exit transition plays, with
		// must set so that MainActivity slides out too.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			playExitAnimation(true);
		} else {
			playEnterAnimation(intent);
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		playEnterAnimation(intent);
	}

	@Override
	public void finish() {
		//隐藏键盘
		hideSoftInputMethod();
		// overridePendingTransition has to follow super.finish() to affect this finish.
		super.finish();
		playExitAnimation();
		try {
			// Failures here are ignored; image loading stops unless the finishing activity is
			// MainActivity.
			JFBHttpClient.cancelAllRequests();
			if(!(BaseActivity.this instanceof MainActivity)){
				ImageLoader.getInstance().stop();
			}
		} catch (Exception e) {
		}
	}

	private boolean isSameClass(Class<?> sourceCls, String targetCls) {
		return sourceCls.getName().equals(targetCls);
	}

	/**
	 * Chooses by target class name: none for the birthday and record pages, push-in for the
	 * settings, size and publish pages, slide otherwise. An intent with no explicit component gets
	 * no override.
	 */
	private void playEnterAnimation(Intent intent) {
		if (intent.getComponent() != null) {
			String clsName = intent.getComponent().getClassName();
			if (isSameClass(BirthdaySelectActivity.class, clsName)
					|| isSameClass(RecordFirstActivity.class, clsName)
					|| isSameClass(RecordActivity.class, clsName)) {
				overridePendingTransition(0, 0);
			} else if(isSameClass(SettingUserActivity.class, clsName)
					|| isSameClass(SettingAlarmActivity.class, clsName)
					|| isSameClass(RecordSizeActivity.class, clsName)
					|| isSameClass(PublishActivity.class, clsName)){
				overridePendingTransition(R.anim.logon_push_in,
						R.anim.logon_none);
			} else {
				overridePendingTransition(R.anim.slide_enter, R.anim.slide_none);
			}
		}
	}

	private void playExitAnimation() {
		playExitAnimation(false);
	}

	/**
	 * Keyed on this activity's exact class, so subclasses of these pages get the default
	 * slide-out; MainActivity slides out only when must is true.
	 */
	private void playExitAnimation(boolean must) {
		Class<?> cls = getClass();
		if (cls == BirthdaySelectActivity.class
				|| cls == RecordActivity.class
				|| cls == RecordFirstActivity.class) {
			//DO NOTING
		} else if (cls == SettingUserActivity.class
				|| cls == SettingAlarmActivity.class
				|| cls == PublishActivity.class
				|| cls == RecordSizeActivity.class) {
			overridePendingTransition(R.anim.logon_none,
					R.anim.logon_push_out);
		} else if (cls == MainActivity.class && must) {
			overridePendingTransition(R.anim.slide_none, R.anim.slide_exit);
		} else if (cls == MainActivity.class && !must) {
			//DO NOTING
		} else if(cls == RecoedSizeSelectActivity.class) {
			//DO NOTING
		} else {
			overridePendingTransition(R.anim.slide_none, R.anim.slide_exit);
		}
	}
	
	public void setLogonStatusListener(LogonStatusListener listener) {//设置登录
		mLogonListener = listener;
	}

	/**
	 * 登录成功后调用：当前页面继续登录前被打断的操作
	 */
	public static void notifyLogonSuccess() {
		// Does nothing when no activity is current, when the current one is not a BaseActivity, or
		// when it has no listener.
		Activity current = JFBApplication.getInstance().getCurrentActivity();
		if (current instanceof BaseActivity && ((BaseActivity) current).mLogonListener != null) {
			((BaseActivity) current).mLogonListener.onLogonSuccess();
		}
	}
	
	private ProgressLoading mProgressLoading;
	/**
	 * One dialog is reused per activity; an empty message is passed on as null.
	 */
	public void showProgressLoading(String message) {
		if(mProgressLoading == null) {
			mProgressLoading = new ProgressLoading(this,
					R.style.ProgressLoadingTheme);
		}
		
		if (!TextUtils.isEmpty(message)) {
			mProgressLoading.setMessage(message);
		} else {
			mProgressLoading.setMessage(null);
		}
		
		mProgressLoading.show();
	}
	
	public void dismissProgressLoading() {
		if (mProgressLoading != null) {
			mProgressLoading.dismiss();
		}
	}
	
	private ProgressLoading mUnBackProgressLoading;
	public void showUnBackProgressLoading(String message) {
		if(mUnBackProgressLoading == null) {
			// Ignores the back key, so only dismissUnBackProgressLoading closes it.
			mUnBackProgressLoading = new ProgressLoading(this,
					R.style.ProgressLoadingTheme) {
				@Override
				public void onBackPressed() {
					//DO NOTING
					//override for disable back key event
				};
			};
		}
		
		if (!TextUtils.isEmpty(message)) {
			mUnBackProgressLoading.setMessage(message);
		} else {
			mUnBackProgressLoading.setMessage(null);
		}
		
		mUnBackProgressLoading.show();
	}
	
	public void dismissUnBackProgressLoading() {
		if (mUnBackProgressLoading != null) {
			mUnBackProgressLoading.dismiss();
		}
	}
	public void onGetCurDayDiaryData(CurDiary respObject) {
		
	}
}

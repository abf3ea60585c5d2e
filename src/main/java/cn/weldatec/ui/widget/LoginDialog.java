/*
 * Offers three third-party sign-ins and turns a successful one into a login on the app's own
 * server. A tap picks the ShareSDK platform, registers this dialog as its action listener and
 * requests user info. onComplete then follows an account on Weibo or QZone and, for the user-info
 * action, passes the platform name, user id, token and returned profile to login. A successful
 * server reply stores the current user, notifies listeners, starts Baidu push, requests the day's
 * diary, closes the dialog and broadcasts the logon. Platform errors come back through onError as
 * message codes that handleMessage turns into toasts.
 */
package cn.weldatec.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;

import cn.weldatec.JFBApplication;
import cn.weldatec.R;
import cn.weldatec.models.api.CurDayDiaryApis;
import cn.weldatec.models.api.CurrentUserApis;
import cn.weldatec.models.api.HttpApiBase;
import cn.weldatec.models.api.LoginApis;
import cn.weldatec.network.entity.dto.BaseDTO;
import cn.weldatec.network.entity.dto.LoginUser;
import cn.weldatec.ui.activity.BaseActivity;
import cn.weldatec.utils.UiUtilities;
import cn.sharesdk.douban.Douban;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

import com.baidu.android.pushservice.PushManager;

import java.util.HashMap;

public class LoginDialog extends Dialog implements View.OnClickListener,PlatformActionListener,Handler.Callback {
	private View rootview;
	
	public LoginDialog(Context context) {
		super(context);
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is inflated without a parent and set as content, and rootview is kept so
		// initView can find the three buttons.
		rootview = LayoutInflater.from(getContext()).inflate(
				R.layout.login_dialog, null, false);
		setContentView(rootview);
		initView();
	}
	
	private void initView(){
		UiUtilities.getView(rootview,R.id.sina_tv).setOnClickListener(this);
		UiUtilities.getView(rootview,R.id.qq_tv).setOnClickListener(this);
		UiUtilities.getView(rootview,R.id.douban_tv).setOnClickListener(this);
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sina_tv:
			authorize(ShareSDK.getPlatform(getContext(), SinaWeibo.NAME));
			break;
		case R.id.douban_tv:
			authorize(ShareSDK.getPlatform(getContext(), Douban.NAME));
			break;
		case R.id.qq_tv:
			authorize(ShareSDK.getPlatform(getContext(), QZone.NAME));
			break;

		default:
			break;
		}
		
	}
	
	
	/**
	 * Used only to post the login request, which then runs on the looper of the thread that built
	 * the dialog.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
		}
		
	};
	
	/**
	 * Message codes sent from onError and read by handleMessage.
	 */
	private static final int MSG_AUTH_ERROR = 1;
	private static final int MSG_AUTHORIZING_ERROR = 2;
	
	private void login(final String platform, final String openid,
			final String assess_token, final HashMap<String, Object> userInfo) {
		// 第三方平台授权成功后，请求自己的服务端进行账户登录
		handler.post(new Runnable() {
			@Override
			public void run() {
				LoginApis.loginToPlatform(platform, openid, assess_token,
						userInfo, new HttpApiBase.ApiBaseCallback() {
							@Override
							public void onFinish() {
								super.onFinish();
							}
							
							@Override
							public boolean isShowProgross() {
								// Returning true asks the base callback to show progress while the
								// request runs.
								return true;
							}
							
							@Override
							public void onRequestComplete(BaseDTO respObject) {
								super.onRequestComplete(respObject);
								UiUtilities.showToastMessage(respObject.msg);
								// On failure only the server message is shown and the dialog stays
								// open for another try.
								if (respObject.isSucceeded()) {
									// A succeeded reply is cast to LoginUser, so the login request
									// must return that type.
									LoginUser loginuser = (LoginUser)respObject;
									CurrentUserApis.setCurrentUser(loginuser.user);
									CurrentUserApis.notifyDataChanged();
									// 登陆成功，需要绑定百度推送
									PushManager.startWork(
											JFBApplication.sInstance,
											0,
											JFBApplication.baidu_app_push_key);
									CurDayDiaryApis.requestCurDayDiary(null);
									dismiss();
									BaseActivity.notifyLogonSuccess();
								}
							}
						});
			}
		});

	}
	
	/**
	 * A null platform is ignored; otherwise the result of showUser comes back to this dialog's
	 * onComplete or onError.
	 */
	private void authorize(Platform plat) {
		if (plat != null) {
			plat.setPlatformActionListener(this);
			plat.showUser(null);
		}
	}

	@Override
	public void onCancel(Platform platform, int action) {
		
	}

	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> res) {
		if (SinaWeibo.NAME.equals(platform.getName())) {
			// 这里是写weibo的userid
			platform.followFriend("1000000001");

		}
		else if (QZone.NAME.equals(platform.getName())) {
			// The QZone platform's listener is swapped for an empty one before following, so later
			// callbacks from it no longer reach this dialog.
			platform.setPlatformActionListener(new PlatformActionListener() {
				 public void onCancel(Platform platform, int action) {
				 }
				 public void onError(Platform platform, int action, Throwable t) {
				}
				 public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
				}
			 });
			// QQ空间要关注的账号
			platform.followFriend("example_account");
		}
		// 8: 获取用户信息
		if (action == Platform.ACTION_USER_INFOR) {
		    // Only the user-info action triggers the server login, using the id and token held in
		    // the platform's database.
		    login(platform.getName(), platform.getDb().getUserId(), platform.getDb().getToken(), res);
		  }
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_AUTH_ERROR:
			UiUtilities.showToastMessage(R.string.auth_error);
			break;
		case MSG_AUTHORIZING_ERROR:
			UiUtilities.showToastMessage(R.string.authorizing_error);
			break;
		default:
			break;

		}

		// Returning false marks the message as not fully handled by this callback.
		return false;
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		switch (action) {
		// 授权
		case Platform.ACTION_AUTHORIZING: {
			
			// Passing this dialog as the callback routes the code to handleMessage, which shows
			// the matching toast.
			UIHandler.sendEmptyMessage(MSG_AUTHORIZING_ERROR, this);
		}
			break;
		// 获取用户信息
		case Platform.ACTION_USER_INFOR: {
			UIHandler.sendEmptyMessage(MSG_AUTH_ERROR, this);
		}
			break;
		default:
			break;
		}
	}
}

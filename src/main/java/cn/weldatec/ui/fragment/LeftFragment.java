/*
 * Drives the side menu: it shows the logged-in or logged-out panel for the current user, sends
 * taps to their screens, and logs in through Sina Weibo, QZone or Douban. A platform tap calls
 * authorize, which asks the ShareSDK platform for user info. On success, onComplete hands the
 * platform's user id, token and profile to login, which calls LoginApis. A successful login stores
 * the user, redraws the panel, starts Baidu push, requests the current day's diary and notifies
 * activities. Errors pass through UIHandler to handleMessage, which shows a toast.
 */
package cn.weldatec.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.weldatec.ActivityNavigation;
import cn.weldatec.JFBApplication;
import cn.weldatec.R;
import cn.weldatec.models.JFBUser;
import cn.weldatec.models.api.CurDayDiaryApis;
import cn.weldatec.models.api.CurrentUserApis;
import cn.weldatec.models.api.HttpApiBase;
import cn.weldatec.models.api.LoginApis;
import cn.weldatec.network.entity.dto.BaseDTO;
import cn.weldatec.network.entity.dto.LoginUser;
import cn.weldatec.ui.activity.BaseActivity;
import cn.weldatec.ui.widget.RoundedImageView;
import cn.weldatec.utils.ImageHelper;
import cn.weldatec.utils.UiUtilities;
import cn.weldatec.utils.Utils;
import cn.sharesdk.douban.Douban;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

import com.baidu.android.pushservice.PushManager;

import java.util.HashMap;

public class LeftFragment extends BaseFragment implements View.OnClickListener,PlatformActionListener, Handler.Callback{

    public enum LeftButtonTag {
        LEFT_SETTING,
        LEFT_FEEDBACK,
        LEFT_MY_MESSAGE,
        LEFT_MY_DIARY
    }
	/**
	 * Codes that onError sends and handleMessage reads to pick the toast text.
	 */
	private static final int MSG_AUTH_ERROR = 1;
	private static final int MSG_AUTHORIZING_ERROR = 2;
	private RoundedImageView mAvatarView;
    private TextView mNickname;
    private JFBUser mUser;
    
    private View mLeftLogin;
    private View mLeftLogout;
    public static Fragment newInstance() {
        return new LeftFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.left, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLeftLogin = UiUtilities.getView(view, R.id.left_login);
        mLeftLogout = UiUtilities.getView(view, R.id.left_logout);
        // Avatar and nickname live inside the logged-in panel, so they are looked up there.
        mAvatarView = UiUtilities.getView(mLeftLogin, R.id.left_avatar_view);
        mNickname = (TextView) UiUtilities.getViewOrNull(mLeftLogin, R.id.text_left_nickname);
        setListener(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on each resume, so a login or logout made elsewhere shows when the menu returns.
        mUser = CurrentUserApis.getCurrentUser();
       	updateLogonView();
    }

    private void updateData(){
        // Reads mUser directly; it is called only from the logged-in branch of updateLogonView.
        ImageHelper.displayImage(Utils.getUserAvatarImage(mUser.avatarImage), mAvatarView, ImageHelper.AvatarOptions);
        mNickname.setText(mUser.getUserString());
    }

    /**
     * Exactly one of the two panels is visible after each call.
     */
    private void updateLogonView() {
        if (CurrentUserApis.isLoggedIn()) {
            UiUtilities.setVisibilitySafe(mLeftLogin, View.VISIBLE);
			UiUtilities.setVisibilitySafe(mLeftLogout, View.GONE);
            updateData();
        } else {
            UiUtilities.setVisibilitySafe(mLeftLogout, View.VISIBLE);
            UiUtilities.setVisibilitySafe(mLeftLogin, View.GONE);
        }
    }
    private void setListener(View view){

        // All nine views share this fragment as listener, and onClick tells them apart by id.
        UiUtilities.getView(view, R.id.left_avatar_view).setOnClickListener(this);
        UiUtilities.getView(view, R.id.text_left_message).setOnClickListener(this);
        UiUtilities.getView(view, R.id.text_left_master).setOnClickListener(this);
        UiUtilities.getView(view, R.id.text_market_score).setOnClickListener(this);
        UiUtilities.getView(view, R.id.left_feedback_wrapper).setOnClickListener(this);
        UiUtilities.getView(view, R.id.left_setting_wrapper).setOnClickListener(this);
        UiUtilities.getView(view, R.id.view_left_sinaweibo).setOnClickListener(this);
        UiUtilities.getView(view, R.id.view_left_qzone).setOnClickListener(this);
        UiUtilities.getView(view, R.id.view_left_douban).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_avatar_view:
                ActivityNavigation.startUserProfile(getActivity());
                break;
            case R.id.text_left_message:
                ActivityNavigation.startMessage(getActivity());
                break;
            case R.id.text_left_master:
                ActivityNavigation.startMaster(getActivity());
                break;
            case R.id.text_market_score:
                gradeAppInMarket();
                break;
            case R.id.left_feedback_wrapper:
                ActivityNavigation.startFeedback(getActivity());
                break;
            case R.id.left_setting_wrapper:
                ActivityNavigation.startSetting(getActivity());
                break;
            case R.id.view_left_sinaweibo:
                authorize(ShareSDK.getPlatform(getActivity(),SinaWeibo.NAME));
                break;
            case R.id.view_left_qzone:
                authorize(ShareSDK.getPlatform(getActivity(),QZone.NAME));
                break;
            case R.id.view_left_douban :
                authorize(ShareSDK.getPlatform(getActivity(),Douban.NAME));
            default:
                break;
        }
    }
    private void gradeAppInMarket() {
        // The market URI uses this app's own package name; FLAG_ACTIVITY_NEW_TASK lets the store
        // open in its own task.
        Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    private void authorize(Platform plat) {
		// A null platform returns before the progress indicator is shown, so nothing is left to
		// dismiss.
		if (plat == null) {
			return;
		}
		showProgressLoading(null);
		
		// Results of showUser reach this fragment's onComplete, onError or onCancel.
		plat.setPlatformActionListener(this);
		plat.showUser(null);
	}
    @Override
    public void onPause() {
        super.onPause();
    }
    private void login( final String platform,  final String openid,  final String accessToken,  final HashMap<String, Object> userInfo){
    // When the fragment is not usable, no login request is made.
    if(isUsable()){
        getActivity().runOnUiThread(new Runnable(){
        public void run(){
        	// The callback's onFinish dismisses the progress that authorize showed.
        	LoginApis.loginToPlatform(platform, openid, accessToken, userInfo, new HttpApiBase.ApiBaseCallback(){
        		@Override
        		public void onFinish() {
        			super.onFinish();
        			dismissProgressLoading();
        		}
              @Override
              public void onRequestComplete(BaseDTO respObject) {
            	  super.onRequestComplete(respObject);
            	  UiUtilities.showToastMessage(respObject.msg);
                  if (respObject.isSucceeded()) {
                      LoginUser loginuser = (LoginUser) respObject;  
		  				// The user is stored before notifyDataChanged and updateLogonView, so both
		  				// read the new account.
		  				CurrentUserApis.setCurrentUser(loginuser.user);
	                    mUser = CurrentUserApis.getCurrentUser();
	                    CurrentUserApis.notifyDataChanged();
	                    updateLogonView();
		    			PushManager.startWork(JFBApplication.sInstance, 0, JFBApplication.baidu_app_push_key);
		    			CurDayDiaryApis.requestCurDayDiary(null);      	            
		    			BaseActivity.notifyLogonSuccess();
                  }
              }
        		@Override
        		public boolean isShowProgross() {
        			return true;
        		}
            });
        }
        });}
    }
    
	public void onCancel(Platform platform, int action) {
		dismissProgressLoading();
	}

	public void onComplete(Platform platform, int action,
			HashMap<String, Object> res) {
		// For QZone, a do-nothing listener replaces this fragment before the follow call, so the
		// follow's outcome does not come back into these callbacks.
		if (SinaWeibo.NAME.equals(platform.getName())) {
			platform.followFriend("1000000000");
        } else if(QZone.NAME.equals(platform.getName())){
            platform.setPlatformActionListener(new PlatformActionListener() {
                public void onError(Platform platform, int action, Throwable t) {
                }

                public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
                }

                public void onCancel(Platform platform, int action) {
                }
            });
            platform.followFriend("example_account");
        } 
		// Only the user-info action leads to a server login; it passes the platform's stored user
		// id and token plus the returned profile map.
		if (action == Platform.ACTION_USER_INFOR) {
			login(platform.getName(), platform.getDb().getUserId(),
					platform.getDb().getToken(), res);
	
		}
	}

	public void onError(Platform platform, int action, Throwable t) {
		dismissProgressLoading();
		// Only the user-info and authorizing actions produce a toast; other failed actions just
		// close the progress indicator.
		switch (action) {
		case Platform.ACTION_USER_INFOR: {
			UIHandler.sendEmptyMessage(MSG_AUTH_ERROR, this);
		}
			break;
		case Platform.ACTION_AUTHORIZING: {
			UIHandler.sendEmptyMessage(MSG_AUTHORIZING_ERROR, this);
		}
			break;
		}
	}
	public boolean handleMessage(Message msg) {
		dismissProgressLoading();
		switch (msg.what) {
		
		case MSG_AUTH_ERROR: {
			UiUtilities.showToastMessage(R.string.auth_error);
		}
			break;
		case MSG_AUTHORIZING_ERROR: {
			UiUtilities.showToastMessage(R.string.authorizing_error);
		}
			break;
		}
		// Returning false marks the message as not consumed by this callback.
		return false;
	}
    
}

/*
 * Logs a user in through a third-party platform and logs out. Login sends the platform's openid
 * and access token plus profile fields mapped per platform. On a successful reply, LoginCallback
 * stores the returned user as the current user, updates the weight-record flags, optionally
 * registers for push and saves, then passes the reply on. Logout sends push registration details
 * read from shared preferences through a silent callback.
 */
package cn.weldatec.models.api;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;

import cn.weldatec.JFBApplication;
import cn.weldatec.R;
import cn.weldatec.models.JFBBaiduPushInit;
import cn.weldatec.network.RequestParams;
import cn.weldatec.network.entity.dto.BaseDTO;
import cn.weldatec.network.entity.dto.LoginUser;
import cn.weldatec.pool.ObjectPool;
import cn.sharesdk.douban.Douban;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

import com.google.gson.Gson;

import java.util.HashMap;

public class LoginApis extends HttpApiBase {

	public static void loginToPlatform(final String platform,
			final String openid, final String accessToken,
			final HashMap<String, Object> userInfo, RequestCallback callback) {
		String command = "login";
		ApiParamBuilder builder = new ApiParamBuilder() {
			@Override
			@SuppressLint("DefaultLocale")
			public void addParams(RequestParams params) {
				params.put("openid", openid);
				// The platform name is lower-cased for the request, while the comparisons below
				// use it unchanged against each SDK's NAME.
				params.put("platform", platform.toLowerCase());
				params.put("access_token", accessToken);
				if (userInfo != null) {
					// Gender codes: QZone maps "男" to "0" and "女" to "1" and sends no gender
					// otherwise. Weibo and Douban map "m" to "0", "f" to "1", and anything else to
					// "2".
					if (platform.equals(QZone.NAME)) {
						String gender = (String) userInfo.get("gender");
						if (gender != null && gender.equals("男")) {
							params.put("gender", "0");
						} else if (gender != null && gender.equals("女")) {
							params.put("gender", "1");
						}

						// Avatar, nickname and username are each read from that platform's own key
						// in userInfo, so the keys differ per branch.
						params.put("avatar_url",
								(String) userInfo.get("figureurl_qq_2"));
						params.put("nickname", (String) userInfo.get("nickname"));
						params.put("username", openid);
					} else if (platform.equals(SinaWeibo.NAME)) {
						String gender = (String) userInfo.get("gender");
						if (gender != null && gender.equals("m")) {
							params.put("gender", "0");
						} else if (gender != null && gender.equals("f")) {
							params.put("gender", "1");
						} else {
							params.put("gender", "2");
						}

						params.put("avatar_url",
								(String) userInfo.get("avatar_hd"));
						params.put("nickname", (String) userInfo.get("name"));
						// The username is built by string concatenation, so a non-string id still
						// becomes a string.
						params.put("username", "" + userInfo.get("id"));
					} else if (platform.equals(Douban.NAME)) {
						String gender = (String) userInfo.get("gender");
						if (gender != null && gender.equals("m")) {
							params.put("gender", "0");
						} else if (gender != null && gender.equals("f")) {
							params.put("gender", "1");
						} else {
							params.put("gender", "2");
						}

						params.put("avatar_url",
								(String) userInfo.get("large_avatar"));
						params.put("username", (String) userInfo.get("uid"));
						params.put("nickname", (String) userInfo.get("name"));
					}
				}
				// Builder fields go in before the base class call, which adds nothing here.
				super.addParams(params);
			}

			@Override
			public Class<?> getParseClazz() {
				return LoginUser.class;
			}
		};
		sendSecureRequest(command, builder, new LoginCallback(callback));
	}

	/**
	 * Wraps the caller's callback so login results are applied to app state before the caller sees
	 * them; the one-argument constructor registers for push by default.
	 */
	public static class LoginCallback extends ApiCallbackDecorator {
		private boolean mIsRegisterPush;

		public LoginCallback(RequestCallback origin) {
			this(origin, true);
		}

		public LoginCallback(RequestCallback origin, boolean isRegisterPush) {
			super(origin);
			mIsRegisterPush = isRegisterPush;
		}

		@Override
		public void onRequestComplete(BaseDTO respObject) {
			if (respObject.isSucceeded()) {
				LoginUser loginUser = (LoginUser) respObject;
				// A success reply whose user has no id is turned into a failure with errorCode 100
				// and a user-error message, so the caller receives a failed reply and nothing is
				// saved.
				if (loginUser.user != null && loginUser.user.id == null) {
					respObject.errorCode = 100;
					respObject.msg = JFBApplication.getInstance().getString(
							R.string.user_error);
				} else {
					if (loginUser.user != null && loginUser.user.id != null) {
						// The object ObjectPool.updateUser returns replaces the reply's user and
						// becomes the current user.
						loginUser.user = ObjectPool.updateUser(loginUser.user);
						CurrentUserApis.setCurrentUser(loginUser.user);
						// Weight counts as recorded when either the current or the start weight is
						// above 0; for example, a current weight of 0 with a start weight of 65
						// still marks it.
						if ((loginUser.user.currentWeight != null && loginUser.user.currentWeight > 0)
								|| (loginUser.user.startWeight != null && loginUser.user.startWeight > 0)) {
							UserApis.markRecordWeight();
						} else {
							UserApis.setRecordWeight(false);
						}
						JFBApplication.getInstance().setRecordWeightOnce(
								UserApis.isRecordWeightOnce());
					}
					// Push registration and the save also run when the reply carries no user at
					// all.
					if (mIsRegisterPush) {
						JFBApplication.getInstance().registerPushId();
					}
					CurrentUserApis.save();
				}
			}
			super.onRequestComplete(respObject);
		}
	}

	public static void logout() {
		String command = "logout";
		ApiParamBuilder builder = new ApiParamBuilder() {
			@SuppressLint("DefaultLocale")
			@Override
			public void addParams(RequestParams params) {
				// Push details come from the JSON stored under baidu_init; if it can't be parsed
				// or lacks the response fields, the exception is caught and the logout goes out
				// without them.
				SharedPreferences preferences = JFBApplication.getInstance().getSharedPreferences("JFB_PREFERENCE", 
                        Activity.MODE_PRIVATE);
				String baiduPushInit = preferences.getString("baidu_init", "");
				
				JFBBaiduPushInit pushInit;
				try {
					pushInit = new Gson().fromJson(baiduPushInit, 
							JFBBaiduPushInit.class);
					params.put("version", JFBApplication.getAppInfo().version);
					params.put("user_id", pushInit.responseParams.userId);
					params.put("channel_id", pushInit.responseParams.channelId);
					params.put("device_type", "3");
				} catch (Exception e) {
				}
				
				super.addParams(params);
			}
		};
		// Silent callback: no toast, no loading, and no caller is told the outcome.
		sendRequest(command, builder, new ApiSilentCallback());
	}
}

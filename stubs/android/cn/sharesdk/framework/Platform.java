// Stand-in for ShareSDK's Platform (cn.sharesdk.framework.Platform): sign-in answers with the account
// that Java system properties name for the platform, read at call time:
//   sharesdk.<name>.user_id, .token, .nickname, .avatar, .gender  (<name> = SinaWeibo, QZone, Douban)
// With no user_id set, showUser reports onError(ACTION_AUTHORIZING).
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class Platform {

	public static final int ACTION_AUTHORIZING = 1;
	public static final int ACTION_USER_INFOR = 8;

	private final String mName;
	private PlatformActionListener mListener;

	Platform(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		mListener = listener;
	}

	static String setting(String name, String field) {
		return System.getProperty("sharesdk." + name + "." + field);
	}

	/** Answers on the main thread, as the real SDK does. The account argument is not used. */
	public void showUser(String account) {
		final PlatformActionListener listener = mListener;
		final String userId = setting(mName, "user_id");
		final HashMap<String, Object> res = new HashMap<String, Object>();
		// The keys each platform's user info carries, as the app reads them.
		if ("SinaWeibo".equals(mName)) {
			res.put("id", userId);
			put(res, "name", "nickname");
			put(res, "avatar_hd", "avatar");
		} else if ("QZone".equals(mName)) {
			put(res, "nickname", "nickname");
			put(res, "figureurl_qq_2", "avatar");
		} else if ("Douban".equals(mName)) {
			res.put("uid", userId);
			put(res, "name", "nickname");
			put(res, "large_avatar", "avatar");
		}
		put(res, "gender", "gender");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				if (userId == null || userId.length() == 0) {
					listener.onError(Platform.this, ACTION_AUTHORIZING,
							new Throwable("no account set: sharesdk." + mName + ".user_id"));
				} else {
					listener.onComplete(Platform.this, ACTION_USER_INFOR, res);
				}
			}
		});
	}

	private void put(HashMap<String, Object> res, String key, String field) {
		String value = setting(mName, field);
		if (value != null) {
			res.put(key, value);
		}
	}

	/** Following an account does nothing here. */
	public void followFriend(String account) {
	}

	public PlatformDb getDb() {
		return new PlatformDb(mName);
	}
}

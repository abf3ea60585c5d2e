// Stand-in for ShareSDK's PlatformDb (cn.sharesdk.framework.PlatformDb): the signed-in account's id and
// token, from the system properties sharesdk.<name>.user_id and sharesdk.<name>.token (see Platform).
package cn.sharesdk.framework;

public class PlatformDb {

	private final String mName;

	PlatformDb(String name) {
		mName = name;
	}

	public String getUserId() {
		return Platform.setting(mName, "user_id");
	}

	public String getToken() {
		return Platform.setting(mName, "token");
	}
}

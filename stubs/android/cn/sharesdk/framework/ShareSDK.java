// Stand-in for ShareSDK's entry point (cn.sharesdk.framework.ShareSDK): the SDK is served by no registry.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	public static void initSDK(Context context) {
	}

	public static Platform getPlatform(Context context, String name) {
		return new Platform(name);
	}
}

/*
 * Stand-in for the ShareSDK library (cn.sharesdk.framework.ShareSDK): only the members this app
 * calls. Sharing to WeChat is not rebuilt and nothing goes over the network: getPlatform gives a
 * Platform whose share() hands the share over as the WeChat client would (see Platform).
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	/** Nothing to set up: the stand-in keeps no state and reaches no service. */
	public static void initSDK(Context context) {
	}

	public static Platform getPlatform(String name) {
		return new Platform(name);
	}
}

/*
 * Stand-in for the ShareSDK library's cn.sharesdk.framework.PlatformActionListener: the callback
 * interface the app's screens implement.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {
	void onComplete(Platform platform, int action, HashMap<String, Object> res);

	void onError(Platform platform, int action, Throwable t);

	void onCancel(Platform platform, int action);
}

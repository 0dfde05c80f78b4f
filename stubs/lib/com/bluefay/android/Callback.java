/*
 * Replacement of the bluefay library's com.bluefay.android.Callback: the result callback that the
 * app's tasks call back with (retcode, retmsg, data).
 */
package com.bluefay.android;

public interface Callback {
	void run(int retcode, String retmsg, Object data);
}

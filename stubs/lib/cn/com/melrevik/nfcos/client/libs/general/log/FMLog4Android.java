/*
 * Replacement of the card vendor's SDK (cn.com.melrevik) Android logger: only the members this app
 * calls. Writes to android.util.Log while the show flag is on (off at first).
 */
package cn.com.melrevik.nfcos.client.libs.general.log;

import android.util.Log;

import cn.com.melrevik.util.log.FMLog;

public class FMLog4Android implements FMLog {

	private boolean showLog = false;

	@Override
	public void debug(String tag, String msg) {
		if (showLog) {
			Log.d(tag, msg);
		}
	}

	@Override
	public void info(String tag, String msg) {
		if (showLog) {
			Log.i(tag, msg);
		}
	}

	@Override
	public void setShowLogFlag(boolean show) {
		showLog = show;
	}
}

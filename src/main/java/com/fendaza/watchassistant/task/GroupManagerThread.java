/*
 * Sends one GET to a caller-supplied URL on a background thread and reports only success or
 * failure to mHandler. RetCode 0 gives 161; a nonzero code, bad JSON or an empty reply gives 162.
 * No reply data is passed on.
 */
package com.fendaza.watchassistant.task;

import android.os.Handler;
import android.util.Log;

import com.fendaza.until.HttpChannel;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupManagerThread extends Thread{
	private static final String TAG = "GroupManagerThread";
	private android.os.Handler mHandler;
	private String mUrl;
	public GroupManagerThread(android.os.Handler handler,String url){
		this.mHandler =handler;
		this.mUrl = url;
	}
	
	public android.os.Handler getmHandler() {
		return mHandler;
	}

	/**
	 * The handler read when run() sends its message is whichever one was set last.
	 */
	public void setmHandler(android.os.Handler mHandler) {
		this.mHandler = mHandler;
	}

	@Override
	public void run() {
		HttpChannel hc = HttpChannel.getInstance();
		String url =mUrl;
		String result = hc.get(url, null);
		Log.d(TAG, "  url:" + url + " res " + result);

		if (result != null && !result.isEmpty()) {
			try {
				JSONObject json = new JSONObject(result);
				if (json.has("RetCode")) {
					int retcode = json.getInt("RetCode");
		           	if (retcode == 0) {
		           		// No obj or arg is attached; the receiver learns only that the call
		           		// succeeded.
		           		mHandler.obtainMessage(161).sendToTarget();
		           	}else{
		           		// A reply with no RetCode key reaches neither branch and sends nothing.
		           		mHandler.obtainMessage(162).sendToTarget();
		           	}
				}
			} catch (JSONException e) {
				Log.d(TAG, "json error,msg:" + e.getMessage());
				mHandler.obtainMessage(162).sendToTarget();
			}
		} else {
			mHandler.obtainMessage(162).sendToTarget();
		}

	
	}
}

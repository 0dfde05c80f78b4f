/*
 * Posts a string to a URL on its own thread and tells a Handler the outcome: message 165 on
 * success and 166 on failure. Unlike the other post threads, it lets the Handler be read and
 * replaced while the thread runs.
 */
package com.fendaza.watchassistant.task;

import android.os.Handler;
import android.util.Log;

import com.bluefay.core.BLHttp;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class ChangeGroupImformationPostThread extends Thread {
	private static final String TAG = "ChangeGroupImformationPostThread";
	private String mPostUrl;
	/**
	 * Volatile so that a Handler set from another thread through setmHandler is seen by run
	 * without extra locking.
	 */
	private volatile Handler mHandler;
	private String mUrl;

	public ChangeGroupImformationPostThread(String url, String postStr,
			Handler mHandler) {
		super();
		this.mHandler = mHandler;
		mUrl = url;
		mPostUrl = postStr;

	}

	public Handler getmHandler() {
		return mHandler;
	}

	public void setmHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}

	@Override
	public void run() {

		// mHandler is read only after postData returns, so a Handler swapped in during the request
		// receives the message; it must be non-null at that point.
		boolean result = postData(mUrl, mPostUrl);
		if (result) {
			mHandler.obtainMessage(165).sendToTarget();
		} else {
			mHandler.obtainMessage(166).sendToTarget();
		}
	}

	public static Boolean postData(String url, String jsonstr) {

		Boolean result = false;
		HttpURLConnection conn = null;
		InputStreamReader in = null;
		try {
			Log.d(TAG, "url:" + url + "  jsonstr:" + jsonstr);
			String res = BLHttp.post1(url, jsonstr);
			if (res != null) {
				JSONObject json = new JSONObject(res);
				Log.d(TAG, "json " + json);
				if (json.has("RetCode")) {
					int Success = json.getInt("RetCode");
					if (Success == 0) {
						result = true;
					} else {
						result = false;
						Log.d(TAG, "retcode:" + Success);
					}
				} else {
					result = false;
				}
			}

		} catch (Exception e) {
			Log.e(TAG, "post error! msg:" + e.getMessage());
			result = false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}

			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

}

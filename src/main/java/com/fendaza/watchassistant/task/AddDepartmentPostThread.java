/*
 * Sends one string to a URL by HTTP POST on its own thread and reports the outcome to a Handler as
 * message 173 on success or 174 otherwise. run calls the static postData and maps its boolean to
 * one of the two codes; postData can also be called directly, and then it runs on the calling
 * thread.
 */
package com.fendaza.watchassistant.task;

import android.os.Handler;
import android.util.Log;

import com.bluefay.core.BLHttp;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class AddDepartmentPostThread extends Thread {
	private static final String TAG = "AddDepartmentPostThread";
	private String mPostUrl;
	private Handler mHandler;
	private String mUrl;

	public AddDepartmentPostThread(String url, String postStr, Handler mHandler) {
		super();
		this.mHandler = mHandler;
		mUrl = url;
		mPostUrl = postStr;

	}

	@Override
	public void run() {
		// postData turns a thrown exception, a null reply, a reply without RetCode and any nonzero
		// RetCode all into false.
		boolean result = postData(mUrl, mPostUrl);
		if (result) {
			// The message carries only its what code; sendToTarget delivers it on the Handler's
			// own thread.
			mHandler.obtainMessage(173)
					.sendToTarget();
		} else {
			mHandler.obtainMessage(174)
					.sendToTarget();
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
					int retcode = json.getInt("RetCode");
					// Only a RetCode of exactly 0 counts as success; for example, RetCode 3 logs
					// "retcode:3" and yields false.
					if (retcode == 0) {
						result = true;
					} else {
						result = false;
						Log.d(TAG, "retcode:" + retcode);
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

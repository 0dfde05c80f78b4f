/*
 * Adds a relative for the bound user by posting caller-supplied data to the server from an
 * AsyncTask, then passes an integer status to a Callback on the UI thread. doInBackground checks
 * the network, builds the URL from User.getBindFFUserId and calls postData. postData maps the
 * reply to codes: 1 for RetCode 0, 8 passed through, 30 for no reply, and 0 for anything else or
 * an exception.
 */
package com.fendaza.watchassistant.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.bluefay.android.Callback;
import com.bluefay.core.BLHttp;
import com.bluefay.core.BLLog;
import com.fendaza.until.PhoneUtils;
import com.fendaza.watchassistant.User;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class AddRelativeTask extends AsyncTask<String, Integer, Integer> {
	private static final String TAG = "AddRelativeTask";
	/**
	 * Each task keeps its own context.
	 */
	private Context mContext;
	private Callback mCallback;

	public AddRelativeTask(Context context, Callback callback) {
		Log.d(TAG,"AddRelativeTask");
		mContext = context;
		mCallback = callback;
	}

	@Override
	protected Integer doInBackground(String... arg0) {
		// Returns 10 without sending when the network is unavailable. This keeps it apart from the
		// codes postData returns.
		if (!PhoneUtils.isNetAvailable(mContext)) {
			return 10;
		}

		// Only the first execute argument is read; calling execute with no arguments throws
		// ArrayIndexOutOfBoundsException here.
		String relativeimfor = arg0[0];
		Log.d(TAG, "relativeimfor:" + relativeimfor);
		String urlstr = "http://wx.server.example/relative.do?method=addrelative&ffuserid="
				+ User.getBindFFUserId(mContext);
		return postData(urlstr, relativeimfor);
	}

	@Override
	protected void onPostExecute(Integer result) {
		BLLog.d("onPostExecute");

		if (mCallback != null) {
			// The result code goes as the first argument, with null data and the callback itself
			// as the other two.
			mCallback.run(result, null, mCallback);
		}
	}
	
	public static Integer postData(String url, String data) {
		Integer result = 0;
		HttpURLConnection conn = null;
		InputStreamReader in = null;
		try {
			String res =BLHttp.post1(url, data);

			if (res != null) {
				Log.d(TAG, "mUrl " + url);
				JSONObject json = new JSONObject(res);
				Log.d(TAG, "json " + json);
				if (json.has("RetCode")) {
					int retcode = json.getInt("RetCode");
					if (retcode == 0) {
						result = 1;
					} else if (retcode == 8) {
						result = retcode;
					} else {
						Log.d(TAG, "retcode==1");
						result = 0;
					}
				} else {
					result = 0;
				}
			} else {
				result = 30;
			}

		} catch (Exception e) {
			Log.e(TAG, "post error! msg:" + e.getMessage());
			result = 0;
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

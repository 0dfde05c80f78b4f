/*
 * Registers this device's push client id for a user with the server, running the GET off the UI
 * thread as an AsyncTask. The constructor appends ffuserid, platform=android and clientid to the
 * given URL. doInBackground returns true only when the reply has RetCode 0. onPostExecute then
 * hands that result and mRetcode to the optional callback on the UI thread.
 */
package com.fendaza.watchassistant.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fendaza.until.HttpChannel;
import com.fendaza.until.PhoneUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PushSubmitClientIdTask extends AsyncTask<Void, Integer, Boolean> {
	private final static String TAG = "PushSubmitClientIdTask";
	private Context mContext = null;
	private PushSubmitClientIdTaskCallback mCallback = null;

	public interface PushSubmitClientIdTaskCallback {
		public void run(boolean res, int retcode);
	}

	private String mUrl;
	/**
	 * Stays 100 unless the server answers RetCode 0. A callback therefore sees 0 only on success
	 * and 100 for every failure, including no network.
	 */
	private int mRetcode = 100;

	public PushSubmitClientIdTask(Context context, String url, long ffuserid,String clientid, PushSubmitClientIdTaskCallback callback) {
		mContext = context;
		mCallback = callback;
		mUrl = url;
		mUrl += "&ffuserid=" + ffuserid;
		mUrl += "&platform=android";
		mUrl += "&clientid=" + clientid;
		Log.d(TAG, "  mUrl " + mUrl);
	}

	@Override
	protected Boolean doInBackground(Void... arg0) {
		if (!PhoneUtils.isNetAvailable(mContext)) {
			return false;
		}
		HttpChannel mHttpchannel = HttpChannel.getInstance();
		String res = mHttpchannel.get(mUrl, null);
		Log.d(TAG, "   res " + res);
		if (res != null) {
			try {
				JSONObject json = new JSONObject(res);
				if (json.has("RetCode")) {
					int retcode = json.getInt("RetCode");
					if (retcode == 0) {
						Log.d(TAG, "retcode==0");
						mRetcode = 0;
						return true;
					}
				}
			} catch (JSONException e) {
				Log.d(TAG, "get json error:" + e.getMessage());
				return false;
			}
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (mCallback != null) {
			mCallback.run(result, mRetcode);
		}
	}
}

/*
 * Posts a new remark text for a relative and reports an integer status to a bluefay Callback.
 * doInBackground builds the target by appending the user id straight onto the URL. It sends the
 * remark as the raw POST body through the static postData, which can also be called directly. The
 * status is 10 for no network, 30 for a null reply, 1 for RetCode 0, and 0 for any other code, a
 * missing code or an exception.
 */
package com.fendaza.watchassistant.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.bluefay.android.Callback;
import com.bluefay.core.BLHttp;
import com.bluefay.core.BLLog;
import com.fendaza.until.PhoneUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class RelativeChangeRemarkTask extends AsyncTask<String, Integer, Integer> {
	private final static String TAG = "RelativeChangeRemarkTask";

	/**
	 * Each task keeps its own context.
	 */
	private Context mContext;
	private String mUrl;
	private Callback mCallback;
	private long mUserid;
	private String mRemarktext;

	public RelativeChangeRemarkTask(Context context, String url,long ffuserid, String remark,Callback callback) {
		Log.d(TAG, "RelativeChangeRemarkTask");
		mContext = context;
		this.mCallback =  callback;
		mRemarktext = remark;
		mUserid = ffuserid;
		mUrl = url;
	}

	@Override
	protected Integer doInBackground(String... arg0) {
		if (!PhoneUtils.isNetAvailable(mContext)) {
			return 10;
		}
		// No separator is added: a URL ending in "...&ffuserid=" with id 42 becomes
		// "...&ffuserid=42", so the caller's URL must end with the parameter name.
		String url = mUrl + mUserid;
		Log.d(TAG, "url:"+url);
		Log.d(TAG, "remark:"+ mRemarktext);
		return postData(url, mRemarktext);
	}

	@Override
	protected void onPostExecute(Integer result) {
		BLLog.d("onPostExecute");
		if (null != mCallback) {
			// The callback gets the status as its first argument and the user id as its third; the
			// second is always null.
			mCallback.run(result, null, mUserid);
		}
	}

	public static Integer postData(String url, String data) {
		boolean hasConnection = false;
		boolean hasInput = false;
		HttpURLConnection conn = null;
		InputStreamReader in = null;
		try {
			String result = BLHttp.post1(url, data);
			if(result == null){
				return 30;
			}else{
				Log.d(TAG, "result " + result);
			}
			JSONObject json = new JSONObject(result);
			Log.d(TAG, "json " + json);
			if (json.has("RetCode")) {
				int retcode = json.getInt("RetCode");
				if (retcode == 0) {
					return 1;
				} else {
					Log.d(TAG, "retcode==1");
					return 0;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "post error! msg:" + e.getMessage());
			return 0;
		} finally {
			// connect 之后才需要 close
			if (hasConnection)
				conn.disconnect();

			if (hasInput)
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return 0;
	}
}

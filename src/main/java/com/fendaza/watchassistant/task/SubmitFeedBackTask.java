/*
 * Sends a feedback text to a caller-supplied URL on a background thread and passes an integer
 * status to a Callback on the UI thread. The constructor appends the user id and an empty
 * textcontent parameter to the URL, while the feedback itself travels as the POST body.
 * doInBackground returns 10 when no network is available, otherwise the code from postData, which
 * onPostExecute forwards along with the user id.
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

public class SubmitFeedBackTask extends AsyncTask<String, Integer, Integer> {
	private static final String TAG = "SubmitFeedBackTask";
	private Context mContext;
	private Callback mCallback;
	private String mUrl;
	private String mFeedBackStr;
	private long mUserid;
	
	public SubmitFeedBackTask(Context context, String url, long userid, String feedbackstr, Callback callback) {
		Log.d(TAG,"SubmitFeedBackTask");
		
		mContext = context;
		mCallback = callback;
		mFeedBackStr = feedbackstr;
		mUserid = userid;
		
		// The given URL must already contain a query string because this appends with '&', e.g.
		// base?method=x becomes base?method=x&ffuserid=42&textcontent=.
		mUrl = url + "&ffuserid=" + mUserid + "&textcontent="; 
	}

	@Override
	protected Integer doInBackground(String... params) {
		if (!PhoneUtils.isNetAvailable(mContext)) {
			return 10;
		} else {
			Integer result;
			String url = mUrl;
			Log.d(TAG, "url:" + url);
			Log.d(TAG, "feedbackstr:" + mFeedBackStr);
			
			result = postData(url, mFeedBackStr);
			return result;
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		BLLog.d("onPostExecute");

		// The callback is optional; its middle argument is always null.
		if (mCallback != null) {
			mCallback.run(result, null, mUserid);
		}
	}
	
	/**
	 * Returns 30 when BLHttp.post1 gives null, 1 for a reply with RetCode 0, and 0 for any other
	 * RetCode, a missing RetCode, or an exception while posting or parsing.
	 */
	public static Integer postData(String url, String data) {
		InputStreamReader in = null;
		boolean isInOpen = false;
		HttpURLConnection conn = null;
		boolean isConnOpen = false;

		try {
			String result = BLHttp.post1(url,data);

			if (result == null) {
				return 30;
			}
			Log.d(TAG, "result " + result);

			JSONObject json = new JSONObject(result);
			Log.d(TAG, "json " + json);
			if (json.has("RetCode")) {
				int retcode = json.getInt("RetCode");
				if (retcode == 0) {//上传成功
					return 1;
				} else {//上传失败
					Log.d(TAG,"retcode==1");
					return 0;
				}
			} else {
				return 0;
			}

		} catch (Exception e) {
			Log.e(TAG,"post error! msg:"+e.getMessage());
		} finally {
			if (isConnOpen) {
				conn.disconnect();
			}

			if (isInOpen) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return 0;
	}
}

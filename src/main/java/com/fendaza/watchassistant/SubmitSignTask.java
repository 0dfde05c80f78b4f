/*
 * Posts a user's signature text to the server and reports a numeric status. doInBackground builds
 * the URL by appending the user id and calls the static postData. postData maps the reply to a
 * code, and onPostExecute passes that code with the user id to the callback. The codes are 10 for
 * no network, 30 for a null reply, 1 for RetCode 0 and 0 for every other outcome.
 */
package com.fendaza.watchassistant;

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

public class SubmitSignTask extends AsyncTask<String, Integer, Integer> {

	private static final String TAG = "SubmitcommentsTask";

	private Context mContext;
	private Callback mCallback;
	private String mUrl;
	private String mSigntext;
	private long mUserid;

	public SubmitSignTask(Context context, String url,
			long ffuserid, String signtext, Callback callback) {
		Log.d(TAG, "SubmitWriteRecordTask");

	
		mContext = context;
		mCallback = callback;
		mSigntext = signtext;
		mUserid = ffuserid;
		mUrl = url;
	}

	@Override
	protected Integer doInBackground(String... params) {
		// Code 10 signals no network, and in that case nothing is sent.
		if (!PhoneUtils.isNetAvailable(mContext)) {
			return 10;
		}

		Integer code;
		String momenttext = mSigntext;
		
		// The id is concatenated straight onto mUrl with no separator, so mUrl must end exactly
		// where the id belongs.
		String urlstr =  mUrl + mUserid;
		Log.d(TAG, "url:" + urlstr);
		Log.d(TAG, "sign:" + mSigntext);
			
		code = postData(urlstr, momenttext);
		
		return code;
	}

	protected void onPostExecute(Integer result) {
		BLLog.d("onPostExecute");
		if (mCallback != null) {
			// Callback gets the status code, null, and the user id as its third argument.
			mCallback.run(result, null, mUserid);
		}
	}

	/**
	 * Static and independent of any task instance, so it can also be called directly with any URL
	 * and body.
	 */
	public static Integer postData(String url, String data) {
		// The 30 is only returned if the reply is null. Every path that reaches the JSON step
		// returns 1 or 0.
		Integer code = 30;
		HttpURLConnection connection = null;
		InputStreamReader in = null;
	try {

      String result = BLHttp.post1(url, data);
    
      if (result == null) {
        return 30;
      }
      Log.d("SubmitcommentsTask", "result " + result);
      JSONObject json = new JSONObject(result);
      Log.d("SubmitcommentsTask", "json " + json);
      if (json.has("RetCode")) {
        int retcode = json.getInt("RetCode");
        // In this reply a RetCode of 0 means success and maps to 1.
        if (0 == retcode) {
          code= 1;
        } else {
          Log.d("SubmitcommentsTask", "retcode==1");
          code= 0;
        }
      } else {
        code= 0;
      }
		}catch (Exception e) {
			Log.e("SubmitcommentsTask", "post error! msg:" + e.getMessage());
			code = 0;
		} finally {
			if (null != connection) {
				connection.disconnect();
			}
			if (null != in) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return code;
	}
}

/*
 * Posts a JSON body to join a company and reports success as a boolean to an
 * AddCompanyPostTaskCallback on the UI thread. The constructor appends the bound user's id to the
 * URL, doInBackground checks the network and calls postData, and onPostExecute forwards the
 * result. Only RetCode 0 in the reply counts as success.
 */
package com.fendaza.watchassistant.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.bluefay.core.BLHttp;
import com.bluefay.core.BLLog;
import com.fendaza.until.PhoneUtils;
import com.fendaza.watchassistant.User;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class JoinCompanyPostTask extends AsyncTask<String,Boolean,Boolean>{
	private static final String TAG = "AddCompanyPostTask";
	private AddCompanyPostTaskCallback mCallback;
	private String mJsonStr;
	private String mUrl;
	private Context mContext;
	
	public interface AddCompanyPostTaskCallback{
		public void run(boolean result);
	}

	public JoinCompanyPostTask(Context context,String url,AddCompanyPostTaskCallback callback,String jsonstr){
		Log.d(TAG, "SubmitDaySportsDataTask");
		// The application context is kept instead of the given one, so the task holds no reference
		// to an Activity while it runs.
		this.mContext = context.getApplicationContext();
		this.mCallback = callback;
		// The user id is read once at construction and appended with "&", so the URL needs an
		// existing query string.
		this.mUrl=url+"&ffuserid="+User.getBindFFUserId(mContext);
		this.mJsonStr = jsonstr;
	}
	@Override
	protected Boolean doInBackground(String... arg0) {
		if (!PhoneUtils.isNetAvailable(mContext)) {
			return false;
		}
		return postData(mUrl,mJsonStr);
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		BLLog.d("onPostExecute");
		if(mCallback != null){
			mCallback.run(result);
		}
	}
	/**
	 * Static, so it can be called without a task. It returns true only for a parsed reply with
	 * RetCode 0, and false for a null reply, a missing RetCode, a nonzero code or any exception.
	 */
	public static Boolean postData(String url,String jsonstr) {
		
		HttpURLConnection conn = null;
		InputStreamReader reader = null;

		try {
			Log.d(TAG, "url:" + url +"  jsonstr:"+jsonstr);
			// BLHttp.post1 sends jsonstr to the URL and returns the reply as a string.
			String result = BLHttp.post1(url, jsonstr);
			if (result != null) {
				JSONObject json = new JSONObject(result);
	            Log.d(TAG, "json "+json);
	            if (json.has("RetCode")) {
					int retcode = json.getInt("RetCode");
					if (retcode == 0) {
						return true;
					}else {
						Log.d(TAG, "retcode:" + retcode);
						return false;
					}
				}
			}
		} catch (Exception e) {
			// Every exception is logged and turned into false, so callers never see a throw from
			// postData.
			Log.e(TAG, "post error! msg:" + e.getMessage());
		} finally {
			if(conn != null){
				conn.disconnect();
			}
			if(reader != null){
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}
}

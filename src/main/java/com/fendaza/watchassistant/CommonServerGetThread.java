/*
 * Background thread that sends one GET and reports the outcome to a Handler as an empty message
 * carrying only a success or failure code. The caller supplies the codes and calls start(); run
 * parses the body as JSON and treats RetCode 0 as success.
 */
package com.fendaza.watchassistant;

import android.os.Handler;
import android.util.Log;

import com.fendaza.until.HttpChannel;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonServerGetThread extends Thread{
	private Handler mHander;
	private String mUrl;
	private int mSucessCode;
	private int mFailedCode; 
	private static final String TAG = "CommonServerGetThread";
	public CommonServerGetThread(String url, Handler handler,int successcode,int failedcode) {
		this.setmUrl(url);
		this.mHander = handler;
		mSucessCode = successcode;
		mFailedCode = failedcode;
	}
	// Success sends 200001, which the home screens handle as COMMONSERVER_OK; failure 200000.
	public CommonServerGetThread(String url, Handler handler) {
		this(url, handler, 200001, 200000);
	}
	@Override
	public void run() {
		HttpChannel httpChannel = HttpChannel.getInstance();
		String res = httpChannel.get(mUrl, null);
		Log.d(TAG, " CommonServerThread url" + mUrl + " res " + res);
		// A missing or empty body counts as failure without any parsing.
		if (res == null || res.isEmpty()) {
			mHander.sendEmptyMessage(mFailedCode);
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(res);
			int retCode;
			if (jsonObject.has("RetCode")){
				retCode = jsonObject.getInt("RetCode");
				if (retCode == 0) {
					Log.d(TAG, "CommonServerThread ok ");
					mHander.sendEmptyMessage(mSucessCode);
				}else {
					mHander.sendEmptyMessage(mFailedCode);
					
				}
			}
		} catch (JSONException e) {
			mHander.sendEmptyMessage(mFailedCode);
			Log.d(TAG, "json error,msg:" + e.getMessage());

		}
	}
	public String getmUrl() {
		return mUrl;
	}
	public void setmUrl(String mUrl) {
		this.mUrl = mUrl;
	}
	
}

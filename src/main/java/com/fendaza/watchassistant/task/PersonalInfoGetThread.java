/*
 * Fetches personal info with one GET on a background thread and passes the result to a Handler.
 * run() posts message 163 with the raw response string as obj when RetCode is 0. It posts 164 for
 * an empty reply, a non-zero code or bad JSON. mHandler is read only at those send points, which
 * come after the request returns.
 */
package com.fendaza.watchassistant.task;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fendaza.until.HttpChannel;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalInfoGetThread extends Thread {
	private final static String TAG = "PersonalInfoGetThread";
	private String mUrl;
	private Handler mHandler;
	
	public PersonalInfoGetThread(String mUrl ,Handler mHandler){
		this.mHandler=mHandler;
		this.mUrl=mUrl;
		
	}
	
	
	public Handler getmHandler() {
		return mHandler;
	}


	public void setmHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}


	@Override
	public void run() {
		HttpChannel mHttpchannel = HttpChannel.getInstance();
		String httpurl =mUrl;
		String res = mHttpchannel.get(httpurl, null);

		Log.d(TAG, "  url:" + httpurl + " res " + res);
		if (res == null || res.isEmpty() == true) {

			mHandler.obtainMessage(164).sendToTarget();
			return;
		}
		try {
			JSONObject json = new JSONObject(res);
			if (json.has("RetCode")) {
				int retcode = json.getInt("RetCode");
				if (retcode == 0) {
					Message msg=new Message();
					msg.what=163;
					// The whole response text is passed rather than the parsed object, so the
					// receiver has to parse it again.
					msg.obj=res;
					mHandler.sendMessage(msg);
				}else {
					mHandler.obtainMessage(164).sendToTarget();
					return;
				}
			}
		} catch (JSONException e) {
			Log.d(TAG, "json error,msg:" + e.getMessage());
			mHandler.obtainMessage(164).sendToTarget();
			return;
		}
		
	}
}

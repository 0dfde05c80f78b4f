/*
 * Asks the server whether a device MAC is bound and reports the answer to mHandler on a background
 * thread. RetCode 0 sends message 152 carrying the bind flag and the user id. A nonzero code sends
 * 153, a JSON error 125 and a null or empty reply 103.
 */
package com.fendaza.watchassistant.task;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fendaza.until.HttpChannel;

import org.json.JSONException;
import org.json.JSONObject;

public class IsBindThread extends Thread {
	private static final String TAG = "IsBindThread";
	private android.os.Handler mHandler;
	private String devicemac;

	public IsBindThread(android.os.Handler handler,String devicemac) {
		this.mHandler = handler;
		this.devicemac=devicemac;
	}

	public android.os.Handler getmHandler() {
		return mHandler;
	}

	public void setmHandler(android.os.Handler mHandler) {
		this.mHandler = mHandler;
	}

	@Override
	public void run() {
		HttpChannel hc = HttpChannel.getInstance();
		String url = "http://api.watchapp.example/wx/app.do?method=isbind&devicemac="+devicemac;
		String result = hc.get(url, null);
		Log.d(TAG, " bind url" + url + " res " + result);

		if (result != null && !result.isEmpty()) {

			try {
				JSONObject json;

				json = new JSONObject(result);

				// This reply uses the lowercase key "retCode". A reply carrying only "RetCode"
				// matches neither branch and sends nothing.
				if (json.has("retCode")) {
					int retcode = json.getInt("retCode");
					if (retcode == 0) {
						// getInt throws if "binded" is absent, which ends in 125.
						int binded = json.getInt("binded");
						// When "userid" is absent, 0 is used, so the receiver gets 0 instead of an
						// error.
						long userid = json.optLong("userid", 0);
						
						Message msg =new Message();
						msg.what=152;
						// arg1 holds the bind flag, and obj holds the user id boxed as a Long.
						msg.arg1 =binded;
						msg.obj =userid;
						mHandler.sendMessage(msg);
					} else {
						mHandler.sendEmptyMessage(153);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				 mHandler.obtainMessage(125).sendToTarget();
			}
		} else {
			mHandler.obtainMessage(103).sendToTarget();
		}

	}
}

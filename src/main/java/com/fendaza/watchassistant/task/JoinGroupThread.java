/*
 * Sends a join-group request on a background thread and reports the outcome to a Handler as a bare
 * message code. The constructor builds the full query URL once, reading the bound user id from the
 * stored user data. run() issues one GET through the shared HttpChannel and maps the reply to a
 * message: 158 for RetCode 0, 160 for RetCode 3, and 159 for any other code, an empty reply or
 * unparsable JSON.
 */
package com.fendaza.watchassistant.task;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.fendaza.until.HttpChannel;
import com.fendaza.watchassistant.User;

import org.json.JSONException;
import org.json.JSONObject;

public class JoinGroupThread extends Thread {

	private static final String TAG = "JoinGroupThread";
	private Context mContext;
	private Handler mHandler;
	
	private String mUrl;

	public JoinGroupThread(Context context, String url, long groupid,String verifycode, Handler handler) {
		mContext = context;
		mUrl = url;
		mUrl += "&ffuserid=" + User.getBindFFUserId(mContext);
		mUrl += "&groupid=" + groupid;
		mUrl += "&validatecode=" + verifycode;
		mHandler = handler;
	}

	@Override
	public void run() {
		HttpChannel mHttpchannel = HttpChannel.getInstance();
		String httpurl = mUrl;
		String res = mHttpchannel.get(httpurl, null);
		Log.d(TAG, "  url:" + httpurl + " res " + res);
		if (res == null || res.isEmpty() == true) {
			mHandler.obtainMessage(159).sendToTarget();
			return;
		}
		try {
			JSONObject json = new JSONObject(res);
			// A reply without RetCode sends no message at all, so the handler hears nothing back.
			if (json.has("RetCode")) {
				int retcode = json.getInt("RetCode");
				if (retcode == 0) {
					mHandler.obtainMessage(158).sendToTarget();
				}else if(retcode == 3){
					mHandler.obtainMessage(160).sendToTarget();
				}
				 else {
					 mHandler.obtainMessage(159).sendToTarget();
				}
			}
		} catch (JSONException e) {
			Log.d(TAG, "json error,msg:" + e.getMessage());
			mHandler.obtainMessage(159).sendToTarget();
			return;
		}

	}

}

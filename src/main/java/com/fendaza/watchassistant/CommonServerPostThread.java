/*
 * Background thread that POSTs a string body and reports to a Handler. Success needs RetCode 0 and
 * a groupId field: the message's what is then the success code and obj is the groupId as a boxed
 * Long.
 */
package com.fendaza.watchassistant;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bluefay.core.BLHttp;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonServerPostThread extends Thread{
		private String mUrl;
		private String mPostData;
		private Handler mHander;
		private int mSucessCode;
		private int mFailedCode;
	
	public CommonServerPostThread(String url,String postdata,Handler handler,int successcode,int failedcode){
		mUrl = url;
		mPostData = postdata;
		mHander = handler;
		mSucessCode = successcode;
		mFailedCode = failedcode;
	}
	@Override
	public void run() {
		// A null result fails at once; an empty string fails through the JSONException below.
		String res = BLHttp.post1(mUrl, mPostData);
		Log.d("CommonServerPostThread", "mUrl:"+mUrl+ " result:"+res);
		if (res == null) {
			mHander.sendEmptyMessage(mFailedCode);
			return;
		}
		try {
			JSONObject json = new JSONObject(res);
			int retcode;
			if (json.has("RetCode")) {
				retcode = json.getInt("RetCode");
				if (retcode == 0) {
					if (json.has("groupId")) {
						long groupId = json.getLong("groupId");
						Message msg = new Message();
						msg.what = mSucessCode ;
						msg.obj = groupId;
						mHander.sendMessage(msg);
					}else {
						mHander.sendEmptyMessage(mFailedCode);
					}
				} else {
					mHander.sendEmptyMessage(mFailedCode);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			mHander.sendEmptyMessage(mFailedCode);
		}
	}
}

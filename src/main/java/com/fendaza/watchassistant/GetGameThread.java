/*
 * Background thread that GETs a URL through the shared HttpChannel and reports the outcome to a
 * Handler under one of three codes chosen by the caller. On success the message carries either the
 * whole response text or only the first entry of its "data" array, depending on mGetArray.
 * mGetArray must be set before start() to take effect. A non-zero RetCode is forwarded as the
 * message object under the failed code. An empty, null or unparsable reply uses the other-failure
 * code with no object.
 */
package com.fendaza.watchassistant;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.fendaza.until.HttpChannel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetGameThread extends Thread {
	private Handler mHandler;
	private String  mUrl;
	private int     mSuccessEventCode;
	private int     mFailedEventCode;
	private int     mOtherFailedEventCode;
	/**
	 * When true, run sends the full JSON text instead of the first array entry.
	 */
	private boolean mGetArray = false;
	
	public GetGameThread(
			Handler handler, 
			Context ctx,
			String url,
			int      sucesseventcode,
			int     failedeventcode,
			int     otherfailedcode){
		mHandler = handler;
		mUrl = url;
		mSuccessEventCode = sucesseventcode;
		mFailedEventCode = failedeventcode;
		mOtherFailedEventCode = otherfailedcode;
	}

	public void run(){
		HttpChannel httpChannel = HttpChannel.getInstance();

		String httpUrl = mUrl;
		String res=httpChannel.get(httpUrl, null);
		Log.d("game"," GetGameThread: url "+ httpUrl +" res "+ res);
		if (res != null && !res.isEmpty()) {
			try{
				JSONObject json = new JSONObject(res);
				if (json.has("RetCode")) {
					int retCode = json.getInt("RetCode");
					if (retCode == 0) {						
						JSONArray array = json.getJSONArray("data");						
						// With RetCode 0 but an empty data array, no message is sent at all.
						if( array != null && array.length() > 0 ){
							if( mGetArray ){
								mHandler.obtainMessage(mSuccessEventCode, res).sendToTarget();
								return;
							}
							JSONObject obj = array.getJSONObject(0);
							// String.valueOf serialises the entry back to JSON text, so the
							// handler receives a String, not a JSONObject.
							String game = String.valueOf(obj);
							mHandler.obtainMessage(mSuccessEventCode, game).sendToTarget();
							return;
						}
					}else{
						mHandler.obtainMessage(mFailedEventCode, retCode).sendToTarget();
						return;
					}
				}
			}catch(JSONException e){
				Log.d("rank"," province rank json error "+e);
				e.printStackTrace();
				// Also reached when "data" is missing or is not an array, because getJSONArray
				// throws instead of returning null.
				mHandler.obtainMessage(mOtherFailedEventCode).sendToTarget();
				return;
			}
		}else{
			mHandler.obtainMessage(mOtherFailedEventCode).sendToTarget();
			return;
		}
		
	}

	public boolean ismGetArray() {
		return mGetArray;
	}

	public void setmGetArray(boolean mGetArray) {
		this.mGetArray = mGetArray;
	}
}

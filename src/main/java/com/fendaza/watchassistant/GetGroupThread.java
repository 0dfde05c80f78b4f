/*
 * Background GET of a group listing through the shared HttpChannel, with the result posted to a
 * Handler under one of three codes supplied by the caller. Both "data" and "companydata" must be
 * present as arrays. If either is missing, getJSONArray throws and the other-failure code is sent
 * with no object. A non-zero RetCode becomes the object of the failed-code message. A null or
 * empty response also maps to the other-failure code.
 */
package com.fendaza.watchassistant;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.fendaza.until.HttpChannel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches mUrl and sends the raw response string on success (RetCode 0, also with both arrays
 * empty: no group left). If RetCode is missing, no message is sent.
 */
public class GetGroupThread extends Thread {
	private Handler mHandler;
	private String  mUrl;
	private int     mSuccessEventCode;
	private int     mFailedEventCode;
	private int     mOtherFailedEventCode;
	
	public GetGroupThread(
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
		Log.d("group"," GetGroupThread: url "+ httpUrl +" res "+ res);
		if (res != null && !res.isEmpty()) {
			try{
				JSONObject json = new JSONObject(res);
				if (json.has("RetCode")) {
					int retCode = json.getInt("RetCode");
					if (retCode == 0) {						
						JSONArray array = json.getJSONArray("data");
						JSONArray company_array = json.getJSONArray("companydata");						
						// One non-empty array is enough: for example, an empty "data" with two
						// entries in "companydata" still takes this branch.
						if( 
								( ( array != null ) && ( array.length() > 0 ) ) || 
								( ( company_array != null ) && ( company_array.length() > 0 ) ) ){
							mHandler.obtainMessage(mSuccessEventCode, res).sendToTarget();
							return;
						}
						// so does an empty list: it replaces the cached one
						mHandler.obtainMessage(mSuccessEventCode, res).sendToTarget();
					}else{
						// retCode is autoboxed to Integer and travels as msg.obj, not as arg1.
						mHandler.obtainMessage(mFailedEventCode, retCode).sendToTarget();
						return;
					}
				}
			}catch(JSONException e){
				Log.d("rank"," province rank json error "+e);
				e.printStackTrace();
				mHandler.obtainMessage(mOtherFailedEventCode).sendToTarget();
				return;
			}
		}else{
			mHandler.obtainMessage(mOtherFailedEventCode).sendToTarget();
			return;
		}
		
	}
}

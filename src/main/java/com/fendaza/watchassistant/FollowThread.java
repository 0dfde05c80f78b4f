/*
 * Background thread that sends one HTTP GET for a follow-style request between two user ids and
 * reports the outcome to a Handler as a bare message code. The request URL is built from a base
 * string plus both ids. mType chooses the code pair: 140 for success and 141 for failure when it
 * is 0, otherwise 142 and 143. An empty or null reply gives 103, and an unparseable reply gives
 * 125.
 */
package com.fendaza.watchassistant;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.fendaza.until.HttpChannel;

import org.json.JSONException;
import org.json.JSONObject;

public class FollowThread extends Thread {
	private Handler mHandler;
	private String mUrl;
	private long mFfuserid;
	private long mTouserid;

	private int mType;
	public FollowThread(Context context,Handler handler,long ffuserid,long touserid,String url,int type){
		mHandler = handler;
		mTouserid = touserid;
		mUrl = url;
		mType = type;
		setmFfuserid(ffuserid);
	}
	private static final String TAG = "FollowThread";
	public Handler getmHandler() {
		return mHandler;
	}

	public void setmHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}
	@Override
	public void run() {
		HttpChannel ch = HttpChannel.getInstance();
		// mUrl is joined as-is, so it must already end where the from-user id value goes: a base
		// ending in "=" with ids 5 and 9 gives "...=5&touserid=9".
		String url = mUrl+mFfuserid+"&touserid="+mTouserid;
		String res = ch.get(url,null);
		Log.d(TAG,"getuserinfo: url"+url+" res "+res);
		if(res != null&&!res.isEmpty()){
			try{
				JSONObject json = new JSONObject(res);
				// A reply without RetCode sends no message at all, so the handler hears nothing
				// for that request.
				if(json.has("RetCode")){
					int retcode = json.getInt("RetCode");
					if(retcode == 0){
						FFUser user = new FFUser();
						if(mType == 0)
							mHandler.obtainMessage(140, user).sendToTarget();
						else
							mHandler.obtainMessage(142,user).sendToTarget();
					}else {
						if(mType == 0){
							mHandler.obtainMessage(141).sendToTarget();
						}else{
							mHandler.obtainMessage(143).sendToTarget();
						}
					}
				}
			}catch(JSONException ex){
				mHandler.obtainMessage(125).sendToTarget();
			}
		}else{
			mHandler.obtainMessage(103).sendToTarget();
		}
	}
	public long getmFfuserid() {
		return mFfuserid;
	}
	public void setmFfuserid(long mFfuserid) {
		this.mFfuserid = mFfuserid;
	}
}

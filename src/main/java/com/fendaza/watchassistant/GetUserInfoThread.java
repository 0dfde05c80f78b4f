/*
 * Loads a user's profile on its own thread and reports back through a Handler using integer
 * message codes. run checks the network, requests the profile for mFfuserid, and on ErrCode 0
 * builds an FFUser and posts it as message 138. The other outcomes post 103, 125 or 139 with no
 * payload. Every post goes through mHandler, so it must be non-null when run executes.
 */
package com.fendaza.watchassistant;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.fendaza.until.HttpChannel;
import com.fendaza.until.PhoneUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUserInfoThread extends Thread{
	
	private Context mContext = null;
	private Handler mHandler = null;
	private long mFfuserid = 0;

	public GetUserInfoThread(final Context context,final Handler handler,final long ffuserid) {
		this.mContext = context;
		this.mHandler = handler;
		this.setmFfuserid(ffuserid);
	}
	
	public Handler getmHandler() {
		return mHandler;
	}

	public void setmHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}

	@Override
	public void run() {
		if (!PhoneUtils.isNetAvailable(mContext)) {
			// Code 103 covers both no network and a null or empty reply.
			mHandler.obtainMessage(103).sendToTarget();
		}else{
			HttpChannel httpChannel = HttpChannel.getInstance();
			String httpUrl = "http://api.watchvendor.example/register.do?method=appgetuserinfo&ffuserid=" + mFfuserid;
			String res = httpChannel.get(httpUrl, null);
			Log.d("login", "getuserinfo: url" + httpUrl + " res " + res);
			if(res != null && !res.isEmpty()){
				try {
					JSONObject json = new JSONObject(res);
					// When ErrCode is absent, no message is posted at all.
					if (json.has("ErrCode")) {
						int RetCode = json.getInt("ErrCode");
						
						if(RetCode == 0){
							
							FFUser ffuser = new FFUser();

							ffuser.id = json.getLong("UserId");
							ffuser.phonenumber = json.getString("PhoneNumber");
							ffuser.nickname = json.getString("Nickname");
							ffuser.sex = json.getInt("Sex");
							ffuser.height = json.getInt("Height");
							ffuser.weight = json.getInt("Weight");
							ffuser.stepsTarget = json.getInt("stepsTarget");
							ffuser.sleepTarget = json.getInt("sleepTarget");
							ffuser.headImgUrl = json.getString("headImgUrl");
							ffuser.healthpoint = json.getInt("healthPoints");
							ffuser.medalcount = json.getInt("medalcount");
							ffuser.province = json.getString("province");
							ffuser.city = json.getString("city");
							ffuser.totalSteps = json.getLong("totalSteps");
							Log.d("login", "json total steps " + ffuser.totalSteps);
							ffuser.level = json.getInt("level");
							ffuser.nextleveldistance = json.getLong("nextleveldistance");
							
							// Message 138 carries the FFUser as obj and is delivered on the
							// handler's own thread.
							mHandler.obtainMessage(138,ffuser).sendToTarget();
						}else{
							mHandler.obtainMessage(139).sendToTarget();
						}
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					// A missing or mistyped profile field lands here and is reported as 125, and
					// the partly filled FFUser is dropped.
					mHandler.obtainMessage(125).sendToTarget();
				}
			}else{
				mHandler.obtainMessage(103).sendToTarget();
			}
		}
	}

	public long getmFfuserid() {
		return mFfuserid;
	}

	public void setmFfuserid(long mFfuserid) {
		this.mFfuserid = mFfuserid;
	}

}

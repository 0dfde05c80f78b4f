/*
 * Uploads activity figures (time, distance, steps, duration and calories) from a TencentSteps
 * record to the given URL as a form-encoded POST. The body joins the bound access token and open
 * id from the stored user data with the record's fields. The handler is told only when the network
 * is down, with message 103. The reply to a sent request is logged and otherwise ignored, so
 * callers get no signal of success or failure.
 */
package com.fendaza.watchassistant.task;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.bluefay.core.BLHttp;
import com.fendaza.until.PhoneUtils;
import com.fendaza.watchassistant.TencentSteps;
import com.fendaza.watchassistant.User;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class PostDataToTencentThread extends Thread {
	private static final String TAG = "PostDataToTencentThread";
	
	private Context mContext;
	private String mUrl;
	private TencentSteps mTencentsteps;
	private Handler mHander;
	
	public PostDataToTencentThread(Context context,String url,TencentSteps tencentsteps,Handler hander){
		mContext=context;
		mUrl=url;
		mHander=hander;
		mTencentsteps=tencentsteps;		
	}
	
	public void run(){
		if (!PhoneUtils.isNetAvailable(mContext)) {
			mHander.obtainMessage(103).sendToTarget();
			return;
		}
		 InputStreamReader in = null;
		 HttpURLConnection conn = null;
		 boolean hasConnection = false;
	        boolean hasInput = false;
		try{
			
			Log.d(TAG, "mUrl "+mUrl);
			// Field values are concatenated without URL encoding, so each appears in the body
			// exactly as its string form.
			String params = "access_token=" + User.getBindTencentToken(mContext) + 
					"&oauth_consumer_key=" + "YOUR_TENCENT_APP_ID" + 
					"&openid=" + User.getBindTencentOpenId(mContext) +
					"&pf=" + "qzone" +
					"&time=" + mTencentsteps.time + 
					"&distance=" + mTencentsteps.distance +
					"&steps=" + mTencentsteps.steps +
					"&duration=" + mTencentsteps.duration +
					"&calories=" + mTencentsteps.calories;
			// the access token is left out of the log
			Log.d(TAG, "params:"+params.substring(params.indexOf("&oauth_consumer_key=") + 1));
			// An exception from the post, or a reply that isn't JSON, ends run() quietly after a
			// log line.
			String result = BLHttp.post1(mUrl, params);
			Log.d(TAG, "result: "+result);
			JSONObject json = new JSONObject(result);
			if (json.has("ret")) {
				int retcode = json.getInt("ret");
				if (retcode != 0) {
					Log.d(TAG, "retcode==1");
				}
			}
			}catch (Exception e) {
				Log.d(TAG, "Json error:" + e.getMessage());
				return;
			}finally {
	            // connect 之后才需要 close
	            if (hasConnection)
	                conn.disconnect();

	            if (hasInput)
	                try {
	                    in.close();
	                } catch (IOException e) {
	                	Log.d(TAG, "Json error:" + e.getMessage());
	                }            
	        }
	}

}

/*
 * Fetches group members with today's step counts on a background thread and posts them to mHandler
 * as FFUser objects, highest steps first. RetCode 0 sends 161 with the list, or with an empty list
 * when "data" is absent. If "data" is present but empty, nothing is sent. Bad JSON, or a null or
 * empty reply, sends 162. A missing or nonzero RetCode sends nothing.
 */
package com.fendaza.watchassistant.task;

import android.os.Handler;
import android.util.Log;

import com.fendaza.until.HttpChannel;
import com.fendaza.watchassistant.FFUser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetGroupRankThread extends Thread {
	private static final String TAG = "GetGroupRankThread";
	private Handler mHandler;

	private String mUrl;


	public GetGroupRankThread(String mUrl, Handler mHandler) {
		super();
		this.mUrl = mUrl;
		this.mHandler = mHandler;
		Log.d(TAG,"rank url:"+mUrl);
	}

	public void run() {
		HttpChannel hc = HttpChannel.getInstance();
		String result = hc.get(mUrl, null);
		Log.d(TAG, " result " + result);

		if (result != null && !result.isEmpty()) {
			try {
				JSONObject json = new JSONObject(result);
				if (json.has("RetCode")) {
					int retcode = json.getInt("RetCode");
		           	if (retcode == 0) {
		           		// The same list object serves both the filled result and the empty one
		           		// sent when the reply has no "data" key.
		           		ArrayList<FFUser> mUserList = new ArrayList<FFUser>();
		           		if(json.has("data")){
		           			JSONArray data_array = json.getJSONArray("data");
		           			// An empty array skips this block and the else below, so that case
		           			// ends run() with no message.
		           			if (data_array != null && data_array.length() >0) {
		           				// Tracks the largest step count placed so far, starting at 0.
		           				long currentid=0;
		           				for(int i=0;i<data_array.length();i++){
		           					JSONObject obj = (JSONObject) data_array.get(i);
		           		         	String headImgUrl  = obj.getString("headImgUrl");
		           		         	String nickname = obj.getString("nickname");
		           		         	int steps = obj.getInt("steps");
		           		         	int level = obj.getInt("level");
		           		         	int admin = obj.getInt("admin");
		           		         	
		           		         	FFUser mFFuser = new FFUser();
		           		         	mFFuser.headImgUrl = headImgUrl;
		           		         	mFFuser.nickname = nickname;
		           		         	mFFuser.todaySteps = steps;
		           		         	mFFuser.level = level;
		           		         	mFFuser.admin = admin;

			           		        // keep the list sorted by steps, highest first
			           		        if(currentid >mFFuser.todaySteps){
			           		        	  // Used for members below the current maximum. The scan
			           		        	  // inserts before the first member with fewer steps or
			           		        	  // appends after the last. Example: [700,200] plus 200
			           		        	  // gives j=0 no, j=1 no but last, so append to give
			           		        	  // [700,200,200].
			           		        	  for(int j=0; j<mUserList.size();j++){
				           		        	  FFUser mFFuseritem =mUserList.get(j); 
					            		      if(mFFuser.todaySteps>mFFuseritem.todaySteps){
					            		        	 mUserList.add(j, mFFuser);
					            		        	 break;	
					            		      }else if(j==mUserList.size()-1){
					            		    	  	 mUserList.add(mFFuser);
					            		    	  	 break;
					            		      } 
			           		        	  } 
			           		         }else{
			           		        	// Equal or higher counts go to the front, so the first
			           		        	// member read is always placed at index 0.
			           		        	currentid =mFFuser.todaySteps;
				        		        mUserList.add(0, mFFuser); 
			           		         }
		           	 		   }
		           		      // Returning here prevents falling through to any further send for
		           		      // this reply.
		           		      mHandler.obtainMessage(161,mUserList).sendToTarget();
		           		      return;
			           	  }
		           		}else{
		           			// An absent "data" key is treated as an empty group, not as an error.
		           			mHandler.obtainMessage(161,mUserList).sendToTarget();
		           		}
		           }
				}
			} catch (JSONException e) {
				Log.d(TAG, "get json error,msg:" + e.getMessage());
				// Any parse failure or missing field in any member discards the whole result.
				mHandler.obtainMessage(162).sendToTarget();
			}
		}else {
			mHandler.obtainMessage(162).sendToTarget();
		}
	}
}

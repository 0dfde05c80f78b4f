/*
 * Sends a GET to the given URL on its own thread and turns the JSON reply into FFUser objects,
 * which reach the caller as the obj of a message on mHandler. The caller builds the full URL,
 * creates the thread and starts it; run() is the only work done. Results go back only through the
 * Handler, so the list is handed off once sent and never touched again by this thread.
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

/**
 * Fetches a department's members on a background thread and posts them to mHandler, sorted by
 * today's steps, highest first. Sends 161 with the list (empty for a department with no members),
 * or 168 on an empty response or bad JSON. A missing or nonzero RetCode posts nothing.
 */
public class GetDepartmentMemberThread extends Thread {
	private static final String TAG = "GetDepartmentMemberThread";
	/**
	 * Target for every result message; it decides which thread handles the list, since run()
	 * itself executes off that thread.
	 */
	private Handler mHandler;

	private String mUrl;

	public GetDepartmentMemberThread(String mUrl, Handler mHandler) {
		super();
		this.mUrl = mUrl;
		this.mHandler = mHandler;
		Log.d(TAG,"GetDepartmentMemberThread mUrl:"+mUrl);
	}

	public void run() {
		HttpChannel hc = HttpChannel.getInstance();
		// The null second argument means no extra request data. A null or empty reply is treated
		// the same as a failure (168).
		String result = hc.get(mUrl, null);
		Log.d(TAG, "mUrl :" + mUrl + " result " + result);
		if (result != null && !result.isEmpty())
		{
			try {
				JSONObject json =new JSONObject(result);
				if(json.has("RetCode")){
					int retcode = json.getInt("RetCode");
					if(retcode == 0){
						// Created before the array is read so an empty "data" array still yields
						// an empty list at the 161 below. A missing "data" key throws instead and
						// ends in 168.
						ArrayList<FFUser> mUserList = new ArrayList<FFUser>();
						JSONArray jsonArray = json.getJSONArray("data");
						if(jsonArray != null && jsonArray.length()>0){
							// Highest step count inserted so far. It starts at 0, so a first
							// member with 0 or more steps always goes to the front.
							long currentid =0;
							for (int i=0; i< jsonArray.length();i++){
								JSONObject obj = (JSONObject) jsonArray.get(i);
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
	           		        	  // A member below the current maximum is placed before the first
	           		        	  // entry with fewer steps, or appended if none. Ties go after the
	           		        	  // existing equal entries. Example with steps 500, 800, 300, 600:
	           		        	  // [500], then [800,500], then 300 is appended to give
	           		        	  // [800,500,300], then 600 is inserted at index 1 to give
	           		        	  // [800,600,500,300].
	           		        	  for(int j=0; j<mUserList.size();j++){
		           		        	  FFUser mFFuseritem =mUserList.get(j); 
			            		      if(mFFuser.todaySteps>mFFuseritem.todaySteps)
			            		       {
			            		        	 mUserList.add(j, mFFuser);
			            		        	 break;	
			            		       } else if(j==mUserList.size()-1){
			            		    	  	 mUserList.add(mFFuser);
			            		    	  	 break;
			            		       } 
	           		        	  } 
	           		         }else{
	           		        	// Steps equal to or above the maximum so far go straight to the
	           		        	// front, and the maximum is raised to match.
	           		        	currentid =mFFuser.todaySteps;
		        		        mUserList.add(0, mFFuser); 
	           		         }
	           		         
 
	           	 		   }
	           		      mHandler.obtainMessage(161,mUserList).sendToTarget();
	           		      // Returning here keeps the empty-list send below from firing a second
	           		      // message for the same request.
	           		      return;
		           	    }
						mHandler.obtainMessage(161,mUserList).sendToTarget();
					}
				}
			} catch (JSONException e) {
				Log.d(TAG, "get json error,msg:" + e.getMessage());
				// Any missing key or wrong type in any member ends the whole request here, and no
				// partial list is sent.
				mHandler.obtainMessage(168).sendToTarget();
			}
		}else {
			mHandler.obtainMessage(168).sendToTarget();
		}
	}
}

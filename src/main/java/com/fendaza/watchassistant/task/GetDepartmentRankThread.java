/*
 * Requests department step totals for one group and returns them to mHandler as a list of
 * Department objects, highest steps first. On RetCode 0 with a non-empty "data" array it sends 167
 * with the list. A reply with JSON errors or a null or empty body sends 168. A missing or nonzero
 * RetCode, or an empty array, sends nothing, so the caller gets no message in those cases.
 */
package com.fendaza.watchassistant.task;

import android.os.Handler;
import android.util.Log;

import com.fendaza.model.Department;
import com.fendaza.until.HttpChannel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDepartmentRankThread extends Thread {
	private static final String TAG = "GetDepartmentRankThread";
	private Handler mHandler;
	private String mUrl;
	/**
	 * Copied onto every Department built in run(), because the reply items do not carry a group
	 * id.
	 */
	private long mGroupid=0;
	public GetDepartmentRankThread(String mUrl, long groupid,Handler mHandler) {
		super();
		this.mUrl = mUrl;
		this.mHandler = mHandler;
		this.mGroupid =groupid;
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
		           		// Throws JSONException, and so sends 168, when the "data" key is absent.
		           		JSONArray jsonArray = json.getJSONArray("data");
	           			if (jsonArray != null && jsonArray.length() >0) {
	           				ArrayList<Department> departmentList = new ArrayList<Department>();
	           				// Largest step total inserted so far; it decides between the
	           				// front-insert branch and the scan branch below.
	           				int currentid=0;
	           				for(int i=0;i<jsonArray.length();i++){
	           					JSONObject obj = (JSONObject) jsonArray.get(i);
	           		         	long id  = obj.getLong("id");
	           		         	String departmentName = obj.getString("departmentName");
	           		         	int userCount = obj.getInt("userCount");
	           		         	int steps = obj.getInt("steps");
	           		         	
	           		         	Department mDepartment = new Department();
	           		         	mDepartment.id = id;
	           		         	// Each department is stamped with the group id from the
	           		         	// constructor, not with any value from the reply.
	           		         	mDepartment.groupId = mGroupid;
	           		         	mDepartment.departmentName = departmentName;
	           		         	mDepartment.userCount = userCount;
	           		         	mDepartment.steps = steps;

		           		        // keep the list sorted by steps, highest first
		           		        if(currentid >mDepartment.steps){
		           		        	  // Scans for the first department with fewer steps and
		           		        	  // inserts before it, or appends at the end. Example: with
		           		        	  // [900,400] and a new total of 600, j=0 fails (600 is not
		           		        	  // above 900), j=1 succeeds, and the result is [900,600,400].
		           		        	  for(int j=0; j<departmentList.size();j++){
			           		        	  Department mDepartmentitem =departmentList.get(j); 
				            		      if(mDepartment.steps > mDepartmentitem.steps)
				            		       {
				            		        	 departmentList.add(j, mDepartment);
				            		        	 break;	
				            		       } else if(j==departmentList.size()-1){
				            		    	  	 departmentList.add(mDepartment);
				            		    	  	 break;
				            		       } 
		           		        	  } 
		           		         }else{
		           		        	// A total equal to or above the running maximum becomes the
		           		        	// new head. That is why an initial maximum of 0 suffices for
		           		        	// non-negative totals.
		           		        	currentid =mDepartment.steps;
			        		        departmentList.add(0, mDepartment); 
		           		         }
	           	 		   }
	           		      // 167 is the only success code this class sends.
	           		      mHandler.obtainMessage(167,departmentList).sendToTarget();
	           		      return;
		           	   }
		           }
				}
			} catch (JSONException e) {
				Log.d(TAG, "get json error,msg:" + e.getMessage());
				// The same 168 is used for bad JSON and for an empty reply, so the receiver cannot
				// tell them apart.
				mHandler.obtainMessage(168).sendToTarget();
			}
		}else {
			mHandler.obtainMessage(168).sendToTarget();
		}
	}
}

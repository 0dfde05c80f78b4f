/*
 * Loads the list of departments for a group on a background thread and reports the result through
 * mHandler. The bound user's id and the group id are appended to the URL when the thread is
 * constructed. RetCode 0 sends 161, and any other RetCode, bad JSON or a null or empty reply sends
 * 162. A reply without RetCode sends nothing.
 */
package com.fendaza.watchassistant.task;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.fendaza.model.Department;
import com.fendaza.until.HttpChannel;
import com.fendaza.watchassistant.User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDepartmentThread extends Thread {
	private static final String TAG = "GetDepartmentThread";
	private Handler mHandler;
	private Context mContext;
	private String mUrl;

	public GetDepartmentThread(Context context, String mUrl, long groupid,Handler mHandler) {
		super();
		this.mContext = context;
		// Query parameters are appended with "&", so the URL passed in must already contain a "?"
		// query. The bound user id is read here, at construction time, not when run() executes.
		this.mUrl = mUrl+"&ffuserid="+User.getBindFFUserId(mContext)+"&groupid="+groupid;
		this.mHandler = mHandler;
	}

	public void run() {
		HttpChannel hc = HttpChannel.getInstance();
		String url = mUrl;
		String result = hc.get(url, null);
		Log.d(TAG, "  url:" + url + " res " + result);

		if (result != null && !result.isEmpty()) {
			try {
				JSONObject json = new JSONObject(result);
				if (json.has("RetCode")) {
					int retcode = json.getInt("RetCode");
					if (retcode == 0) {
						// Stays null when "data" is missing or empty, so the 161 message can carry
						// null instead of a list and receivers must check for it.
						ArrayList<Department> departmentList = null;
						if(json.has("data")){
							JSONArray data_array = json.getJSONArray("data");
	           				if (data_array != null && data_array.length() > 0) {
	           					departmentList = new ArrayList<Department>();
	           					for(int i=0;i<data_array.length();i++){
			           				JSONObject data_item = data_array.getJSONObject(i);
			           				Department department = new Department();
			           				department.id = data_item.getLong("id");
			           				department.departmentName = data_item.getString("departmentName");
			           				// The department's groupId is taken from the item's
			           				// "companyId" field.
			           				department.groupId = data_item.getLong("companyId");
			           				departmentList.add(department);
		           				}
	           				}
						}
						// Departments keep the server's order; no sorting is done here.
						mHandler.obtainMessage(161,departmentList).sendToTarget();
	           		}else if (retcode == 3) {
	           			mHandler.obtainMessage(162).sendToTarget();
					} else {
						mHandler.obtainMessage(162).sendToTarget();
					}
				}
			} catch (JSONException e) {
				Log.d(TAG, "json error,msg:" + e.getMessage());
				mHandler.obtainMessage(162).sendToTarget();
			}
		} else {
			mHandler.obtainMessage(162).sendToTarget();
		}

	}
}

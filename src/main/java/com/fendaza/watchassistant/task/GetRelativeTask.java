/*
 * Loads the relatives linked to a user on an AsyncTask and delivers them to a
 * GetRelativeTaskCallback on the UI thread. doInBackground fills mRelativeList and returns whether
 * the request succeeded, and onPostExecute passes both to the callback. Success requires a
 * network, a non-null reply and RetCode 0.
 */
package com.fendaza.watchassistant.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fendaza.until.HttpChannel;
import com.fendaza.until.PhoneUtils;
import com.fendaza.watchassistant.Relative;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetRelativeTask extends AsyncTask<Void, Integer, Boolean> {
	private final static String TAG = "GetRelativeTask";
	/**
	 * Created in the constructor and filled from the background thread. The same instance is
	 * passed to the callback whether the result is true or false.
	 */
	private ArrayList<Relative> mRelativeList;
	private GetRelativeTaskCallback mCallback;
	private Context mContext;
	private String mUrl;
	

	/**
	 * Receives the success flag together with the list. On failure the list can be empty, or can
	 * hold the entries parsed before an error.
	 */
	public interface GetRelativeTaskCallback{
		public void run(boolean result,ArrayList<Relative> relativeList);
	}
	
	public GetRelativeTask(Context context,String url,long ff_user_id, GetRelativeTaskCallback callback){
		super();
		
		this.mContext = context;
		this.mCallback = callback;
		this.mRelativeList = new ArrayList<Relative>();
		
		this.mUrl = url;
		// The user id is appended with "&", so the URL passed in must already carry a query
		// string.
		this.mUrl = mUrl+"&ffuserid="+ff_user_id;
		Log.d(TAG, "  mUrl " + mUrl);
	}
	@Override
	protected Boolean doInBackground(Void... params) {
		// Returns false without any request when PhoneUtils reports no network.
		if (!PhoneUtils.isNetAvailable(mContext)) {
			return false;
		}
		HttpChannel hc = HttpChannel.getInstance();
		String result = hc.get(mUrl, null);
		Log.d(TAG, "   res " + result);
		// An empty string passes this check but then fails JSON parsing, which returns false
		// through the catch.
		if (result != null) {
			try {
				
				JSONObject json = new JSONObject(result);
				if (json.has("RetCode")) {
					
					int retcode = json.getInt("RetCode");
					if(retcode == 0){
						
						Log.d(TAG, "retcode==0");
						// Most keys in this reply are capitalised ("RelativeId", "Nickname" and so
						// on), but the image key is "headImgUrl". A missing "relatives" key throws
						// and returns false.
						JSONArray relativeArray = json.getJSONArray("relatives");
						for (int i = 0; i < relativeArray.length(); i++) {
							JSONObject relativeItem = relativeArray
									.getJSONObject(i);
							
							Relative relative = new Relative();
							
							relative.relativeId = relativeItem.getLong("RelativeId");
							relative.userId = relativeItem.getLong("UserId");
							relative.headImagUrl = relativeItem.getString("headImgUrl");
							relative.nickName = relativeItem.getString("Nickname");
							relative.remark = relativeItem.getString("Remark");
							relative.updateTime = relativeItem.getLong("UpdateTime");
							relative.todaySteps = relativeItem.getInt("TodaySteps");
							relative.sleepTime = relativeItem.getInt("SleepTime");
							
							
							mRelativeList.add(relative);
						}
						return true;
					}
				}
				
			} catch (JSONException e) {
				Log.d(TAG, "get json error:" + e.getMessage());
				// Relatives already added before the failing item stay in mRelativeList and reach
				// the callback with false.
				return false;
			}
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if(mCallback != null){
			// Runs on the UI thread after doInBackground. With no callback set, the result is
			// dropped.
			mCallback.run(result,mRelativeList);
		}
	}

}

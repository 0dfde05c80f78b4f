/*
 * Downloads step records for a device between two search times, storing each record not already
 * present locally, along with step picture URLs. The two constructors differ only in whether a
 * downloadlimit parameter is appended. doInBackground counts the records it adds and reads the
 * server's SyncTime, and onPostExecute reports the result, the count and the sync time to the
 * callback.
 */
package com.fendaza.watchassistant;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fendaza.until.HttpChannel;
import com.fendaza.until.PhoneUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadStepTask extends AsyncTask<Void, Integer, Boolean> {
	private static final String TAG = "DownloadStepTask"; 
	private Context mContext;
	private String mUrl;
	/**
	 * Counts only the records added in this run; skipped ones are not counted.
	 */
	private int mRecords = 0;
	private long mSyncTime = 0;
	private DownloadCallback mCallback;
	private String mac;
	public interface DownloadCallback{
		public void run(boolean ret,int records,long synctime);
	}
	
	
	/**
	 * Example: start 100, end 200, limit 50 appends
	 * "&startSearchTime=100&endSearchTime=200&downloadlimit=50" to url, which must already hold a
	 * query string.
	 */
	public DownloadStepTask(Context context,String mac,String url, long start, long end,
			int limit,DownloadCallback callback) {
		this.mac = mac;
		mContext = context;
		mCallback = callback;
		mUrl = url;
		mUrl = mUrl + "&startSearchTime="+ start;
		mUrl = mUrl + "&endSearchTime="+ end;
		mUrl = mUrl + "&downloadlimit="+ limit;
	}
	
	public DownloadStepTask(Context context,String mac,String url, long start, long end,DownloadCallback callback) {
		this.mac = mac;
		mContext = context;
		mCallback = callback;
		mUrl = url;
		mUrl = mUrl + "&startSearchTime="+ start;
		mUrl = mUrl + "&endSearchTime="+ end;
	}

	protected Boolean doInBackground(Void... params) {
		HttpChannel httpChannel;
		String res;
		Boolean ret = true;
		if (PhoneUtils.isNetAvailable(mContext) == false) {
			ret = false;
		} else {
			httpChannel = HttpChannel.getInstance();
			Log.d(TAG, " download mUrl " + mUrl);
			res = httpChannel.get(mUrl, null);
			Log.d(TAG, " download step res " + res);
			if (res != null) {
			 try{	
				JSONObject json = new JSONObject(res);
				if (json.has("RetCode")) {
					int retcode = json.getInt("RetCode");
					// Unlike the moment and comment tasks, success here is RetCode 1; any other
					// code gives false with no records.
					if (retcode == 1){
						Log.d(TAG,"retcode==1");
						// The pic array is read only when data is present, and a reply with data
						// but no pic throws, giving false before any step record is stored.
						if (json.has("data")) {
							JSONArray picarray = json.getJSONArray("pic");
							JSONObject picitme;
							Log.d(TAG,"picarray length:"+picarray.length());
							for (int j =0; j < picarray.length();j++){
								picitme = picarray.getJSONObject(j);
								long steppic_starttime = picitme.getLong("startTime");
								Log.d(TAG,"steppic_starttime:"+steppic_starttime);
								String steppic_url = picitme.getString("picUrl");
								Log.d(TAG,"addUserStepPicture");
								// Pictures are saved under the id User.getBindFFUserId returns,
								// not an id passed to this task.
								StepFacade.addUserStepPicture(mContext, mac, 
										steppic_starttime, User.getBindFFUserId(mContext), steppic_url);
							}
							JSONArray array = json.getJSONArray("data");
							Log.d(TAG,"array size " + array.length());
							for (int i = 0; i < array.length(); i ++) {
								JSONObject item = array.getJSONObject(i);								
								long start_time = item.getLong("startTime");
								long end_time = item.getLong("endTime");
								long serverId= item.getLong("serverId");
								int stepType = item.getInt("stepType");
								int steps = item.getInt("steps");								
								// Records for which checkStepExist reports a match on start and
								// end time are skipped, so only new ones raise mRecords.
								if(!StepFacade.checkStepExist(mContext, start_time, end_time)){
									mRecords++;
									StepFacade.addServerStep(mContext,mac,
											start_time, end_time, stepType, steps,serverId);
								}
								
							}
						}
						// SyncTime is read even when data is absent; if it is missing, the
						// exception makes the result false although records may already be stored.
						mSyncTime=json.getLong("SyncTime");
					}
					else{
						Log.d(TAG,"retcode==0");
						ret=false;
					}
				}
			}	catch (JSONException e) {
					e.printStackTrace();
					ret = false;
				}
			} else {
				ret = false;
			}
		}
		return ret;
	}

	protected void onPostExecute(Boolean result) {
		if (mCallback != null)
			mCallback.run(result, mRecords, mSyncTime);
	}
}

/*
 * Fetches a relative's step and sleep records between two tags with one GET in an AsyncTask. The
 * constructor appends ffuserid, begintag and endtag to the URL. On RetCode 0, doInBackground turns
 * each item of the data array into a RelativeData, keeping the server order, and returns true.
 * onPostExecute passes the result and the list to the optional callback.
 */
package com.fendaza.watchassistant.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fendaza.until.HttpChannel;
import com.fendaza.until.PhoneUtils;
import com.fendaza.watchassistant.RelativeData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RelativeGetUserDataTask extends AsyncTask<Void, Integer, Boolean> {
	private final static String TAG = "RelativeGetUserDataTask";
	private Context mContext = null;
	private RelativeGetUserDataTaskCallback mCallback = null;

	public interface RelativeGetUserDataTaskCallback {
		public void run(boolean res,ArrayList<RelativeData> relativeDataList);
	}
	
	private String mUrl;
	/**
	 * Handed to the callback whatever the result. After a JSON error partway through the array, it
	 * keeps the records parsed so far.
	 */
	private ArrayList<RelativeData> mRelativeDataList;
	private long mSyncTime = 0;

	public RelativeGetUserDataTask(Context context, String url,long ff_user_id,
			long begintag, long endtag, RelativeGetUserDataTaskCallback callback) {
		mContext = context;
		mCallback = callback;
		mUrl = url;
		mSyncTime = 0;
		mRelativeDataList = new ArrayList<RelativeData>();
		mUrl += "&ffuserid=" + ff_user_id;
		mUrl += "&begintag=" + begintag;
		mUrl += "&endtag=" + endtag;
		Log.d(TAG, "  mUrl " + mUrl);
	}

	@Override
	protected Boolean doInBackground(Void... arg0) {
		if (!PhoneUtils.isNetAvailable(mContext)) {
			return false;
		}
		HttpChannel mHttpchannel = HttpChannel.getInstance();
		String res = mHttpchannel.get(mUrl, null);
		Log.d(TAG, "   res " + res);
		if (res != null) {
			try {
				JSONObject json = new JSONObject(res);
				if (json.has("RetCode")) {
					int retcode = json.getInt("RetCode");
					if (retcode == 0) {
						Log.d(TAG, "retcode==0");
						JSONArray dataArray = json.getJSONArray("data");
						// Every item must carry all five keys; a missing one throws, skips the
						// rest of the array and makes the result false.
						for (int i = 0; i < dataArray.length(); i++) {
							JSONObject dataitem = dataArray.getJSONObject(i);
							RelativeData relativedata = new RelativeData();
							relativedata.TimeTag = dataitem.getLong("TimeTag");
							relativedata.Steps = dataitem.getInt("Steps");
							relativedata.SleepEnd = dataitem.getInt("SleepEnd");
							relativedata.SleepBegin = dataitem.getInt("SleepBegin");
							relativedata.LightSleep = dataitem.getInt("LightSleep");
							// Appended in reply order, unlike the message task, which inserts each
							// item at the front.
							mRelativeDataList.add(relativedata);							
						}
						return true;
					}
				}
			} catch (JSONException e) {
				Log.d(TAG, "get json error:" + e.getMessage());
				return false;
			}
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (mCallback != null) {
			mCallback.run(result, mRelativeDataList);
		}
	}
}

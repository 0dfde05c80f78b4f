/*
 * Fetches step records and step pictures for one device over a time range, stores them through
 * StepFacade and reports to a callback. The constructors append the search window, and optionally
 * a download limit, to the URL. doInBackground issues a GET through HttpChannel, saves each
 * picture, then saves each step record not already stored, counting them and reading SyncTime.
 * onPostExecute passes success, that count and the sync time to the callback.
 */
package com.fendaza.watchassistant.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fendaza.until.HttpChannel;
import com.fendaza.until.PhoneUtils;
import com.fendaza.watchassistant.StepFacade;
import com.fendaza.watchassistant.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下载指定时间段内的所有计步
 * 
 */
public class DownloadAllStepTask extends
		AsyncTask<Void, Integer, Boolean> {
	private static final String TAG = "DownloadAllStepTask";
	private Context mContext;
	private DownloadAllStepTaskCallback mCallback;
	private String mUrl;
	private String mac;
	/**
	 * Counts only records newly saved in this run, and the count is kept even if parsing fails
	 * later, so the callback can get a nonzero count with false.
	 */
	private int mRecords = 0;
	/**
	 * Stays 0 unless a reply with RetCode 1 also holds SyncTime.
	 */
	private long mSyncTime = 0;

	public DownloadAllStepTask(Context context,
			String umac, String url, long StartSearchTime,
			long EndSearchTime, int downloadlimit,
			DownloadAllStepTaskCallback callback) {
		mac = umac;
		mContext = context;
		mCallback = callback;
		mUrl = url;
		mUrl += "&startSearchTime=" + StartSearchTime;
		mUrl += "&endSearchTime=" + EndSearchTime;
		mUrl += "&downloadlimit=" + downloadlimit;

	}

	/**
	 * Same as the other constructor, but sends no downloadlimit parameter.
	 */
	public DownloadAllStepTask(Context context,
			String umac, String url, long StartSearchTime,
			long EndSearchTime, DownloadAllStepTaskCallback callback) {
		mac = umac;
		mContext = context;
		mCallback = callback;
		mUrl = url;
		mUrl += "&startSearchTime=" + StartSearchTime;
		mUrl += "&endSearchTime=" + EndSearchTime;

	}

	@Override
	protected Boolean doInBackground(Void... arg0) {
		if (!PhoneUtils.isNetAvailable(mContext)) {
			return false;
		}

		HttpChannel httpChannel = HttpChannel.getInstance();
		Log.d(TAG, " download mUrl "+mUrl);
		Boolean result = false;
		String res = httpChannel.get(mUrl, null);

		Log.d(TAG, " download step res " + res);
		if (res != null) {
			try {
				JSONObject json = new JSONObject(res);

				// A reply without RetCode skips all parsing and still returns true, with 0 records
				// and sync time 0.
				if (json.has("RetCode")) {
					int retcode = json.getInt("RetCode");
					// Here success is RetCode 1, not 0; any other code returns false at once.
					if (retcode == 1) {
						Log.d(TAG, "retcode==1");
						if (json.has("data")) {
							// Pictures are read only when "data" exists, and a missing "pic" array
							// throws JSONException, giving false before any step is saved.
							JSONArray picarray = json.getJSONArray("pic");
							Log.d(TAG, "picarray length:" + picarray.length());
							for (int j = 0; j < picarray.length(); j++) {
								JSONObject picitme = picarray.getJSONObject(j);
								long steppic_starttime = picitme
										.getLong("startTime");
								Log.d(TAG, "steppic_starttime:"+steppic_starttime);
								String steppic_url = picitme
										.getString("picUrl");
								Log.d(TAG, "addUserStepPicture");
								
								StepFacade.addUserStepPicture(mContext, mac,
										steppic_starttime,
										User.getBindFFUserId(mContext),
										steppic_url);

							}
							JSONArray array = json.getJSONArray("data");
							Log.d(TAG, "array size " + array.length());
							for (int i = 0; i < array.length(); i++) {
								JSONObject item = array.getJSONObject(i);
								long start_time = item.getLong("startTime");
								long end_time = item.getLong("endTime");
								long serverId = item.getLong("serverId");
								int stepType = item.getInt("stepType");
								int steps = item.getInt("steps");
								// Items that checkStepExist reports as present are skipped and not
								// counted; for example, three items of which one exists give
								// mRecords 2.
								if (StepFacade.checkStepExist(mContext,
										start_time, end_time)) {
									// ceck duplicate
								} else {
									mRecords++;
									StepFacade.addServerStep(mContext,
											mac, start_time, end_time, stepType,
											steps, serverId); // 保存改计步数据
								}
							}
						}
						// If SyncTime is missing, getLong throws after the steps are saved, so the
						// task returns false even though the rows were written.
						mSyncTime = json.getLong("SyncTime");
					} else {
						Log.d(TAG, "retcode==0");
						return false;
					}
				}
				result = true;

			} catch (JSONException e) {
				e.printStackTrace();
				result = false;
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (mCallback != null) {
			mCallback.run(result, mRecords, mSyncTime);
		}
	}

	public interface DownloadAllStepTaskCallback {
		public void run(boolean r, int records, long synctime);
	}
}

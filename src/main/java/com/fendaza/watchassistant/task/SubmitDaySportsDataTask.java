/*
 * Uploads daily activity summaries, each merged with that day's sleep totals, to a fixed
 * day-summary endpoint addressed by the bound device MAC and user id. doInBackground returns false
 * when there is no network or no bound MAC. Otherwise, under the class lock, it copies this task's
 * context and lists into the static fields and calls the static postData, which builds one JSON
 * object per sports day, posts them and checks RetCode. RetCode 0 saves the upload time, the first
 * day's steps and the first day's whole sleep through User. The callback receives the result and
 * this task's sports list on the UI thread.
 */
package com.fendaza.watchassistant.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.bluefay.core.BLHttp;
import com.bluefay.core.BLLog;
import com.fendaza.model.DaySportsData;
import com.fendaza.model.Daysleepdata;
import com.fendaza.until.LogUtil;
import com.fendaza.until.PhoneUtils;
import com.fendaza.until.Utils;
import com.fendaza.watchassistant.User;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubmitDaySportsDataTask extends AsyncTask<String, Boolean, Boolean> {
	private static final String TAG = "SubmitDaySportsDataTask";
	/**
	 * Static state read by postData. It is set in the constructor and set again from mTaskContext
	 * inside the lock, so each post uses the context of the task that holds the lock.
	 */
	private static Context mContext = null;
	private static List<DaySportsData> mDaySportsDataList = null;
	private static List<Daysleepdata> mDaysleepdataList = null;
	private SubmitDaySportsDataTaskCallback mCallback;
	/**
	 * Final per-task copies of the constructor arguments, written back into the static fields
	 * under the lock before each post.
	 */
	private final Context mTaskContext;
	private final List<DaySportsData> mTaskDaySportsDataList;
	private final List<Daysleepdata> mTaskDaysleepdataList;

	private static long last_upload_time = 0;
	/**
	 * Values taken from the first element of the sports list during serialization; User receives
	 * them only after a successful post.
	 */
	private static int mLastUploadStep = 0;
	private static double mLastSleepHour = 0;
	public SubmitDaySportsDataTask(final Context context, final SubmitDaySportsDataTaskCallback callback, final List<DaySportsData> daysportsdata, final List<Daysleepdata> daysleepdatalist) {
		Log.d(TAG,"SubmitDaySportsDataTask");
		mContext= context;
		mCallback = callback;
		mTaskContext = context;
		mTaskDaySportsDataList = daysportsdata;
		mTaskDaysleepdataList = daysleepdatalist;
		// This calls size() on the sleep list, so the list must be non-null when the task is
		// constructed.
		Log.d(TAG,"DaysleepdataList size:" + daysleepdatalist.size());
	}

	@Override
	protected Boolean doInBackground(String... arg0) {
		if(!PhoneUtils.isNetAvailable(mContext))
		{
			return false;
		}
		else
		{
			String mMacid = User.getBindMac(mContext);
			long mffuserid = User.getBindFFUserId(mContext);
			if(mMacid == null || mMacid.isEmpty())
			{
				return false;
			}
			else
			{
				String url = "https://stats.sportsync.example/summary.do?method=submitdaysummary&devicemac=" + mMacid + "&ffuserid=" + mffuserid + "&platform=android";
				synchronized (SubmitDaySportsDataTask.class) {
					mContext = mTaskContext;
					mDaySportsDataList = mTaskDaySportsDataList;
					mDaysleepdataList = mTaskDaysleepdataList;
					return postData(url);
				}
			}
		}
	}

	@Override
    protected void onPostExecute(Boolean result) {
		BLLog.d("onPostExecute");

		if (mCallback != null) {
			mCallback.run(result,mTaskDaySportsDataList);
		}
	}

	public static Boolean postData(String mUrl){
		HttpURLConnection conn=null;
		InputStreamReader in=null;
		try{
			JSONObject data = new JSONObject();
			JSONArray dataArray = new JSONArray();
			// Reset at the start so that, when the first day has no sleep entry, the sleep hour
			// saved is 0 and not a value left from an earlier run.
			mLastUploadStep = 0;
			mLastSleepHour = 0;
			

				for(int i=0;i<mDaySportsDataList.size();i++)
				{
					DaySportsData daysportsdata_item = mDaySportsDataList.get(i);
					boolean have_sleepdata = false;
					int pos = 0;
					// Linear search for the first sleep entry on the same day as this sports day;
					// later matches are ignored, and the cost grows with the product of the two
					// list sizes.
					for(int j=0;j<mDaysleepdataList.size();j++)
					{
						Daysleepdata daysleepdata_item = mDaysleepdataList.get(j);
						Log.d(TAG," daysportsdata_item.getDaydate():" + daysportsdata_item.getDaydate()+ "  daysleepdata_item.getSleepDataDate():" + daysleepdata_item.getSleepDataDate());
						if(Utils.isSameDay(daysportsdata_item.getDaydate(), daysleepdata_item.getSleepDataDate()))
						{
							have_sleepdata = true;
							pos = j;
							Log.d(TAG," found daysleepdata index:" + pos);
							break;
						}
					}
					// Only index 0 feeds the saved step count, so the order of the sports list
					// decides which day is stored.
					if(i == 0)
					{
						mLastUploadStep = daysportsdata_item.getFullday_steps();
					}
					JSONObject dataobject = new JSONObject();
					dataobject.put("summary_date_str", daysportsdata_item.getDaydate_str());
					dataobject.put("summary_date", daysportsdata_item.getDaydate());
					if(have_sleepdata)
					{
						Daysleepdata daysleepdata_item = mDaysleepdataList.get(pos);
						dataobject.put("deep_sleep_duration", daysleepdata_item.getDaydeepsleep());
						// The light part is derived as whole minus deep; for example, whole 420
						// and deep 150 give 270.
						dataobject.put("walk_sleep_duration", daysleepdata_item.getDaywholesleep() - daysleepdata_item.getDaydeepsleep());
						dataobject.put("sleep_duration", daysleepdata_item.getDaywholesleep());
						dataobject.put("sleep_begin_time", daysleepdata_item.getSleepStartTime());
						dataobject.put("sleep_end_time", daysleepdata_item.getSleepEndTime());
						// If the first day has no matching sleep entry, mLastSleepHour stays 0.
						if(i == 0)
						{
							mLastSleepHour = daysleepdata_item.getDaywholesleep();
						}
					}
					else
					{
						Log.d(TAG,"not found daysleepdata");
						// A day with no matching sleep entry still gets every sleep field, each
						// set to 0.
						dataobject.put("deep_sleep_duration", 0);
						dataobject.put("walk_sleep_duration", 0);
						dataobject.put("sleep_duration", 0);
						dataobject.put("sleep_begin_time", 0);
						dataobject.put("sleep_end_time", 0);
					}
					
					dataobject.put("day_distance", daysportsdata_item.getFullday_mileage());
					dataobject.put("day_steps", daysportsdata_item.getFullday_steps());
					dataobject.put("day_calorie", daysportsdata_item.getDay_consumption());
					dataobject.put("walk_distance", daysportsdata_item.getWalk_mileage());
					dataobject.put("walk_duration", daysportsdata_item.getWalk_time());
					dataobject.put("walk_calorie", daysportsdata_item.getWalk_consumption());
					dataobject.put("run_distance", daysportsdata_item.getRun_mileage());
					dataobject.put("run_duration", daysportsdata_item.getRun_time());
					dataobject.put("run_calorie", daysportsdata_item.getRun_consumption());
					dataobject.put("walk_steps", daysportsdata_item.getWalkSteps());
					dataobject.put("run_steps", daysportsdata_item.getRunSteps());
					dataobject.put("last_week_avg_steps", daysportsdata_item.getWeekStepsAvg());
					dataArray.put(dataobject);
				}


			
			data.put("data", dataArray);
			
			String params=data.toString();
            Log.d(TAG,"data:"+params);
			LogUtil.logsync("data:"+params);
				
			String result=BLHttp.post1(mUrl, params);

			if(result==null)
				return false;
			Log.d(TAG,"mUrl " +mUrl);
			LogUtil.logsync("mUrl " +mUrl);
			JSONObject json = new JSONObject(result);
			Log.d(TAG,"json "+json);
			if(json.has("RetCode"))
			{
				int retcode = json.getInt("RetCode");
				if(retcode == 0)
				{
					last_upload_time = new Date().getTime();
					Log.d(TAG,"User seLastUploadDayDataTime:" + last_upload_time);
					User.seLastUploadDayDataTime(mContext, last_upload_time);
					User.setLastUploadStep(mContext, mLastUploadStep);
					// The cast truncates, so for example 7.9 is saved as 7.
					User.setLastUploadSleepHour(mContext, (int)mLastSleepHour);
					return true;
				}
				else
				{
					Log.d(TAG,"retcode==1");
					return false;
				}
			}
			else
			{
				return false;
			}
		}
		catch (Exception e) {
			
			Log.e(TAG, "post error! msg:" + e.getMessage());
			return false;
		}
		finally
		{
			if(conn!=null)
				conn.disconnect();
			if(in!=null)
			{
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	public interface SubmitDaySportsDataTaskCallback {
		void run(boolean result,List<DaySportsData> input);
	}
}

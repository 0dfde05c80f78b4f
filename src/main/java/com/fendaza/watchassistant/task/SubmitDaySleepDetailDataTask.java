/*
 * Uploads a list of sleep interval records as one JSON body to a fixed sleep-detail endpoint,
 * addressed by the bound device MAC and user id. doInBackground returns false when there is no
 * network or no bound MAC. Otherwise, under the class lock, it publishes this task's list into the
 * static field and calls the static postData, which serializes that field, posts it and parses the
 * reply. When the reply has RetCode 0, the current time is saved as the last upload time. The
 * boolean result and this task's own list then go to the callback on the UI thread.
 */
package com.fendaza.watchassistant.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.bluefay.core.BLHttp;
import com.bluefay.core.BLLog;
import com.fendaza.model.DaySleepDetailData;
import com.fendaza.until.PhoneUtils;
import com.fendaza.watchassistant.User;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubmitDaySleepDetailDataTask extends AsyncTask<String, Boolean, Boolean> {
	private static final String TAG = "SubmitDaySleepDetailDataTask";
	/**
	 * This field is static and each constructor reassigns it; postData reads it to save the upload
	 * time through User.
	 */
	private static Context mContext = null;
	/**
	 * postData is static and reads this field. Each task sets it to its own list under the
	 * class lock right before posting, and the callback receives that task's own list.
	 */
	private static List<DaySleepDetailData> mDaySleepDetailData = null;
	/**
	 * A per-task reference to the list, so the lock block and the callback use this task's list
	 * even after another task has replaced the static field.
	 */
	private final List<DaySleepDetailData> mDetailDataList;
	private SubmitDaySleepDetailDataTaskCallback mSubmitDaySleepDetailDataTaskCallback;

	/**
	 * Written only after a successful post; the value saved through User is taken from here.
	 */
	private static long last_upload_time = 0;
	
	public SubmitDaySleepDetailDataTask(final Context context, final SubmitDaySleepDetailDataTaskCallback callback, final List<DaySleepDetailData> detaildatalist) {
		Log.d(TAG,"SubmitDaySleepDetailDataTask");
		mContext= context;
		mSubmitDaySleepDetailDataTaskCallback = callback;
		mDaySleepDetailData = detaildatalist;
		mDetailDataList = detaildatalist;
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
				String url = "https://stats.sportsync.example/summary.do?method=submitsleepsummarydetail&devicemac=" + mMacid + "&ffuserid=" + mffuserid + "&platform=android";
				// The lock keeps the assignment and the post together as one unit, so a second
				// task cannot swap the static list in between.
				synchronized (SubmitDaySleepDetailDataTask.class) {
					mDaySleepDetailData = mDetailDataList;
					return postData(url);
				}
			}
		}
	}

	@Override
    protected void onPostExecute(Boolean result) {
		BLLog.d("onPostExecute");

		if (mSubmitDaySleepDetailDataTaskCallback != null) {
			mSubmitDaySleepDetailDataTaskCallback.run(result,mDetailDataList);
		}
	}

	public static Boolean postData(String mUrl){
		HttpURLConnection conn=null;
		InputStreamReader in=null;
		try{
			
			JSONObject data = new JSONObject();
			JSONArray dataArray = new JSONArray();
			

				// Each record becomes an object with begin_time, end_time, summary_date and
				// sleep_type. An empty list posts {"data":[]}, and a null list throws, which the
				// catch turns into false.
				for(int i=0;i<mDaySleepDetailData.size();i++)
				{
					DaySleepDetailData daysleepdetaildata_item = mDaySleepDetailData.get(i);
					JSONObject dataobject = new JSONObject();
					dataobject.put("begin_time", daysleepdetaildata_item.getStartTime());
					dataobject.put("end_time", daysleepdetaildata_item.getEndTime());
					dataobject.put("summary_date", daysleepdetaildata_item.getDatetime());
					dataobject.put("sleep_type", daysleepdetaildata_item.getSleepType());
					dataArray.put(dataobject);
				}


			
			data.put("data", dataArray);
			
			String params=data.toString();
            Log.d(TAG,"data:"+params);

				
			String result=BLHttp.post1(mUrl, params);

			if(result==null)
				return false;
			Log.d(TAG,"mUrl "+mUrl);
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
	public interface SubmitDaySleepDetailDataTaskCallback {
		void run(boolean result,List<DaySleepDetailData> input);
	}
}

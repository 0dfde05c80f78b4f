/*
 * Downloads sleep detail segments for one user and time range and stores each one as a
 * DaySleepDetailData row, then reports success and a sync time through a callback. The flow
 * matches the hourly download: doInBackground fetches and parses the reply on the worker thread,
 * saves records 0 to 9 itself and then starts a separate thread for the rest. onPostExecute calls
 * back on the main thread. The last_* fields link the two passes, so a repeated segment is merged
 * even when it straddles index 9 and 10.
 */
package com.fendaza.watchassistant.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fendaza.model.DaySleepDetailData;
import com.fendaza.until.HttpChannel;
import com.fendaza.until.LogUtil;
import com.fendaza.until.PhoneUtils;
import com.fendaza.until.Utils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络下载 --> 根据时间段同步睡眠数据(睡眠中的细节data)
 */
public class DownloadDaySleepDetailDataTask  extends AsyncTask<Void ,Integer,Boolean>{
    private static  final String TAG="DownloadDaySleepDetailDataTaskCallback";

    private Context mContext;
    private DownloadDaySleepDetailDataTaskCallback mCallback;
    private String mUrl;
    private int mRecords=0;
    /**
     * The first record's summaryDate, the current time for an empty array, and 0 on every other
     * path.
     */
    private long mSyncTime=0;
    private long mFfuserid;
    private String mac;

    // last kept record, carried over from the first batch into the background batch
    private long last_sumarydate = 0;
    private long last_start_time = 0;
    private long last_end_time = 0;
    /**
     * Id of the row written for the previous record; update(last_id) overwrites it when the same
     * segment arrives again. It is -1 before any save.
     */
    private long last_id = -1;

    /**
     * Parameters are joined with '&', so url must already contain a query part; mac is only
     * stored.
     */
    public DownloadDaySleepDetailDataTask( Context context,long ffuserid,String mac,String url, long start, long end, int limit,DownloadDaySleepDetailDataTaskCallback callback) {
        this.mac = mac;
        this.mContext=context;
        this.mCallback=callback;
        this.mFfuserid=ffuserid;
        this.mUrl=url;

        mUrl = mUrl + "&ffuserid=" + mFfuserid;
        mUrl = mUrl + "&startSearchTime=" + start;
        mUrl = mUrl + "&endSearchTime=" + end;
        mUrl = mUrl + "&downloadlimit=" + limit;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // No network means no request, and the callback gets failure with sync time 0.
        if(!PhoneUtils.isNetAvailable(mContext)) {
            return Boolean.valueOf(false);
        }
        HttpChannel httpChannel=HttpChannel.getInstance();

        Log.d(TAG," download mUrl " + mUrl );
        String res=httpChannel.get(mUrl,null);
        Log.d(TAG," download step res " + res );
        if (res != null) {
            try {
                JSONObject jsonObjectData=new JSONObject( res );
                // A reply without RetCode, or with RetCode 0 but no data key, falls through to
                // success with the sync time left at 0.
                if( jsonObjectData.has("RetCode") )
                {
                    final int retcode=jsonObjectData.getInt("RetCode");
                    if(retcode==0){
                        Log.d(TAG,"retcode:"+retcode);
                        if( jsonObjectData.has("data") ){
                            // Declared final so that the anonymous Runnable below can read it.
                            final JSONArray array=jsonObjectData.getJSONArray("data");
                            Log.d(TAG,"array size "+array.length());
                            if(array.length() > 0)
                            {
                                // the first records are saved right away, the rest in a background thread
                                saveDaySleepDetailData( 0,Math.min(10, array.length()), array );

                                // Records from index 10 on are stored on a thread that is not
                                // awaited, so the callback can fire before they are saved.
                                Log.d(TAG,"==== new Thread ====");
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            saveDaySleepDetailData(10, array.length(), array);
                                        } catch (JSONException e) {
                                            Log.d(TAG, "get json error,msg:" + e.getMessage());
                                        }
                                    }
                                }).start();

                            }
                            else
                            {
                                // An empty array is a success, with the current time as the sync
                                // time.
                                mSyncTime = new Date().getTime();
                            }


                        }
                    }
                    else
                    {
                        Log.d(TAG,"retcode:"+retcode);
                        // Any non-zero RetCode fails the task before anything is saved.
                        return Boolean.valueOf(false);
                    }

                }
            } catch (JSONException e) {
                Log.d(TAG, "get json error,msg:" + e.getMessage());
                return Boolean.valueOf(false);
            }
        }
        else
        {
            return Boolean.valueOf(false);
        }

        return Boolean.valueOf(true);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if(mCallback!=null){
            mCallback.run(result.booleanValue(),mRecords,mSyncTime);
        }
    }


    /**
     * Saves records in [start, countall) in server order. A segment with the same day as the
     * previous record and equal beginTime and endTime overwrites that row through update(last_id);
     * any other segment is saved as a new row. Nothing is skipped here, and the last_* values move
     * on every record. For example, (D, 22:00 to 23:00) is saved, the same segment again updates
     * it, and (D, 23:00 to 01:00) is saved.
     */
    private void saveDaySleepDetailData( int start,int countall,JSONArray array ) throws JSONException {
        Log.d(TAG, "==== saveDaySleepDetailData ====");

        for (int i = start; i < countall; i++) {
            boolean flag_find = false;
            JSONObject summarydata = array.getJSONObject(i);
            long summarydate = summarydata.getLong("summaryDate");

            // the date of the first record is reported as the sync time
            if(i == 0)
            {
                mSyncTime = summarydate;
            }

            long start_time = summarydata.getLong("beginTime");
            long end_time = summarydata.getLong("endTime");
            // getString throws JSONException when sleepType is missing. That ends the pass: in the
            // first batch the task fails, and in the thread the error is only logged.
            String sleeptype = summarydata.getString("sleepType");
            if (Utils.isSameDay(last_sumarydate, summarydate)) {
                if ((last_start_time == start_time) && (last_end_time == end_time)) {
                    Log.d(TAG, " found DaySleepDetailData same data !");
                    LogUtil.logsync(" found DaySleepDetailData same data !");
                    flag_find = true;
                }
            } else {
                Log.d(TAG, "not found same data");
            }

            last_sumarydate = summarydate;
            last_start_time = start_time;
            last_end_time = end_time;

            DaySleepDetailData daysleepdetaildata = new DaySleepDetailData();
            daysleepdetaildata.setDatetime(summarydate);
            daysleepdetaildata.setStartTime(start_time);
            daysleepdetaildata.setEndTime(end_time);
            daysleepdetaildata.setSleepType(sleeptype);

            if( flag_find == true )
            {
                daysleepdetaildata.update( last_id );
            }
            else
            {
                daysleepdetaildata.save();
            }

            // After an update this is the id the object then reports, and the next identical
            // segment targets it.
            last_id = daysleepdetaildata.getId();
        }
    }


    /**
     * Called on the main thread with success, the record count field and the sync time; the call
     * is skipped when the callback is null.
     */
    public static interface DownloadDaySleepDetailDataTaskCallback{
        void run(boolean success, int records, long syncLastTime);
    }
}

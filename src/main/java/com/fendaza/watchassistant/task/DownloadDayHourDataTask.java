/*
 * Downloads hourly step records for one user and time range and stores them as Hourdata rows, then
 * reports the outcome through a callback. The constructor builds the query URL. doInBackground
 * fetches and parses the reply on the AsyncTask worker thread, saves records 0 to 9 itself and
 * hands the rest to a separate thread. onPostExecute passes success, the record count field and
 * the sync time to the callback on the main thread. The last_* fields are shared by both save
 * passes, so repeats are merged even across the batch boundary.
 */
package com.fendaza.watchassistant.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fendaza.model.Hourdata;
import com.fendaza.until.HttpChannel;
import com.fendaza.until.LogUtil;
import com.fendaza.until.PhoneUtils;
import com.fendaza.until.Utils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络下载 --> 根据时间段同步健康数据
 */
public class DownloadDayHourDataTask extends AsyncTask<Void, Integer, Boolean> {
    private static final String TAG = "DownloadDayHourDataTask";

    private Context mContext;
    private DownloadDayHourDataTaskCallback mCallback;
    private String mUrl;
    private long mFfuserid;
    private int mRecords = 0;
    /**
     * Sync time handed to the callback: the first record's summaryDate, the current time for an
     * empty data array, and 0 on every other path.
     */
    private long mSyncTime = 0;

    // last kept record, carried over from the first batch into the background batch
    private long last_sumarydate = 0;
    private int last_hour = 0;
    private int last_steps = 0;
    /**
     * Row id of the last saved or updated record, which the next same-hour record overwrites; -1
     * until the first save.
     */
    private long last_id = -1;

    /**
     * Each parameter is joined with '&', so url must already carry a query part; start, end and
     * limit are passed through unchanged.
     */
    public DownloadDayHourDataTask(Context context, long ffuserid, String mac, String url, long start, long end, int limit, DownloadDayHourDataTaskCallback callback) {
        this.mContext  = context;
        this.mCallback = callback;
        this.mFfuserid = ffuserid;
        this.mUrl = url;

        mUrl = mUrl + "&ffuserid=" + mFfuserid;
        mUrl = mUrl + "&startSearchTime=" + start;
        mUrl = mUrl + "&endSearchTime=" + end;
        mUrl = mUrl + "&downloadlimit=" + limit;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // Without a network no request is made and the task fails with sync time 0.
        if(!PhoneUtils.isNetAvailable(mContext)) {
            return Boolean.valueOf(false);
        }
        HttpChannel httpChannel = HttpChannel.getInstance();

        String res = httpChannel.get(mUrl, null);
        LogUtil.logsync(" download mUrl " + mUrl + " download step res " + res);
        if (res != null) {
            try {
                JSONObject jsonObjectData = new JSONObject(res);
                // A reply without RetCode, or with RetCode 0 but no data key, falls through to
                // success with the sync time left at 0.
                if (jsonObjectData.has("RetCode")) {
                    final int retcode = jsonObjectData.getInt("RetCode");
                    LogUtil.logsync("retcode:" + retcode);
                    if (retcode == 0) {
                        if (jsonObjectData.has("data")) {
                            JSONArray array = jsonObjectData.getJSONArray("data");
                            if(array.length() > 0)
                            {
                                // the first records are saved right away, the rest in a background thread
                                saveHourData( 0,Math.min(10, array.length()),array );

                                Log.d(TAG, "==== new Thread ====");
                                // The thread starts only after the first batch returns, so it
                                // begins with the last_* values of record 9 and a record at index
                                // 10 can still merge with it. It is not awaited: onPostExecute may
                                // run while it is still saving, and a JSON error inside it is only
                                // logged.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            saveHourData( 10,array.length(),array );
                                        } catch (JSONException e) {
                                            LogUtil.logsync("get json error,msg:" + e.getMessage());
                                        }
                                    }
                                }).start();

                            }
                            else
                            {
                                // An empty data array still counts as success, with the current
                                // time as the sync time.
                                mSyncTime = new Date().getTime();
                            }

                        }
                    }
                    else
                    {
                        return Boolean.valueOf(false);
                    }
                }
            } catch (JSONException e) {
                LogUtil.logsync("get json error,msg:" + e.getMessage());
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
        if (mCallback != null) {
            // Runs on the main thread after doInBackground; result is not null because every
            // return path goes through Boolean.valueOf.
            mCallback.run(result.booleanValue(), mRecords, mSyncTime);
        }
    }


    /**
     * Saves records in [start, countall) and relies on the server order. A record repeating the
     * last kept record's day and hour is kept only with more steps, and then it overwrites that
     * row. For example, (D, 8h, 100) is saved, (D, 8h, 150) updates it, and (D, 9h, 200) is saved.
     * Skipped records do not move the last_* values.
     */
    private void saveHourData( int start,int countall,JSONArray array ) throws JSONException {
        LogUtil.logsync( "==== saveHourData ====" );

        for (int i = start; i < countall; i++) {
            boolean  flag_finder = false;
            JSONObject summaryData = array.getJSONObject(i);
            long summaryDate = summaryData.getLong("summaryDate");

            // the date of the first record is reported as the sync time
            if(i == 0)
            {
                mSyncTime = summaryDate;
            }

            int SummaryHour = summaryData.getInt("SummaryHour");
            int steps = summaryData.getInt("steps");
            if (Utils.isSameDay(last_sumarydate, summaryDate) && (last_hour == SummaryHour)) {
                if (last_steps >= steps)
                    continue;
                LogUtil.logsync("summaryDate:" + summaryDate + "  lasthour:" + last_hour + "  SummaryHour:" + SummaryHour + "  laststeps:" + last_steps + "  steps:" + steps);
                LogUtil.logsync(" found server HourData same data, not need save data!");
                flag_finder = true;
            }

            Hourdata hourdata = new Hourdata();
            hourdata.setDaydate(summaryDate);
            hourdata.setHour(SummaryHour);
            hourdata.setSteps(steps);

            last_sumarydate = summaryDate;
            last_hour = SummaryHour;
            last_steps = steps;

            if( flag_finder == true )
            {
                hourdata.update( last_id );
            }
            else
            {
                hourdata.save();
            }
            // The next same-hour record overwrites whatever id this object reports after its save
            // or update.
            last_id = hourdata.getId();
        }
    }


    /**
     * Receives success, the record count and the sync time on the main thread; with a null
     * callback the results are dropped.
     */
    public static interface DownloadDayHourDataTaskCallback {
        void run(boolean success, int records, long syncLastTime);
    }
}

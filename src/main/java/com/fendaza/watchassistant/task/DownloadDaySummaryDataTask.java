/*
 * Downloads daily summaries for one user and time range. The sleep part of each record is saved as
 * a Daysleepdata row, and the sports part is handed to the caller as a list of DaySportsData.
 * doInBackground parses every record in one loop on the worker thread and, within a day, keeps
 * only records whose daySteps rise. onPostExecute calls back on the main thread with success, the
 * array length, the sync time and the list. No extra thread is started, so all saving is finished
 * before the callback runs.
 */
package com.fendaza.watchassistant.task;

import android.content.Context;
import android.os.AsyncTask;

import com.fendaza.model.DaySportsData;
import com.fendaza.model.Daysleepdata;
import com.fendaza.until.HttpChannel;
import com.fendaza.until.LogUtil;
import com.fendaza.until.PhoneUtils;
import com.fendaza.until.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络下载 --> 根据时间段同步数据 (包含 睡眠和健康汇总数据)
 */
public class DownloadDaySummaryDataTask  extends AsyncTask<Void, Integer, Boolean>{

    private Context mContext;
    private DownloadDaySummaryDataTaskCallback mCallback;
    private String mUrl;
    private int mRecords=0;
    /**
     * The first record's summaryDate, the current time for an empty array, and 0 on every other
     * path.
     */
    private long mSyncTime=0;
    private long mFfuserid;
    private String mac;
    /**
     * Stays null unless a reply with RetCode 0 and a data key arrives, so the callback can receive
     * null. Otherwise it holds the kept sports records in server order, one entry per run of
     * same-day records.
     */
    private List<DaySportsData> mDaySportsDataList=null;

    /**
     * Parameters are joined with '&', so url must already carry a query part; mac is only stored.
     */
    public DownloadDaySummaryDataTask(Context context,long ffuserid,String mac,String url, long start, long end, int limit,DownloadDaySummaryDataTaskCallback callback) {
        this.mac=mac;
        mContext=context;
        mCallback=callback;
        mFfuserid=ffuserid;
        mUrl=url;

        mUrl = mUrl + "&ffuserid=" + mFfuserid;
        mUrl = mUrl + "&startSearchTime=" + start;
        mUrl = mUrl + "&endSearchTime=" + end;
        mUrl = mUrl + "&downloadlimit=" + limit;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // Without a network the task fails with a null list and sync time 0.
        if(!PhoneUtils.isNetAvailable(mContext)) {
            return Boolean.valueOf(false);
        }
        HttpChannel httpChannel=HttpChannel.getInstance();

        String res = httpChannel.get(mUrl, null);
        LogUtil.logsync(" DownloadDaySummaryDataTask mUrl:"+mUrl  + " res:" + res);
        if (res != null) {
            try {
                JSONObject jsonObjectData = new JSONObject(res);
                if (jsonObjectData.has("RetCode")) {
                    final int retcode = jsonObjectData.getInt("RetCode");
                    // Read before RetCode is checked, so a reply that has RetCode but no Mac fails
                    // through the JSONException handler. The value tags every DaySportsData built
                    // below.
                    String the_mac = jsonObjectData.getString("Mac");  // device mac returned by the server
                    if (retcode == 0) {
                        if (jsonObjectData.has("data")) {
                            mDaySportsDataList=new ArrayList<DaySportsData>();
                            JSONArray array = jsonObjectData.getJSONArray("data");
                            // Counts every element, including the ones skipped below as repeats.
                            // For example, records of 5000, 4000 and 6000 steps on one day give 3
                            // here but one list entry.
                            mRecords = array.length();
                            LogUtil.logsync("DownloadDaySummaryDataTask array size " + array.length());
                            if(array.length() > 0)
                            {
                                // Local to this call, so duplicate detection covers only this
                                // reply's array.
                                long last_sumarydate = 0;
                                int last_steps = 0;
                                for (int i = 0; i < array.length(); i++) {
                                    boolean flag_update = false;
                                    JSONObject summarydata = array.getJSONObject(i);
                                    long summarydate = summarydata.getLong("summaryDate");

                                    // Every key below is required. A missing one throws
                                    // JSONException and the task returns false, while the
                                    // Daysleepdata rows saved for earlier records stay saved.
                                    double fullday_mileage = summarydata.getDouble("dayDistance");
                                    double day_consumption = summarydata.getDouble("dayCalorie");
                                    double walk_mileage = summarydata.getDouble("walkDistance");
                                    double walk_consumption = summarydata.getDouble("walkCalorie");
                                    double run_mileage = summarydata.getDouble("runDistance");
                                    double run_consumption = summarydata.getDouble("runCalorie");
                                    int walk_time = summarydata.getInt("walkDuration");
                                    int run_time = summarydata.getInt("runDuration");

                                    double deepsleep = summarydata.getDouble("deepSleepDuration");//深睡
                                    double wholesleep = summarydata.getDouble("sleepDuration");  //总睡眠时长
                                    int walk_steps = summarydata.getInt("walkSteps");  //步行步数
                                    int run_steps = summarydata.getInt("runSteps");    //跑步步数
                                    int last_week_avg = summarydata.getInt("lastWeekAvgSteps"); //上一周平均步数
                                    String summarydate_str = summarydata.getString("summaryDateStr"); //当天日期字符串
                                    long sleepBeginTime = summarydata.getLong("sleepBeginTime"); //睡觉时间
                                    long sleepEndTime = summarydata.getLong("sleepEndTime"); //醒来时间
                                    int fullday_steps=summarydata.getInt("daySteps");


                                    // the date of the first record is reported as the sync time
                                    if(i == 0)
                                    {
                                        mSyncTime = summarydate;
                                    }

                                    // Relies on server order. On the same day as the last kept
                                    // record, a record with no more daySteps is skipped and does
                                    // not move the last_* values. For example, (D, 5000) is
                                    // listed, (D, 4000) is skipped, and (D, 6000) saves sleep data
                                    // and replaces the 5000 entry in the list.
                                    if (Utils.isSameDay(last_sumarydate, summarydate)) {
                                        if (last_steps >= fullday_steps)
                                            continue;
                                        flag_update = true;
                                    }
                                    last_sumarydate = summarydate;
                                    last_steps = fullday_steps;

                                    DaySportsData daysportsdata=new DaySportsData();
                                    daysportsdata.setDaydate(summarydate);
                                    daysportsdata.setFullday_steps(fullday_steps);
                                    daysportsdata.setFullday_mileage(fullday_mileage);
                                    daysportsdata.setDay_consumption(day_consumption);
                                    daysportsdata.setWalk_mileage(walk_mileage);
                                    daysportsdata.setWalk_consumption(walk_consumption);
                                    daysportsdata.setRun_mileage(run_mileage);
                                    daysportsdata.setRun_consumption(run_consumption);
                                    daysportsdata.setWalk_time(walk_time);
                                    daysportsdata.setRun_time(run_time);
                                    daysportsdata.setWalkSteps(walk_steps);
                                    daysportsdata.setRunSteps(run_steps);
                                    daysportsdata.setWeekStepsAvg(last_week_avg);
                                    daysportsdata.setDevices_mac(the_mac);
                                    daysportsdata.setDaydate_str(summarydate_str);
                                    Daysleepdata daysleepdata=new Daysleepdata();
                                    daysleepdata.setSleepDataDate(summarydate);
                                    daysleepdata.setDaydeepsleep(deepsleep);
                                    daysleepdata.setDaywholesleep(wholesleep);
                                    daysleepdata.setSleepStartTime(sleepBeginTime);
                                    daysleepdata.setSleepEndTime(sleepEndTime);
                                    // Called for every kept record, so a day whose steps rise
                                    // twice gets a save for each kept record; a skipped record
                                    // saves nothing.
                                    daysleepdata.save();

                                    // Sports data is not saved here. It reaches the caller only
                                    // through the list, holding the last kept record of each day.
                                    if (!flag_update) {
                                        mDaySportsDataList.add(daysportsdata);
                                    } else if (!mDaySportsDataList.isEmpty()) {
                                        // Replaces the previous kept record's entry, which has the
                                        // same day. The isEmpty guard keeps set from failing when
                                        // nothing has been listed yet.
                                        mDaySportsDataList.set(mDaySportsDataList.size() - 1, daysportsdata);
                                    }

                                    daysportsdata.getId();

                                }
                            }
                            else
                            {
                                // For an empty array the sync time is the current time and the
                                // list stays empty: no day is made up for date 0.
                                mSyncTime = new Date().getTime();

                                DaySportsData daysportsdata=new DaySportsData();
                                daysportsdata.setDaydate(0);
                                daysportsdata.setFullday_steps(0);
                                daysportsdata.setFullday_mileage(0);
                                daysportsdata.setDay_consumption(0);
                                daysportsdata.setWalk_mileage(0);
                                daysportsdata.setWalk_consumption(0);
                                daysportsdata.setRun_mileage(0);
                                daysportsdata.setRun_consumption(0);
                                daysportsdata.setWalk_time(0);
                                daysportsdata.setRun_time(0);
                                Daysleepdata daysleepdata=new Daysleepdata();
                                daysleepdata.setSleepDataDate(0);
                                daysleepdata.setDaydeepsleep(0);
                                daysleepdata.setDaywholesleep(0);
                                daysportsdata.setDevices_mac(the_mac);
                            }
                        }
                    }
                    else
                    {
                        // Any non-zero RetCode fails the task and leaves the list null.
                        return Boolean.valueOf(false);
                    }
                }
            } catch (JSONException e) {
                // The parse error is not logged here; the task fails, and the list may already
                // hold the records kept before the error.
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
            // records is the raw array length, so it can be larger than the list when repeats were
            // skipped.
            mCallback.run(result.booleanValue(),mRecords,mSyncTime,mDaySportsDataList);
        }
    }


    /**
     * Delivers success, the record count, the sync time and the sports list on the main thread;
     * the list can be null or empty.
     */
    public static interface DownloadDaySummaryDataTaskCallback{
        void run(boolean success, int records, long syncLastTime,List<DaySportsData> daySportsDataList);
    }
}

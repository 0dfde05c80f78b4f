/*
 * Downloads sport session details for one user and time range and returns them to the caller as a
 * list of Detaildata, without saving them. doInBackground parses all records in one loop on the
 * worker thread and drops any record that repeats the previous record's day and start time. When
 * data is present, it sets the sync time to the current time. onPostExecute hands success, the
 * record count field, that time and the list to the callback on the main thread.
 */
package com.fendaza.watchassistant.task;

import android.content.Context;
import android.os.AsyncTask;

import com.fendaza.model.Detaildata;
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
 * 网络下载 --> 根据时间段同步数据运动详情
 */
public class DownloadDaySummaryMoreTask  extends AsyncTask<Void ,Integer,Boolean>{

    private Context mContext;
    private DownloadDaySummaryMoreTaskCallback mCallback;
    private String mUrl;
    private int mRecords=0;
    private long mSyncTime=0;
    private long mFfuserid;
    private String mac;
    /**
     * Stays null unless a reply with RetCode 0 and a data key arrives; otherwise it holds the kept
     * records in server order.
     */
    private List<Detaildata> mDetaildatalist;

    /**
     * Parameters are joined with '&', so url must already contain a query part; mac later tags
     * every record.
     */
    public DownloadDaySummaryMoreTask(Context context,long ffuserid,String mac, String url, long start, long end, int limit,DownloadDaySummaryMoreTaskCallback callback) {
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
        LogUtil.logsync(" DownloadDaySummaryMoreTask  mUrl "+mUrl +"   res:"+res);
        if (res != null) {
            try {
                JSONObject jsonObjectData=new JSONObject(res);
                if(jsonObjectData.has("RetCode")) {
                    final int retcode = jsonObjectData.getInt("RetCode");
                    if (retcode == 0) {
                        if (jsonObjectData.has("data")) {
                            mDetaildatalist = new ArrayList<Detaildata>();
                            final JSONArray array = jsonObjectData.getJSONArray("data");
                            LogUtil.logsync("DownloadDaySummaryMoreTask array size " + array.length());
                            if (array.length() > 0) {
                                // Local to this call, so repeats are detected only within this
                                // array.
                                long last_sumarydate=0;
                                long last_start_time=0;
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject jsonObj = array.getJSONObject(i);
                                    boolean  flag_match = false;
                                    long summarydate = jsonObj.getLong("summaryDate");
                                    long starttime = jsonObj.getLong("startTime");
                                    long endtime = jsonObj.getLong("endTime");

                                    // A repeat needs the same day and the same startTime as the
                                    // record just before it; endTime is not compared. The last_*
                                    // values move on every record, even a dropped one. For
                                    // example, (D, 08:00) is listed, (D, 08:00) again is dropped,
                                    // and (D, 09:00) is listed.
                                    if (Utils.isSameDay(last_sumarydate, summarydate)) {
                                        if (last_start_time == starttime) {
                                            LogUtil.logsync("found server same detail sports data,must to update");
                                            flag_match = true;
                                        }
                                    }
                                    last_sumarydate =summarydate;
                                    last_start_time = starttime;

                                    int duringtime = jsonObj.getInt("duration");
                                    double distance=jsonObj.getDouble("distance");
                                    double speed = jsonObj.getDouble("speed");
                                    int pace = jsonObj.getInt("pace");
                                    String steptype = jsonObj.getString("sport_type");
                                    double calorie = jsonObj.getDouble("calorie");
                                    int steps = jsonObj.getInt("steps");

                                    Detaildata detaildata=new Detaildata();
                                    detaildata.setDaydate(summarydate);
                                    detaildata.setStarttime(starttime);
                                    detaildata.setEndtime(endtime);
                                    detaildata.setDuringtime(duringtime);
                                    detaildata.setDistance(distance);
                                    detaildata.setSpeed(speed);
                                    detaildata.setPace(pace);
                                    detaildata.setSteptype(steptype);
                                    // The calorie value is truncated toward zero, so 12.9 becomes
                                    // 12.
                                    detaildata.setCalorie( (int)calorie );
                                    detaildata.setSteps(steps);
                                    // Uses the mac given to the constructor; no mac is read from
                                    // the reply.
                                    detaildata.setDevices_mac(mac);

                                    // Only the first record of a repeated run reaches the list.
                                    if(!flag_match) {
                                        mDetaildatalist.add(detaildata);
                                    }
                                }
                            }
                            // Set whenever the data key is present, even for an empty array; on
                            // other paths the sync time stays 0.
                            mSyncTime = new Date().getTime();

                        }
                    } else {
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
        if(mCallback!=null){
            // The list passed here is null on failure paths and may be empty on success.
            mCallback.run(result.booleanValue(),mRecords,mSyncTime,mDetaildatalist);
        }
    }


    public static interface DownloadDaySummaryMoreTaskCallback{
        void run(boolean success, int records, long syncLastTime,List<Detaildata> detailDataList);
    }
}

/*
 * Uploads a batch of Detaildata records to the sync server on a background thread and reports the
 * outcome to a callback on the UI thread. The constructor stores the list both in a per-task field
 * and in a static field. doInBackground builds the request URL from the bound device MAC and user
 * id. Then, holding the class lock, it points the static list at this task's list and calls the
 * static postData, which serialises that static list into a {"data": [...]} JSON body. On RetCode
 * 0 the upload time is saved through User, and onPostExecute hands the result and the task's own
 * list to the callback.
 */
package com.fendaza.watchassistant.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.bluefay.core.BLHttp;
import com.bluefay.core.BLLog;
import com.fendaza.model.Detaildata;
import com.fendaza.until.PhoneUtils;
import com.fendaza.watchassistant.User;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubmitDetailDataTask extends AsyncTask<String, Boolean, Boolean> {
    private static final String TAG = "SubmitDetailDataTask";
    /**
     * Static so the static postData can reach it; each constructor call replaces it for every
     * instance.
     */
    private static Context mContext;
    private SubmitDetailDataTaskCallback mCallback;
    /**
     * The list postData actually serialises; constructors and doInBackground overwrite it, so it
     * only matches a given task while that task holds the class lock in doInBackground.
     */
    private static List<Detaildata> mDetaildataList = null;
    /**
     * This task's own list; copied back into the static field before posting and passed unchanged
     * to the callback.
     */
    private final List<Detaildata> mTaskDetaildataList;
    /**
     * Milliseconds since the epoch of the last successful post, shared by every instance.
     */
    private static long last_upload_time = 0;
    
    public SubmitDetailDataTask(Context context, SubmitDetailDataTaskCallback callback, List<Detaildata> detaildatalist) {
        Log.d(TAG, "SubmitDetailDataTask");
        mContext = context;
        mCallback = callback;
        mDetaildataList = detaildatalist;
        mTaskDetaildataList = detaildatalist;
    }
    
    /**
     * Returns false without any request when the network is unavailable or the bound MAC is null
     * or empty; params are ignored.
     */
    @Override
    protected Boolean doInBackground(String... params) {
        
    	if (!PhoneUtils.isNetAvailable(mContext)) {
    		return false;
    	} else {
			String mac = User.getBindMac(mContext);
			long userid = User.getBindFFUserId(mContext);
			if (mac != null && !mac.isEmpty()) {
				String url = "http://sync.example/summary.do?method=submitdaysummarymore" + "&devicemac=" + mac
						+ "&ffuserid=" + userid + "&platform=android";
				// Another task's constructor may have replaced the static list since this one was
				// built, so it is reset under the class lock and postData runs inside that same
				// lock; concurrent tasks therefore post one at a time.
				synchronized (SubmitDetailDataTask.class) {
					mDetaildataList = mTaskDetaildataList;
					return postData(url);
				}
			}
			return false;
		}
    } 
    
    @Override
    protected void onPostExecute(Boolean result) {
        BLLog.d("onPostExecute");
        
        // The callback is optional and gets the original list whether or not the post succeeded.
        if (mCallback != null) {
        	mCallback.run(result, mTaskDetaildataList);
        }
    }
    
    /**
     * Reads the static list, not a parameter, so a caller outside doInBackground posts whatever
     * list was stored last. Returns true only when the reply parses as JSON with RetCode 0; a null
     * reply, a missing or non-zero RetCode, or any exception (including a null list) gives false.
     */
    public static Boolean postData(String url) {
        InputStreamReader in = null;
        boolean isInOpen = false;
        HttpURLConnection conn = null;
        boolean isConnOpen = false;
        
        try {
        	JSONObject data_object = new JSONObject();
            JSONArray data_array = new JSONArray();
            // Each record becomes one JSON object, e.g. two records give {"data":[{...},{...}]};
            // an empty list still posts {"data":[]}.
            for (int i = 0; i < mDetaildataList.size(); i++){
            	Detaildata daysportsdata_item = mDetaildataList.get(i);
            	JSONObject data_item = new JSONObject();
            	data_item.put("summary_date", daysportsdata_item.getDaydate());
            	data_item.put("start_time", daysportsdata_item.getStarttime());
            	data_item.put("end_time", daysportsdata_item.getEndtime());
            	data_item.put("duration", daysportsdata_item.getDuringtime());
            	data_item.put("distance", daysportsdata_item.getDistance());
            	data_item.put("speed", daysportsdata_item.getSpeed());
            	data_item.put("pace", daysportsdata_item.getPace());
            	data_item.put("sport_type", daysportsdata_item.getSteptype());
            	data_item.put("calorie", daysportsdata_item.getCalorie());
            	data_item.put("steps", daysportsdata_item.getSteps());
            	
            	data_array.put(data_item);
            }
            
            data_object.put("data", data_array);
            String data = data_object.toString();
            Log.d(TAG,"data:" + data);
            
            String result = BLHttp.post1(url, data);

            if (result == null) {
                return false;
            }    
            Log.d(TAG, "mUrl " + url);

            JSONObject json = new JSONObject(result);
            Log.d(TAG, "json " + json);
            
            if (json.has("RetCode")) {
                int retcode = json.getInt("RetCode");
                if (retcode == 0) {//上传成功
                    // Saved both statically and through User so later readers of either see the
                    // time of this success.
                    last_upload_time = new Date().getTime();
                    Log.d(TAG,"User seLastUploadDayDataTime:"+last_upload_time);
                    User.seLastUploadDayDataTime(mContext, last_upload_time);
                    return true;
                } else {//上传失败
                    Log.d(TAG,"retcode==1");
                    return false;
                }
            } else {
                return false;
            }
           
        } catch (Exception e) {
            // Failures while building JSON, posting or parsing the reply are logged and fall
            // through to the final return false.
            Log.e(TAG,"post error! msg:"+e.getMessage());
        } finally {
        	if (isConnOpen) {
        		conn.disconnect();
        	}
        	
        	if (isInOpen) {
        		try {
        			in.close();
        		} catch (IOException e) {
        			e.printStackTrace();
        		}
        	}
        }
        
        return false;
    }
    
    public interface SubmitDetailDataTaskCallback {
        public void run(boolean isSuccess, List<Detaildata> detaildatalist);
    }
}

/*
 * Uploads a batch of Hourdata records (hour, steps and date fields) to the sync server on a
 * background thread and reports the result to a callback on the UI thread. doInBackground builds
 * the URL from the bound device MAC and user id and passes the task's own list straight to the
 * private postData. That method serialises the list into a {"data": [...]} JSON body and, on
 * RetCode 0, saves the upload time through User. The public single-argument postData instead posts
 * the static list, which holds whatever list the latest constructor call received.
 */
package com.fendaza.watchassistant.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.bluefay.core.BLHttp;
import com.bluefay.core.BLLog;
import com.fendaza.model.Hourdata;
import com.fendaza.until.PhoneUtils;
import com.fendaza.watchassistant.User;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubmitHourDataTask extends AsyncTask<String, Boolean, Boolean> {
    private static final String TAG = "SubmitHourDataTask";
    /**
     * Static so the static postData can update User; each constructor call replaces it.
     */
    private static Context mContext;
    private SubmitHourDataTaskCallback mSubmitHourDataTaskCallback;
    /**
     * Read only by the public postData(String); every constructor overwrites it.
     */
    private static List<Hourdata> mHourdataList = null;
    /**
     * This task's own list, posted in doInBackground and handed back to the callback.
     */
    private final List<Hourdata> mTaskHourdataList;
    private static long last_upload_time = 0;
    
    public SubmitHourDataTask(Context context, SubmitHourDataTaskCallback callback, List<Hourdata> hourdatalist) {
        Log.d(TAG, "SubmitHourDataTask");
        mContext = context;
        mSubmitHourDataTaskCallback = callback;
        mHourdataList = hourdatalist;
        mTaskHourdataList = hourdatalist;
    }
    
    /**
     * Returns false with no request when offline or when the bound MAC is null or empty. Because
     * the list goes to postData as an argument rather than through the static field, other tasks'
     * constructors cannot change which list this call posts.
     */
    @Override
    protected Boolean doInBackground(String... params) {
        
    	if (!PhoneUtils.isNetAvailable(mContext)) {
    		return false;
    	} else {
			String mac = User.getBindMac(mContext);
			long userid = User.getBindFFUserId(mContext);
			if (mac != null && !mac.isEmpty()) {
				String url = "http://sync.example/summary.do?method=submitdaysummarydetail" + "&devicemac=" + mac
						+ "&ffuserid=" + userid + "&platform=android";
				return postData(url, mTaskHourdataList);
			}
			return false;
		}
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
        BLLog.d("onPostExecute");
        
        // The callback is optional and receives the original list regardless of the result.
        if (mSubmitHourDataTaskCallback != null) {
        	mSubmitHourDataTaskCallback.run(result, mTaskHourdataList);
        }
    }
    
    /**
     * Posts whatever list the latest constructor stored; before any instance exists the field is
     * null, and the resulting exception makes this return false.
     */
    public static Boolean postData(String url) {
        return postData(url, mHourdataList);
    }
    
    /**
     * Returns true only for a reply with RetCode 0; a null reply, a missing or non-zero RetCode,
     * or any exception returns false.
     */
    private static Boolean postData(String url, List<Hourdata> hourdataList) {
        InputStreamReader in = null;
        boolean isInOpen = false;
        HttpURLConnection conn = null;
        boolean isConnOpen = false;
        
        try {
        	JSONObject data_object = new JSONObject();
            JSONArray data_array = new JSONArray();
            // Each record becomes an object with keys summary_hour, steps and summary_date, e.g.
            // hour 9 with 120 steps gives summary_hour 9 and steps 120; an empty list posts
            // {"data":[]}.
            for (int i = 0; i < hourdataList.size(); i++){
            	Hourdata hourdata_item = hourdataList.get(i);
            	JSONObject data_item = new JSONObject();
            	data_item.put("summary_hour", hourdata_item.getHour());
            	data_item.put("steps", hourdata_item.getSteps());
            	data_item.put("summary_date", hourdata_item.getDaydate());
            	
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
                    last_upload_time = new Date().getTime();
                    Log.d(TAG,"User seLastUploadDayDataTime:"+last_upload_time);
                    // Calls the same User setter as SubmitDetailDataTask, so a success from either
                    // task overwrites the time it stores.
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
            // Errors while building JSON, posting or parsing are logged and fall through to return
            // false.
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
    
    public interface SubmitHourDataTaskCallback {
        public void run(boolean isSuccess, List<Hourdata> hourdatalist);
    }
}

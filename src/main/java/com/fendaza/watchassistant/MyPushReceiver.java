/*
 * Handles broadcasts from the push SDK, switching on the integer "action" extra. Action 10001
 * carries a payload: the receiver acknowledges it with feedback code 90001, then parses it as
 * JSON. Code 1 opens RelatvieNewsActivity, and code 9999 starts one UploadLogFileThread for each
 * date-named log file in the requested range of days. Action 10002 only logs the client id. The
 * upload threads report to mHandler, which logs message 3504.
 */
package com.fendaza.watchassistant;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;

import com.igexin.sdk.PushManager;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPushReceiver extends BroadcastReceiver {

	private static final String TAG = "MyPushReceiver";

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 3504:
				Log.d(TAG,"UPLOADLOGFILE_SUCCESED");
				break;
			default:
				break;
			}
		}
	};
	
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        Log.d(TAG, "onReceive() action=" + bundle.getInt("action")); 

        switch (bundle.getInt("action")) {
            case 10001:
                // 获取透传数据
                byte[] payload = bundle.getByteArray("payload");
                
                String taskid = bundle.getString("taskid");
                String messageid = bundle.getString("messageid");
                
                // 第三方回执调用接口
                PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90001);
                
                if (payload != null) {
                    // Decodes the bytes with the platform default charset.
                    String data = new String(payload);
                    
                    Log.d(TAG, "receiver payload : " + data);
                    //根据json消息选择处理
                    try
                    {                    	 	
                    	JSONObject json = new JSONObject(data);
                    	// A payload without an integer "Code" throws JSONException and is only
                    	// logged.
                    	int noticeCode = json.getInt("Code");
                    	switch(noticeCode)
                    	{
	                    	case 1:
	                    			Intent newsintent = new Intent();  
		                    		newsintent.setClass(context, RelatvieNewsActivity.class);  
		                    		// Needed because the activity is started from a receiver
		                    		// context rather than an activity.
		                    		newsintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    				        context.startActivity(newsintent);  
	                    		break;
	                    	//日志上传，服务器下发的按天来，所以上传文件为前几天
	                    	case 9999:
	                    		int day =  json.getInt("Day");
	                    		String gettokenurl = "http://api.example/log.do?method=loguptoken";
	                    		String sdCardPath = Environment.getExternalStorageDirectory()
										.getAbsolutePath();
								String path = sdCardPath + "/fastfox";
	                    		long now = (new Date()).getTime();
	                    		File[] logfiles = new File(path).listFiles();
	                    		if(day > 0 && logfiles != null)
	                    		{
	                    			// Day counts today, so Day = 3 on the 10th gives a first date
	                    			// of the 8th, and the 8th to the 10th are uploaded. The 24L
	                    			// makes the product long, avoiding int overflow, and max
	                    			// clamps very large Day values to the epoch.
	                    			long firsttime = Math.max(0L, now - (day - 1) * 24L * 3600 * 1000);
	                    			String firstname = DateFormat.format("yyyyMMdd", firsttime).toString() + ".txt";
	                    			String lastname = DateFormat.format("yyyyMMdd", now).toString() + ".txt";
	                    			String[] names = new String[logfiles.length];
	                    			for(int i = 0; i < logfiles.length; i++)
	                    			{
	                    				names[i] = logfiles[i].getName();
	                    			}
	                    			// yyyyMMdd names sort the same lexically as by date, so the
	                    			// loop below walks from the newest file to the oldest.
	                    			Arrays.sort(names);
	                    			for(int i = names.length - 1; i >= 0; i--)
	                    			{
	                    				String filename = names[i];
	                    				// Keeps only names of exactly eight digits plus ".txt"
	                    				// that fall between the first and last names, both ends
	                    				// included.
	                    				if(!filename.matches("\\d{8}\\.txt")
	                    						|| filename.compareTo(firstname) < 0
	                    						|| filename.compareTo(lastname) > 0)
	                    				{
	                    					continue;
	                    				}
	                    				String filepath = path + "/" + filename;
	                    				Log.d(TAG,"filename:"+filename+"  filepath:"+filepath);
	                    				File file_log = new File(filepath);
	                    				// Skips directories that happen to carry a matching name.
	                    				if(file_log.isFile())
	                    				{
	                    					new UploadLogFileThread(context, mHandler,gettokenurl,filepath,filename).start();
	                    				}
	                    			}
	                    		}
	                    		break;
                    		default:
                    			break;
                    	}
                    }
                    catch(JSONException e)
                    {
                    	Log.d(TAG,"get json error:" + e.getMessage());
                    }

                }

                break;

            case 10002:
                // 获取ClientID(CID)
                String cid = bundle.getString("clientid");
                Log.d(TAG, "clientid:" + cid);
                break;

            default:           
                break;
        }
    }	
}

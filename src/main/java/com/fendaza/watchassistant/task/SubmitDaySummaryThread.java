/*
 * A thread that posts to a caller-given URL and only logs the reply. With no network it sends
 * message 103 to the handler. Otherwise it posts an empty body, parses the reply as JSON and logs
 * when the "ret" field is nonzero. Exceptions are logged and swallowed, and on this path the
 * handler receives no message.
 */
package com.fendaza.watchassistant.task;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.bluefay.core.BLHttp;
import com.fendaza.model.Daydata;
import com.fendaza.until.PhoneUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubmitDaySummaryThread extends Thread{
    private static final String TAG = "SubmitDaySummaryThread";
	private  Context mContext;
	private  String mUrl ;
	private  Daydata mDaydata;
	private  Handler mHander = null;
    
    public SubmitDaySummaryThread(final Context context,final String url, final Daydata daydata,final Handler hander)
    {
    	this.mContext = context;
    	mUrl = url;
    	mHander = hander;
    	mDaydata = daydata;
    }
    
    @Override
    public void run() {
		
		if(!PhoneUtils.isNetAvailable(mContext))
		{
			// 103: network not available
			mHander.obtainMessage(103).sendToTarget();
		}
		else
		{
			HttpURLConnection conn=null;
			InputStreamReader in=null;
			try{
				
                Log.d(TAG,"mUrl " +mUrl);
				
				JSONObject data = new JSONObject();
				JSONArray dataArray = new JSONArray();
				JSONObject dataobject = new JSONObject();
				
				dataArray.put(dataobject);
				data.put("data", dataArray);
				
				String params = "";

                Log.d(TAG,"params:"+params);
				String result=BLHttp.post1(mUrl, params);
				
				Log.d(TAG,"result: "+result);
				
				// A reply that is not a JSON object makes this throw, and the catch below only
				// logs it.
				JSONObject json = new JSONObject(result);
				if(json.has("ret"))
				{
					int retcode = json.getInt("ret");
					// A missing "ret" field or a ret of 0 passes without any log or message.
					if(retcode != 0)
					{
						Log.d(TAG,"retcode==1");
					}
				}
			}
			catch (Exception e) {
				
				Log.d(TAG,"Json error:"+e.getMessage());
				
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
						Log.d(TAG,"Json error:"+e.getMessage());
					}
				}
			}
		
		}
	}
    
    
    
}

/*
 * Sends a message between two users off the main thread by posting the message text to a
 * caller-given URL that has the sender and recipient ids appended. doInBackground checks
 * connectivity and then calls the static postData, which returns an integer status. onPostExecute
 * hands that status to the callback on the UI thread. The status is 1 when the server answers
 * RetCode 0, and 0 for any other RetCode, a missing RetCode or an exception. It is 30 when the
 * post yields null, and 10 when no network is available.
 */
package com.fendaza.watchassistant.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.bluefay.android.Callback;
import com.bluefay.core.BLHttp;
import com.bluefay.core.BLLog;
import com.fendaza.until.PhoneUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class RelativeSendMessageTask extends AsyncTask<String, Integer, Integer> {
    private static final String TAG = "RelativeSendMessageTask";
    private Context mContext = null;
	private Callback mCallback;
    private String mUrl;
    private long mUserid;
    private long mTouserid;
    private String mMessagetext;

	public RelativeSendMessageTask(Context context,String url, long ffuserid,long touserid, String messagetext,Callback callback) {
        Log.d(TAG,"RelativeSendMessageTask");
        mContext= context;
		mCallback = callback;
        mTouserid=touserid;
        mUserid = ffuserid;
        mMessagetext = messagetext;
        mUrl = url;
	}
	
	@Override
	protected Integer doInBackground(String... arg0) {
		if(!PhoneUtils.isNetAvailable(mContext))
		{
            return 10;
        }
        else
        {
            // The base URL must already contain a query string, because the ids are appended with
            // "&"; for example, "u?m=send" with ids 5 and 9 gives
            // "u?m=send&ffuserid=5&touserid=9".
            String urlstr = mUrl + "&ffuserid=" + mUserid +"&touserid=" + mTouserid;
            Log.d(TAG,"url:" + urlstr);
            Log.d(TAG,"messagetext:" + mMessagetext);
            return postData(urlstr,mMessagetext);
		}
	}

	@Override
    protected void onPostExecute(Integer result) {
		BLLog.d("onPostExecute");
		if (mCallback != null) 
        {
			// The status goes in the first argument, null in the second and the sender id in the
			// third; when no callback was given, the status is simply dropped.
			mCallback.run(result, null,mUserid);
		}
	}

    public static Integer postData(String mUrl,String params){
		HttpURLConnection conn=null;
		InputStreamReader in=null;
		try{
            // The message text is posted as the request body exactly as given.
            String result=BLHttp.post1(mUrl, params);
            if(result==null)
            {
                return 30;
            }
            else
            {
                Log.d(TAG,"result "+result);
                JSONObject json = new JSONObject(result);
                Log.d(TAG,"json "+json);
                if(json.has("RetCode"))
				{
                    int retcode = json.getInt("RetCode");
                    if(retcode == 0)
                    {
                        return 1;
                    }
                    else
                    {
                        Log.d(TAG,"retcode==1");
                        return 0;
                    }
				}
				else
				{
					return 0;
				}
			}
		}
		catch (Exception e) {
			
			Log.e(TAG, "post error! msg:" + e.getMessage());
			return 0;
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
	
}

/*
 * AsyncTask that loads a user's latest moment and returns it through a callback on the UI thread.
 * The constructor appends ffUserId and momentid with "&", so the given URL must already carry a
 * query string. doInBackground checks connectivity, GETs the URL and fills mMoments. onPostExecute
 * passes the Boolean result together with mMoments.
 */
package com.fendaza.watchassistant;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fendaza.until.HttpChannel;
import com.fendaza.until.PhoneUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetLateMomentTask extends AsyncTask<Void, Integer, Boolean> {
	
    /**
     * Invoked from onPostExecute; moment is passed even when result is false.
     */
    public interface GetLateMomentTaskCallback {
        public void run(boolean result, Moments moment);
    }

    private Context mContext;
    private GetLateMomentTaskCallback mCallback;
    private String mUrl;
    private Moments mMoments;
    private long mMomentId;
    private static final String TAG = "GetLateMomentTask";

    public GetLateMomentTask(Context context, String url, long ff_user_id, 
    		long momentid, GetLateMomentTaskCallback callback) {
        mContext = context;
        mCallback = callback;
        mUrl = url;
        mMomentId = momentid;
        mMoments=new Moments();
        
        mUrl += "&ffUserId="+ff_user_id+"&momentid="+mMomentId;

        Log.d(TAG, " download mUrl " + mUrl); 
    }

    @Override
    protected Boolean doInBackground(Void... arg0) {

        // Without network no request is made, and the callback gets the empty Moments created in
        // the constructor.
        if (!PhoneUtils.isNetAvailable(mContext)) {
            return false;
        }

        HttpChannel httpChannel = HttpChannel.getInstance();
        String res = httpChannel.get(mUrl, null);
        Log.d(TAG, " download Comment res " + res);
        // An empty string passes this check but fails in the JSONObject constructor, which ends as
        // false.
        if (res != null) {
        	try {
        		JSONObject json = new JSONObject(res);
        		if (json.has("RetCode")){
        			int retcode = json.getInt("RetCode");
        		    if (retcode==0){
        		    	Log.d(TAG, "retcode==0");
        		    	// Replaced before parsing, so fields set before a throwing get call stay
        		    	// in the object that reaches the callback alongside false.
        		    	mMoments=new Moments();
        		    	mMoments.moments_id=json.getLong("MomentsId");
        		    	mMoments.text_content=json.getString("MomentsContent");
        		    	mMoments.totalmomentscount=json.getInt("totalmomentscount");
        		    	JSONArray picarray = json.getJSONArray("pic");
         		        for(int i=0; i < picarray.length();i++) {
         		        	JSONObject pic_item = picarray.getJSONObject(i);
         		        	mMoments.imageurlList.add(pic_item.getString("picUrl"));
         		        }
        		        return true;
        		    } else {
        			    Log.d(TAG, "retcode==1");
        			    return false;
        		    }
        	   } else {
        		   // A reply without RetCode counts as success and leaves mMoments as it was.
        		   return true;
                }
        	} catch (JSONException e ) {
        		Log.d(TAG, "get Json error,msg:"+e.getMessage());
        		return false;
        	}
        } else {
     	   return false;
        }	
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (mCallback != null) {
            Log.d(TAG, "result:"+result);
            mCallback.run(result, mMoments);
        }
    }
}

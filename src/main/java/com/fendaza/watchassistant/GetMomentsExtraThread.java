/*
 * Background thread that posts a list of moment ids and syncs the reply into local storage. run
 * checks the network, then appends the bound user's id to the URL and posts the JSON body built by
 * setDatatoJson through BLHttp.post1. On RetCode 0 it stores the user's counters through User. It
 * then, for each moment, either deletes its local entry or updates its comment and like counts
 * through UserFacade, and finally sends message 3503. Without network it sends 103. A non-zero
 * RetCode, a reply without RetCode or any exception sends nothing.
 */
package com.fendaza.watchassistant;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.bluefay.core.BLHttp;
import com.fendaza.until.PhoneUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMomentsExtraThread extends Thread {
	private String mUrl;
    private Context mContext;
    private ArrayList<Long> mMomentsIdList=new ArrayList<Long>();
    private static final String TAG = "GetMomentsExtraThread";
    private Handler mHander;
    private int mShowtype;
    
    public GetMomentsExtraThread(Context context, int showtype, String url, ArrayList<Long> momentsidlist,Handler handler) {
        mContext = context;
        mHander = handler;
        mMomentsIdList=momentsidlist;
        
        mShowtype=showtype;
        // A showtype of 1 or more is added here; the user id is added later, in run.
        if (mShowtype >= 1) {
        	mUrl = url+"&showtype="+mShowtype;
        } else {
            mUrl = url;
        }
    }

    public void run(){
    	if (!PhoneUtils.isNetAvailable(mContext)) {
    		mHander.obtainMessage(103).sendToTarget();
    		return;
    	}
    	
		HttpURLConnection conn = null;
		InputStreamReader in = null;
		boolean connOpened = false;
		boolean inOpened = false;
		try {
			// The bound user id is read when run starts, so the id bound at that time is used.
			mUrl += "&ffUserId="+User.getBindFFUserId(mContext);
			Log.d(TAG, "mUrl "+ mUrl);
			String result=BLHttp.post1(mUrl, setDatatoJson(mMomentsIdList));
			Log.d(TAG, "result: "+result);
			JSONObject json = new JSONObject(result);
			if (json.has("RetCode")) {    
			    int retcode=json.getInt("RetCode");
			    if (retcode == 0) {
			    	Log.d(TAG, "retcode:" + retcode);
			    	JSONArray dataArray = new JSONArray();
			    	int healthPoints = json.getInt("healthPoints");
			    	int followmecount = json.getInt("followmecount");
			    	int ifollowcount  = json.getInt("ifollowcount");
			    	int level = json.getInt("level");
			    	int unreadCount = json.getInt("unreadCount");
			    	// These counters are saved before the data array is read, so they stay saved
			    	// even if a later item fails to parse.
			    	User.setBindFFUserAttention(mContext, ifollowcount);
		            User.setBindFFUserFans(mContext, followmecount);
		            User.setHealthPoint(mContext, healthPoints);
		            Log.d(TAG, "level:" + level);
		            User.setUserLevel(mContext, level);
		            User.setUnReadCount(mContext, unreadCount);
			    	dataArray = json.getJSONArray("data");
			        for (int i=0; i<dataArray.length();i++) {
			        	JSONObject dataItem = dataArray.getJSONObject(i);
			        	long commesId = dataItem.getLong("MomentsId");
			            int commentCount = dataItem.getInt("Commentcount");
			        	int likeCount = dataItem.getInt("Likecount");
			        	int delete = dataItem.getInt("Deleted");
			        	// Deleted equal to 1 removes the local entry; any other value stores the
			        	// counts, for example Commentcount 3 and Likecount 5 for that MomentsId.
			        	if (delete==1) {
			        		UserFacade.deleteComentsOneData(mContext, commesId);
			        	} else {
			        		UserFacade.addMomentsCount(mContext ,commesId, commentCount, likeCount);
			        	}    	
			        }
			        // Sent only after every item is applied; a parse failure part way leaves the
			        // earlier items applied and sends no message.
			        mHander.sendEmptyMessage(3503);
			    } else { 
			    	Log.d(TAG, "retcode==1");
			    }
			 } 
		  }catch (Exception e) {
			  Log.d(TAG, "Json error:"+e.getMessage());
		  }finally{
			if (connOpened)
				conn.disconnect();
			if (inOpened) {
			// close InputStream
			    try {
				    in.close();
			    } catch (IOException e) {
				    Log.d(TAG, "Json error:"+e.getMessage());
			    }
			 }
		  }
    }
    
    /**
     * Wraps each id in its own object: ids 5 and 7 give
     * {"data":[{"MomentsId":5},{"MomentsId":7}]}, and an empty list gives {"data":[]}. A failed
     * put skips only that id.
     */
    public String setDatatoJson(ArrayList<Long> data) throws JSONException {
    	int i = 0;
    	JSONObject dataJs = null;
    	JSONArray dataArray = new JSONArray();
    	for (i=0;i<data.size(); i++) {
    		JSONObject item = new JSONObject();
    		try {	
    			item.put("MomentsId",data.get(i));
    		    dataArray.put(item);
    		} catch (JSONException e) {       			
    		    Log.d(TAG, "put JSONObject error:"+e.getMessage());
    		}
    	}
    	dataJs = new JSONObject();
    	dataJs.put("data", dataArray);
    	return dataJs.toString();
    }
}

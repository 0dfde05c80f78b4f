/*
 * Fetches the latest moment for one user id and hands a filled Moments object to the Handler. On
 * RetCode 0, the moment id, text, total count and each picUrl in "pic" are copied into the object,
 * which is sent as message 146. A non-zero RetCode sends 147, a JSON error sends 125, and a null
 * or empty response sends 103. A reply without RetCode sends nothing.
 */
package com.fendaza.watchassistant;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.fendaza.until.HttpChannel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetLastMomentsThread extends Thread {
	private static final String TAG="GetLastMomentsThread";
	private Context context;
	private Handler mHandler;
	private long ffuserid;
	
	public GetLastMomentsThread(long ffuserid, Handler handler) {
		this.mHandler=handler;
		this.ffuserid=ffuserid;
	}

	public Handler getmHandler() {
		return mHandler;
	}

	/**
	 * Replaces the receiver; run reads the field only when it sends, so whichever handler is set
	 * at that moment gets the result.
	 */
	public void setmHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}

	public void run(){
		HttpChannel httpChannel = HttpChannel.getInstance();
		String httpUrl = "https://api.example/moments.do?method=getlatestmoments&ffUserId="+ffuserid;
		String res = httpChannel.get(httpUrl, null);
		Log.d(TAG," url:"+ httpUrl +" res "+ res);
    	if(res != null && !res.isEmpty()) {
    		try {
				JSONObject json = new JSONObject(res);	
				if (json.has("RetCode")){
					int retCode = json.getInt("RetCode");
					Log.d(TAG, "  retCode"+retCode);
					if (retCode == 0){
						Moments momentsData=new Moments();
						momentsData.moments_id=json.getLong("MomentsId");
						momentsData.text_content=json.getString("MomentsContent");
						momentsData.totalmomentscount=json.getInt("totalmomentscount");
						JSONArray picarray = json.getJSONArray("pic");
					    // Picture URLs keep the server's order; an empty "pic" array leaves
					    // imageurlList as Moments created it.
					    for(int i=0; i < picarray.length();i++) {
					       JSONObject pic_item = picarray.getJSONObject(i);
					       momentsData.imageurlList.add(pic_item.getString("picUrl"));
					    }
						mHandler.obtainMessage(146, momentsData).sendToTarget();
					} else {
						mHandler.obtainMessage(147).sendToTarget();
					}
				}
    		} catch (JSONException e) {
    			mHandler.obtainMessage(125).sendToTarget();
    		}
    	} else {
    		mHandler.obtainMessage(103).sendToTarget();
    	}
	}
}

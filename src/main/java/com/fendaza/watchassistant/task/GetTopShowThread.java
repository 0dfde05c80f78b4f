/*
 * Downloads the "top show" entries from a fixed endpoint on a background thread and replaces the
 * locally stored TopShow rows with them through LitePal. On RetCode 0 it records the fetch time,
 * clears the table, saves each item and sends 154. A nonzero RetCode sends 155, a JSON error 125
 * and a null or empty reply 103.
 */
package com.fendaza.watchassistant.task;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.fendaza.model.TopShow;
import com.fendaza.until.HttpChannel;
import com.fendaza.watchassistant.User;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class GetTopShowThread extends Thread{
	private static final String TAG = "GetTopShowThread";
	private android.os.Handler mHandler;
	private Context mContext;
	public GetTopShowThread(Context context,android.os.Handler handler){
		this.mHandler =handler;
		this.mContext = context;
	}
	
	public android.os.Handler getmHandler() {
		return mHandler;
	}

	/**
	 * Swapping the handler before or during run() changes where the later result message goes,
	 * because the field is read when each message is sent.
	 */
	public void setmHandler(android.os.Handler mHandler) {
		this.mHandler = mHandler;
	}

	@Override
	public void run() {
		HttpChannel hc = HttpChannel.getInstance();
		String url ="http://api.watchapp.example/moments.do?method=gettopshow";
		String result = hc.get(url, null);
		Log.d(TAG, "  url:" + url + " res " + result);

		if (result != null && !result.isEmpty()) {
			try {
				JSONObject json = new JSONObject(result);
				if (json.has("RetCode")) {
					int retcode = json.getInt("RetCode");
		           	if (retcode == 0) {
		           	    
		           	    // The fetch time is saved before the items are parsed, so it is updated
		           	    // even if parsing then fails.
		           	    User.setGetTopShowTime(mContext, new Date().getTime());
		           	    // All stored rows are deleted before the new ones are saved. If an item
		           	    // fails to parse partway, the table keeps only the rows saved before that
		           	    // item, and 125 is sent.
		           	    DataSupport.deleteAll(TopShow.class);
		           	    
		           		JSONArray data_array = json.getJSONArray("data");
		           		for(int i=0;i<data_array.length();i++){
		           			JSONObject data_item = data_array.getJSONObject(i);
		           			
		           			int showType = data_item.getInt("showType");
		           			String title = data_item.getString("title");
		           			String subTitle = data_item.getString("subTitle");
		           			String imageUrl = data_item.getString("imageUrl");
		           			String link = data_item.getString("link");
		           			TopShow topshow = new TopShow();
		           			topshow.setShowType(showType);
		           			topshow.setTitle(title);
		           			topshow.setSubTitle(subTitle);
		           			topshow.setImageUrl(imageUrl);
		           			topshow.setLink(link);
		           			// Each item is written with its own save() call; there is no batch
		           			// step.
		           			topshow.save();
		           		}
		           		// 154 is sent only after every item has been saved. Returning skips the
		           		// shared tail of run().
		           		mHandler.obtainMessage(154).sendToTarget();
		           		return;
		           	}else{
		           		// A reply with no RetCode key at all sends nothing.
		           		mHandler.obtainMessage(155).sendToTarget();
		           	}
		         
				}
			} catch (JSONException e) {
				Log.d(TAG, "json error,msg:" + e.getMessage());
				// 125 covers both bad JSON and a missing or wrongly typed item field.
				mHandler.obtainMessage(125).sendToTarget();
			}
		} else {
			// 103 signals a null or empty reply.
			mHandler.obtainMessage(103).sendToTarget();
		}

	
	}
}

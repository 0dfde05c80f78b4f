/*
 * Fetches the most recent reply to a user's moments and delivers it to the Handler as a ReCall. On
 * RetCode 0, thirteen fields are copied from the top level of the JSON reply and the object is
 * sent as message 144; a non-zero RetCode sends 145. Any missing or mistyped field throws, so no
 * partly filled ReCall is sent; the catch sends 125 instead. A null or empty response sends 103,
 * and a reply without RetCode sends nothing.
 */
package com.fendaza.watchassistant;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.fendaza.until.HttpChannel;

import org.json.JSONException;
import org.json.JSONObject;

public class GetLastReplyThread extends Thread {
	private static final String TAG="GetLastReplyThread";
	private Context context;
	private Handler mHandler;
	private long ffuserid;
	
	public GetLastReplyThread(long ffuserid, Handler handler){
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
		String httpUrl = "https://api.example/moments.do?method=getlatestreply&ffUserId="+ffuserid;
		String res = httpChannel.get(httpUrl, null);
		Log.d(TAG," GetLastReplyThread url:"+ httpUrl +" res "+ res);
    	if(res != null && !res.isEmpty()) {
    		try {
				JSONObject json = new JSONObject(res);	
				if (json.has("RetCode")){
					int retCode = json.getInt("RetCode");
					Log.d(TAG, " GetLastReplyThread retCode"+retCode);
					if(retCode == 0) {
						// Every field below is read with a get method, which throws when the key
						// is absent; all thirteen keys are therefore required.
						ReCall recall=new ReCall();
						recall.MomentsId=json.getLong("MomentsId");
						recall.MomentsContent=json.getString("MomentsContent");
						recall.CreateTime=json.getLong("CreateTime");
						recall.CommentContent=json.getString("CommentContent");
						recall.FromFfUserId=json.getLong("FromFfUserId");
						recall.FromNickname=json.getString("FromNickname");
						recall.FromHeadImgUrl=json.getString("FromHeadImgUrl");
						recall.ToFfUserId=json.getLong("ToFfUserId");
						recall.ToNickname=json.getString("ToNickname");
						recall.ToHeadImgUrl=json.getString("ToHeadImgUrl");
						recall.ReplyCommentId=json.getInt("ReplyCommentId");
						recall.ReplyCommentContent=json.getString("ReplyCommentContent");
						recall.totalreplycount = json.getInt("totalreplycount");
						
						mHandler.obtainMessage(144, recall).sendToTarget();
					} else {
						mHandler.obtainMessage(145).sendToTarget();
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

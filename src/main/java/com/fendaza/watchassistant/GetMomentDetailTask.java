/*
 * AsyncTask that downloads a moment with its pictures and comments and passes it to a callback on
 * the UI thread. The constructor builds the query from the user id, the moment id and, when
 * showtype is 1 or more, the show type. doInBackground checks the network, GETs the URL and parses
 * the "moments" array into Moments and Comment objects. onPostExecute hands over the Boolean
 * result and mMoments. mMoments is written on the background thread and read in onPostExecute,
 * which AsyncTask runs only after doInBackground has returned.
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

public class GetMomentDetailTask extends AsyncTask<Void, Integer, Boolean> {
	
    /**
     * Called on the UI thread with the task's result and whatever mMoments holds at that point.
     */
    public interface GetMomentDetailCallback {
        public void run(boolean result, Moments moment);
    }

    private Context mContext;
    private GetMomentDetailCallback mCallback;
    private String mUrl;
    private Moments mMoments;
    private long mMomentId;
    private int  mShowType;
    private static final String TAG = "GetMomentDetailTask";

    public GetMomentDetailTask(Context context, int showtype, String url, long ff_user_id, 
    		long momentid, GetMomentDetailCallback callback) {
        mContext = context;
        mCallback = callback;
        mUrl = url;
        mMomentId = momentid;
        mShowType = showtype;
        mMoments=new Moments();
        
        // Zero or a negative value leaves the parameter out: showtype 0, user 9 and moment 4
        // append "&ffUserId=9&momentid=4", while showtype 2 also adds "&showtype=2".
        if (mShowType >= 1) {
            mUrl += "&ffUserId="+ff_user_id+"&momentid="+mMomentId+"&showtype="+mShowType;
        } else {
        	mUrl += "&ffUserId="+ff_user_id+"&momentid="+mMomentId;
        }
        
        Log.d(TAG, " download mUrl " + mUrl); 
    }

    @Override
    protected Boolean doInBackground(Void... arg0) {

        // No network returns false without a request; the callback still receives the empty
        // Moments from the constructor.
        if (!PhoneUtils.isNetAvailable(mContext)) {
            return false;
        }

        HttpChannel httpChannel = HttpChannel.getInstance();
        String res = httpChannel.get(mUrl, null);
        Log.d(TAG, " download Comment res " + res);
        if (res != null) {
        	try {
        		JSONObject json = new JSONObject(res);
        		if (json.has("RetCode")){
        			int retcode = json.getInt("RetCode");
        			if (retcode == 0){
        			    Log.d(TAG, "retcode==0");
        			    // A missing "moments" key throws and makes the whole task return false.
        			    JSONArray moments_array = json.getJSONArray("moments");
        			    for (int j=0; j<moments_array.length();j++) {
        			    	JSONObject moments_item = moments_array.getJSONObject(j);
        			    	// Each array entry replaces mMoments, so with several entries only the
        			    	// last reaches the callback. An empty array keeps the constructor's
        			    	// empty object and still returns true.
        			    	mMoments=new Moments();
        			    	mMoments.moments_id = moments_item.getLong("momentsId");
        			    	mMoments.ff_user_id= moments_item.getLong("ffUserId");
            			    mMoments.header_url=moments_item.getString("headImgUrl");
            			    mMoments.nick_name=moments_item.getString("Nickname");
            			    mMoments.level_up = moments_item.getInt("level");
            			    mMoments.text_content = moments_item.getString("textContent");
            			    mMoments.create_time = moments_item.getLong("createTime");
            			    Log.d(TAG, "text_content:"+mMoments.text_content);
            			    Log.d(TAG, "header_url:"+mMoments.header_url);
            			    JSONArray picarray = moments_item.getJSONArray("pic");
         		            for(int i=0; i < picarray.length();i++) {
         		            	JSONObject pic_item = picarray.getJSONObject(i);
         		            	mMoments.imageurlList.add(pic_item.getString("picUrl"));
         		            }
         		            JSONArray commentArray = moments_item.getJSONArray("comment");
         		            for (int k=0; k<commentArray.length(); k++) {
         		            	JSONObject comment_item = commentArray.getJSONObject(k);
         		            	Comment comment=new Comment();
         		            	comment.commentId=comment_item.getLong("CommentId");
         		            	// The comment's moment id is the requested id, not a value read
         		            	// from the reply.
         		            	comment.momentId=mMomentId;
         		            	comment.fromNickname=comment_item.getString("FromNickname");
         		            	comment.fromHeaderUrl=comment_item.getString("FromHeadImgUrl");
         		            	comment.fromUserId=comment_item.getLong("FromFfUserId");
         		            	comment.toNickname=comment_item.getString("ToNickname");
         		            	comment.toHeaderUrl=comment_item.getString("ToHeadImgUrl");
         		            	comment.toUserId=comment_item.getLong("ToFfUserId");
         		            	comment.textComment=comment_item.getString("textContent");
         		            	comment.createTime=comment_item.getLong("createTime");
         		            	// ReplyCommentId is required in every comment; if it or any other
         		            	// key is missing, the whole task returns false.
         		            	comment.replycommentid=comment_item.getLong("ReplyCommentId");
         		            	mMoments.coment.add(comment);
         		            }
        			    }
        		        return true;
        		    } else {
        			    Log.d(TAG, "retcode:" + retcode);
        			    return false;
        		    }
        	   } else {
        		   // A reply without RetCode is reported as success with the empty object from the
        		   // constructor.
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
            // A false result may still come with a partly filled object, since fields set before a
            // failing get call remain.
            mCallback.run(result, mMoments);
        }
    }
}

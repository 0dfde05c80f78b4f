/*
 * Downloads the comments of one moment in the background and builds a Comment object for each
 * entry. Each comment is tagged with the moment id given to the constructor rather than one read
 * from the reply. The constructor appends the user and moment ids to the caller's URL,
 * doInBackground fills mCommentList, and onPostExecute passes the result and the list to the
 * callback.
 */
package com.fendaza.watchassistant;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fendaza.until.HttpChannel;
import com.fendaza.until.PhoneUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadCommentTask  extends AsyncTask<Void, Integer, Boolean> {
	private static final String TAG = "DownloadCommentTask"; 
	private Context mContext;
	private String mUrl;
	private DownloadCommentCallback mCallback;
	private ArrayList<Comment> mCommentList;
	private long mMomentId;
	public interface DownloadCommentCallback{
		public void run(boolean ret,ArrayList<Comment> commentList);
	}
	
	
	/**
	 * The url must already hold a query string, since the parameters are appended with "&"; user 7
	 * and moment 42 add "&ffUserId=7&momentid=42".
	 */
	public DownloadCommentTask(Context context,String url, long ff_user_id,
			long momentid,DownloadCommentCallback callback) {
		mContext = context;
		mCallback = callback;
	    mUrl = url;
	    mMomentId=momentid;
	    mCommentList = new ArrayList <Comment>();
		mUrl = mUrl + "&ffUserId="+ff_user_id + "&momentid="+ mMomentId;
		
		Log.d(TAG," download mUrl " + mUrl);
	}

	protected Boolean doInBackground(Void... params) {
		HttpChannel httpChannel;
		String res;
		Boolean ret = true;
		// With no network nothing is fetched and the callback gets false with an empty list.
		if (PhoneUtils.isNetAvailable(mContext) == false) {
			ret = false;
		} else {
			httpChannel = HttpChannel.getInstance();
			res = httpChannel.get(mUrl, null);
			Log.d(TAG, " download Comment res " + res);
			if (res != null) {
			 try{	
				JSONObject json = new JSONObject(res);
				if (json.has("RetCode")) {
					int retcode = json.getInt("RetCode");
					// Only RetCode 0 counts as success; any other code gives false with an empty
					// list, and a reply without RetCode gives true with an empty list.
					if (retcode == 0){
						JSONArray comment_array = null;
						JSONObject comment_item = null;
						Log.d(TAG,"retcode==0");
						comment_array = json.getJSONArray("comment");
						int j=0;
						// A missing key in any entry throws JSONException, so the result is false
						// while the entries parsed before it stay in the list.
						for (j =0; j < comment_array.length();j++){
							comment_item = comment_array.getJSONObject(j);
							Comment comment = new Comment();
							comment.commentId=comment_item.getLong("CommentId");
							comment.momentId=mMomentId;
							comment.fromNickname=comment_item.getString("FromNickname");
							comment.fromHeaderUrl=comment_item.getString("FromHeadImgUrl");
							comment.fromUserId=comment_item.getLong("FromFfUserId");
							comment.toNickname=comment_item.getString("ToNickname");
							comment.toHeaderUrl=comment_item.getString("ToHeadImgUrl");
							comment.toUserId=comment_item.getLong("ToFfUserId");
							comment.textComment=comment_item.getString("textContent");
							comment.createTime=comment_item.getLong("createTime");
							comment.replycommentid=comment_item.getLong("ReplyCommentId");
							mCommentList.add(comment);
						}
					}
					else{
						Log.d(TAG,"retcode==1");
						ret=false;
					}
				}
			}	catch (JSONException e) {
					Log.d(TAG,"get Json error,msg:"+e.getMessage());
					ret = false;
				}
			} else {
				ret = false;
			}
		}
		return ret;
	}

	protected void onPostExecute(Boolean result) {
		if (mCallback != null){
			Log.d(TAG, "result:"+result);
			mCallback.run(result, mCommentList);}
	}
}

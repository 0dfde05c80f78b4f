/*
 * Downloads reply and comment notices for a user in the background and delivers them as Reply
 * objects to a callback on the UI thread. The constructor builds the request URL from the paging
 * parameters. doInBackground fetches that URL through HttpChannel and maps each entry of the data
 * array onto a Reply. onPostExecute hands over the result flag and the list.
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

public class GetReplycontentTask extends AsyncTask<Void, Integer, Boolean>{

	private static final String TAG = "GetReplycontentTask";

	private Context mContext;
	private GetReplycontentTaskCallback mCallback;
	private String mUrl;
	private long mSyncTime;
	private ArrayList<Reply> replyList;

	public GetReplycontentTask(Context context, String url, long ff_user_id, long sync_time, int search_way,int download_limit,
			GetReplycontentTaskCallback callback){
		mContext = context;
		mCallback = callback;
		mUrl = url;
		mSyncTime = sync_time;
		replyList = new ArrayList<Reply>();
		// As with the moments request, the url passed in must already contain a query string,
		// since the parameters are joined with '&'.
		mUrl = mUrl + "&ffUserId=" + ff_user_id + "&searchtime=" + mSyncTime + "&direction=" + search_way + "&downloadlimit=" + download_limit;

		Log.d(TAG, " GetReplycontentTask mUrl " + mUrl);
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		// No network yields false with an empty list and no request.
		if (!PhoneUtils.isNetAvailable(mContext)) {
			return false;
		}
		
		boolean ret = true;
		
		HttpChannel httpChannel = HttpChannel.getInstance();
		String res = httpChannel.get(mUrl, null);

		Log.d(TAG, " download WriteRecord res " + res);

		if (res != null) {
			
			try {
				JSONObject json = new JSONObject(res);
				// Without RetCode nothing is parsed and true is returned with no replies.
				if (json.has("RetCode")) {
					int retcode = json.getInt("RetCode");
					if(retcode == 0){
						Log.d(TAG, "retcode==0");
					}else{
						Log.d(TAG, "retcode==1");
						// Any nonzero code ends the task as a failure before the data array is
						// read.
						return false;
					}
					
					JSONArray data_array = json.getJSONArray("data");
					for(int i = 0; i<data_array.length() ; i++){
						JSONObject data_item = data_array.getJSONObject(i);
						Reply reply = new Reply();
						// The keys are case-sensitive and every one is required; a missing or
						// mistyped field throws and stops the loop at that entry.
						reply.momentsid = data_item.getLong("MomentsId");
						reply.momentscontent = data_item.getString("MomentsContent");
						reply.createtime = data_item.getLong("CreateTime");
						reply.commentcontent = data_item.getString("CommentContent");
						reply.fromffuserid = data_item.getLong("FromFfUserId");
						reply.fromnickname = data_item.getString("FromNickname");
						reply.fromheaderimgurl = data_item.getString("FromHeadImgUrl");
						reply.toffuserid = data_item.getLong("ToFfUserId");
						reply.tonickname = data_item.getString("ToNickname");
						reply.toheaderimgurl = data_item.getString("ToHeadImgUrl");
						reply.replycommentid = data_item.getLong("ReplyCommentId");
						reply.replycommentcontent = data_item.getString("ReplyCommentContent");
						
						replyList.add(reply);
					}
				}
			} catch (JSONException e) {
				// Replies read before the failing entry remain in replyList and still reach the
				// callback along with false.
				ret = false;
				Log.d(TAG, "Get Json error:" + e.getMessage());
			}
		}else{
			return false;
		}

		return ret;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		if (mCallback != null) {
			mCallback.run(result, replyList);
		}
	}
	
	public interface GetReplycontentTaskCallback {
		public void run(boolean result,ArrayList<Reply> data);
	}
}

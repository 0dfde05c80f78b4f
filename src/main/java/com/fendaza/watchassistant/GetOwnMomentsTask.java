/*
 * Fetches one page of a user's moments on a background thread and hands them to a callback on the
 * UI thread. The constructor appends the user id, sync time, direction and limit to the given URL.
 * doInBackground checks the network, issues a GET through HttpChannel, stores the returned follow,
 * fan, health-point and level counts through User, and turns each moments entry into a Moments
 * with its picture URLs. onPostExecute then passes the success flag and the collected list to the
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

public class GetOwnMomentsTask extends AsyncTask<Void, Integer, Boolean> {

	private static final String TAG = "GetOwnMomentsTask";

	private Context mContext;
	private GetOwnMomentsTaskCallback mCallback;
	/**
	 * Filled only in doInBackground and read in onPostExecute; AsyncTask runs these in that order,
	 * so the callback sees the finished list.
	 */
	private ArrayList<Moments> mMomentsList;
	private String mUrl;
	private long mSyncTime;

	public GetOwnMomentsTask(Context context, String url, long ff_user_id, long sync_time, int search_way,int download_limit,
			GetOwnMomentsTaskCallback callback){
		mContext = context;
		mCallback = callback;
		mUrl = url;
		mSyncTime = sync_time;
		mMomentsList = new ArrayList<Moments>();
		// The appended parameters start with '&', so the url passed in must already carry a query
		// string; a call with user 7, time 0, direction 1 and limit 20 ends in
		// &ffUserId=7&searchtime=0&direction=1&downloadlimit=20.
		mUrl = mUrl + "&ffUserId=" + ff_user_id + "&searchtime=" + mSyncTime + "&direction=" + search_way + "&downloadlimit=" + download_limit;

		Log.d(TAG, " download mUrl " + mUrl);
	}

	
	@Override
	protected Boolean doInBackground(Void... params) {
		
		// With no network, no request is made and the callback gets false with an empty list.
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
				// A reply without RetCode skips all parsing, so the task reports true with an
				// empty list.
				if (json.has("RetCode")) {
					int retcode = json.getInt("RetCode");
					if(retcode == 0){
						Log.d(TAG, "retcode==0");
					}else{
						Log.d(TAG, "retcode==1");
						return false;
					}
					
					JSONArray moments_array = json.getJSONArray("moments");
					
					// These counts are saved before any moment is read, so they stay stored even
					// if a later entry throws.
					User.setOthersUserAttention(mContext, json.getInt("ifollowcount"));
					User.setOthersUserFans(mContext, json.getInt("followmecount"));
					User.setOthersUserhealthPoints(mContext, json.getInt("healthPoints"));
					User.setOthersUserlevel(mContext, json.getInt("level"));
					for(int i = 0;i < moments_array.length(); i++){
						
						JSONObject moments_item = moments_array.getJSONObject(i);
						Moments moments  = new Moments();
						
						moments.moments_id = moments_item.getLong("momentsId");
						moments.ff_user_id = moments_item.getLong("ffUserId");
						moments.text_content = moments_item.getString("textContent");
						moments.nick_name = moments_item.getString("Nickname");
						moments.level_up = moments_item.getInt("level");
						moments.header_url = moments_item.getString("headImgUrl");
						moments.create_time = moments_item.getLong("createTime");
						moments.comment_size = moments_item.getInt("commentCount");
						moments.like_count = moments_item.getInt("likeCount");
						moments.liked = moments_item.getInt("Liked");
						
						Log.d(TAG, "moments_id:" + moments.moments_id + "  level_up:" + moments.level_up);
						
						// Only the first entry's createTime is copied into mSyncTime.
						if(i ==0){
							mSyncTime = moments.create_time;
							Log.d(TAG, "moments.mSyncTime:" + moments.create_time);
						}

						JSONArray momentspic_array = moments_item.getJSONArray("pic");
						// Only each picture's URL is kept on the moment, appended in the order the
						// pic array lists them.
						for(int j = 0; j < momentspic_array.length(); j++){
							JSONObject momentspic_item = momentspic_array.getJSONObject(j);
							
							MomentsPicture momentsPic = new MomentsPicture();
							
							momentsPic.moments_id = moments_item.getLong("momentsId");
							momentsPic.momentspic_url = momentspic_item.getString("picUrl");
							momentsPic.pic_index = momentspic_item.getInt("picIndex");
							momentsPic.momentspic_id = momentspic_item.getLong("picId");
							
							moments.imageurlList.add(momentsPic.momentspic_url);
						}

						mMomentsList.add(moments);
						
					}
				}
			} catch (JSONException e) {
				// Moments parsed before the failing entry stay in mMomentsList, so the callback
				// can receive a partial list together with false.
				ret = false;
				Log.d(TAG, "get json error:" + e.getMessage());
			}
			
		} else {
			return false;
		}
		
		return ret;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (mCallback != null) {
			mCallback.run(result, mMomentsList);
		}
	}

	public interface GetOwnMomentsTaskCallback {
		public void run(boolean result,ArrayList<Moments> data);
	}

}

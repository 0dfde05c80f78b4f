/*
 * Fetches one page of moments from the server in the background and turns each JSON entry into a
 * Moments object with its text, author, like and comment counts, and picture URLs. The constructor
 * builds the request URL, choosing the second endpoint and adding showtype when showtype is 1 or
 * more. doInBackground fills mMomentsList and may update mSyncTime and the stored sync times.
 * onPostExecute then hands result, end time, list and pull mode to the callback.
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

public class DownloadComentsTask extends AsyncTask<Void, Integer, Boolean> {
	private static final String TAG = "downloadWriteRecord"; 
	private Context mContext;
	private int mShowType;
	private String mUrl;
	private DownloadComentsCallback mCallback;
	private String mPullMode=null;
	private ArrayList<Moments> mMomentsList;
	public interface DownloadComentsCallback{
		public void run(boolean ret,long endtime,ArrayList<Moments> MomentsArray,String mPullMode);
	}
	private long mSyncTime;
	private int mDirection;
	
	public DownloadComentsTask(Context context, int showtype,String pullmode, long ff_user_id,
	        long sync_time,int direction,int downloadlimit,DownloadComentsCallback callback) {
		mContext = context;
		mCallback = callback;
		mSyncTime = sync_time;
		mShowType = showtype;
		mPullMode = pullmode;
		mDirection = direction;
		mMomentsList = new ArrayList<Moments>();
		// Example: showtype 2, user 7, time 1000, direction 1, limit 20 gives
		// getmoments2&ffUserId=7&searchtime=1000&direction=1&downloadlimit=20&showtype=2; showtype
		// 0 or below uses the first endpoint and sends no showtype.
		if (mShowType>=1){
			mUrl = "http://server.example/moments2.do?method=getmoments2";
			mUrl = mUrl + "&ffUserId="+ff_user_id + "&searchtime="+ sync_time+"&direction="+ direction+"&downloadlimit="+ downloadlimit+"&showtype="+ mShowType;
		}
		else{
			mUrl = "http://server.example/moments.do?method=getmoments";
			mUrl = mUrl + "&ffUserId="+ff_user_id + "&searchtime="+ sync_time+"&direction="+ direction+"&downloadlimit="+ downloadlimit;
		}
		
		
		Log.d(TAG," download mUrl " + mUrl);
	}

	protected Boolean doInBackground(Void... params) {
		HttpChannel httpChannel;
		String res;
		Boolean ret = true;
		// With no network the request is skipped, and the callback gets false with an empty list.
		if (PhoneUtils.isNetAvailable(mContext) == false) {
			ret = false;
		} else {
			httpChannel = HttpChannel.getInstance();
			res = httpChannel.get(mUrl, null);
			Log.d(TAG, " download WriteRecord res " + res);
			if (res != null) {
			 try{	
				JSONObject json = new JSONObject(res);
				// A reply without RetCode leaves ret true, so the callback sees success with an
				// empty list.
				if (json.has("RetCode")) {
					int retcode = json.getInt("RetCode");
					// Any nonzero code returns false at once, before anything is added to the
					// list.
					if (retcode != 0){
						Log.d(TAG,"retcode==1");
						return false;
					}
					else{
						Log.d(TAG,"retcode==0");
						JSONArray moments_array = null;
						JSONObject moments_item = null;
						moments_array = json.getJSONArray("moments");
						Log.d(TAG,"moments_array length:"+moments_array.length());
						int j=0;
						// Each entry must hold every key read below; a missing key throws
						// JSONException, which ends the loop with the moments parsed so far still
						// in the list and the result false.
						for (j =0; j < moments_array.length();j++){
							moments_item = moments_array.getJSONObject(j);
							Moments moments = new Moments();
							moments.moments_id = moments_item.getLong("momentsId");
							moments.ff_user_id = moments_item.getLong("ffUserId");
							moments.text_content = moments_item.getString("textContent");
							moments.nick_name = moments_item.getString("Nickname");
							moments.level_up = moments_item.getInt("level");
							moments.header_url = moments_item.getString("headImgUrl");
							moments.create_time = moments_item.getLong("createTime");
							JSONArray momentscomment_array = null;
							JSONArray momentslike_array = null;
							momentscomment_array = moments_item.getJSONArray("comment");
							momentslike_array = moments_item.getJSONArray("like");
							Log.d(TAG,"momentslike_array:"+momentslike_array);
							// Only the sizes of the comment and like arrays are kept, not their
							// contents.
							moments.comment_size = momentscomment_array.length();
							moments.like_count = momentslike_array .length();
							moments.liked = moments_item.getInt("Liked");
							Log.d(TAG,"moments_id:"+moments.moments_id+"  level_up:"+moments.level_up);
							JSONArray momentspic_array = null;
							JSONObject momentspic_item = null;
							momentspic_array = moments_item.getJSONArray("pic");
							// Picture URLs are added to the moment's image list in the server's
							// array order.
							for (int k=0; k < momentspic_array.length();k++){
								momentspic_item = momentspic_array.getJSONObject(k);
								MomentsPicture momentsPic = new MomentsPicture();
								momentsPic.moments_id = moments_item.getLong("momentsId");
								momentsPic.momentspic_url = momentspic_item.getString("picUrl");
								momentsPic.pic_index = momentspic_item.getInt("picIndex");
								momentsPic.momentspic_id = momentspic_item.getLong("picId");
								moments.imageurlList.add(momentsPic.momentspic_url);
							}
							mMomentsList.add(moments);
							// The last item's create time is stored as the other-user sync time
							// when the page holds older moments (direction 1).
							if(j==moments_array.length()-1 && mDirection == 1)	{
							   User.setOtherSyncLastTime(mContext,moments.create_time);
							   Log.d(TAG,"moments.SyncLastTime:"+moments.create_time);
							}
							// The first item's create time becomes the end time passed to the
							// callback. With an empty array, mSyncTime stays the sync_time given
							// to the constructor. Only a pull-down page moves the stored end time.
							if(j==0 && mPullMode.equals("pulldown")){
								mSyncTime=moments.create_time;
								Log.d(TAG," End Time:"+ mSyncTime);
								User.setOtherMomentsEndTime(mContext,moments.create_time);
								Log.d(TAG,"moments.mSyncTime:"+moments.create_time);
							}
						}
					}
				}
			}	catch (JSONException e) {
					Log.d(TAG,"json error,e:"+e.getMessage());
					ret = false;
				}
			} else {
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Runs on the UI thread after doInBackground has finished, so the callback can touch views and
	 * read the filled list.
	 */
	protected void onPostExecute(Boolean result) {
		if (mCallback != null)
			mCallback.run(result, mSyncTime,mMomentsList,mPullMode);
	}
}

/*
 * Downloads a user's relative messages with one GET in an AsyncTask and turns each JSON item into
 * a Relative. The constructor appends ffuserid to the URL. When RetCode is 0, doInBackground fills
 * mRelativeList and returns true. onPostExecute passes the result and that list to the optional
 * callback.
 */
package com.fendaza.watchassistant.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fendaza.until.HttpChannel;
import com.fendaza.until.PhoneUtils;
import com.fendaza.watchassistant.Relative;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RelativeGetMessageTask extends AsyncTask<Void, Integer, Boolean> {
	private final static String TAG = "RelativeGetMessageTask";
	private Context mContext = null;
	private RelativeGetMessageTaskCallback mCallback = null;

	public interface RelativeGetMessageTaskCallback {
		public void run(boolean res, ArrayList<Relative> messageList);
	}

	private String mUrl;
	/**
	 * Created empty in the constructor and handed to the callback even on failure. In that case it
	 * is empty or holds the items parsed before a JSON error.
	 */
	private ArrayList<Relative> mRelativeList;
	private long mSyncTime = 0;

	public RelativeGetMessageTask(Context context, String url, long ff_user_id,
			RelativeGetMessageTaskCallback callback) {
		mContext = context;
		mCallback = callback;
		mUrl = url;
		mSyncTime = 0;
		mRelativeList = new ArrayList<Relative>();
		mUrl += "&ffuserid=" + ff_user_id;
		Log.d(TAG, " RelativeGetMessageTask mUrl " + mUrl);
	}

	@Override
	protected Boolean doInBackground(Void... arg0) {
		if (!PhoneUtils.isNetAvailable(mContext)) {
			return false;
		}
		HttpChannel mHttpchannel = HttpChannel.getInstance();
		String res = mHttpchannel.get(mUrl, null);
		Log.d(TAG, "  RelativeGetMessageTask res " + res);
		if (res != null) {
			try {
				JSONObject json = new JSONObject(res);
				if (json.has("RetCode")) {
					int retcode = json.getInt("RetCode");
					if (retcode == 0) {
						Log.d(TAG, "retcode==0");
						// A RetCode 0 reply without a messages array throws here and ends as
						// false.
						JSONArray messageArray = json.getJSONArray("messages");
						for (int i = 0; i < messageArray.length(); i++) {
							JSONObject messageitem = messageArray
									.getJSONObject(i);
							Relative relative = new Relative();
							relative.userId = messageitem.getLong("UserId");
							// Keys are case-sensitive: this reply uses headImgUrl, while the
							// user-info reply uses HeadImgUrl.
							relative.headImagUrl = messageitem
									.getString("headImgUrl");
							relative.nickName = messageitem
									.getString("Nickname");
							relative.messageType = messageitem
									.getInt("MessageType");
							relative.updateTime = messageitem
									.getLong("UpdateTime");
							relative.messageText = messageitem
									.getString("MessageText");
							// Inserting at the front reverses the server order, so items A, B, C
							// arrive as the list C, B, A.
							mRelativeList.add(0, relative);
						}
						return true;
					}
				}
			} catch (JSONException e) {
				Log.d(TAG, "get json error:" + e.getMessage());
				return false;
			}
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (mCallback != null) {
			mCallback.run(result, mRelativeList);
		}
	}
}

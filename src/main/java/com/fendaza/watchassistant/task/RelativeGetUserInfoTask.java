/*
 * Looks up one other user's profile with a GET in an AsyncTask and reports it through an optional
 * callback. The constructor appends ffuserid and touserid to the URL. On RetCode 0, doInBackground
 * reads the profile fields from the top level of the reply into a new Relative and returns true.
 */
package com.fendaza.watchassistant.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fendaza.until.HttpChannel;
import com.fendaza.until.PhoneUtils;
import com.fendaza.watchassistant.Relative;

import org.json.JSONException;
import org.json.JSONObject;

public class RelativeGetUserInfoTask extends AsyncTask<Void, Integer, Boolean> {
	private final static String TAG = "RelativeGetUserInfoTask";
	private Context mContext = null;
	private RelativeGetUserInfoTaskCallback mCallback = null;

	public interface RelativeGetUserInfoTaskCallback {
		public void run(boolean res, Relative relative);
	}

	private String mUrl;
	/**
	 * Null until a successful reply is parsed, so a callback that receives false also receives
	 * null.
	 */
	private Relative mRelative;

	public RelativeGetUserInfoTask(Context context, String url,long ff_user_id, long touserid,RelativeGetUserInfoTaskCallback callback) {
		mContext = context;
		mCallback = callback;
		mUrl = url;
		mUrl += "&ffuserid=" + ff_user_id;
		mUrl += "&touserid=" + touserid;
		Log.d(TAG, "  mUrl " + mUrl);
	}

	@Override
	protected Boolean doInBackground(Void... arg0) {
		if (!PhoneUtils.isNetAvailable(mContext)) {
			return false;
		}
		HttpChannel mHttpchannel = HttpChannel.getInstance();
		String res = mHttpchannel.get(mUrl, null);
		Log.d(TAG, "   res " + res);
		if (res != null) {
			try {
				JSONObject json = new JSONObject(res);
				if (json.has("RetCode")) {
					int retcode = json.getInt("RetCode");
					if (retcode == 0) {
						Log.d(TAG, "retcode==0");
						
						// The Relative is filled in a local and stored only after all five reads
						// succeed. A missing key therefore leaves mRelative null rather than half
						// filled.
						Relative relative = new Relative();
						relative.userId = json.getLong("UserId");
						relative.headImagUrl = json.getString("HeadImgUrl");
						relative.nickName = json.getString("Nickname");
						relative.signtext = json.getString("SignText");
						relative.relative = json.getInt("Relative");
												
						mRelative = relative;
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
			mCallback.run(result, mRelative);
		}
	}
}

/*
 * Sends a "like" for one moment as an HTTP GET and reports success with the moment id. The
 * constructor appends the user id, the moment id and, for a positive show type, the show type to
 * the given URL. doInBackground returns true only for a reply whose RetCode is 0. onPostExecute
 * hands that flag and the moment id to the callback on the UI thread.
 */
package com.fendaza.watchassistant;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fendaza.until.HttpChannel;
import com.fendaza.until.PhoneUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SubmitMomentLikeTask extends AsyncTask<Void, Integer, Boolean> {

	private static final String TAG = "SubmitMomentLikeTask";
	private Context mContext;
	private long mMomentId;
	private String mUrl;
	private int mShowType;

	public interface SubmitMomentLikeCallback {
		public void run(boolean parseresult, long momentid);
	}

	private SubmitMomentLikeCallback mCallback;

	public SubmitMomentLikeTask(Context context, int showtype, String url, long ff_user_id, long momentid, SubmitMomentLikeCallback callback) {
		mContext = context;
		mCallback = callback;
		mUrl = url;
		mMomentId = momentid;
		mShowType = showtype;
		// The parameters are appended with '&', so the given url must already carry a query
		// string. A showtype of 2 adds "&showtype=2", and 0 or less leaves it out.
		if(mShowType>=1){
			mUrl +="&ffUserId="+ff_user_id+"&momentid="+ mMomentId+"&showtype="+mShowType;
		}else{
			mUrl +="&ffUserId="+ff_user_id+"&momentid="+ mMomentId;
		}
		
		Log.d(TAG, " download mUrl " +mUrl);
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		// Without a network no request is made and the callback receives false.
		if (!PhoneUtils.isNetAvailable(mContext)) {
			return false;
		}

		HttpChannel httpChannel = HttpChannel.getInstance();
		String res = httpChannel.get(mUrl, null);
		Log.d(TAG, " SubmitMomentLikeTask res " + res);
		
 		if (null != res) {
 			JSONObject json;
			try {
				json = new JSONObject(res);
				
				// A null reply, a reply without RetCode, a non-zero RetCode or unparsable JSON all
				// end in false.
				if (json.has("RetCode")) {
					int retcode = json.getInt("RetCode");
					if (0 == retcode) {
						Log.d(TAG, "retcode==0");
						return true;
					} else {
						Log.d(TAG, "retcode==1");
						return false;
					}
				}
			} catch (JSONException e) {
			
				Log.d(TAG, "json error!,e:" + e.getMessage());
				return false;
			}
 			
			
 		}
		return false;
	}

	protected void onPostExecute(Boolean result) {
		if (null != mCallback) {
			mCallback.run(result, mMomentId);
		}
	}

}

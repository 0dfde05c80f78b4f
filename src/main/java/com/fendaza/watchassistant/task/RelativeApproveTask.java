/*
 * Sends an approval of a relative's request as one GET in an AsyncTask and reports back through an
 * optional callback. The constructor appends the acting user id and the requesting user id to the
 * URL. doInBackground yields true only for RetCode 0. No network, a null reply, a missing code or
 * bad JSON all yield false.
 */
package com.fendaza.watchassistant.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fendaza.until.HttpChannel;
import com.fendaza.until.PhoneUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RelativeApproveTask extends AsyncTask<Void, Integer, Boolean> {
	private final static String TAG = "RelativeApproveTask";
	private Context mContext = null;
	private RelativeApproveTaskCallback mCallback = null;

	public interface RelativeApproveTaskCallback {
		public void run(boolean res, long requestUserId);
	}

	private String mUrl;
	/**
	 * Kept so the callback can tell which request a result belongs to, for example when several
	 * approvals run at once.
	 */
	private long  mRequestuserid = 0;

	public RelativeApproveTask(Context context, String url,
			long ff_user_id, long requestuserid,RelativeApproveTaskCallback callback) {
		mContext = context;
		mCallback = callback;
		mRequestuserid = requestuserid;
		mUrl = url;
		mUrl += "&ffuserid=" + ff_user_id;
		mUrl += "&requestuserid=" + requestuserid;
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
			mCallback.run(result, mRequestuserid);
		}
	}
}

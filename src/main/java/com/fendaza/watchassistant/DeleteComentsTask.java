/*
 * Deletes a moment with a GET request on a background thread and reports the outcome, with the
 * moment id, to a callback on the UI thread. The constructor appends the user id, the moment id
 * and, when showtype is positive, the showtype to the URL. doInBackground reads RetCode from the
 * JSON reply and, for a showtype below 1, also removes the local copy through UserFacade.
 */
package com.fendaza.watchassistant;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fendaza.until.HttpChannel;
import com.fendaza.until.PhoneUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteComentsTask extends AsyncTask<Void, Integer, Boolean> {

	private Context mContext;
	private DeleteComentsCallback mCallback;
	private String mUrl;
	private long mMomentsid;
	private int mShowType;

	public interface DeleteComentsCallback {

		public void run(boolean isOk, long id);
	}

	public DeleteComentsTask(Context context, int showtype, String url, long ff_user_id, long momentid,
			DeleteComentsCallback callback) {
		mContext = context;
		mCallback = callback;
		mUrl = url;
		mMomentsid = momentid;
		mShowType = showtype;
		// The given URL must already hold a query string, since each added parameter starts with
		// an ampersand; for example showtype 2 adds showtype=2, while 0 leaves it out.
		if (mShowType > 0) {
			mUrl = mUrl + "&ffUserId=" + ff_user_id + "&momentid=" + mMomentsid + "&showtype=" + mShowType;
		} else {
			mUrl = mUrl + "&ffUserId=" + ff_user_id + "&momentid=" + mMomentsid;
		}
		Log.d("DeleteComents", " DeleteComents mUrl " + mUrl);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean rsp;
		if (PhoneUtils.isNetAvailable(mContext) == false)
			rsp = false;

		else {
			HttpChannel httpChannel = HttpChannel.getInstance();

			String res = httpChannel.get(mUrl, null);
			Log.d("DeleteComents", " DeleteComents  res " + res);
			if (res == null) {
				rsp = false;
			} else {

				try {
					int retcode;
					JSONObject jsonObject = new JSONObject(res);
					// A reply without RetCode still counts as success, and a nonzero RetCode fails
					// without touching local data.
					if (jsonObject.has("RetCode")) {
						retcode = jsonObject.getInt("RetCode");
						if (retcode != 0) {
							Log.d("DeleteComents", "retcode==1");
							return false;
						} else {
							Log.d("DeleteComents", "retcode==0");
							if (mShowType < 1) {
								UserFacade.deleteComentsOneData(mContext, mMomentsid);
							}
						}
					}
					rsp = true;
				} catch (JSONException e) {
					e.printStackTrace();
					rsp = false;
				}

			}
		}
		return rsp;
	}

	@Override
	protected void onPostExecute(Boolean result) {

		// The callback gets false for no network, no response, bad JSON or a nonzero RetCode.
		if (mCallback != null)
			mCallback.run(result, mMomentsid);

	}
}

/*
 * Sends a GET request about a relative link between two user ids and reports success as a boolean
 * to a callback on the UI thread. The constructor appends ffuserid and touserid to the given URL.
 * doInBackground issues the request through the shared HttpChannel, and onPostExecute hands the
 * result on together with the task's relative list.
 */
package com.fendaza.watchassistant.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fendaza.until.HttpChannel;
import com.fendaza.until.PhoneUtils;
import com.fendaza.watchassistant.Relative;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CancelrelativeTask extends AsyncTask<Void, Integer, Boolean> {
	private static final String TAG = "CancelrelativeTask";
	private Context mContext;
	private CancelrelativeTaskCallback mCallback;
	private ArrayList<Relative> mRelativeList;
	private String mUrl;

	public CancelrelativeTask(Context context, String url, long ff_user_id,
			long touserid, CancelrelativeTaskCallback callback) {
		mContext = context;
		mCallback = callback;
		mRelativeList = new ArrayList<Relative>();
		mUrl = url;
		// The URL must already hold a query string, since the ids are appended with "&"; for
		// example, "x?method=m" becomes "x?method=m&ffuserid=5&touserid=9".
		mUrl += "&ffuserid=" + ff_user_id;
		mUrl += "&touserid=" + touserid;
		Log.d(TAG, "  mUrl " + mUrl);
	}

	@Override
	protected Boolean doInBackground(Void... arg0) {
		boolean result = false;
		// No network, a null reply, malformed JSON, a missing RetCode and any nonzero RetCode all
		// give false.
		if (!PhoneUtils.isNetAvailable(mContext)) {
			return false;
		}

		HttpChannel httpChannel = HttpChannel.getInstance();
		String res = httpChannel.get(mUrl, null);
		Log.d(TAG, "   res " + res);
		if (res != null) {
			try {
				JSONObject json = new JSONObject(res);
				if (json.has("RetCode")) {
					int retcode = json.getInt("RetCode");
					if (retcode == 0) {
						Log.d(TAG, "retcode==0");
						result = true;
					}
				}
			} catch (JSONException e) {
				result = false;
				Log.d(TAG, "get json error:" + e.getMessage());
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (mCallback != null) {
			mCallback.run(result, mRelativeList);
		}
	}

	public interface CancelrelativeTaskCallback {
		public void run(boolean r, ArrayList<Relative> releativelist);
	}
}

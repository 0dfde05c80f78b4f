/*
 * Asks the server about one moment's comments with an HTTP GET off the UI thread. When the reply
 * carries RetCode 0, it removes that moment's locally stored comment data through UserFacade. It
 * then reports the outcome and the moment id to a CheckComentsCallback on the UI thread.
 */
package com.fendaza.watchassistant;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fendaza.until.HttpChannel;
import com.fendaza.until.PhoneUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckComentsTask extends AsyncTask<Void, Integer, Boolean> {
	private Context mContext;
	private CheckComentsCallback mCallback;
	private String mUrl;
	private long mMomentsid;
	private int mShowType;

	public CheckComentsTask(Context context,int showtype,String url,long ff_user_id,long momentid,
			CheckComentsCallback callback) {
		super();
		mContext = context;
		mCallback = callback;
		mUrl = url;
		mMomentsid=momentid;
		mShowType=showtype;
		// showtype is appended only when it is 1 or more; showtype 0 sends just ffUserId and
		// momentid.
		if(mShowType >=1)
			mUrl +="&ffUserId="+ff_user_id+"&momentid="+mMomentsid+"&showtype="+mShowType;
	    else
			mUrl +="&ffUserId="+ff_user_id+"&momentid="+mMomentsid;
		Log.d("DeleteComents"," DeleteComents mUrl "+mUrl);
	}

	@Override
	protected Boolean doInBackground(Void... arg0) {
		Boolean reasult;
		// The do-while(false) acts as a breakable block: each failure sets the result to false and
		// breaks out to the single return.
		do {
			if (!PhoneUtils.isNetAvailable(mContext)) {
				reasult = false;
				break;
			}
			HttpChannel httpChannel = HttpChannel.getInstance();
			String res = null;
			res = httpChannel.get(mUrl, null);
			Log.d("DeleteComents"," DeleteComents "+" res "+res);
			if (res == null) {
				reasult = false;
				break;
			}
			try {
				JSONObject response_data;
				response_data = new JSONObject(res);
				// A reply without RetCode skips both the check and the local delete, and still
				// counts as success.
				if (response_data.has("RetCode")) {
					int retcode = response_data.getInt("RetCode");
					if (retcode != 0) {
						reasult = false;
						Log.d("DeleteComents", "retcode==1");
						break;
					}else{
						Log.d("DeleteComents", "retcode==0");
						UserFacade.deleteComentsOneData(mContext, mMomentsid);
					}
				}
			} catch (JSONException e) {
				Log.d("DeleteComents", "json error,msg:" + e.getMessage());
				reasult = false;
				break;
			}
			reasult = true;
		} while (false);
		return reasult;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (mCallback != null) {
			mCallback.run(result, mMomentsid);
		}
	}

	public interface CheckComentsCallback {
		public void run(boolean sucess, long momentid);
	}
}

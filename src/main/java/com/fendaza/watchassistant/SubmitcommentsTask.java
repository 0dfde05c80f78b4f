/*
 * Posts a comment on a moment in the background and reports the outcome to a Callback on the UI
 * thread. doInBackground checks connectivity, builds one of two addcomment URLs from the show
 * type, and hands the URL and the comment text to postMomentsData. That method parses the JSON
 * reply and fills the static mMoments slot with the returned creation time. Because every task
 * shares that slot, the post runs under a lock on the class, and the value is copied into the
 * per-task mResultMoments before the lock is released. onPostExecute then passes the status code
 * and that Moments to the callback.
 */
package com.fendaza.watchassistant;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.bluefay.android.Callback;
import com.bluefay.core.BLHttp;
import com.bluefay.core.BLLog;
import com.fendaza.until.PhoneUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class SubmitcommentsTask extends AsyncTask<String, Integer, Integer>{
	private static final String TAG = "SubmitcommentsTask";
	
	private Context mContext = null;
	/**
	 * Static, so all instances share it; postMomentsData writes it, and doInBackground reads it
	 * back inside the class lock.
	 */
	private static Moments mMoments = null;
	private Moments mResultMoments = null;
	private  Callback mCallback;
	private  int mShowType;
	private long mFromuserid;
	private long mTouserid;
	private long mMomentsid;
	private  long mCommentid;
	private  String mCommentstext;

	
	public SubmitcommentsTask(Context context,int showtype,long  momentsid,long fromuserid,long touserid,long commentid,String commentstext,Callback callback) {
		super();
		Log.d(TAG, "SubmitWriteRecordTask");
		mContext = context;
		mCallback = callback;
		mFromuserid = fromuserid;
		mTouserid = touserid;
		mCommentstext = commentstext;
		mMomentsid = momentsid;
		mCommentid = commentid;
		mShowType = showtype;
	}

	@Override
	protected Integer doInBackground(String... arg0) {
		String urlstr = "";
		if (!PhoneUtils.isNetAvailable(mContext)) {
			// Status 10 means no network; nothing is sent, and the callback receives a null
			// Moments.
			return 10;
		} else {
			// Show type 1 or above selects the moments2 endpoint and appends showtype; 0 or below
			// uses the moments endpoint without it.
			if (mShowType >= 1) {
				urlstr = "http://api.watch.example/moments2.do?method=addcomment2&momentid=" + mMomentsid + "&fromuserid=" + mFromuserid + "&touserid=" + mTouserid + "&replycommentid="
						+ mCommentid + "&showtype=" + mShowType;
			} else {
				urlstr = "http://api.watch.example/moments.do?method=addcomment&momentid=" + mMomentsid + "&fromuserid=" + mFromuserid + "&touserid=" + mTouserid + "&replycommentid="
						+ mCommentid;
			}
			Log.d(TAG, "urlstr:" + urlstr);
			synchronized (SubmitcommentsTask.class) {
				// Cleared first so a failed post leaves null here rather than a result from an
				// earlier task.
				mMoments = null;
				Integer ret = postMomentsData(urlstr, mCommentstext);
				mResultMoments = mMoments;
				return ret;
			}
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		BLLog.d("onPostExecute");
		if (mCallback != null) {
			mCallback.run(result, null, mResultMoments);
		}
	}

	 public static Integer postMomentsData(String url,String data){
		 
	 	HttpURLConnection conn = null;
	 	InputStreamReader in = null;
	 	Integer result=0;
	 	try {
			Log.d(TAG, "data :"+data);
	 		String res = BLHttp.post1(url, data);
	 		// A null reply returns 30 without parsing anything.
	 		if(res==null) return 30;
	 	
			Log.d(TAG, "mUrl " + url);
			JSONObject json = new JSONObject(res);
			Log.d(TAG, "json " + json);
			if (json.has("RetCode")) {
				int retcode = json.getInt("RetCode");
				// Only RetCode 0 yields status 1 and a Moments. Any other code, or a reply without
				// RetCode, returns 0. If RetCode is 0 but CreateTime is missing, getLong throws,
				// the catch handles it, and the result is also 0.
				if (retcode == 0) {
					long create_time = json.getLong("CreateTime");
					Moments moments = new Moments();
					moments.create_time = create_time;					
					mMoments = moments;					
					result = 1;
				} else
				{Log.d(TAG, "retcode==1");
					result=0;
				}
			}
			return result;
	 	} catch (Exception e) {
	 		Log.e(TAG, "post error! msg:" + e.getMessage());
	 	} finally {
	 		if (conn != null) {
	 			conn.disconnect();
	 		}
	 		if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
	 	}
	 	return 0;
	 }	 
	 

}

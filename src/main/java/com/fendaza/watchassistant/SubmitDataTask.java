/*
 * Uploads a list of step records to a server on a background thread and writes the server's ids
 * back into local storage. doInBackground cuts the list into batches of 100 and hands each index
 * range to sendStep. sendStep posts one batch as JSON with a "data" array and a "last_sync_time",
 * then reads the reply. A percentage goes to the progress listener after each batch, and the
 * callback receives the same list once the task ends. setTerminated may be called from another
 * thread and is checked only before each full batch.
 */
package com.fendaza.watchassistant;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.bluefay.core.BLHttp;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubmitDataTask extends AsyncTask<Void, Integer, Boolean> {

	

	public interface SubmitDataCallback {
		public void run(ArrayList<Steps> stepList);
	}
	
	public interface SubmitDataProcess {
		public void progress(int value);
	}
	
	private ArrayList<Steps> mStepList;
	private String mUrl;
	private SubmitDataCallback mCallback;
	private SubmitDataProcess mProgress;
	private Context mContext;
	/**
	 * Volatile because it is written by the caller's thread and read by the background loop.
	 */
	private volatile boolean mTerminated = false;
	
	public SubmitDataTask(Context context, ArrayList<Steps> stepList, String url, SubmitDataCallback callback, SubmitDataProcess progress) {
		mStepList = stepList;
		mUrl = url;
		mCallback = callback;
		mProgress = progress;
		mContext = context;
	}
	
	public void setTerminated(boolean terminated) {
		mTerminated = terminated;
	}
	
	@Override
    protected void onProgressUpdate(Integer... values)
    {
         // Runs on the UI thread, so the listener can touch views directly.
         int vlaue = values[0];
		if(null!=mProgress){
		       mProgress.progress(vlaue);
		       Log.d("uploadStep", "mProgress " + vlaue);
		    }
    }
	
	/**
	 * Sends the half-open range [first, last), so first=100 and last=200 sends indices 100 to
	 * 99+100. Only the request-building puts can throw out of here; network and reply errors are
	 * caught below and the next batch still runs.
	 */
	private void sendStep(int first, int last)throws JSONException
	{
		  JSONArray steparray = new JSONArray(); 
		  
		  for(int i = first; i < last; i++){
              Steps s = mStepList.get(i);
              JSONObject obj = new JSONObject();
              obj.put("start_time", s.getStartTime());
              obj.put("end_time", s.getEndTime());
              obj.put("steps", s.getSteps());
              obj.put("step_type", s.getStepType());
              steparray.put(obj);
          }
          JSONObject uptoserver = new JSONObject();
          uptoserver.put("data", steparray);
          uptoserver.put("last_sync_time", new Date().getTime());
          String stepdata=String.valueOf(uptoserver);
    try {
				String result = BLHttp.post1(mUrl, stepdata);
				
				
				Log.d("uploadStep", "mUrl " + mUrl);
				JSONObject json = new JSONObject(result);
				if (json.has("RetCode")) {
					int retcode = json.getInt("RetCode");
					// In this reply a RetCode of 1 means success, and only then are ids stored and
					// the last upload time moved forward.
					if (1 == retcode) {
						Log.d("uploadStep", "retcode==1");
						if (json.has("data")) {
							JSONArray array = json.getJSONArray("data");
							Log.d("uploadStep", "array size " + array.length());
							for(int i=0; i<array.length();i++){
								JSONObject o = array.getJSONObject(i);
								// Each returned entry is matched back to a local record by its
								// start and end time.
								long start_time=o.getLong("startTime");
								long end_time=o.getLong("endTime");
								long serverId=o.getLong("serverId");
								StepFacade.fillServerId(mContext, start_time, end_time, serverId);
							}
						}
						
						User.setLastUploadStepData(mContext, new Date().getTime());
					} else {
						Log.d("uploadStep", "retcode==0");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		
		int len = mStepList.size();
		// Number of full batches. For len=250, tt=2: batches [0,100) and [100,200) report 49 and
		// 99, then the remainder [200,250) reports 100.
		int tt = len / 100;
		
		// upload in batches of 100 steps, then send the remainder
		for (int j = 0; j < tt; j++) {
			if(mTerminated==true){
				// Returning early does not cancel the task, so onPostExecute and the callback
				// still run. The remainder is sent only when the loop finishes.
				return null;
			}
			int first = j * 100;
			int last = (j + 1) * 100;
			try {
				sendStep(first, last);
				// Scales full batches up to 99, so 100 is only reported after the remainder is
				// sent.
				int progress = (j+1) * 99 / tt;
				publishProgress(progress);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

    int last = tt*100;
    
  try {
    // Runs even when len is a multiple of 100 or zero. sendStep(len, len) then posts an empty
    // "data" array.
    sendStep(last, len);
    
    publishProgress(100);
    
  } catch (JSONException e) {
    e.printStackTrace();
  }
    return null;
	}
	
	protected void onPostExecute(Boolean result) {
	    if (null != mCallback) {
	      // The result value is ignored, and the callback always gets the list passed in.
	      mCallback.run(mStepList);
	    }
	}

}

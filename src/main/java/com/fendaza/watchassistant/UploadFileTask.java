/*
 * Uploads one image file in the background as a form post, saves the picture URL from the server's
 * JSON reply into local user or moments data, and reports a result code to a callback on the UI
 * thread. doInBackground picks one of three upload targets from params[1] and keeps the raw reply
 * in mFileId. onPostExecute then passes the code and that reply to mCallback. The second
 * constructor supplies the moment id and picture index, which only the "writerecordpic" branch
 * reads. postMomentsData is a separate static helper that posts form data and extracts a moment
 * id.
 */
package com.fendaza.watchassistant;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.bluefay.android.BLUtils;
import com.bluefay.android.Callback;
import com.bluefay.core.BLHttp;
import com.fendaza.until.Utils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadFileTask extends AsyncTask<String, Integer, Integer> {
	private Callback mCallback;
	private String mAlbumurl = null;
	/**
	 * Holds the server's raw JSON reply after a successful upload and is handed to the callback as
	 * its third argument; it stays null on any failure.
	 */
	private String mFileId;
	private Context context;
	private long mMomentId;
	private int mPicIndex;
	private String mPicpath;
	private String mPicname;

	public UploadFileTask(Callback callback,Context context) {
		mCallback = callback;
		this.context = context;
	}
	//上传朋友圈图片	
	public UploadFileTask(Callback callback, Context context, long momentsId, int picIndex,String picpath,String picname) {
		mCallback = callback;
		this.context = context;
		mMomentId = momentsId;
		mPicIndex = picIndex;
		mPicpath = picpath;
		mPicname = picname;
	}
	

	@Override
	protected Integer doInBackground(String... params) {
		Integer errorCode;
		String path = params[0];
		String uploadtype = params[1];

		Log.d("upload", "upload file " + path);
		if (!BLUtils.isNetworkConnected(context)) {
			errorCode = 10;
		} else {
			List<String> filePaths = new ArrayList<String>();
			filePaths.add(path);
			List<String> fileNames = new ArrayList<String>();
			// The single entry here is the content type for the one file and sits at the same
			// index as its path in filePaths.
			fileNames.add("image/jpeg");
			String file = null;
			Log.d("upload", "upload type:" + uploadtype);
			if(uploadtype.equalsIgnoreCase("steppicupload")){
				Log.d("upload", "upload steppicupload");
				String starttimestr = params[2];
				file = Utils.formUpload(context,"http://upload.vendor.example/StepPicUpload.action.do?ffuserid="+User.getBindFFUserId(context)+"&starttime="+starttimestr+"&devicemac="+User.getBindMac(context),
						"utf-8", null, filePaths, fileNames);
				Log.d("upload", "upload json:" + file);
				// In this branch and the header branch, a JSON parse error is only logged, so file
				// keeps the reply and the task still returns 1.
				if (file != null) try {
					JSONObject jsonData = new JSONObject(file);

					String url = jsonData.getString("PicUrl");
					Log.d("upload", "url " + url);
					User.setStepImgUrl(context, url);
					// starttimestr must be a decimal number in long range, because it is parsed
					// here after being sent as text in the query string.
					StepFacade.addUserStepPicture(context, 
							User.getBindMac(context), Long.parseLong(starttimestr), 
							User.getBindFFUserId(context), url);
				} catch (JSONException e) {
					Log.e("upload","upload json error! msg:"+e.getMessage());
				}
			}else if(uploadtype.equalsIgnoreCase("headerpicupload")){
				Log.d("upload", "upload headerpicupload");
				file = Utils.formUpload(context,"http://upload.vendor.example/FileUpload.action.do?ffuserid="+User.getBindFFUserId(context),
						"utf-8", null, filePaths, fileNames);
				Log.d("upload", "upload json:" + file);
				String url = "";
				if (file != null) try {
					url = new JSONObject(file).getString("PicUrl");
					Log.d("upload", "url " + url);
					User.setHeadImgUrl(context, url);
				} catch (JSONException e) {
					Log.e("upload", "upload json error! msg:" + e.getMessage());
				}
			}else if(uploadtype.equalsIgnoreCase("writerecordpic")){
				Log.d("upload", "upload writerecordpic");
				file = Utils.formUpload(context,"http://upload.vendor.example/CommentPicUploadAction.action.do"+
						"?ffuserid="+User.getBindFFUserId(context)+"&momentid="+mMomentId+"&picIndex="+mPicIndex,
						"utf-8", null, filePaths, fileNames);
				Log.d("upload", "upload json:" + file);
				if (file != null) try {
					JSONObject result = new JSONObject(file);
					Log.d("WriteRecord", "json " + file);

					// Only RetCode 0 stores the picture. A nonzero RetCode clears file, so the
					// task returns 30. A reply with no RetCode key leaves file set, so the task
					// returns 1 and no picture row is written.
					if (result.has("RetCode")) {
						int retcode = result.getInt("RetCode");
						if(retcode == 0){
							JSONObject jsonData = new JSONObject(file);
							String url = jsonData.getString("PicUrl");
							Log.d("upload", "url " + url);
							MomentsPicture momentsPic = new MomentsPicture();
							momentsPic.moments_id = mMomentId;
							momentsPic.momentspic_url = url;
							momentsPic.pic_index = mPicIndex;
							UserFacade.addMomentsPicture(context, momentsPic);
						} else {
							file = null;
						}
						
					}
				} catch (JSONException e) {
					Log.e("upload", "upload json error! msg:" + e.getMessage());
					file = null;
				}
				
			}

			// Reached only when the network is up. No reply, or a reply rejected by the
			// writerecordpic checks, yields 30; anything else yields 1. The offline case has
			// already set 10 above.
			if (file == null) {
				errorCode = 30;
			} else {
				mFileId = file;
				errorCode = 1;
			}
		}
		return errorCode;
	}


	@Override
	protected void onPostExecute(Integer errorCode) {
		Log.d("upload", "onPostExecute");
		// Runs on the UI thread. With no callback the result is dropped; the second argument is
		// always null.
		if (mCallback != null) {
			mCallback.run(errorCode, null, mFileId);
		}
	}

	//写朋友圈上传图片或说说,返回momentid
	public static Long postMomentsData(String url, String enparam) {
		HttpURLConnection conn = null;
		boolean hasConn = false;
		boolean hasInput = false;
		InputStreamReader in = null;
		Long retVal = (long) 0;
		try {
			String mUtl = url;

			String res = BLHttp.post1(mUtl, enparam);
			if (res == null) {
				return retVal;
			}
			Log.d("uploadpost", "mUrl " + mUtl);

			JSONObject jsonData = new JSONObject(res);

			if (jsonData.has("RetCode")) {
				int retcode = jsonData.getInt("RetCode");

				if (retcode == 0) {
					long momentid = jsonData.getLong("MomentId");
					retVal = momentid;
				} else {
					Log.d("uploadpost", "retcode==1");
				}
			}
		} catch (Exception e) {
			Log.e("uploadpost", "post error! msg:" + e.getMessage());

		} finally {
			if (hasConn)
				conn.disconnect();
			if (hasInput) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return retVal;
	}


}

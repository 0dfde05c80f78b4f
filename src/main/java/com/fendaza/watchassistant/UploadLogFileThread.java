/*
 * Uploads a log file to Qiniu cloud storage on its own thread and reports the outcome to a Handler
 * as empty messages. run first requests an upload token from mUrl for a key built from the bound
 * user id and the log name. It then hands the file, key and token to Qiniu's UploadManager. The
 * completion callback sends 3501 when the reply has RetCode 0 and 3502 otherwise; 3500 means there
 * was no network.
 */
package com.fendaza.watchassistant;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.bluefay.android.BLUtils;
import com.fendaza.until.HttpChannel;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadLogFileThread extends Thread{
	
	private static final String TAG = "UploadLogFileThread";
	private Context mContext;
	private Handler mHandler;
	private String mUrl;
	private String mLogpath;
	private String mLogname;
	
	/**
	 * picpath is the local path of the file to upload, and picname is the name appended to the
	 * storage key.
	 */
	public UploadLogFileThread(Context context ,Handler handler,String url,String picpath,String picname) {
		mUrl = url;
		mLogpath = picpath;
		mContext = context;
		mHandler = handler;
		mLogname = picname;
	}
	@Override
	public void run() {
		if (!BLUtils.isNetworkConnected(mContext)) {
			mHandler.sendEmptyMessage(3500);
			return;
		} 
		String result = null;
		HttpChannel httpChannel = HttpChannel.getInstance();
		// For example, user id 42 and name "app.log" give the key "42_android_app.log". The same
		// key is sent to the token request and used as the Qiniu object key.
		String fileid = User.getBindFFUserId(mContext)+"_android_"+mLogname;
		// mUrl must already contain a query string, because the parameters here are appended with
		// "&".
		result = httpChannel.get(mUrl+"&ffuserid="+User.getBindFFUserId(mContext)+"&filename="+fileid,null);
		Log.d(TAG," getToken url:"+mUrl+"  res: "+result);
		if(result == null || result.isEmpty()){
			mHandler.sendEmptyMessage(3502);
			return;
		}
		try {
			JSONObject json;
			json = new JSONObject(result);
			if(json.has("RetCode")){
				int retCode = json.getInt("RetCode");
				if(retCode == 0){
					Log.d(TAG, "getToken ok ");
					String uptoken = json.getString("Uptoken");
					
					//上传七牛后要写服务器需要的参数
					UploadManager uploadManager = new UploadManager(HttpChannel.uploadConfiguration());
					Log.d(TAG, "mPicpath:"+mLogpath);
					Log.d(TAG, "key:"+fileid);
					Map<String, String> param = new HashMap<String, String>();
					param.put("x:ffuserid", String.valueOf(User.getBindFFUserId(mContext)));
					File upFile = new File(mLogpath);
					UploadOptions options =new UploadOptions(param, null, false, null, null);
					// put returns at once and complete fires later on a Qiniu callback thread, so
					// run ends before the success or failure message is sent.
					uploadManager.put(upFile,fileid, uptoken, 
							new UpCompletionHandler() {
							 @Override
							 public void complete(String key, ResponseInfo info,
									 JSONObject response) {
								 Log.d(TAG, "qiniu info:"+info+"  response:"+response);
								 try {
									 if(response != null && response.has("RetCode")){
										 int retCode = response.getInt("RetCode");
										 if(retCode == 0){
											mHandler.sendEmptyMessage(3501);
										 } else {
											mHandler.sendEmptyMessage(3502);
										 }
									 } else {
										 mHandler.sendEmptyMessage(3502);
									 }
								} catch (JSONException e) {
									Log.e(TAG,"qiniu upload json error! msg:"+e.getMessage());
								}
							 }
					}, options);
				} else {
					mHandler.sendEmptyMessage(3502);
				}
		
			} else {
				mHandler.sendEmptyMessage(3502);
			}
		} catch (JSONException e1) {
			Log.e(TAG,"upload json error! msg:"+e1.getMessage());
			mHandler.sendEmptyMessage(3502);
		}
		
		
	}

}

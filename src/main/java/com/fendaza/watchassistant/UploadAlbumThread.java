/*
 * Uploads a local picture to the album in two steps on a worker thread. First it fetches an upload
 * token from the album service for the bound user. Then it hands the file to a Qiniu
 * UploadManager, which reports through an asynchronous completion callback. The handler receives
 * 3500 when offline, 3501 with an Album built from PicUrl and PicId on success, and 3502 for every
 * other failure in either step.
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

public class UploadAlbumThread extends Thread {
	private String mPicpath;
	private String mPicname;

	private Handler mHandler;
	private Context mContext;

	public UploadAlbumThread(Context context, Handler handler, String picpath, String picname) {
		mPicpath = picpath;
		mContext = context;
		mHandler = handler;
		mPicname = picname;
	}

	public void run() {

		if (!BLUtils.isNetworkConnected(mContext)) {
			mHandler.sendEmptyMessage(3500);
			return;
		}
		String gettokenurl = "http://api.watch.example/album.do?method=picuptoken";
		HttpChannel httpChannel = HttpChannel.getInstance();
		String result = httpChannel.get(gettokenurl + "&ffuserid=" + User.getBindFFUserId(mContext), null);
		Log.d("upload", " getToken url:" + gettokenurl + "  res: " + result);
		if (result != null && !result.isEmpty()) {
			try {
				JSONObject json = new JSONObject(result);
				if (json.has("RetCode")) {
					int retCode = json.getInt("RetCode");
					if (retCode == 0) {
						Log.d("upload", "getToken ok ");
						String uptoken = json.getString("Uptoken");
						UploadManager uploadManager = new UploadManager(HttpChannel.uploadConfiguration());
						Log.d("upload", "mPicpath:" + mPicpath);
						// The caller's picture name is used as the storage key for the uploaded
						// file.
						String key = mPicname;
						Log.d("upload", "key:" + mPicname);
						String token = uptoken;
						Map<String, String> param = new HashMap<String, String>();
						param.put("x:ffuserid", String.valueOf(User.getBindFFUserId(mContext)));
						File upFile = new File(mPicpath);
						// The x:ffuserid parameter travels with the file; the callback later reads
						// RetCode, PicUrl and PicId from the JSON response.
						UploadOptions options = new UploadOptions(param, null, false, null, null);
						// 思考:如何防止token被盗用
						uploadManager.put(upFile, key, token, new UpCompletionHandler() {
							public void complete(String key, ResponseInfo info, JSONObject response) {
								Log.d("upload", "qiniu info:" + info + "  response:" + response);
								try {
									if (response != null && response.has("RetCode")) {
										int retCode = response.getInt("RetCode");
										if (retCode == 0) {
											Album album = new Album();
											album.picurl = response.getString("PicUrl");
											album.albumid = response.getLong("PicId");
											Log.d("upload", "picurl " + album.picurl);
											mHandler.obtainMessage(3501, album).sendToTarget();
											// Returning here keeps the 3502 below for a null
											// response, a missing RetCode or a nonzero code; a
											// missing PicUrl or PicId throws into the catch, which
											// also sends 3502.
											return;
										}
									}
									mHandler.sendEmptyMessage(3502);
								} catch (JSONException e) {
									Log.e("upload", "qiniu upload json error! msg:" + e.getMessage());
									mHandler.sendEmptyMessage(3502);
								}
							}
						}, options);
						// Skips the 3502 that follows, which handles a token reply with no RetCode
						// or with a nonzero code.
						return;
					}
				}
				mHandler.sendEmptyMessage(3502);
			} catch (JSONException e) {
				Log.e("upload", "upload json error! msg:" + e.getMessage());
				mHandler.sendEmptyMessage(3502);
			}
		} else {// 出错
			mHandler.sendEmptyMessage(3502);
		}
	}
}

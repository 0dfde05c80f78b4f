/*
 * Uploads one picture for a moment on a worker thread. It first fetches an upload token for the
 * bound user, moment and picture index, then uploads the file with a Qiniu UploadManager whose
 * completion callback builds a MomentsPicture from the response. Show type 1 or above switches to
 * the picuptoken2 endpoint and adds showtype to both the token request and the upload parameters.
 * Only show type below 1 stores the picture locally through UserFacade. The handler gets 3500 when
 * offline, 3501 on success, 3502 for a null or empty token reply, and 3505 for all other failures.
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

public class UploadComentsPicThread extends Thread {
	private String mPicpath;
	private String mPicname;
	private long mMomentsId;
	private int mPicIndex;
	private int mShowType = 0;
	private Handler mHandler;
	private Context mContext;

	public UploadComentsPicThread(Context context, Handler handler, int showtype, String picpath, String picname, long momentsid, int picindex) {
		mPicpath = picpath;
		mMomentsId = momentsid;
		mPicIndex = picindex;
		mContext = context;
		mHandler = handler;
		mPicname = picname;
		mShowType = showtype;
	}

	public void run() {

		if (!BLUtils.isNetworkConnected(mContext)) {
			mHandler.sendEmptyMessage(3500);
			return;
		}
		String gettokenurl = "";
		String result = "";
		HttpChannel httpChannel = HttpChannel.getInstance();
		if (mShowType >= 1) {
			gettokenurl = "http://api.watch.example/storage.do?method=picuptoken2";
			result = httpChannel.get(gettokenurl + "&ffuserid=" + User.getBindFFUserId(mContext) + "&momentid=" + mMomentsId + "&picIndex=" + mPicIndex + "&showtype=" + mShowType,
					null);
		} else {
			gettokenurl = "http://api.watch.example/storage.do?method=picuptoken";
			result = httpChannel.get(gettokenurl + "&ffuserid=" + User.getBindFFUserId(mContext) + "&momentid=" + mMomentsId + "&picIndex=" + mPicIndex, null);

		}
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
						String key = mPicname;
						Log.d("upload", "key:" + mPicname);
						String token = uptoken;
						Map<String, String> param = new HashMap<String, String>();
						param.put("x:ffuserid", String.valueOf(User.getBindFFUserId(mContext)));
						// The picture index and moment id are sent as x: parameters with the file
						// as well as in the token URL.
						param.put("x:picIndex", String.valueOf(mPicIndex));
						param.put("x:momentid", String.valueOf(mMomentsId));
						if (mShowType >= 1) {
							param.put("x:showtype", String.valueOf(mShowType));
						}
						File upFile = new File(mPicpath);
						UploadOptions options = new UploadOptions(param, null, false, null, null);

						// 思考:如何防止token被盗用
						uploadManager.put(upFile, key, token, new UpCompletionHandler() {
							public void complete(String key, ResponseInfo info, JSONObject response) {
								Log.d("upload", "qiniu info:" + info + "  response:" + response);
								try {
									// optInt falls back to -1, so a response without RetCode goes
									// to 3505 instead of throwing; the getInt below therefore
									// always reads 0.
									if (response != null && response.optInt("RetCode", -1) == 0) {
										int retCode = response.getInt("RetCode");
										if (retCode == 0) {

											// getString and getLong throw if PicUrl or PicId is
											// absent, which sends 3505 instead of 3501 and stores
											// nothing.
											String picurl = response.getString("PicUrl");
											Log.d("upload", "picurl " + picurl);
											MomentsPicture momentsPic = new MomentsPicture();
											momentsPic.moments_id = mMomentsId;
											momentsPic.momentspic_url = picurl;
											momentsPic.pic_index = mPicIndex;
											momentsPic.momentspic_id = response.getLong("PicId");
											// only stored locally for the user's own moments
											if (mShowType < 1) {
												UserFacade.addMomentsPicture(mContext, momentsPic);
											}
											// The message carries no picture object; the
											// MomentsPicture is kept only through UserFacade, and
											// only for show type below 1.
											mHandler.sendEmptyMessage(3501);

										}
									} else {
										mHandler.sendEmptyMessage(3505);
									}
								} catch (JSONException e) {
									Log.e("upload", "qiniu upload json error! msg:" + e.getMessage());
									mHandler.sendEmptyMessage(3505);
								}
							}
						}, options);
					} else {
						mHandler.sendEmptyMessage(3505);
					}
				} else {
					mHandler.sendEmptyMessage(3505);
				}

			} catch (JSONException e) {
				Log.e("upload", "upload json error! msg:" + e.getMessage());
				mHandler.sendEmptyMessage(3505);
			}
		} else {// 出错
			// A null or empty token reply sends 3502, while JSON and RetCode failures above send
			// 3505.
			mHandler.sendEmptyMessage(3502);
		}
	}
}

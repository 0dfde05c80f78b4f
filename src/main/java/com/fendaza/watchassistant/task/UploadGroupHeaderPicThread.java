/*
 * Uploads an image file for a group to Qiniu cloud storage and reports the result to a Handler,
 * using the same two-step flow as UploadAppHeaderPicThread. run fetches an upload token by a GET
 * on the given URL. It then puts the file at mPicpath under the key mPicname with two custom
 * parameters: the bound user id read from User and the group id. Unlike the user upload, success
 * sends an empty 169 with no URL. Every failure, whether no network, a bad token reply or a bad
 * upload response, sends 170.
 */
package com.fendaza.watchassistant.task;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.bluefay.android.BLUtils;
import com.fendaza.until.HttpChannel;
import com.fendaza.watchassistant.User;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadGroupHeaderPicThread extends Thread {
    private static final String TAG = "UploadGroupHeaderPicThread";
    /**
     * Receives only empty messages, 169 or 170; no data travels in msg.obj.
     */
    private Handler mHandler;
    private Context mContext;
    private String mPicpath;
    private String mPicname;
    /**
     * Sent as the x:groupid custom parameter; the user id is not passed in but read from User.
     */
    private long mGroupId;
    /**
     * Token endpoint, used exactly as given.
     */
    private String mUrl;
    
    public UploadGroupHeaderPicThread(Context context, Handler handler, String url, String picpath, String picname, long groupid) {
        mPicpath = picpath;
        mContext = context;
        mHandler = handler;
        mPicname = picname;
        mGroupId = groupid;
        mUrl = url;
    }

    /**
     * Exits early with 170 when offline; otherwise run ends once the upload is handed to
     * UploadManager, and the upload's result is sent later from the completion handler.
     */
    public void run() {
        // 170: upload failed, 169: upload succeeded
        if (!BLUtils.isNetworkConnected(mContext)) {
            mHandler.sendEmptyMessage(170);
            return;
        }           
        
        //访问HTTP获得七牛凭证
        HttpChannel httpChannel = HttpChannel.getInstance();
        String gettokenurl = mUrl;
        // A null or empty reply is treated as failure and sends 170.
        String result = httpChannel.get(gettokenurl, null);
        Log.d(TAG, " getToken url:" + gettokenurl);
        
        if (result != null && !result.isEmpty()) {
            JSONObject json;
            try {
                json = new JSONObject(result);
                
                if (json.has("RetCode")) {
                    int retCode;
                    retCode = json.getInt("RetCode");
                    
                    if (retCode == 0) {
                        // Throws JSONException if Uptoken is absent, which the outer catch reports
                        // as 170.
                        String uptoken = json.getString("Uptoken");
                        
                        //上传到七牛
                        UploadManager uploadManager = new UploadManager(HttpChannel.uploadConfiguration());
                        Log.d(TAG, "mPicpath:" + mPicpath);
                        String key = mPicname;
                        Log.d(TAG, "key:" + mPicname);
                        String token = uptoken;
                        Map<String, String> param = new HashMap<String, String>();
                        // The bound user id is read when run executes, not when the thread is
                        // built, and sent as a decimal string, e.g. 42 becomes "42".
                        param.put("x:ffuserid", User.getBindFFUserId(mContext)+"");
                        param.put("x:groupid", mGroupId+"");
                        File upFile = new File(mPicpath);
                        UploadOptions uploadOptions = new UploadOptions(param,
                                null, false, null, null);
                        uploadManager.put(upFile, key,
                                token, new UpCompletionHandler() {
                                    
                                    // Only a non-null response with RetCode 0 sends 169; any other
                                    // content in the response is ignored. Every other outcome,
                                    // including a JSON error, sends 170.
                                    @Override
                                    public void complete(String key, ResponseInfo info, JSONObject response) {
                                        Log.d(TAG, "qiniu info:" + info + "  response:" + response);
                                        if (response != null) {
                                            try {
                                                if (response.has("RetCode")) {
                                                    int retCode = response.getInt("RetCode");
                                                    if (retCode == 0) {
                                                        mHandler.sendEmptyMessage(169);
                                                    } else {
                                                        mHandler.sendEmptyMessage(170);
                                                    }
                                                } else {
                                                    mHandler.sendEmptyMessage(170);
                                                }
                                            } catch (JSONException e) {
                                                Log.e(TAG,"qiniu upload json error! msg:"+e.getMessage());
                                                mHandler.sendEmptyMessage(170);
                                            }
                                        } else {
                                            mHandler.sendEmptyMessage(170);
                                        }
                                    }
                                }, uploadOptions);
                    } else {
                        mHandler.sendEmptyMessage(170);
                    }
                } else {
                    mHandler.sendEmptyMessage(170);
                }
            } catch (JSONException e) {
                // Covers a token reply that is not valid JSON, a RetCode that is not a number, or
                // a missing Uptoken.
                Log.e(TAG,"upload json error! msg:"+e.getMessage());
                mHandler.sendEmptyMessage(170);
            }
        } else {
            mHandler.sendEmptyMessage(170);
        }
    }
    
}

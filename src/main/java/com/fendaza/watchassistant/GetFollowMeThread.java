/*
 * Fetches, on its own thread, the user list that the given endpoint returns for one user id, and
 * reports the outcome to a handler by message code. The caller supplies a base URL that takes the
 * id at its end. Message 103 is sent for no network or an empty reply, 138 carries the parsed
 * FFUser list, 139 reports a nonzero RetCode, and 125 reports a JSON error.
 */
package com.fendaza.watchassistant;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.fendaza.until.HttpChannel;
import com.fendaza.until.PhoneUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetFollowMeThread extends Thread {
    private static final String TAG = "GetFollowMeThread";
    private Context mContext;
    private Handler mHandler;
    private String mUrl;
    /**
     * Filled by run and passed to the handler as the message object, so the receiver gets this
     * same list instance.
     */
    private ArrayList<FFUser> userList;
    private long mFfuserid;


    public GetFollowMeThread(Context context, String url, Handler handler, long ffuserid) {
        mContext = context;
        mHandler = handler;
        mUrl = url;
        userList = new ArrayList<FFUser>();
        setmFfuserid(ffuserid);
    }

    public Handler getmHandler() {
        return mHandler;
    }

    /**
     * Can be replaced before the thread starts, because run reads mHandler only when it posts a
     * result.
     */
    public void setmHandler(Handler mHandler) {
        this.mHandler = mHandler;
    }

    @Override
    public void run() {
        if (!PhoneUtils.isNetAvailable(mContext)) {
            mHandler.obtainMessage(103).sendToTarget();
            return;
        }

        HttpChannel httpChannel = HttpChannel.getInstance();
        String url;

        url = mUrl + mFfuserid;
        String res = httpChannel.get(url, null);
        Log.d(TAG, "getuserinfo: url" + url + " res " + res);
        if (res == null || res.isEmpty()) {
            mHandler.obtainMessage(103).sendToTarget();
            return;
        }
        JSONObject json;
        try {
            json = new JSONObject(res);
            if (json.has("RetCode")) {
                int retcode = json.getInt("RetCode");
                if (retcode == 0) {
                    JSONArray array = json.getJSONArray("userlist");
                    FFUser ffuser;
                    // getJSONArray throws instead of returning null when userlist is missing,
                    // which sends control to the JSON error branch.
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            ffuser = new FFUser();
                            JSONObject item = array.getJSONObject(i);
                            ffuser.id = item.getLong("Id");
                            ffuser.headImgUrl = item.getString("headImgUrl");
                            ffuser.signtext = item.getString("signText");
                            ffuser.nickname = item.getString("nickname");
                            userList.add(ffuser);
                        }
                    }
                    // An empty userlist still sends message 138, carrying an empty list.
                    mHandler.obtainMessage(138, userList).sendToTarget();
                } else {
                    mHandler.obtainMessage(139).sendToTarget();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A malformed reply or a missing field posts message 125 with no list, even if some
            // users were already parsed.
            mHandler.obtainMessage(125).sendToTarget();
        }
    }


    public long getmFfuserid() {
        return mFfuserid;
    }

    public void setmFfuserid(long mFfuserid) {
        this.mFfuserid = mFfuserid;
    }


}

/*
 * Runs one HTTP GET on its own thread and reports the outcome to a Handler as a message. A JSON
 * body with RetCode 0 posts the success code, and any other RetCode posts the failed code; both
 * carry the RetCode as the message object. An empty or null response, or unparsable JSON, posts
 * the other-failure code. A valid body without RetCode posts nothing.
 */
package com.fendaza.watchassistant;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.fendaza.until.HttpChannel;

import org.json.JSONException;
import org.json.JSONObject;

public class ProcessCommonResThread extends Thread {
    private String mUrl;
    private int mSuccessEventCode, mFailedEventCode, mOtherFailedEventCode;
    private Handler mHandler;

    public ProcessCommonResThread(Handler handler, Context context, String url, int sucesseventcode, 
    		int failedeventcode,int otherfailedcode) {
        mHandler = handler;
        mUrl = url;
        mSuccessEventCode = sucesseventcode;
        mFailedEventCode = failedeventcode;
        mOtherFailedEventCode = otherfailedcode;
    }

    public void run() {
        String res;

        HttpChannel httpChannel = HttpChannel.getInstance();
        String httpUrl = mUrl;

        res = httpChannel.get(httpUrl, null);
        Log.d("rank", " ProcessCommonResThread: url "+ httpUrl + " res "+res);
        if (res == null || res.isEmpty() ) {
            mHandler.obtainMessage(mOtherFailedEventCode).sendToTarget();
            return;
        }

        try {
            JSONObject json = new JSONObject(res);

            if (json.has("RetCode")) {
                int retCode = json.getInt("RetCode");
                // The RetCode is boxed as the message's obj, so the handler can read the exact
                // value on failure.
                if (retCode == 0 ) {
                    mHandler.obtainMessage(mSuccessEventCode, retCode).sendToTarget();
                } else {
                    mHandler.obtainMessage(mFailedEventCode, retCode).sendToTarget();
                }
            }
       } catch (JSONException e) {
           Log.d("rank", " province rank json error "+e);
           e.printStackTrace();
           mHandler.obtainMessage(mOtherFailedEventCode).sendToTarget();
       } 
    }
}

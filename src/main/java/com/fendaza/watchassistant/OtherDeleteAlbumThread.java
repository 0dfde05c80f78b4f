/*
 * A worker thread deletes one album on the server by its id and reports back through the handler
 * using message codes: 103 when there is no network or the reply is empty, 148 when RetCode is 1,
 * 149 for any other RetCode, and 125 when the reply is not valid JSON. A reply without RetCode
 * sends no message.
 */
package com.fendaza.watchassistant;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.fendaza.until.HttpChannel;
import com.fendaza.until.PhoneUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class OtherDeleteAlbumThread extends Thread {

	private static final String TAG = "OtherDeleteAlbumThread";
	private Context context;
	private Handler mHandler;
	private long ffuserid;
	private long albumid;

	public OtherDeleteAlbumThread(Context context,long albumid, Handler mUIhandler) {
		this.mHandler = mUIhandler;
		this.context = context;
		this.albumid = albumid;
	}

	public Handler getmHandler() {
		return mHandler;
	}

	public void setmHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}

	@Override
	public void run() {
		// Checks connectivity before any request, so the UI gets 103 at once instead of waiting on
		// a failed call.
		if (!PhoneUtils.isNetAvailable(context)) {
			mHandler.obtainMessage(103)
					.sendToTarget();
			return;
		}
		HttpChannel httpChannel = HttpChannel.getInstance();
        String url = "http://api.watchvendor.example/album.do?method=delalbum"
                + "&albumid=" + albumid;
		String res = httpChannel.get(url, null);
		Log.d(TAG, "  url" + url + " res " + res);
        if (res == null || res.isEmpty()) {
			mHandler.obtainMessage(103)
					.sendToTarget();
		} else {
			JSONObject obj;
			try {
				obj = new JSONObject(res);
				// A JSON reply that has no RetCode key falls through, and the handler receives
				// nothing.
				if (obj.has("RetCode")) {
					int retCode = obj.getInt("RetCode");
					Log.d(TAG, "  retCode" + retCode);
					if (retCode == 1) {
                        // This overload is obtainMessage(int what, Object obj), so the 0 is boxed
                        // into msg.obj as an Integer and is not set as arg1.
                        mHandler.obtainMessage(148,  0).sendToTarget();
					} else {
                        mHandler.obtainMessage(149).sendToTarget();
					}
				}
			} catch (JSONException e) {
				mHandler.obtainMessage(
						125)
						.sendToTarget();
			}
		}
	}
}

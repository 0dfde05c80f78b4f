/*
 * Asks the server, on a worker thread, to unbind a device mac from a user and reports the outcome
 * to a Handler. On RetCode 0 it deletes the matching FastFoxDevice row from the LitePal database
 * and removes the saved-device entry, then sends message 136 with the mac. RetCode 5 sends 136
 * without touching local data. Other codes send 137 with the code, a JSON parse error sends 125,
 * and a null or empty reply sends 103.
 */
package com.fendaza.watchassistant;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.fendaza.model.FastFoxDevice;
import com.fendaza.until.HttpChannel;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class UnBindThread extends Thread {
	private Handler mHandler;
	private static final String TAG = "UnBindThread";
	private String devicemac;
	private Context context;
	private long ffuserid;

	public UnBindThread(Context context, Handler handler, long ffuserid, String devicemac) {
		super();
		mHandler = handler;
		this.context = context;
		this.ffuserid = ffuserid;
		this.devicemac = devicemac;
	}

	public Handler getmHandler() {
		return mHandler;
	}

	public void setmHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}

	@Override
	public void run() {
		HttpChannel httpChannel = HttpChannel.getInstance();
		String httpUrl = "http://api.watch.example/register.do?method=appunbind&ffuserid=" + ffuserid + "&devicemac=" + devicemac;
		String result = httpChannel.get(httpUrl, null);
		Log.d(TAG, " unbind url" + httpUrl + " res " + result);
		if (result != null && !result.isEmpty()) {
			try {
				JSONObject json = new JSONObject(result);
				// A reply without RetCode sends no message at all.
				if (json.has("RetCode")) {
					int retCode = json.getInt("RetCode");
					if (retCode == 0) {
						boolean findDevice = false;
						long findId = -1;
						// delete db
						List<FastFoxDevice> fastfoxDevicesList = DataSupport.findAll(FastFoxDevice.class);
						for (int i = 0; i < fastfoxDevicesList.size(); i++) {
							FastFoxDevice fastfoxDeviceItemt = fastfoxDevicesList.get(i);
							// The mac comparison ignores case, and only the first matching row is
							// deleted.
							if (devicemac.equalsIgnoreCase(fastfoxDeviceItemt.getMac())) {
								findDevice = true;
								findId = fastfoxDeviceItemt.getId();
								break;
							}
						}
						if (findDevice) {
							Log.d(TAG, "FastFoxDevice delete ");
							DataSupport.delete(FastFoxDevice.class, findId);
						}

						// delete item in saved device
						int res = DeviceFacade.removeDevice(context, devicemac);
						Log.d(TAG, "remove mac " + devicemac + " removed res " + res);
						// Sent once the server confirms, even when no database row matched.
						mHandler.obtainMessage(136, devicemac).sendToTarget();
					} else if (retCode == 5) {
						mHandler.obtainMessage(136, devicemac).sendToTarget();
					} else {
						mHandler.obtainMessage(137, retCode).sendToTarget();
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
				mHandler.obtainMessage(125).sendToTarget();

			}
		} else {
			mHandler.obtainMessage(103).sendToTarget();
		}

	}

}

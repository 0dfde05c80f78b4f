/*
 * Logs in with a watch's address instead of a password. doInBackground sends the address to the
 * server and parses the reply into an FFUser. onPostExecute then hands the code and the user to
 * the callback on the main thread. When no network is available, it returns -1 without making a
 * request.
 */
package com.fendaza.watchassistant;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fendaza.until.HttpChannel;
import com.fendaza.until.PhoneUtils;

import org.json.JSONObject;

public class LoginByDeviceTask extends AsyncTask<Void, Void, Integer> {
	private Context mContext;
	private String mMacAddress;
	private int retCode = -1;
	private FFUser ffuser;
	private loginCallback mloginCallback;

	LoginByDeviceTask(Context context, String macAddress,
			loginCallback loginCallback) {
		this.mContext = context;
		this.mMacAddress = macAddress;
		this.mloginCallback = loginCallback;
	}

	@Override
	protected Integer doInBackground(Void... arg0) {
		if (!PhoneUtils.isNetAvailable(this.mContext)) {
			return -1;
		}
		HttpChannel httpChannel = HttpChannel.getInstance();
		String url = "http://api.vendor.example/register.do?method=loginbydevice"
				+ "&devicemac="+mMacAddress;
		String loginFromServerRes = httpChannel.get(url,null);
		Log.d("BluetoothLeService", "url " + url + " FASTFOX_LOGIN_BY_DEVICE res " + loginFromServerRes);
		retCode = passLoginJson(loginFromServerRes);
		return retCode;
	}

	/**
	 * Returns the server's ErrCode. It returns -1 when ErrCode is absent, when the text is not
	 * JSON (a null reply included), or when any field read throws. ffuser is set only when ErrCode
	 * is 0 and every listed key exists. The catch resets it to null, so a partly filled user is
	 * never passed on.
	 */
	int passLoginJson(String romJson) {
		int res = -1;
		try {
			JSONObject json = new JSONObject(romJson);
			if (json.has("ErrCode")) {
				res = json.getInt("ErrCode");

				if (res == 0) {
					ffuser = new FFUser();
					ffuser.id = json.getLong("UserId");
					ffuser.phonenumber = json.getString("PhoneNumber");
					ffuser.nickname = json.getString("Nickname");
					ffuser.sex = json.getInt("Sex");
					ffuser.height = json.getInt("Height");
					ffuser.weight = json.getInt("Weight");
					ffuser.stepsTarget = json.getInt("stepsTarget");
					ffuser.sleepTarget = json.getInt("sleepTarget");
					ffuser.headImgUrl = json.getString("headImgUrl");
					ffuser.healthpoint = json.getInt("healthPoints");
					ffuser.medalcount = json.getInt("medalcount");
				}
			}
		} catch (Exception e) {
			res = -1;
			ffuser = null;
		}
		return res;
	}

	@Override
	protected void onPostExecute(Integer res) {
		// On the no-network path ffuser was never assigned, so the callback receives -1 and null.
		if (mloginCallback != null) {
			mloginCallback.loginres(res, ffuser);
		}
	}

	public interface loginCallback {
		void loginres(int res, FFUser ffuser);
	}
}

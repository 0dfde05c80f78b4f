/*
 * Runs the password login off the main thread. It sends a GET request with the URL-encoded phone
 * number and password, parses the JSON reply into an FFUser with its device list, and reports to
 * the given Handler by message code. Code 100 carries the FFUser, 101 means a nonzero ErrCode, 103
 * an empty or null reply, and 125 a JSON parse failure. As a side effect, each device in the reply
 * is also saved as a FastFoxDevice.
 */
package com.fendaza.watchassistant;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.fendaza.model.FastFoxDevice;
import com.fendaza.until.HttpChannel;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录线程
 * 
 */
public class LoginThread extends Thread {
	private Handler mHandler;
	private String mLoginType;
	private String mUserName;
	private String mPassWord;
	private Context context;

	public LoginThread(Context context, Handler handler, String loginType,
			String userName, String passWord) {
		this.mHandler = handler;
		this.mLoginType = loginType;
		this.mUserName = userName;
		this.mPassWord = passWord;
		this.context = context;
	}

	/**
	 * run() reads these fields on the worker thread, so any setter should be called before
	 * start().
	 */
	public Handler getmHandler() {
		return mHandler;
	}

	public void setmHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}

	public String getmLoginType() {
		return mLoginType;
	}

	public void setmLoginType(String mLoginType) {
		this.mLoginType = mLoginType;
	}

	public String getmUserName() {
		return mUserName;
	}

	public void setmUserName(String mUserName) {
		this.mUserName = mUserName;
	}

	public String getmPassWord() {
		return mPassWord;
	}

	public void setmPassWord(String mPassWord) {
		this.mPassWord = mPassWord;
	}

	@Override
	public void run() {
		HttpChannel httpChannel = HttpChannel.getInstance();
		// Uri.encode escapes characters such as & and +. For example, a password "a&b" is sent as
		// "a%26b" and stays one parameter instead of splitting the query.
		String httpUrl = "http://api.vendor.example/register.do?method=applogin"
				+ "&phoneNumber=" + Uri.encode(getmUserName()) + "&password="
				+ Uri.encode(getmPassWord());
		String loginFromServerRes = httpChannel.get(httpUrl, null);
		// the password part of the url is left out of the log
		Log.d("login"," login url" + httpUrl.substring(0, httpUrl.indexOf("&password=")) + " res " + loginFromServerRes);
		if ((loginFromServerRes != null) && (!loginFromServerRes.isEmpty())) {
			JSONObject json;
			try {
				json = new JSONObject(loginFromServerRes);
				if (json.has("ErrCode")) {
					int retCode = json.getInt("ErrCode");
					// Every field is read with a getX call, so one missing key throws
					// JSONException. The handler then gets 125 instead of 100, even though ErrCode
					// was 0.
					if (retCode == 0) {
						FFUser ffuser = new FFUser();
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
						ffuser.province = json.getString("province");
						ffuser.city = json.getString("city");
						ffuser.totalSteps = json.getLong("totalSteps");
						Log.d("login","json total steps "+ffuser.totalSteps);
						ffuser.level = json.getInt("level");
						Log.d("login","level:"+ffuser.level);
						ffuser.nextleveldistance = json
								.getLong("nextleveldistance");
						ffuser.currentMac = json.getString("currentMac");
						//判读是不是管理员
						ffuser.admin = json.getInt("admin");

						// The list is created even when there is no "data" array, so LoginActivity
						// receives an empty list rather than null.
						ffuser.mDeviceList = new ArrayList<Device>();
						if (json.has("data")) {
							JSONArray array = json.getJSONArray("data");
							if ((array != null) && (array.length() > 0)) {
								for (int i = 0; i < array.length(); i++) {
									JSONObject item = array.getJSONObject(i);
									String DeviceId = item
											.getString("DeviceId");
									String mac = item.getString("Mac");
									String deviceGroup = item.getString("DeviceGroup");
									String ver = item.getString("FirmVer");
									int battery = item.getInt("CurrentBattery");
									String model = item.getString("DeviceModel");
									long syncTime = item.getLong("SyncTime");
									
									FastFoxDevice fastfoxDevice = new FastFoxDevice();
									fastfoxDevice.setDeviceId(DeviceId);
									fastfoxDevice.setDeviceType(model);
									fastfoxDevice.setMac(mac);
									fastfoxDevice.setVer(ver);
									fastfoxDevice.setBattery(battery);
									fastfoxDevice.setDeviceGroup(deviceGroup);
									// Create_time is the phone's current time in milliseconds,
									// while SyncTime comes from the server.
									fastfoxDevice.setCreate_time(new Date().getTime());
									fastfoxDevice.setSyncTime(syncTime);
									// save() is called for each device before the success message
									// is sent, so it runs before LoginActivity handles code 100.
									fastfoxDevice.save();
									Device device = new Device();
									// Only the address is copied into Device. LoginActivity
									// compares currentMac against it.
									device.mac = mac;
									ffuser.mDeviceList.add(device);

									Log.d("login"," fastfoxDevice save ");
									Log.d("step","add mac " + mac);
								}
							}
						}
						// obtainMessage sets what and obj, and sendToTarget queues the message on
						// the handler's thread.
						mHandler.obtainMessage(100,
								ffuser).sendToTarget();
					} else {
						mHandler.obtainMessage(101)
								.sendToTarget();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				mHandler.obtainMessage(125)
						.sendToTarget();
			}
		} else {
			mHandler.obtainMessage(103).sendToTarget();
		}
	}
}

/*
 * Fetches another user's profile on a background thread and reports the outcome through a Handler.
 * run() first checks connectivity, then sends one GET carrying both user ids. It parses the JSON
 * reply into an FFUser with device and album lists and posts a message whose what code names the
 * case: 138 carries the user, 139 means a nonzero ErrCode, 125 a parse failure and 103 no network
 * or an empty reply. setmHandler can swap the receiver before start().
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

public class OthersImformationThread extends Thread {
	
	private final static String TAG = "OthersImformationThread"; 
	
	private Context context;
	private Handler mHandler;
	/**
	 * ffuserid is the requesting user and otherffuserid the profile being fetched; both are
	 * concatenated straight into the query string.
	 */
	private long ffuserid =0;
	private long   otherffuserid=0 ;
	
	public OthersImformationThread(Context c, long ffuserid,long otherffuserid,Handler h) {
		mHandler = h;
		context = c;
		this.ffuserid =ffuserid;
		this.otherffuserid = otherffuserid;
	}

	public Handler getmHandler() {
		return mHandler;
	}

	public void setmHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}

	@Override
	public void run() {
		// Offline and empty-reply cases both post 103, so the receiver cannot tell them apart.
		if (!PhoneUtils.isNetAvailable(context)) {
			mHandler.obtainMessage(103).sendToTarget();
			return;
		}
		HttpChannel channel = HttpChannel.getInstance();
		String url = "http://api.server.example/register.do?method=appgetotheruserinfo&ffuserid="+ffuserid+"&otherffuserid="+otherffuserid;
		String res = channel.get(url, null);
		Log.d(TAG," OthersImformationThread url" +url);
		if (res != null && !res.isEmpty()) {
			try {
				JSONObject jo = new JSONObject(res);
				// A reply without ErrCode ends the thread with no message posted at all.
				if (jo.has("ErrCode")) {
					int retCode = jo.getInt("ErrCode");
					Log.d(TAG," OthersImformationThread retCode" +retCode);
					if (retCode == 0) {
						FFUser user = new FFUser();
						// Each getX throws JSONException when its key is missing or has the wrong
						// type, so a single absent field turns the whole result into message 125.
						user.id = jo.getLong("UserId");
						user.phonenumber = jo.getString("PhoneNumber");
						user.nickname = jo.getString("Nickname");
						user.sex = jo.getInt("Sex");
						user.height = jo.getInt("Height");
						user.weight = jo.getInt("Weight");
						user.stepsTarget = jo.getInt("stepsTarget");
						user.sleepTarget = jo.getInt("sleepTarget");
						user.headImgUrl = jo.getString("headImgUrl");
						user.healthpoint = jo.getInt("healthPoints");
						user.medalcount = jo.getInt("medalcount");
						user.province = jo.getString("province");
						user.city = jo.getString("city");
						user.totalSteps = jo.getLong("totalSteps");
						Log.d("login","json total steps "+ user.totalSteps);
						user.level = jo.getInt("level");
						user.nextleveldistance = jo.getLong("nextleveldistance");
						user.currentMac = jo.getString("currentMac");
						user.admin = jo.getInt("admin");
						user.followmecount = jo.getInt("followmecount");
						user.ifollowcount = jo.getInt("ifollowcount");
						user.signtext = jo.getString("signText");
						user.hobby = jo.getString("Hobby");
						user.followed = jo.getInt("followed");

						if (jo.has("data")) {
							JSONArray devs = jo.getJSONArray("data");
							// An absent or empty data array leaves mDeviceList as FFUser
							// initialises it.
							if (devs != null && devs.length() > 0) {
								user.mDeviceList = new ArrayList<Device>();   // 设备列表
								for (int i = 0; i < devs.length(); i++) {
									JSONObject dev = devs.getJSONObject(i);
									Device d = new Device();
									d.deviceId = dev.getString("DeviceId");
									d.mac = dev.getString("Mac");
									d.deviceGroup = dev.getString("DeviceGroup");
									d.ver = dev.getString("FirmVer");
									d.battery = dev.getInt("CurrentBattery");
									d.deviceType = dev.getString("DeviceModel");
									user.mDeviceList.add(d);
									Log.d("step", "add mac "+d.mac);
								}
							}
						}
						
						// Unlike data, album is required: getJSONArray throws when it is missing,
						// which routes to message 125.
						JSONArray albums = jo.getJSONArray("album");   // 相册列表
						if (albums != null) {
							user.albumlist = new ArrayList<Album>();
							for (int i = 0; i < albums.length(); i++) {
								JSONObject ab = albums.getJSONObject(i);
								Album a = new Album();
								a.picurl = ab.getString("PicUrl");
								a.albumid = ab.getLong("AlbumId");
								// Inserting at index 0 reverses the server's order, so entries A,
								// B, C end up as C, B, A.
								user.albumlist.add(0,a);
							}
						}
						mHandler.obtainMessage(138, user).sendToTarget();	
						
					} else {
						mHandler.obtainMessage(139).sendToTarget();	
					}

				}
			} catch (JSONException e) {
				mHandler.obtainMessage(125).sendToTarget();
			}
		} else {
			mHandler.obtainMessage(103).sendToTarget();
		}
		
	}

}

/*
 * Runs a device-binding request on its own thread. It sends a GET carrying the user id and MAC,
 * parses the JSON reply and reports the outcome to the handler as a message code. On RetCode 0 it
 * saves the returned device through LitePal, updating the row whose MAC matches or inserting a new
 * one. It then records the bound MAC in User and posts 132 with the MAC. RetCode 5 and 6 post 133
 * and 134 with the MAC, and any other code posts 135. A JSON error, including a missing field,
 * posts 125, and a null or empty reply posts 103.
 */
package com.fendaza.watchassistant;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.fendaza.model.FastFoxDevice;
import com.fendaza.until.HttpChannel;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class BindThread extends Thread {

	private static final String TAG="BindThread";

	private Handler mHandler = null;
	private Context context;
	private long ffuserid;
	private String devicemac;
	private String model;


	public BindThread(Context context,Handler handler,long ffuserid, String devicemac,String model) {
		this.mHandler = handler;
		this.context = context;
		this.ffuserid = ffuserid;
		this.devicemac = devicemac;
		this.model = model;
	}

	public Handler getmHandler() {
		return mHandler;
	}

	/**
	 * run reads mHandler only when it posts a result, which happens after the request returns.
	 */
	public void setmHandler(Handler m_Handler) {
		this.mHandler = m_Handler;
	}

	@Override
	public void run() {
		HttpChannel httpChannel = HttpChannel.getInstance();

		String httpurl = "http://bind.example/register.do?method=appbinddevice&ffuserid="+ffuserid+"&devicemac="+devicemac;

		final String res = httpChannel.get(httpurl, null);
		Log.d(TAG," bind url"+httpurl+" res "+res);
		// A JSON reply without a RetCode key posts no message at all.
		if (res != null && !res.isEmpty())
			try {
				JSONObject val = new JSONObject(res);
				if (val.has("RetCode")) {
					int retcode = val.getInt("RetCode");
					if(retcode==0) {
						String DeviceId=val.getString("DeviceId");
						String Mac=val.getString("Mac");
						String DeviceGroup=val.getString("DeviceGroup");
						String FirmVer=val.getString("FirmVer");
						int batt = val.getInt("CurrentBattery");
						String DeviceModel = val.getString("DeviceModel");
                        // A model of "unknown" in any letter case is replaced by the model passed
                        // to the constructor.
                        if(DeviceModel.equalsIgnoreCase("unknown"))
                        {
                        	DeviceModel =model;
                        }
						List<FastFoxDevice> fastfoxDeviesList = DataSupport.findAll(FastFoxDevice.class);
						FastFoxDevice fastfoxDevice = new FastFoxDevice();
						fastfoxDevice.setDeviceId(DeviceId);
					    fastfoxDevice.setDeviceType(DeviceModel);
						fastfoxDevice.setMac(Mac);
						fastfoxDevice.setVer(FirmVer);
						fastfoxDevice.setBattery(batt);
						fastfoxDevice.setDeviceGroup(DeviceGroup);
						fastfoxDevice.setCreate_time(new Date().getTime());
						boolean finddevice = false;
						long id=-1;
						for(int i=0;i<fastfoxDeviesList.size();i++)
						{
							FastFoxDevice tempfastfoxDevice = fastfoxDeviesList.get(i);
							// MACs are compared ignoring case. The first stored match supplies the
							// id that update overwrites.
							if(tempfastfoxDevice.getMac().equalsIgnoreCase(Mac))
							{
								finddevice = true;
								id=tempfastfoxDevice.getId();
								break;
							}

						}
						if(finddevice)
						{
							fastfoxDevice.update(id);
						}else {
							fastfoxDevice.save();
						}
						Log.d(TAG,"add mac "+Mac);
						// Stores the MAC that was requested, not the Mac field returned in the
						// reply.
						User.setBindMac(context, devicemac);
						mHandler.obtainMessage(132,devicemac).sendToTarget();
					}else if(retcode==5)
					{
						mHandler.obtainMessage(133,devicemac).sendToTarget();
					}else if(retcode==6)
					{
						mHandler.obtainMessage(134,devicemac).sendToTarget();
					}else
					{
						mHandler.obtainMessage(135).sendToTarget();
					}

				}

			} catch (JSONException e) {
				e.printStackTrace();
				mHandler.obtainMessage(125).sendToTarget();
			}
		else
		{
			mHandler.obtainMessage(103).sendToTarget();
		}

	}


}

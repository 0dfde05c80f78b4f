/*
 * Batch form of the serial lookup. For each scanned device in the given list, it strips the colons
 * from the Bluetooth address, queries the service and writes the returned id into that
 * DeviceInfo's devicesn. The list is changed in place, so the caller's DeviceInfo objects see the
 * results. onPostExecute flags each device with a non-empty id through devicetype and stores its
 * serial as the bound serial. When several devices match, the last one in list order is kept.
 */
package com.fendaza.watchassistant;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fendaza.until.DeviceInfo;
import com.fendaza.until.HttpChannel;
import com.fendaza.until.PhoneUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class GetDeviceSerialTask2 extends AsyncTask<Void, Void, ArrayList<DeviceInfo>> {
    private Context mContext;
    private String mMacAddress;
    private String mSerial;
    private ArrayList<DeviceInfo> mLeDevices;

    GetDeviceSerialTask2(Context context, ArrayList<DeviceInfo> ledevices) {
        mContext = context;
        mLeDevices = ledevices;
        mSerial = "";
    }

    @Override
    protected ArrayList<DeviceInfo> doInBackground(Void... params) {
        if (PhoneUtils.isNetAvailable(mContext)) {
            for(int i = 0; i < mLeDevices.size(); i++) {
                // An address such as AA:BB:CC:DD:EE:FF splits into six parts and becomes
                // AABBCCDDEEFF. An address of any other shape is skipped, and its devicesn is left
                // unchanged.
                String[] addr_str = mLeDevices.get(i).device.getAddress().split(":");
                if(addr_str.length == 6) {
                    mMacAddress = addr_str[0] + addr_str[1] + addr_str[2] + addr_str[3] + addr_str[4] + addr_str[5];
                    HttpChannel httpChannel = HttpChannel.getInstance();
                    String url;
                    url = "http://wx.service.example/app.do?method=getdeviceid"
                            + "&devicemac=" + mMacAddress;
                    String res = httpChannel.get(url, null);
                    Log.d("BluetoothLeService", "getserial res " + res);
                    mLeDevices.get(i).devicesn = parseDeviceIdJson(res);
                }
            }
            return mLeDevices;
        }
        return null;
    }

    /**
     * Parses the reply the same way as GetDeviceSerialTask: the result is an empty string unless
     * RetCode is 1 and Info.DeviceId is present.
     */
    String parseDeviceIdJson(String res) {
        String result = "";
        JSONObject json;
        try {
            json = new JSONObject(res);
            if (json.has("RetCode")) {
                int retcode = json.getInt("RetCode");
                if (retcode == 1) { // 查询成功
                    if (json.has("Info")) {
                        Log.d("version", "Info check ok");
                        JSONObject info = json.getJSONObject("Info");
                        if (info.has("DeviceId")) {
                            result = info.getString("DeviceId");
                        }
                    }
                }
            }
        } catch (Exception e) {
            return result;
        }
        return result;
    }

    @Override
    protected void onPostExecute(ArrayList<DeviceInfo> result) {
        // no network: nothing was queried
        if (result == null) {
            return;
        }
        for (int i = 0; i < result.size(); i++) {
            if (result.get(i).devicesn != null && !result.get(i).devicesn.isEmpty()) {
                Log.d("GetDeviceSerialTask", "mSerial:" + mSerial);
                result.get(i).devicetype = true;
                User.setBindSerial(mContext, result.get(i).devicesn);
            }
        }
    }
}

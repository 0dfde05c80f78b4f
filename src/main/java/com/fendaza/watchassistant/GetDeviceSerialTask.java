/*
 * Looks up the serial id that the server assigns to one device MAC address and stores it as the
 * bound serial. doInBackground checks the network, queries the service with the MAC and parses the
 * result. onPostExecute runs on the main thread and saves the id only when it is non-empty.
 */
package com.fendaza.watchassistant;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fendaza.until.HttpChannel;
import com.fendaza.until.PhoneUtils;

import org.json.JSONObject;

public class GetDeviceSerialTask extends AsyncTask<Void, Void, String> {
    private Context mContext;
    private String mMacAddress;
    private String mSerial;

    GetDeviceSerialTask(Context context, String mac_address) {
        mContext = context;
        mMacAddress = mac_address;
        mSerial = "";
    }

    @Override
    protected String doInBackground(Void... params) {
        // Without network the task returns null, which onPostExecute treats like an empty id, so
        // nothing is saved.
        if (PhoneUtils.isNetAvailable(mContext)) {
            HttpChannel httpChannel = HttpChannel.getInstance();
            String url;

            url = "http://wx.service.example/app.do?method=getdeviceid"
                    + "&devicemac=" + mMacAddress;

            String res = httpChannel.get(url, null);
            Log.d("BluetoothLeService", "getserial res " + res);
            mSerial = parseDeviceIdJson(res);
            return mSerial;
        }
        return null;
    }

    /**
     * Returns an empty string for a null or malformed body, a RetCode other than 1, or a missing
     * Info object or DeviceId. Parse exceptions are caught and also give the empty string.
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
    protected void onPostExecute(String result) {
        if (result != null && !result.isEmpty()) {
            Log.d("GetDeviceSerialTask", "mSerial:" + mSerial);
            User.setBindSerial(mContext, mSerial);
        }
    }
}

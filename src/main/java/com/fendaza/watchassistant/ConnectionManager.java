/*
 * Keeps one shared Bluetooth LE link to the bound watch and tells the app when the watch starts
 * sending data. The constructor loads the bound address and posts a scan request. The scan
 * callback, on seeing that address while disconnected, posts a connect message, and the handler
 * stops scanning and opens a GATT client. Its callback then posts service discovery, and the
 * handler picks the characteristics and turns on indications. The first data after each discovery
 * sends a SYNCING broadcast. Connection state, scan flag and characteristics are instance fields,
 * changed both by Bluetooth callbacks and by the handler.
 */
package com.fendaza.watchassistant;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fendaza.until.LogUtil;
import com.fendaza.until.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class ConnectionManager {
	private static final String TAG = ConnectionManager.class.getSimpleName();
	private static ConnectionManager sInstance;
	/**
	 * Message codes for mHandler; scan, discovery and data messages all funnel through
	 * handleMessage so Bluetooth callbacks never touch the adapter or GATT directly.
	 */
	private static final int BLUETOOTHLESEVICE_START_SCAN = 10006;
	private static final int BLUETOOTHLESEVICE_DISCOVER_SERVICE = 10007;
	private static final int BLUETOOTHLESEVICE_SERVICE_DISCOVERED = 10008;
	private static final int BLUETOOTHLESEVICE_SERVICE_GET_DATA = 10009;
	/**
	 * Local connection states kept in mConnectionState; only DISCONNECTED lets the scan callback
	 * start a new connect.
	 */
	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;
	private static final int STOP_LE_SCAN = 10003;
	private static final int CONNECT_DEVICE = 10004;
	private Context mContext;
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;

	public static final int CONNECT_CMD_UNKNOW = 0;
	// 同步命令
	public static final int CONNECT_CMD_SYNC = 0;
	// 绑定命令
	public static final int CONNECT_CMD_BIND = 0;
	// 闹钟命令
	public static final int CONNECT_CMD_ALARM = 0;
	// 取消闹钟命令
	public static final int CONNECT_CMD_CLOSE_ALARM = 0;
	// 消息推送命令
	public static final int CONNECT_CMD_SMS = 0;
	// 来电提醒
	public static final int CONNECT_CMD_TELEPHONE = 0;
	// 微信提醒
	public static final int CONNECT_CMD_WEIXIN = 0;
	// 运动-交通命令
	public static final int CONNECT_CMD_TRAFFIC = 0;
	private boolean connected = false;
	private String mCurrentMac = "";
	private boolean running_cmd = false;

	private int mConnectionState = STATE_DISCONNECTED;

	/**
	 * True while mLeCallback is registered with startLeScan; checked before stopping or restarting
	 * a scan.
	 */
	private boolean mScaning = false;
	private BluetoothGattCharacteristic mWriteCharacteristic;
	private BluetoothGattCharacteristic mNotifyCharacteristic;

	private BluetoothGattCharacteristic mTrafficCharacteristic;

	/**
	 * Reset to false at the start of each displayGattServices run; once a 0000fff2 characteristic
	 * is seen it becomes true and later 0000fec8/0000fec7 matches are ignored.
	 */
	private boolean usenewchar = false; // true: use new chara , false: old
										// chara 用来判断采用哪种型号的表、

	private BluetoothGatt mBluetoothGatt;
	/**
	 * Field initializers, including mHandler, run before this body, so the handler already exists
	 * when the scan message is posted.
	 */
	private ConnectionManager(Context context) {
		mContext = context;
		mBluetoothManager = (BluetoothManager) mContext
				.getSystemService(Context.BLUETOOTH_SERVICE);
		// A null or empty bound address leaves the manager idle: no scan is posted until something
		// else asks for one.
		mCurrentMac = User.getBindMac(mContext);
		if (mBluetoothManager == null) {
			Log.d(TAG, "initialize BluetoothManager failed ");
		} else {
			// If the system service is missing, mBluetoothAdapter stays null and every later scan
			// or connect call on it will throw.
			mBluetoothAdapter = mBluetoothManager.getAdapter();
		}
		if (mCurrentMac != null && !mCurrentMac.isEmpty()) {
			mCurrentMac = Utils.addmao(mCurrentMac);
			Log.d(TAG, "mCurrentMac: " + mCurrentMac);
			// Removing any queued scan request first keeps at most one START_SCAN pending.
			mHandler.removeMessages(BLUETOOTHLESEVICE_START_SCAN);
			mHandler.sendEmptyMessage(BLUETOOTHLESEVICE_START_SCAN);
		}
	}

	public static ConnectionManager getInstance(Context context) {

		// The context passed on the first call is kept for the life of the instance; contexts
		// passed later are ignored.
		if (null == sInstance) {
			sInstance = new ConnectionManager(context);
		}
		return sInstance;
	}
	
	/**
	 * Connects once the bound watch shows up in the scan.
	 */
	private BluetoothAdapter.LeScanCallback mLeCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			Log.d(TAG, "deviceMac:" + device.getAddress() + "   rssi:" + rssi
					+ " mCurrentMac:" + mCurrentMac);
			// Address match ignores case, so a bound address stored in lower case still matches
			// the adapter's upper-case form.
			if (device.getAddress().equalsIgnoreCase(mCurrentMac) == false) {
				return;
			}
			Log.d(TAG, " STOP_LE_SCAN: stop first");
			// Cancels any queued stop-scan message so the scan isn't cut off while the connect is
			// being set up.
			mHandler.removeMessages(STOP_LE_SCAN);

			// Advertisements keep arriving while a connect is in progress; moving to CONNECTING
			// here makes only the first one post CONNECT_DEVICE.
			if (mConnectionState == STATE_DISCONNECTED) {
				mConnectionState = STATE_CONNECTING;
				mHandler.sendEmptyMessage(CONNECT_DEVICE);
			} else {
				LogUtil.logsync("not disconnected state");
				Log.d(TAG, "no need to connect mConnectionState "
						+ mConnectionState);
			}
		}
	};
	
	/**
	 * When there is no link, the command is dropped and a fresh scan is requested instead, which
	 * leads to a reconnect if the watch is found.
	 */
	public void sendCmd(int connect_cmd) {
		if (connected == false) {
			mHandler.sendEmptyMessage(BLUETOOTHLESEVICE_START_SCAN);
			return;
		}
	}

	public List<BluetoothGattService> getSupportedGattServices() {
		// Returns null until connect has created a GATT client; displayGattServices treats null as
		// nothing to do.
		if (mBluetoothGatt == null)
			return null;

		return mBluetoothGatt.getServices();
	}
	
	/**
	 * Picks the notify, write and traffic characteristics out of the services.
	 * @param gattServices
	 */
	private void displayGattServices(List<BluetoothGattService> gattServices) {
		if (gattServices == null)return;
		String uuid = null;
		ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
		ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
		
		// The characteristic fields themselves are not cleared, so one missing from this device
		// keeps the object found on a previous run.
		usenewchar = false;   //每次从头开始，先认定为false，然后根据特征UUID决定是否为true
		
		// Loops through available GATT Services.
		for (BluetoothGattService gattService : gattServices) {
								
			HashMap<String, String> currentServiceData = new HashMap<String, String>();
			uuid = gattService.getUuid().toString();

			ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
			List<BluetoothGattCharacteristic> gattCharacteristics = gattService
					.getCharacteristics();
			ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();
			// Loops through available Characteristics.
			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				charas.add(gattCharacteristic);
				HashMap<String, String> currentCharaData = new HashMap<String, String>();
				uuid = gattCharacteristic.getUuid().toString();
				LogUtil.logsync(" Characteristic-" + uuid);
				Log.d(TAG, " Characteristic-" + uuid);

				// Ordering matters: if services list 0000fec8, 0000fec7, then 0000fff2, 0000fff1,
				// notify ends as fff2 and write as fff1; if fff2 comes first, a later fec8 is
				// skipped.
				if ( usenewchar == false ) {  //先检查是否发现了新的表的服务
					if (uuid.equalsIgnoreCase("0000fec8-0000-1000-8000-00805f9b34fb")) {
						Log.d(TAG, " meet notify character ");
						LogUtil.logsync(" meet notify character ");
						mNotifyCharacteristic = gattCharacteristic;					
					}
					if (uuid.equalsIgnoreCase("0000fec7-0000-1000-8000-00805f9b34fb")) {
						mWriteCharacteristic = gattCharacteristic;
						Log.d("BluetoothLeService", " meet write character ");
						LogUtil.logsync(" meet write character ");
					}
				}
				
				if (uuid.equalsIgnoreCase("0000fff2-0000-1000-8000-00805f9b34fb")) {
					Log.d("BluetoothLeService", " meet notify character ");
					LogUtil.logsync(" meet notify character ");
					mNotifyCharacteristic = gattCharacteristic;
					usenewchar = true;
				}
				// The 0000fff1 write match is not gated on usenewchar, so it always replaces an
				// earlier 0000fec7 match.
				if (uuid.equalsIgnoreCase("0000fff1-0000-1000-8000-00805f9b34fb")) {
					mWriteCharacteristic = gattCharacteristic;
					Log.d("BluetoothLeService", " meet write character ");
					LogUtil.logsync(" meet write character ");
				}
				if (uuid.equalsIgnoreCase("0000fff6-0000-1000-8000-00805f9b34fb")) {
					mTrafficCharacteristic = gattCharacteristic;
					Log.d("BluetoothLeService", " meet traffic character ");
					LogUtil.logsync(" meet traffic character ");
				}				

			}
			gattCharacteristicData.add(gattCharacteristicGroupData);
		}
	}
	
	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
			boolean enabled) {
		// Both the adapter and a GATT client from connect are required; otherwise nothing is
		// enabled.
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			LogUtil.logsync("BluetoothAdapter not initialized");
			return;
		}
		boolean res = mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		Log.w(TAG, "setCharacteristicNotification res "+res+" enabled " + enabled);
		LogUtil.logsync("setCharacteristicNotification res "+res+" enabled " + enabled);
		
		// The client configuration descriptor is always given the indication value, whatever
		// enabled is; without that write the watch sends nothing even though local notification is
		// on.
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
		LogUtil.logsync("setCharacteristicNotification descriptor :" + descriptor);
		Log.d(TAG, "setCharacteristicNotification descriptor :" + descriptor);
		if(descriptor != null)
		{
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
		}else{
			LogUtil.logsync("descriptor == null");
		}
	}
	

	// Implements callback methods for GATT events that the app cares about. For
	// example,connection change and services discovered.
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			// Callbacks arrive on a Bluetooth binder thread; work is handed to mHandler rather
			// than done here.
			Log.d(TAG, "old state:" + status + " newState:" + newState);

			if (newState == BluetoothProfile.STATE_CONNECTED) {
				mConnectionState = STATE_CONNECTED;
				// Discovery is requested only after the link is up, since GATT operations need a
				// connected client.
				mHandler.sendEmptyMessage(BLUETOOTHLESEVICE_DISCOVER_SERVICE);
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// A disconnect resets the state and closes this GATT client; no scan is started here.
				mConnectionState = STATE_DISCONNECTED;
				// Closing frees this client; the next connect creates a new one via connectGatt.
				gatt.close();

			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Log.d(TAG, "onServicesDiscovered, status:" + status);
			mHandler.sendEmptyMessage(BLUETOOTHLESEVICE_SERVICE_DISCOVERED);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			Log.d(TAG, "onCharacteristicRead, status:" + status);

		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			Log.d(TAG, "onCharacteristicChanged, characteristic:" + characteristic);
			Message message = new Message();
			message.what = BLUETOOTHLESEVICE_SERVICE_GET_DATA;
			Bundle bundle = new Bundle();
			// The raw value travels in the message bundle under "key"; the handler only uses its
			// arrival, not its bytes.
			bundle.putByteArray("key", characteristic.getValue());
			message.setData(bundle);
			mHandler.sendMessage(message);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			Log.d(TAG, "onCharacteristicWrite, status:" + status);
		}

	};
	/**
	 * Created with no Looper argument, so it runs on the looper of the thread that built the
	 * singleton.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CONNECT_DEVICE: {
				// Scanning is stopped before connectGatt so the scan and the connect attempt don't
				// run at the same time.
				if (mScaning) {
					mBluetoothAdapter.stopLeScan(mLeCallback);
					mScaning = false;
				}
				connect(mCurrentMac);
			}
				break;
			case BLUETOOTHLESEVICE_START_SCAN: {
				// A running scan is stopped first so mLeCallback is never registered twice.
				if (mScaning) {
					Log.d("BluetoothLeService", "BLUETOOTHLESEVICE_START_SCAN ==> already scan ");
					mBluetoothAdapter.stopLeScan(mLeCallback);
					mScaning = false;
				}

				mBluetoothAdapter.startLeScan(mLeCallback);
				mScaning = true;
			}
				break;
			case BLUETOOTHLESEVICE_DISCOVER_SERVICE: {
				// Uses the client set by the latest connect call; this message is only posted from
				// the connected-state callback.
				boolean result = mBluetoothGatt.discoverServices();

				Log.i(TAG, "Attempting to start service discovery:" + result);
			}
				break;

			case BLUETOOTHLESEVICE_SERVICE_DISCOVERED: {
				// Cleared on each discovery so the next incoming data after a reconnect broadcasts
				// SYNCING again.
				hassentsyncing = false;
				displayGattServices(getSupportedGattServices());
				if (mNotifyCharacteristic != null) {
					Log.d(TAG, "mNotifyCharacteristic != null");
					setCharacteristicNotification(mNotifyCharacteristic, true);
				}			
			}
				break;
			case BLUETOOTHLESEVICE_SERVICE_GET_DATA:
				// Only the first data packet after discovery sends the broadcast; later packets
				// pass through silently.
				if (hassentsyncing == false) {
					hassentsyncing = true;
					Intent syncingintent = new Intent("com.fendaza.watchassistant.SYNCING");
					mContext.sendBroadcast(syncingintent);
				}
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Shared between the SERVICE_DISCOVERED and GET_DATA cases; both run on mHandler's thread.
	 */
	boolean hassentsyncing = false;
	
	/**
	 * Returns true once connectGatt has been called, not when the link is up; success is reported
	 * later through mGattCallback.
	 */
	public boolean connect(final String address) {
		boolean result = false;
	
		final BluetoothDevice device = mBluetoothAdapter
				.getRemoteDevice(address);
		if (device == null) {
			Log.w(TAG, "Device not found.  Unable to connect.");
		} else {
			// 每次连接都新建一个BluetoothGatt对象
			mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
			result = true;
		}

		return result;
	}
}

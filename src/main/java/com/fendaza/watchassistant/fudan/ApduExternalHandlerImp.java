/*
 * Bridges an NFC APDU layer to a watch over Bluetooth LE, both through the shared
 * BluetoothLeManager and through its own GATT connection. connect, handle and disConnect delegate
 * to BluetoothLeManager. Each blocks the calling thread, polling every millisecond until that
 * manager reports the awaited state. A separate path scans for the stored address and connects
 * GATT. The Handler messages then step it through service discovery and the lookup of the notify
 * characteristic. Incoming notifications are assembled into 8-byte-header frames, and outgoing
 * writes are split into 20-byte chunks continued from the write callback.
 */
package com.fendaza.watchassistant.fudan;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.com.melrevik.ble.communication.BleApduHandler;
import cn.com.melrevik.nfcos.client.libs.general.log.FMLog4Android;
import cn.com.melrevik.nfcos.communication.external.ApduExternalHandler;

import com.fendaza.until.LogUtil;
import com.fendaza.watchassistant.BluetoothLeManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ApduExternalHandlerImp extends ApduExternalHandler {
	/**
	 * Largest chunk written per GATT write; longer values go out over several writes driven by
	 * onCharacteristicWrite.
	 */
	private static final int MAX_BLE_LEN = 20;
	/**
	 * Matched case-insensitively against each discovered characteristic UUID to pick
	 * mNotifyCharacteristic.
	 */
	public final static String APP_CHAR_NOTIFY_ID = "0000fff6-0000-1000-8000-00805f9b34fb";
	private static ApduExternalHandlerImp   instance = null;
	boolean gotdata = false;
	private boolean gotReset = false;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothManager mBluetoothManager;
	private String mDeviceAddress;
	private Context mContext;
	private BleApduHandler apduHandler = null;
	/**
	 * Set by highLevelDisconnect so that a handle call stuck waiting for a reply returns null;
	 * handle clears it again once seen.
	 */
	private boolean forcereset = false;
	/**
	 * Holds the whole value being written in chunks, so one value must be at most 1024 bytes;
	 * cacheCount is its length and sendIndex the count of bytes already handed to GATT.
	 */
	byte[] gvalue = new byte[1024];
	int cacheCount = 0;
	int sendIndex = 0;
	BluetoothLeManager leManager;
	public BluetoothLeManager getLeManager(){
		return leManager;
	}
	public BleApduHandler getApduHandler(){
		return apduHandler;
	}
	
	
	/**
	 * Re-targets scanning and connectGatt at a new device and clears the receive state, so the
	 * next notification is again dropped as the first one.
	 */
	public void setAddress(String address){
		mDeviceAddress = address;
		forcereset = false;
		mRecvCount = 0;
		gotdata = false;
		gotReset = false;
	}
	
	
	
	/**
	 * The first call builds the singleton with this address and context. Later calls only re-point
	 * the BleApduHandler's context and address and give it a fresh logger; the instance's own scan
	 * address changes only through setAddress.
	 */
	public static ApduExternalHandlerImp getInstance(String remoteAddress, Context context) {
		if (instance == null) {
			instance = new ApduExternalHandlerImp(remoteAddress, context);
		}
		
		instance.apduHandler.setContext(context);
		instance.apduHandler.setRemoteAddress(remoteAddress);
		instance.apduHandler.setLogger(new FMLog4Android());
		
		return instance;
	}
	
	
	

	/**
	 * Private so that instances come from getInstance. The field initializer for handler runs
	 * here, so this must run on a thread that has a Looper.
	 */
	private ApduExternalHandlerImp(String address, Context context) {
		apduHandler = BleApduHandler.getInstance(1);
		mDeviceAddress = address;
		mContext = context;
		forcereset = false;

		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) mContext
					.getSystemService(Context.BLUETOOTH_SERVICE);
		}

		mBluetoothAdapter = mBluetoothManager.getAdapter();
		
		leManager = BluetoothLeManager.getInstance(); 
	}

	/**
	 * Blocks up to about 13000 polls of at least 1 ms each, waiting for BluetoothLeManager to stop
	 * reporting the traffic card as reset, then returns even if it never does.
	 */
	@Override
	public void disConnect() {
		LogUtil.logsync("fudan: close.");
		Log.d("fudan", "close");
		apduHandler.disConnectFrame();
		
		LogUtil.logsync("fudan: close notify first");
		Log.d("fudan", "close notify first");
		leManager.closeTrafficcard();
		int c = 0;
		while(leManager.isTrafficReseted()){
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			c++;
			if(c > 13000){
				LogUtil.logsync("fudan: wait reset timeout");
				Log.d("fudan", "wait reset timeout");
				break;
			}
		}
	}


	/**
	 * Always reports true, whatever the GATT state.
	 */
	public boolean isHighLevelConnected() {
		return true;
	}

	BluetoothGattCharacteristic mNotifyCharacteristic;

	/**
	 * Drives the GATT setup one step per message: 100 stops the scan, 101 connects to
	 * mDeviceAddress, 102 discovers services, 103 looks for the notify characteristic and 500
	 * broadcasts card_connect. Case 102 falls into default, which does nothing.
	 */
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 500: {
				Intent intent = new Intent("card_connect");
				mContext.sendBroadcast(intent);
			}
				break;

			case 100: {
				mBluetoothAdapter.stopLeScan(mLeCallback);

			}

			break;

			case 101: {

				final BluetoothDevice device = mBluetoothAdapter
						.getRemoteDevice(mDeviceAddress);
				mBluetoothGatt = device.connectGatt(mContext, false,
						mGattCallback);
				Log.d("fudan",
						"call connectGatt" + String.valueOf(mBluetoothGatt));
			}

			break;

			case 103: {
				displayGattServices(mBluetoothGatt.getServices());
			}
				break;
			case 102: {
				Log.d("fudan", "discoverServices");
				mBluetoothGatt.discoverServices();
			}

			default:
				break;
			}
		};
	};

	private BluetoothGatt mBluetoothGatt;

	/**
	 * Message 100 is queued 10 s ahead, so the scan stops after that time even when no match is
	 * found.
	 */
	public void startHighLevelScan() {
		handler.sendEmptyMessageDelayed(100, 10000);
		mBluetoothAdapter.startLeScan(mLeCallback);
	}
	
	/**
	 * Makes any pending handle wait end with a null result, then asks BluetoothLeManager to leave
	 * the traffic UI.
	 */
	public void highLevelDisconnect(){
		forcereset = true;
		leManager.exittrafficui();
	}

	/**
	 * On a match of the stored address, broadcasts get_device, stops scanning and queues message
	 * 101 to open GATT.
	 */
	private BluetoothAdapter.LeScanCallback mLeCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			Log.d("fudan", "scanned device:" + device.getAddress());
			LogUtil.logsync("fudan:scanned device:: " + device.getAddress());
			if (device.getAddress().equalsIgnoreCase(mDeviceAddress)) {
				Intent intent = new Intent("get_device");
				mContext.sendBroadcast(intent);
				Log.d("fudan",
						"find set address: this " + String.valueOf(this));
				mBluetoothAdapter.stopLeScan(mLeCallback);

				handler.sendEmptyMessage(101);
			}
		}
	};
	/**
	 * Waits only while the link stays connected (state 2). A drop to state 0 gives false;
	 * otherwise the result is whether the card reset was seen.
	 */
	@Override
	public boolean connect() {
		LogUtil.logsync("fudan: ## enter connect");
		Log.d("fudan", "## enter connect");
		leManager.resetTrafficCard();
		LogUtil.logsync("fudan: ## after connect");
		Log.d("fudan", "## after connect");
		// 2 = connected
		while(!leManager.isTrafficReseted() && leManager.getConnecttionState() == 2){
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}			
		}

		// 0 = disconnected
		if(leManager.getConnecttionState() == 0){
			LogUtil.logsync("fudan: BluetoothLeManager.STATE_DISCONNECTED just return false");
			return false;
		}

		return leManager.isTrafficReseted();
	}
	
	/**
	 * Connected here means only that BluetoothLeManager has seen the traffic card reset.
	 */
	@Override
	public boolean isConnect() {
		Log.d("fudan", "isConnect");
		LogUtil.logsync("fudan: isConnect");
		boolean connect =  leManager.isTrafficReseted();
		LogUtil.logsync("fudan: connect-"+ connect);
		Log.d("fudan", " connect:" + connect);
		return connect;
	}
	

	/**
	 * Wraps the APDU in a frame, sends it, then polls until a reply arrives, highLevelDisconnect
	 * is called, or the link leaves state 2. It returns null on disconnect or forced reset, and
	 * otherwise returns a copy of the reply, empty if trafficdata was null.
	 */
	@Override
	public byte[] handle(byte[] input) {
		LogUtil.logsync("fudan: hex " +bytesToHexString(input));
		Log.d("fudan", "hex " +bytesToHexString(input));
		// The frame is an 8-byte header plus the payload: byte 0 is 0xfe, byte 1 is 1, bytes 2-3
		// are the big-endian total length, bytes 4-5 are 0x0001, and bytes 6-7 stay zero.
		byte[] merged = new byte[input.length + 8];
		int ccc =0xfe;
		
		merged[0] = (byte) ccc;
		merged[1] = (byte) 1;
		// The length counts the header too: a 5-byte APDU gives 13 bytes, written as 0x00 0x0d.
		merged[2] = (byte) ((merged.length >> 8) &0xff);
		merged[3] = (byte) ((merged.length) &0xff);
		merged[4] = (byte) 0;
		merged[5] = (byte) 1;
		
		for (int i = 0; i < input.length; i++) {
			merged[i + 8] = input[i];
		}
		
		LogUtil.logsync("fudan: merged "+ bytesToHexString(merged));
		Log.d("fudan", "merged hex " +bytesToHexString(merged));
		
		leManager.sendTrafficData(merged);
		
		while(!leManager.isTrafficGotData() && forcereset == false && leManager.getConnecttionState() == 2){
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		if(leManager.getConnecttionState() == 0){
			LogUtil.logsync("fudan: BluetoothLeManager.STATE_DISCONNECTED just return false for handle");
			return null;
		}
		
		
		if(forcereset){
			forcereset = false;
			return null;
		}
		int length = 0;
		if(leManager.trafficdata != null){
			length = leManager.trafficdata.length;
		}else{
			LogUtil.logsync("fudan: recv length 0");
		}
		byte[] ret = new byte[length];
		LogUtil.logsync("fudan: recv length: "+ length);
		
		for (int i = 0; i < length; i++) {
			ret[i] = leManager.trafficdata[i];
		}
		String got = bytesToHexString(ret);
		
		// Clearing both fields here lets the next handle call wait for a fresh reply instead of
		// returning the old one.
		leManager.trafficgotdata = false;
		leManager.trafficdata = null;
		LogUtil.logsync("fudan: ret buff: "+ got);
		Log.d("fudan", "ret buff:" + got);
		return ret;
		
	}
	
	/**
	 * Two lowercase hex digits per byte, so {0x0A, 0xFF} gives "0aff". A null or empty array gives
	 * null rather than "".
	 */
	public static String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}

	public static final int CACHE_SIZE = 2048;
	/**
	 * Receive buffer that accumulates notification chunks until the header's length is reached.
	 * mRecvCount is the fill level, and mBackRecvCount keeps the size of the last complete frame.
	 */
	byte[] mArray = new byte[CACHE_SIZE];
	private int mRecvCount = 0;
	private int mBackRecvCount = 0;

	/**
	 * Callbacks from the GATT connection opened by message 101. They chain discovery through the
	 * handler and carry chunked receive and send.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Log.d("fudan", "STATE_CONNECTED");
				handler.sendEmptyMessage(102);
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				mBluetoothGatt.close();
			}
		}

		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Log.d("fudan", "onServicesDiscovered");
			Intent intent = new Intent("get_service");
			mContext.sendBroadcast(intent);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				handler.sendEmptyMessage(103);
			}
		}

		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			Log.d("fudan", "will onCharacteristicRead");
		}

		// Appends each notification to mArray and, once 8 header bytes are present, reads the
		// total length at bytes 2-3 and the serial number at bytes 4-5.
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {

			Log.d("fudan", "will got:" + gotReset);
			byte[] data = characteristic.getValue();
			String got = bytesToHexString(data);

			Log.d("fudan", "got:" + got);
			// The first notification after construction or setAddress is discarded and only arms
			// gotReset.
			if (gotReset == false) {
				gotReset = true;
				return;
			}

			int copy_count = data.length;
			// Bytes beyond CACHE_SIZE are dropped; once the buffer is full, copy_count is 0 and
			// nothing is appended.
			if (mRecvCount + data.length > CACHE_SIZE) {
				copy_count = CACHE_SIZE - mRecvCount;
			}

			if (copy_count > 0) {

				for (int i = 0; i < copy_count; i++) {
					mArray[mRecvCount + i] = data[i];
				}
				mRecvCount += copy_count;
				Log.d("fudan", " mRecvCount:" + mRecvCount);

				// header: ack, cmd, 16-bit length, 16-bit serial number
				if (mRecvCount >= 8) {
					byte gu8ACK = mArray[0];
					byte gu8Cmd = mArray[1];
					short gu16Length = (short) (((mArray[2] & 0xff) << 8)
							| (mArray[3] & 0xff));
					short gu16SerialNum = (short) (((mArray[4] & 0xff) << 8)
							| (mArray[5] & 0xff));

					// Returns without parsing the debug frame; once all of its bytes have
					// arrived, the buffer restarts at 0.
					if (gu16SerialNum == 102) {
						Log.d("fudan", "meet debug data section");
						if (mRecvCount >= gu16Length) {
							mRecvCount = 0;
						}
						return;
					}

					Log.d("fudan", "length:" + gu16Length + " gotreset: "
							+ gotReset);
					// A frame is complete once the bytes received reach the header length. For
					// example, a length of 26 sent as chunks of 20 and 6 completes on the second
					// chunk, and the buffer then restarts at 0.
					if (mRecvCount >= gu16Length) {
						if (gotReset == true) {
							Log.d("fudan", "change gotdata to true");
							gotdata = true;
						}
						mBackRecvCount = mRecvCount;
						mRecvCount = 0;
					}

				}
			}

		}

		// Each write completion sends the next chunk of gvalue, so chunks go out one at a time.
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			Log.d("fudan", "onCharacteristicWrite");

			// For a 45-byte value the first write sends 20 bytes. The callbacks then send 20 more
			// (sendIndex 40), then the remaining 5, and the fourth callback finds sendIndex equal
			// to cacheCount.
			if (sendIndex < cacheCount) {
				if (cacheCount - sendIndex > MAX_BLE_LEN) {
					byte[] added = new byte[MAX_BLE_LEN];
					for (int i = 0; i < added.length; i++) {
						added[i] = gvalue[sendIndex + i];
					}
					sendIndex += MAX_BLE_LEN;
					characteristic.setValue(added);
					Log.d("fudan", "again: len " + added.length);
					mBluetoothGatt.writeCharacteristic(characteristic);
				} else {// less
					byte[] added = new byte[cacheCount - sendIndex];
					for (int i = 0; i < added.length; i++) {
						added[i] = gvalue[sendIndex + i];
					}
					sendIndex += cacheCount - sendIndex;
					characteristic.setValue(added);
					Log.d("fudan", "again: len " + added.length);
					mBluetoothGatt.writeCharacteristic(characteristic);
				}
			} else {// command send end
				// Resetting here leaves a later stray write callback with nothing to send.
				cacheCount = 0;
				sendIndex = 0;
			}

		}
	};

 /**
  * Starts a chunked write: the whole value is cached in gvalue and only the first chunk is written
  * here, with onCharacteristicWrite sending the rest.
  */
 public void writeRXCharacteristic( BluetoothGattCharacteristic characteristic, byte[] value) {
		
		cacheCount = value.length;
		sendIndex = 0;
		
		for(int i = 0; i < value.length ; i++){
			gvalue[i] = value[i];
		}
		
		
		// sendIndex already counts the first chunk, so the callback continues from the next byte.
		if(cacheCount > MAX_BLE_LEN){
			sendIndex = MAX_BLE_LEN;
		}else{
			sendIndex = cacheCount;
		}
		
		byte[] added = new byte[sendIndex];
		for (int i = 0; i < added.length; i++) {
			added[i] = gvalue[i];
		}
		Log.d("fudan", "DATA: len " + added.length);
		characteristic.setValue(added);

        if (mBluetoothGatt != null) {
            mBluetoothGatt.writeCharacteristic(characteristic);
        }
    }

	/**
	 * Walks every characteristic of every service and keeps the last one whose UUID matches
	 * APP_CHAR_NOTIFY_ID. A null service list returns at once.
	 */
	private void displayGattServices(List<BluetoothGattService> gattServices) {
		Log.d("fudan", "displayGattServices " + gattServices);
		if (gattServices == null)
			return;
		String uuid = null;
		ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();

		// Loops through available GATT Services.
		for (BluetoothGattService gattService : gattServices) {
			uuid = gattService.getUuid().toString();

			ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
			List<BluetoothGattCharacteristic> gattCharacteristics = gattService
					.getCharacteristics();
			ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();

			// Loops through available Characteristics.
			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				charas.add(gattCharacteristic);
				uuid = gattCharacteristic.getUuid().toString();

				Log.d("fudan", "uuid " + uuid);
				if (uuid.equalsIgnoreCase(APP_CHAR_NOTIFY_ID)) {
					Log.d("fudan", " meet notify character ");
					mNotifyCharacteristic = gattCharacteristic;
				}

			}
			gattCharacteristicData.add(gattCharacteristicGroupData);
		}

		// The card_connect broadcast is delayed 200 ms, and is sent only if a notify
		// characteristic has been found.
		if (mNotifyCharacteristic != null) {
			handler.sendEmptyMessageDelayed(500, 200);

		}
	}

}

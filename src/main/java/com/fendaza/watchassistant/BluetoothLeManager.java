/*
 * Keeps one Bluetooth LE link to a watch and runs the command exchange over it. A caller picks a
 * connect reason; the Handler scans for the bound address, connects GATT, discovers services, and
 * displayGattServices picks the write, notify and traffic characteristics. Incoming notification
 * bytes are rebroadcast as intents to mLocalReceiver, which rebuilds frames in fixed 1024-byte
 * buffers, dispatches on command id and replies through writeRXCharacteristic. That method sends
 * the first 20 bytes, and onCharacteristicWrite sends the rest. The GATT callback, the receiver
 * and the Handler share the connection state, the buffers and the flags with no locking.
 */
package com.fendaza.watchassistant;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.bluefay.core.BLFile;
import com.fendaza.model.FastFoxDevice;
import com.fendaza.protobuf.Device.AuthResponse;
import com.fendaza.protobuf.Device.BaseResponse;
import com.fendaza.protobuf.Device.EmCmdId;
import com.fendaza.protobuf.Device.InitResponse;
import com.fendaza.protobuf.Device.ManufacturerSvrSendDataPush;
import com.fendaza.protobuf.Device.SendDataToManufacturerSvrRequest;
import com.fendaza.protobuf.Device.SendDataToManufacturerSvrResponse;
import com.fendaza.until.CRC16;
import com.fendaza.until.LogUtil;
import com.fendaza.until.Utils;
import com.fendaza.watchassistant.version.RomModel;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.litepal.crud.DataSupport;

/**
 * Singleton. getInstance(Context) builds it, and the constructor calls init(), which looks up the
 * adapter and registers mLocalReceiver. Most actions depend on connect_reason. With a live, idle
 * link they run at once; otherwise they run when the watch sends its manufacturer request type 8
 * after reconnecting.
 */
@SuppressLint("SdCardPath")
public class BluetoothLeManager {
	private final static String TAG = BluetoothLeManager.class
			.getSimpleName();
	/**
	 * Value sent as the first data byte of sendAlarmRemind when the reconnect reason is
	 * CONNECTREASON_ALARM. Only connectforAlarm sets it.
	 */
	private int alarmdetail;
	public final static UUID UUID_HEART_RATE_MEASUREMENT = UUID
			.fromString(SampleGattAttributes.HEART_RATE_MEASUREMENT);

	/**
	 * Created lazily and without synchronization by getInstance(Context). getInstance() returns
	 * null until that first call.
	 */
	private static BluetoothLeManager sInstance = null;

	/**
	 * connect and connectWithReason set this to CONNECTING, and onConnectionStateChange sets
	 * CONNECTED or DISCONNECTED. disconnect() sets DISCONNECTED at once, before the callback
	 * confirms it, so the scan callback and the connect methods may act on a link that is still
	 * closing.
	 */
	private int mConnectionState = STATE_DISCONNECTED;

	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;

	public static final int CACHE_SIZE = 1024;

	/**
	 * Handler message codes. They must stay distinct from the LED-blink codes 0, 1111, 3, 3333, 6,
	 * 6666, 9, 9999 and 10000 handled by the same Handler. 10000 ends a blink run and 10001
	 * disconnects, so they differ by one.
	 */
	private static final int BLUETOOTHLESEVICE_DISCONNECT = 10001;
	private static final int UPDATE_ROM = 10002;
	private static final int STOP_LE_SCAN = 10003;
	private static final int CONNECT_DEVICE = 10004;
	private static final int BLUETOOTHLESEVICE_CLOSE = 10005;
	private static final int BLUETOOTHLESEVICE_START_SCAN = 10006;
	private static final int BLUETOOTHLESEVICE_DISCOVER_SERVICE = 10007;
	private static final int BLUETOOTHLESEVICE_SERVICE_DISCOVERED = 10008;
	private static final int BLUETOOTHLESEVICE_DISCONNECT_DELAY = 10009;
	private static final int BLUETOOTHLESEVICE_RESET_TRAFFICCARD = 10010;
	private static final int BLUETOOTHLESEVICE_CLOSE_TRAFFICCARD = 10011;
	private static final int BLUETOOTHLESEVICE_TEST_TRAFFICCARD = 10012;
	private static final int BLUETOOTHLESEVICE_NOTIFY_DEVICE = 10013;

	/**
	 * Chooses what runs after a reconnect (the type 8 branch of mLocalReceiver) or immediately in
	 * connectWithReason. CLOSE_ALARM shares this number range even though its name has no prefix,
	 * and it is compared against connect_reason like the others.
	 */
	public static final int CONNECTREASON_UNKOWN = 99;
	public static final int CONNECTREASON_SYNC = 100;
	public static final int CONNECTREASON_TELEPHONE_RING = 101;
	public static final int CONNECTREASON_SMS = 102;
	public static final int CONNECTREASON_BIND = 103;
	public static final int CONNECTREASON_TRAFFIC = 104;
	public static final int CONNECTREASON_WEIXIN = 105;
	public static final int CONNECTREASON_ALARM = 106;
	public static final int CLOSE_ALARM = 107;
	public static final int CONNECTREASON_TELEPHONE_CLOSE = 108;
	public static final int CONNECTREASON_READ_ALARM = 109;
	public static final int CONNECTREASON_ALARM_SET_CONFIG = 110;
	public static final int CONNECTREASON_OPEN_SCREEN_SET_CONFIG = 111;
	public static final int CONNECTREASON_QQ = 112;
	public static final int CONNECTREASON_SET_PIC = 113;
	public static final int CONNECTREASON_CLEAR_PIC = 114;
	public static final int CONNECTREASON_OPEN_SEAT_REMIND = 115;

	/**
	 * Largest payload per GATT write. A 45-byte frame goes out as 20, 20 and 5 bytes: the first
	 * piece from writeRXCharacteristic, the next two from onCharacteristicWrite.
	 */
	private static final int MAX_BLE_LEN = 20;

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private String mBluetoothDeviceAddress;
	private BluetoothGatt mBluetoothGatt;
	/**
	 * The three characteristics below are filled in by displayGattServices from UUIDs. They stay
	 * null until services are discovered, so every sender checks mWriteCharacteristic for null
	 * before writing.
	 */
	private BluetoothGattCharacteristic mWriteCharacteristic;
	private BluetoothGattCharacteristic mNotifyCharacteristic;
	private BluetoothGattCharacteristic mTrafficCharacteristic;

	private boolean mJustScan = false;
	/**
	 * False while a sync command is running. It is set false on the SYNC path and true after the
	 * manufacturer type 2 reply or on traffic exit. Address changes and logouts that arrive while
	 * it is false poll through BLUETOOTHLESEVICE_DISCONNECT_DELAY instead of disconnecting at
	 * once.
	 */
	private boolean mCommandFinished = true;
	private Context mContext;

	/**
	 * Three-character model from the last type 8 request. After a type 2 report, the case 2 branch
	 * keeps the link open when this equals "KW9", ignoring case.
	 */
	private String cacheModel = "";
	/**
	 * Reason for the current or pending connection. The type 8 branch and connectWithReason read
	 * it to choose a command. connectWithReason resets it to CONNECTREASON_UNKOWN when a ring is
	 * cancelled while connecting.
	 */
	private int connect_reason = CONNECTREASON_UNKOWN;
	private boolean isTodayNoRemindRom = false;
	/**
	 * Result of the server version check. On success it stores the model, server version,
	 * description and query time and clears the sure-update flag. The stored time is the one the
	 * type 1 branch compares against its two-hour window. On failure it only sets the sure-update
	 * flag to true.
	 */
	private CheckDeviceVersionTask.CheckDeviceVersionTaskCallback mCheckDeviceVersionTaskCallback = new CheckDeviceVersionTask.CheckDeviceVersionTaskCallback() {
		@Override
		public void run(boolean success, RomModel result, String model) {
			if (success) {
				User.setDeviceModel(mContext, model);
				User.setDeviceServerVersion(mContext, result.getVersion());
				long currentTime = new Date().getTime();
				User.setQueryServerTime(mContext, currentTime);
				User.setIsSureUpdateRomFlag(mContext, false);
				User.setRomDesc(mContext, result.getDesc());
			} else {
				User.setIsSureUpdateRomFlag(mContext, true);
			}
		}
	};
	/**
	 * Caller payload for the current reason. sendPhoneRing casts it to String and the SET_PIC path
	 * casts it to Bitmap, so the caller must pass the type that matches the reason.
	 */
	private Object mExtra;
	/**
	 * Set by the phone-state and SMS branches of the receiver. The next auth or sync request reads
	 * and clears them; instead of the normal reply, they start the LED blink sequence that ends in
	 * a disconnect.
	 */
	private boolean incomingFlag = false;
	private boolean smscomingFlag = false;
	@SuppressWarnings("unused")
	private boolean hookcomingFlag = false;
	/**
	 * True from the moment a ROM notification is sent until the last ROM chunk is queued. While it
	 * is true, a type 2 status report does not disconnect, so the watch can keep requesting
	 * chunks.
	 */
	private boolean updaterom = false;

	private int mHour;

	private int mMinute;
	private String incoming_number = null;
	/**
	 * Color byte for controlWatchLight: 1 when the stored reminder color is "REMIND_COLOR_RED",
	 * otherwise 0.
	 */
	private int ledcorlor = 1;
	/**
	 * Number of full blink cycles before message 10000 disconnects: 3 for a call, 5 for an SMS.
	 */
	private int cycle_max = 3;
	/**
	 * Earliest start of synced records, in milliseconds, sent as "sync_devices_data_time" with
	 * SYNC_OK. A type 8 request resets it to now, and each type 13 batch lowers it to the batch
	 * start time times 1000.
	 */
	private long cacheTime = new Date().getTime();
	/**
	 * True when the fff2 characteristic was found. Then payloads are sent and read as raw bytes;
	 * otherwise they go inside protobuf messages. Most 4005 senders build a frame only when this
	 * is true and leave merged null otherwise.
	 */
	private boolean usenewchar = false;
	/**
	 * Outgoing traffic frame, its length, and how much has been written. sendTrafficData fills
	 * them and the traffic branch of onCharacteristicWrite drains them 20 bytes at a time.
	 */
	byte[] gtrafficvalue = new byte[1024];
	int cacheTrafficCount = 0;
	int sendTrafficIndex = 0;
	@SuppressLint("NewApi")
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		boolean init = false;

		// Runs on the Bluetooth callback thread. On connect it posts
		// BLUETOOTHLESEVICE_DISCOVER_SERVICE so that discovery starts from the Handler. On
		// disconnect it clears mRecvCount, so a partial frame is not joined to bytes from the next
		// link, and it posts BLUETOOTHLESEVICE_CLOSE to release the old BluetoothGatt.
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			String intentAction;
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				intentAction = "com.fendaza.watchassistant.ACTION_GATT_CONNECTED";
				mConnectionState = STATE_CONNECTED;
				broadcastUpdate(intentAction);
				Intent conngattIntent = new Intent("com.fendaza.watchassistant.STATE_CONNECTED");
				mContext.sendBroadcast(conngattIntent);
				Log.i(TAG, "Connected to GATT server.");
				LogUtil.logsync("Connected to GATT server.");
				// Attempts to discover services after successful connection.
				handler.sendEmptyMessage(BLUETOOTHLESEVICE_DISCOVER_SERVICE);
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				intentAction = "com.fendaza.watchassistant.ACTION_GATT_DISCONNECTED";
				mConnectionState = STATE_DISCONNECTED;
				mRecvCount = 0;
				Log.i(TAG,
						"Disconnected from GATT server. "
								+ Global.getStepRecordCount());
				LogUtil.logsync("Disconnected from GATT server. "
						+ Global.getStepRecordCount());
				// close old gatt firstly
				handler.sendEmptyMessage(BLUETOOTHLESEVICE_CLOSE);
				// Both branches send DISCONNECT_GATT and ACTION_GATT_DISCONNECTED; only the log
				// line differs, depending on whether the step record counter is 0 or 10000.
				if (Global.getStepRecordCount() == 0
						|| Global.getStepRecordCount() == 10000) {
					Intent disconngattIntent = new Intent(
							"com.fendaza.watchassistant.DISCONNECT_GATT");
					mContext.sendBroadcast(disconngattIntent);
					broadcastUpdate(intentAction);
				} else {
					Log.i(TAG, " successfull disconnect ");

					LogUtil.logsync(" successfull disconnect ");
					Intent disconngattIntent = new Intent(
							"com.fendaza.watchassistant.DISCONNECT_GATT");
					mContext.sendBroadcast(disconngattIntent);
					broadcastUpdate(intentAction);
				}
			}
		}

		// Posts BLUETOOTHLESEVICE_SERVICE_DISCOVERED whatever the status, so the Handler works
		// from whatever service list getServices returns.
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Log.w(TAG, "onServicesDiscovered received: " + status);
			LogUtil.logsync("onServicesDiscovered received: " + status);
			handler.sendEmptyMessage(BLUETOOTHLESEVICE_SERVICE_DISCOVERED);
		}

		// Only successful reads are forwarded, as ACTION_DATA_AVAILABLE with text-and-hex extra
		// data from broadcastUpdate.
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			Log.w(TAG, "onCharacteristicRead received: ");
			LogUtil.logsync("onCharacteristicRead received.");
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate("com.fendaza.watchassistant.ACTION_DATA_AVAILABLE", characteristic);
			}
		}

		// Routes by object identity: changes on mTrafficCharacteristic go to the traffic action
		// and all others to the sync action. mLocalReceiver receives both and rebuilds frames from
		// the EXTRA_DATA bytes.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			Log.w(TAG, "onCharacteristicChanged received: " + characteristic);
			LogUtil.logsync("onCharacteristicChanged received: "
					+ characteristic);
			if (characteristic == mTrafficCharacteristic) {
				Log.d(TAG, "traffic data");
				broadcastUpdateIndicate("com.fendaza.watchassistant.TRAFFIC_INDI_ACTION_DATA_AVAILABLE",
						characteristic);
			} else {
				Log.d(TAG, "sync data");
				broadcastUpdateIndicate("com.fendaza.watchassistant.LE_INDI_ACTION_DATA_AVAILABLE",
						characteristic);
			}
		}

		// Continues the chunked write that writeRXCharacteristic or sendTrafficData started. Each
		// completed write sends the next piece. For a 45-byte frame: the first call sends bytes
		// 0–19 with sendIndex 20; this callback sends 20–39 (index 40), then 40–44 (index 45), and
		// when 45 equals cacheCount it resets both counters. The status argument is logged but
		// does not change this flow.
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			LogUtil.logsync("onCharacteristicWrite : " + characteristic
					+ " status " + status);
			init = true;
			if (mTrafficCharacteristic == characteristic) {
				{
					Log.d(TAG, "meet traffic write");
					// While bytes remain, more than 20 left means a full 20-byte piece; otherwise
					// it sends the exact remainder, so no piece is padded.
					if (sendTrafficIndex < cacheTrafficCount) {
						if (cacheTrafficCount - sendTrafficIndex > MAX_BLE_LEN) {
							byte[] added = new byte[MAX_BLE_LEN];
							for (int i = 0; i < added.length; i++) {
								added[i] = gtrafficvalue[sendTrafficIndex + i];
							}
							sendTrafficIndex += MAX_BLE_LEN;
							characteristic.setValue(added);
							Log.d("fudan", "again: len " + added.length);
							mBluetoothGatt.writeCharacteristic(characteristic);
						} else {
							byte[] added = new byte[cacheTrafficCount - sendTrafficIndex];
							for (int i = 0; i < added.length; i++) {
								added[i] = gtrafficvalue[sendTrafficIndex + i];
							}
							sendTrafficIndex += (cacheTrafficCount - sendTrafficIndex);
							characteristic.setValue(added);
							Log.d("fudan", "again: len " + added.length);
							mBluetoothGatt.writeCharacteristic(characteristic);
						}
					} else {
						// The whole traffic frame has gone out, so the counters reset to zero,
						// ready for the next sendTrafficData.
						cacheTrafficCount = 0;
						sendTrafficIndex = 0;
					}
				}
			} else {
				// Every non-traffic characteristic takes this path and drains gvalue, including
				// the write characteristic. A new writeRXCharacteristic call during a transfer
				// replaces gvalue and these counters, and the old frame's remainder is lost.
				if (sendIndex < cacheCount) {
					if (cacheCount - sendIndex > MAX_BLE_LEN) {
						byte[] added = new byte[MAX_BLE_LEN];
						for (int i = 0; i < added.length; i++) {
							added[i] = gvalue[sendIndex + i];
						}
						sendIndex += MAX_BLE_LEN;
						characteristic.setValue(added);
						mBluetoothGatt.writeCharacteristic(characteristic);
					} else {
						byte[] added = new byte[cacheCount - sendIndex];
						for (int i = 0; i < added.length; i++) {
							added[i] = gvalue[sendIndex + i];
						}
						sendIndex += (cacheCount - sendIndex);
						characteristic.setValue(added);
						mBluetoothGatt.writeCharacteristic(characteristic);
					}
				} else {
					cacheCount = 0;
					sendIndex = 0;
				}
			}
		}
	};
	/**
	 * Outgoing frame for writeRXCharacteristic. The whole value is copied here first, so a frame
	 * longer than 1024 bytes throws ArrayIndexOutOfBoundsException before anything is sent.
	 */
	byte[] gvalue = new byte[1024];
	int cacheCount = 0;
	int sendIndex = 0;
	/**
	 * Set by a traffic frame with command id 100 and cleared when
	 * BLUETOOTHLESEVICE_CLOSE_TRAFFICCARD runs. isTrafficReseted reports it.
	 */
	private boolean trafficreseted = false;
	/**
	 * Set with the payload of a traffic frame with command id 101. This class sets these fields
	 * but never clears them.
	 */
	public boolean trafficgotdata = false;
	public byte[] trafficdata = null;

	/**
	 * Reassembly buffer for the sync channel. Notifications are appended until the 8-byte header's
	 * length field is reached, then the frame is dispatched and mRecvCount goes back to 0.
	 */
	byte[] mArray = new byte[1024];

	private int mRecvCount = 0;
	int mIndex = 0;
	/**
	 * Makes sure SYNCING is broadcast only once per service discovery.
	 * BLUETOOTHLESEVICE_SERVICE_DISCOVERED clears it, and the first sync notification sets it.
	 */
	boolean hassentsyncing = false;
	/**
	 * Separate reassembly buffer and count for traffic notifications, so traffic frames never mix
	 * with sync frames.
	 */
	byte[] mTrafficArray = new byte[1024];
	private int mTrafficRecvCount = 0;

	/**
	 * Registered on the application context by init(), with no scheduler, so onReceive runs on the
	 * main thread. It handles account and device changes, the two notification data actions (frame
	 * rebuild and command dispatch), telephony events, and disconnect and clear requests.
	 */
	private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
		@SuppressWarnings("deprecation")
		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			String change_device_mac = null;
			final String action = intent.getAction();
			Log.d(TAG, "################" + action + "#####################");
			LogUtil.logsync("################" + action + "#####################");
			// Login compares the new address, formatted by Utils.addmao, with the current one.
			// Only a change replaces mBluetoothDeviceAddress and drops an existing link, so the
			// next connection goes to the new address.
			if ("com.fendaza.watchassistant.LOGIN_IN_INTENT".equalsIgnoreCase(action)) {
				String mac = intent.getExtras().getString("mac");
				if (mac == null || mac.isEmpty()) {
					LogUtil.logsync(" login in mac empty");
					Log.d(TAG, " login in mac empty");
				} else {
					String cache = Utils.addmao(mac);
					Log.d(TAG, "change to mac address:" + cache);
					LogUtil.logsync(" login in mac:" + cache);
					if (mBluetoothDeviceAddress != null
							&& !mBluetoothDeviceAddress.isEmpty()
							&& cache.equals(mBluetoothDeviceAddress)) {
						LogUtil.logsync(" mac not changed");
						Log.d(TAG, " mac not changed");
					} else {
						mBluetoothDeviceAddress = cache;
						// An idle link disconnects at once. A busy one posts
						// BLUETOOTHLESEVICE_DISCONNECT_DELAY, which checks mCommandFinished again
						// every 1500 ms until the command ends.
						if (mConnectionState != STATE_DISCONNECTED) {
							if (mCommandFinished) {
								Log.d(TAG,
										" already finish comand disconnect current");
								handler.sendEmptyMessage(BLUETOOTHLESEVICE_DISCONNECT);
							} else {
								Log.d(TAG,
										" in  running comand, send delay check commnd");
								handler.sendEmptyMessageDelayed(
										BLUETOOTHLESEVICE_DISCONNECT_DELAY,
										1500);
							}
						}
					}
				}
			} else if ("com.fendaza.watchassistant.LOGIN_OUT_INTENT".equalsIgnoreCase(action)) {
				// With an empty address, connect() refuses, isBinded() returns false and no scan
				// result matches.
				mBluetoothDeviceAddress = "";
				Log.d(TAG, "change to mac address to empty");

				if (mConnectionState != STATE_DISCONNECTED) {
					if (mCommandFinished) {
						Log.d(TAG, " already finish comand disconnect current");
						handler.sendEmptyMessage(BLUETOOTHLESEVICE_DISCONNECT);
					} else {
						Log.d(TAG,
								" in  running comand, send delay check commnd");
						handler.sendEmptyMessageDelayed(
								BLUETOOTHLESEVICE_DISCONNECT_DELAY, 1500);
					}
				}
			} else if ("com.fendaza.watchassistant.CHANGE_DEVICE_INTENT".equalsIgnoreCase(action)) {
				// Unlike login, this branch does not check for a missing or empty "mac" extra;
				// whatever Utils.addmao returns becomes the address.
				change_device_mac = intent.getExtras().getString("mac");
				mBluetoothDeviceAddress = Utils.addmao(change_device_mac);
				Log.d(TAG,
						"change to mac address:" + mBluetoothDeviceAddress);

				if (mConnectionState != STATE_DISCONNECTED) {
					if (mCommandFinished) {
						Log.d(TAG, " already finish comand disconnect current");
						handler.sendEmptyMessage(BLUETOOTHLESEVICE_DISCONNECT);
					} else {
						Log.d(TAG,
								" in  running comand, send delay check commnd");
						handler.sendEmptyMessageDelayed(
								BLUETOOTHLESEVICE_DISCONNECT_DELAY, 1500);
					}
				}
			} else if ("com.fendaza.watchassistant.CLOSE_DEBUG_INTENT".equalsIgnoreCase(action)) {
				// Disconnects without checking mCommandFinished, so a running sync is cut off.
				handler.sendEmptyMessage(BLUETOOTHLESEVICE_DISCONNECT);
			} else if ("com.fendaza.watchassistant.RETRY_COUNT".equalsIgnoreCase(action)) {
				// Retry by address. connect() returns false without reconnecting while a
				// BluetoothGatt for that same address still exists.
				connect(mBluetoothDeviceAddress);
			} else if ("com.fendaza.watchassistant.TRAFFIC_INDI_ACTION_DATA_AVAILABLE".equals(action)) {
				// Traffic frames use the same 8-byte header as sync frames. Bytes are appended to
				// mTrafficArray until the length field is covered.
				byte[] array = intent
						.getByteArrayExtra("com.fendaza.watchassistant.EXTRA_DATA");

				if (array != null && array.length > 0) {
					String res = Utils.bytesToHexString(array);
					LogUtil.logsync("meet trafffic indicate extra data " + res);
					Log.d(TAG, "meett trafffic indicate extra data " + res);
				}
				// A broadcast with no data extra is ignored, so the bytes already buffered stay in
				// place for the next notification.
				if (array == null) {
					return;
				}

				// Clamps the copy so the buffer never overflows. With 1010 bytes held and 20
				// arriving, only 14 are copied and the rest are dropped. Once the buffer is full,
				// copy_count is 0 and nothing more is processed.
				int copy_count = array.length;
				if (mTrafficRecvCount + array.length > 1024) {
					copy_count = 1024 - mTrafficRecvCount;
				}

				if (copy_count > 0) {
					for (int i = 0; i < copy_count; i++) {
						mTrafficArray[mTrafficRecvCount + i] = array[i];
					}
					mTrafficRecvCount += copy_count;
					// Header layout: magic, version, total length in big-endian (header included),
					// command id, sequence. Length bytes 0x00 0x1C mean 28 bytes.
					if (mTrafficRecvCount >= 8) {
						byte magicNum = mTrafficArray[0x00];
						byte ver = mTrafficArray[0x01];
						// The length is cast to short, so a value above 32767 becomes negative and
						// the completeness check below passes at once.
						short length = (short) (((mTrafficArray[2] & 0xFF) << 8) | ((mTrafficArray[3] & 0xFF) << 0));
						short cmdId = (short) (((mTrafficArray[4] & 0xFF) << 8) | ((mTrafficArray[5] & 0xFF) << 0));
						short seq = (short) (((mTrafficArray[6] & 0xFF) << 8) | ((mTrafficArray[7] & 0xFF) << 0));
						Log.d(TAG, "Traffic cmdId:" + cmdId);
						LogUtil.logsync("Traffic cmdId:" + cmdId
								);
						// Dispatch waits until the stated length has arrived. The buffer is reset
						// only after a complete frame, whether or not its command id is known.
						if (mTrafficRecvCount >= length) {
							switch (cmdId) {
							case 100:
								LogUtil.logsync("100 atr response"
										);
								Log.d(TAG, "100 atr response");
								trafficreseted = true;
								break;
							case 101:
								Log.d(TAG, "101 normal data");
								LogUtil.logsync("101 normal data"
										);
								// Payload is every received byte after the 8-byte header, up to
								// mTrafficRecvCount. Bytes that arrived past the stated length are
								// included.
								trafficdata = new byte[mTrafficRecvCount - 8];
								for (int i = 0; i < mTrafficRecvCount - 8; i++) {
									trafficdata[i] = mTrafficArray[i + 8];
								}
								trafficgotdata = true;
								break;

							}
							mTrafficRecvCount = 0;
						}
					}
				}

			}

			else if ("com.fendaza.watchassistant.LE_INDI_ACTION_DATA_AVAILABLE".equals(action)) {
				// The first sync notification after discovery tells the UI that syncing has
				// started.
				if (hassentsyncing == false) {
					hassentsyncing = true;
					Intent syncingIntent = new Intent(
							"com.fendaza.watchassistant.SYNCING");
					mContext.sendBroadcast(syncingIntent);
				}
				byte[] array = intent
						.getByteArrayExtra("com.fendaza.watchassistant.EXTRA_DATA");

				if (array != null && array.length > 0) {
					String res = Utils.bytesToHexString(array);
					LogUtil.logsync("meet indicate extra data " + res);
					Log.d(TAG, "meet indicate extra data " + res);
				}
				// A null data extra returns early and keeps partial data, as in the traffic
				// branch.
				if (array == null) {
					return;
				}

				// Same clamp as the traffic path. Data beyond 1024 buffered bytes is dropped.
				int copy_count = array.length;
				if (mRecvCount + array.length > 1024) {
					copy_count = 1024 - mRecvCount;
				}

				if (copy_count > 0) {
					for (int i = 0; i < copy_count; i++) {
						mArray[mRecvCount + i] = array[i];
					}
					mRecvCount += copy_count;
					if (mRecvCount >= 8) {
						byte magicNum = mArray[0x00];
						byte ver = mArray[0x01];
						// Big-endian fields from the header. For example, bytes 4–5 = 0x4E 0x21
						// give command id 20001 before the comparisons below.
						short length = (short) (((mArray[2] & 0xFF) << 8) | ((mArray[3] & 0xFF) << 0));
						short cmdId = (short) (((mArray[4] & 0xFF) << 8) | ((mArray[5] & 0xFF) << 0));
						short seq = (short) (((mArray[6] & 0xFF) << 8) | ((mArray[7] & 0xFF) << 0));
						Log.d(TAG, "cmdId:" + cmdId);
						LogUtil.logsync("magic " + magicNum + " ver " + ver
								+ " len " + length + " id " + cmdId + " seq "
								+ seq);
						// Only complete frames are handled. Every command branch below runs once
						// per frame, then mRecvCount is reset.
						if (mRecvCount >= length) {
							// Answers the watch's auth request with an AuthResponse marked
							// success. The reply header is 0xFE, 0x01, the total length in
							// big-endian (protobuf length plus 8), two fixed command-id bytes, and
							// the request's sequence echoed back. A 20-byte protobuf gives a
							// 28-byte frame with length bytes 0x00 0x1C.
							if (cmdId == EmCmdId.ECI_req_auth.getNumber()) {
								Log.d(TAG, "meet auth request");

								LogUtil.logsync("meet auth request"
										);
								AuthResponse.Builder builder = AuthResponse
										.newBuilder();
								ByteString dd = ByteString
										.copyFromUtf8("copyFromUtf8");
								builder.setAesSessionKey(dd);

								BaseResponse.Builder baseresbuilder = BaseResponse
										.newBuilder();
								baseresbuilder.setErrCode(0);
								baseresbuilder.setErrMsg("success");
								builder.setBaseResponse(baseresbuilder.build());

								byte[] result = builder.build().toByteArray();
								byte[] merged = new byte[result.length + 8];
								merged[0] = (byte) 0xFE;
								merged[1] = 0x01;
								merged[2] = (byte) ((merged.length >> 8) & 0xFF);
								merged[3] = (byte) (merged.length & 0xFF);
								merged[4] = (byte) 0x4E;
								merged[5] = (byte) 0x21;
								merged[6] = (byte) ((seq >> 8) & 0xFF);
								merged[7] = (byte) (seq & 0xFF);
								for (int j = 0; j < result.length; j++) {
									merged[j + 8] = result[j];
								}

								// Each auth resets the step record counter; later code sets it to
								// 10001 when a call or SMS blink replaces the normal flow.
								Global.setStepRecordCount(0);
								// With the check-time flag set, the watch is asked for its time
								// and the link is dropped after 3 s. The auth response is not
								// written in this branch.
								if (User.getCheckTimeFlag(mContext)) {
									readtime((byte) 0x00, 5000);
									handler.sendEmptyMessageDelayed(
											BLUETOOTHLESEVICE_DISCONNECT, 3000);
								} else {
									// The auth response goes out only when no call or SMS is
									// pending. Otherwise the flags are cleared and message 0 is
									// posted after 1 s, starting the blink chain. The chain runs
									// cycle_max cycles and then disconnects through message 10000.
									if ((!incomingFlag)
											&& (!smscomingFlag))
									{
										if (mWriteCharacteristic != null) {
											Log.d(TAG,
													"write auth response to watch ");
											LogUtil.logsync("write auth response to watch ");
											writeRXCharacteristic(
													mWriteCharacteristic,
													merged);
										}
									} else {
										Log.d(TAG,
												"incomingFlag || smscomingFlag");
										LogUtil.logsync("incomingFlag || smscomingFlag");
										Global.setStepRecordCount(10001);
										if (incomingFlag) {
											{
												incomingFlag = false;
												cycle_max = 3;
												String color = User
														.getPhoneRemindColor(mContext);
												if (color
														.equals("REMIND_COLOR_RED")) {
													ledcorlor = 1;
												} else {
													ledcorlor = 0;
												}
												handler.sendEmptyMessageDelayed(
														0, 1000);
											}
										}

										if (smscomingFlag) {
											smscomingFlag = false;
											cycle_max = 5;
											String color = User
													.getSMSRemindColor(mContext);
											if (color
													.equals("REMIND_COLOR_RED")) {
												ledcorlor = 1;
											} else {
												ledcorlor = 0;
											}
											handler.sendEmptyMessageDelayed(0,
													1000);

										}

									}

								}
							} else if (cmdId == EmCmdId.ECI_req_init.getNumber()) {
								// Answers the init request with an InitResponse marked success.
								// Both user id halves are set to 1, and the frame uses the same
								// header layout as the auth reply with a different second
								// command-id byte.
								Log.d(TAG, "meet ECI_req_init request");

								LogUtil.logsync("meet ECI_req_init request"
										);
								InitResponse.Builder builder = InitResponse
										.newBuilder();
								BaseResponse.Builder baseresbuilder = BaseResponse
										.newBuilder();
								baseresbuilder.setErrCode(0);
								baseresbuilder.setErrMsg("success");
								builder.setBaseResponse(baseresbuilder.build());
								builder.setUserIdHigh(1);
								builder.setUserIdLow(1);
								byte[] result = builder.build().toByteArray();
								byte[] merged = new byte[result.length + 8];
								merged[0] = (byte) 0xFE;
								merged[1] = 0x01;
								merged[2] = (byte) ((merged.length >> 8) & 0xFF);
								merged[3] = (byte) (merged.length & 0xFF);
								merged[4] = (byte) 0x4E;
								merged[5] = (byte) 0x23;
								merged[6] = (byte) ((seq >> 8) & 0xFF);
								merged[7] = (byte) (seq & 0xFF);
								for (int j = 0; j < result.length; j++) {
									merged[j + 8] = result[j];
								}

								if (mWriteCharacteristic != null) {
									Log.d(TAG, "write init response to watch ");
									LogUtil.logsync("write init response to watch ");
									writeRXCharacteristic(mWriteCharacteristic,
											merged);
								}

							} else if (cmdId == EmCmdId.ECI_req_sendDataToManufacturerSvr
									.getNumber()) {
								// Manufacturer data frames carry a payload whose byte 0 is a
								// version and byte 1 a type; the switch below handles each type.
								Log.d(TAG,
										"meet ECI_req_sendDataToManufacturerSvr request");

								LogUtil.logsync("meet ECI_req_sendDataToManufacturerSvr request"
										);
								byte[] facData = null;
								// With usenewchar the payload after the header is already the
								// data. Otherwise it is a SendDataToManufacturerSvrRequest
								// protobuf and the data field is taken from it. A parse failure is
								// only logged and leaves facData null.
								if (usenewchar) {
									facData = new byte[mRecvCount - 8];
									for (int i = 0; i < mRecvCount - 8; i++) {
										facData[i] = mArray[i + 8];
									}
								} else {
									byte[] xx = new byte[mRecvCount - 8];
									for (int i = 0; i < mRecvCount - 8; i++) {
										xx[i] = mArray[i + 8];
									}

									try {
										SendDataToManufacturerSvrRequest fff = SendDataToManufacturerSvrRequest
												.parseFrom(xx);
										facData = fff.getData().toByteArray();
									} catch (InvalidProtocolBufferException e1) {
										e1.printStackTrace();
									}
								}
								LogUtil.logsync("cmd version " + facData[0]
										+ " type " + facData[1]);
								switch (facData[1]) {
								case 1: {
									// Type 1 carries the watch firmware version as a big-endian
									// short in bytes 2–3 and a three-character model in bytes 4–6.
									// Bytes 0x00 0x2C give version 44.
									short localVersion = (short) (((facData[2] & 0xFF) << 8) | (facData[3] & 0xFF));
									char[] model = new char[3];
									model[0] = (char) facData[4];
									model[1] = (char) facData[5];
									model[2] = (char) facData[6];
									LogUtil.logsync("watch version "
											+ localVersion);
									Log.d(TAG,
											"watch version " + localVersion);
									// Versions up to 43 trigger DEVICE_VERSION_UPDATE for the UI;
									// the update flow below still runs.
									if (localVersion <= 43) {
										Intent deviceversionIntent = new Intent(
												"com.fendaza.watchassistant.DEVICE_VERSION_UPDATE");
										mContext.sendBroadcast(deviceversionIntent);

									}

									// Device rows are keyed by the address after Utils.removemao.
									// Version and model are written only when they differ from the
									// stored values.
									Device devicehw = DeviceFacade
											.getDeviceByMac(
													mContext,
													Utils.removemao(mBluetoothDeviceAddress));
									if (devicehw != null) {
										if (!devicehw.ver.equalsIgnoreCase(String.valueOf(localVersion))) {
											DeviceFacade
													.updateDeviceVersion(
															mContext,
															Utils.removemao(mBluetoothDeviceAddress),
															String.valueOf(localVersion));
										}
									}

									int serverVersion = User
											.getDeviceServerVersion(mContext);
									String ggModel = String.copyValueOf(model);
									if (devicehw != null) {
										if (devicehw.deviceType == null
												|| devicehw.deviceType
														.isEmpty()
												|| !devicehw.deviceType
														.equals(ggModel)) {
											DeviceFacade
													.updateDeviceModel(
															mContext,
															Utils.removemao(mBluetoothDeviceAddress),
															ggModel);
										}
									}
									LogUtil.logsync(" serverVersion "
											+ serverVersion + " localVersion "
											+ localVersion + " localModel "
											+ ggModel + " serverModel "
											+ User.getDeviceModel(mContext)
											+ " address "
											+ mBluetoothDeviceAddress);
									Log.d(TAG,
											" serverVersion " + serverVersion
													+ " localVersion "
													+ localVersion
													+ " localModel " + ggModel
													+ " serverModel "
													+ User.getDeviceModel(mContext)
													+ " address "
													+ mBluetoothDeviceAddress);

									// A LitePal record with only version and model set is applied
									// to the matching row by update(findId), so other columns stay
									// as stored. The same loop reads the stored battery, which is
									// sent to the server version check.
									FastFoxDevice fastfoxDevice = new FastFoxDevice();
									fastfoxDevice.setVer(String.valueOf(localVersion));
									fastfoxDevice.setDeviceType(ggModel);
									List<FastFoxDevice> fastfoxDevicesList = DataSupport
											.findAll(FastFoxDevice.class);
									boolean findDevice = false;
									long findId = -1;
									int power = 0;
									for (int i = 0; i < fastfoxDevicesList
											.size(); i++) {
										FastFoxDevice fastfoxDeviceItemt = fastfoxDevicesList
												.get(i);
										if ((Utils.removemao(mBluetoothDeviceAddress))
												.equalsIgnoreCase(fastfoxDeviceItemt
														.getMac())) {
											findDevice = true;
											findId = fastfoxDeviceItemt.getId();
											power = fastfoxDeviceItemt.getBattery();
											break;
										}
									}
									if (findDevice) {
										Log.d(TAG, " fastfoxDevice update");
										fastfoxDevice.update(findId);
									}

									// Firmware file name is "<model>_<serverVersion>.bin" in the
									// app files directory, so model ABC with server version 45
									// looks for ABC_45.bin.
									String filename = ggModel
											+ "_"
											+ serverVersion
											+ ".bin";
									String fullpath = mContext.getFilesDir()
											.getAbsolutePath()
											+ "/"
											+ filename;
									// A ROM is offered only if the server version is newer, the
									// stored server model matches the watch, and the file exists.
									// Then either the notification is sent, when the user has
									// confirmed, or a confirmation prompt is broadcast. Every
									// other path may start a server check and always replies with
									// sendCMDResponse.
									if (serverVersion > localVersion) {
										if (User.getDeviceModel(mContext)
												.equalsIgnoreCase(ggModel)) {
											if (BLFile.exists(fullpath)) {
												Log.d(TAG,
														"rom is ready serverVersion :"
																+ serverVersion
																+ "  localVersion:"
																+ localVersion);
												LogUtil.logsync("rom is ready serverVersion :"
														+ serverVersion
														+ "  localVersion:"
														+ localVersion);
												isTodayNoRemindRom = User
														.getIsSureUpdateRomTodayNoRemidFlag(mContext);
												if (Contant.isSureUpdateRom) {
													LogUtil.logsync(" will send rom "
															+ filename);
													Log.d(TAG,
															" will send rom "
																	+ filename);
													// updaterom is set before sending, so the type 2
													// report that follows does not drop the link during
													// the transfer.
													updaterom = true;
													boolean flag = sendRomNotification(
															(byte) 0x00,
															4,
															fullpath, seq);
													// When the notification can't be built, the server
													// version, model and confirm flag are cleared, so
													// the same file is not offered again before a new
													// server check, and a plain reply is sent.
													if (!flag) {
														Log.d(TAG,
																" send rom failed ");
														LogUtil.logsync(" send rom failed ");
														updaterom = false;
														User.setDeviceServerVersion(
																mContext, 0);
														User.setDeviceModel(
																mContext, "");
														Contant.isSureUpdateRom = false;
														sendCMDResponse(
																(byte) 0x00,
																facData[1],
																(short) 0, seq);
													} else {
														Intent sendRomIntent = new Intent(
																"com.fendaza.watchassistant.SEND_DEVICES_ROM");
														mContext.sendBroadcast(sendRomIntent);
													}
												} else {

													// The prompt is skipped when the user chose no
													// reminders today; the reply is sent either way.
													if (!isTodayNoRemindRom) {
														Intent sendSureUpdataRomIntent = new Intent(
																"com.fendaza.watchassistant.SURE_UPDATE_ROM");
														mContext.sendBroadcast(sendSureUpdataRomIntent);
													}
													sendCMDResponse(
															(byte) 0x00,
															facData[1],
															(short) 0, seq);
												}
											} else {
												long time = User
														.getQueryServerTime(mContext);
												long now = new Date()
														.getTime();
												// Ask the server again when the last query is over 2
												// hours old (3600 × 2 × 1000 = 7,200,000 ms), or
												// when the clock now reads earlier than the stored
												// time.
												if (now < time
														|| ((now - time) > (3600 * 2 * 1000))) {
													// Colons are removed by rejoining the six parts, so
													// AA:BB:CC:DD:EE:FF is sent as AABBCCDDEEFF. Any
													// other shape skips the check.
													String segments[] = mBluetoothDeviceAddress
															.split(":");
													if (segments.length == 6) {
														Log.d(TAG,
																"CheckDeviceVersionTask");

														new CheckDeviceVersionTask(
																mContext,
																mCheckDeviceVersionTaskCallback,
																segments[0]
																		+ segments[1]
																		+ segments[2]
																		+ segments[3]
																		+ segments[4]
																		+ segments[5],
																ggModel,
																localVersion
																		+ "", power)
																.execute();
													}
												}
												sendCMDResponse((byte) 0x00,
														facData[1], (short) 0,
														seq);
											}
										} else {
											long time = User
													.getQueryServerTime(mContext);
											long now = new Date().getTime();
											if (now < time
													|| ((now - time) > (3600 * 2 * 1000))) {
												String segments[] = mBluetoothDeviceAddress
														.split(":");
												if (segments.length == 6) {
													Log.d(TAG,
															"CheckDeviceVersionTask");

													new CheckDeviceVersionTask(
															mContext,
															mCheckDeviceVersionTaskCallback,
															segments[0]
																	+ segments[1]
																	+ segments[2]
																	+ segments[3]
																	+ segments[4]
																	+ segments[5],
															ggModel,
															localVersion + "", power)
															.execute();
												}
											}
											sendCMDResponse((byte) 0x00,
													facData[1], (short) 0, seq);
										}
									} else {
										long time = User
												.getQueryServerTime(mContext);
										long now = new Date().getTime();
										if (now < time
												|| ((now - time) > (3600 * 2 * 1000))) {
											String segments[] = mBluetoothDeviceAddress
													.split(":");
											if (segments.length == 6) {
												Log.d(TAG,
														"CheckDeviceVersionTask");
												new CheckDeviceVersionTask(
														mContext,
														mCheckDeviceVersionTaskCallback,
														segments[0]
																+ segments[1]
																+ segments[2]
																+ segments[3]
																+ segments[4]
																+ segments[5],
														ggModel, localVersion
																+ "", power)
														.execute();
											}
										}
										sendCMDResponse((byte) 0x00,
												facData[1], (short) 0, seq);
									}
									break;
								}
								case 2: {
									// Type 2 status: battery in byte 2. If the payload has at
									// least 9 bytes, the alarm enable, hour and minute are in
									// bytes 6–8. A nonzero enable byte is stored as both the open
									// flag and the detail.
									byte bl = facData[2];
									if (facData.length >= 9) {
										byte alarm_enable = facData[6];
										byte alarm_hour = facData[7];
										byte alarm_minute = facData[8];
										User.setAlarmHour(mContext, alarm_hour);
										User.setAlarmMinute(mContext,
												alarm_minute);
										if (alarm_enable != 0) {
											User.setAlarmIsOpen(mContext, true);

											User.setAlarmDetail(mContext,
													alarm_enable);
										} else {
											User.setAlarmIsOpen(mContext, false);
											User.setAlarmDetail(mContext, 0);
										}

										Log.d(TAG,
												"  alarm_enable:"
														+ alarm_enable
														+ "  alarm_hour:"
														+ alarm_hour
														+ "  alarm_minute:"
														+ alarm_minute);

									}

									Log.d(TAG, "battery " + bl);
									LogUtil.logsync("battery " + bl);
									// The acknowledgement goes out before the local database
									// updates, so the watch is not kept waiting on storage.
									sendCMDResponse((byte) 0x00, facData[1],
											(short) 0, seq);
									Device devicehw = DeviceFacade
											.getDeviceByMac(
													mContext,
													Utils.removemao(mBluetoothDeviceAddress));
									// The battery byte is signed, so values above 127 are stored
									// as negative ints.
									int blint = ((int) bl);
									if (devicehw != null) {
										if (devicehw.battery != blint) {
											DeviceFacade
													.updateDeviceBattery(
															mContext,
															Utils.removemao(mBluetoothDeviceAddress),
															blint);
											Log.d("power", "mac:"
													+ Utils.removemao(mBluetoothDeviceAddress)
													+ "  blint:" + blint
													+ "  devicehw battery:"
													+ devicehw.battery);
											LogUtil.logsync("mac:"
													+ Utils.removemao(mBluetoothDeviceAddress)
													+ "  blint:" + blint
													+ "  devicehw battery:"
													+ devicehw.battery);
										}
									}

									FastFoxDevice fastfoxDevice = new FastFoxDevice();
									fastfoxDevice.setBattery(blint);
									List<FastFoxDevice> fastfoxDevicesList = DataSupport
											.findAll(FastFoxDevice.class);
									boolean findDevice = false;
									long findId = -1;
									for (int i = 0; i < fastfoxDevicesList
											.size(); i++) {
										FastFoxDevice fastfoxDeviceItemt = fastfoxDevicesList
												.get(i);
										if ((Utils.removemao(mBluetoothDeviceAddress))
												.equalsIgnoreCase(fastfoxDeviceItemt
														.getMac())) {
											findDevice = true;
											findId = fastfoxDeviceItemt.getId();
											break;
										}
									}
									if (findDevice) {
										Log.d(TAG, " fastfoxDevice update");
										fastfoxDevice.update(findId);
									}

									// Update User Sync Time
									User.setSyncTime(mContext,
											new Date().getTime());
									User.setBindMac(mContext,
											Utils.removemao(mBluetoothDeviceAddress));

									Intent syncokIntent = new Intent(
											"com.fendaza.watchassistant.SYNC_OK");
									syncokIntent.putExtra(
											"sync_devices_data_time",
											cacheTime);
									syncokIntent
											.putExtra(
													"cache_today_time",
													new Date().getTime());
									mContext.sendBroadcast(syncokIntent);
									Log.d("debug24", "smscomingFlag:"
											+ smscomingFlag);
									Log.d(TAG, "updaterom:" + updaterom);
									LogUtil.logsync("updaterom:" + updaterom);
									// After a status report the link is dropped unless a ROM
									// update is running or debug-sensor mode is on.
									// mCommandFinished is set true here, which releases any
									// BLUETOOTHLESEVICE_DISCONNECT_DELAY polling.
									if ((updaterom == false)
											&& (!User
													.getDebugSensor(mContext))) { // 如果发送完固件也会走到这个位置
										Log.d(TAG, "---updaterom---"
												+ updaterom + "---disconnect---");
										LogUtil.logsync("---updaterom---"
												+ updaterom + "---disconnect---");
										if (cacheModel != null
												&& cacheModel
														.equalsIgnoreCase("KW9")) {
											Log.d(TAG,
													"didi device, not close connection");
										} else {
											Log.d(TAG,
													"NOT didi device,  close connection");
											handler.sendEmptyMessage(BluetoothLeManager.BLUETOOTHLESEVICE_DISCONNECT);
										}
										mCommandFinished = true;
									} else {
										Log.d(TAG, "---updaterom---"
												+ updaterom
												+ "---do not disconnect---");
										LogUtil.logsync("---updaterom---"
												+ updaterom
												+ "---do not disconnect---");
									}
									break;
								}
								case 5: {
									// Type 5 (older step format): record count in bytes 2–3 and
									// the batch start time in seconds in bytes 4–7. Then come
									// 6-byte records of end time (4 bytes) and a word whose top
									// bit marks sleep and whose low 15 bits are the step count.
									short stepCount = (short) (((facData[2] & 0xFF) << 8) | ((facData[3] & 0xFF) << 0));
									Log.d(TAG, "stepCount " + stepCount);
									LogUtil.logsync("stepCount " + stepCount);

									long startTime = (((facData[4] & 0xFF) << 24)
											| ((facData[5] & 0xFF) << 16)
											| ((facData[6] & 0xFF) << 8) | ((facData[7] & 0xFF) << 0));
									Log.d(TAG, " start time " + startTime);
									LogUtil.logsync(" start time " + startTime);
									long lastEndTime = 0;
									// The loop stops at the stated count or when the next 6 bytes
									// would run past the payload. A 20-byte payload holds at most
									// two records (8+6+6 = 20).
									for (int i = 0; i < stepCount
											&& i * 6 + 8 + 6 <= facData.length; i++) {
										int pos = i * 6 + 8;
										byte[] endandsteptime = new byte[6];
										endandsteptime[0] = facData[i * 6 + 8
												+ 0];
										endandsteptime[1] = facData[i * 6 + 8
												+ 1];
										endandsteptime[2] = facData[i * 6 + 8
												+ 2];
										endandsteptime[3] = facData[i * 6 + 8
												+ 3];
										endandsteptime[4] = facData[i * 6 + 8
												+ 4];
										endandsteptime[5] = facData[i * 6 + 8
												+ 5];

										String endandsteptimestr = Utils
												.bytesToHexString(endandsteptime);
										Log.d(TAG, " endandsteptimestr "
												+ endandsteptimestr);
										LogUtil.logsync(" endandsteptimestr "
												+ endandsteptimestr);

										long endTime = (((facData[pos] & 0xFF) << 24)
												| ((facData[pos + 1] & 0xFF) << 16)
												| ((facData[pos + 2] & 0xFF) << 8) | ((facData[pos + 3] & 0xFF) << 0));

										boolean isSleep = false;
										short totalstep = 0;
										// Both branches take the low 15 bits as steps; only
										// isSleep differs. 0x80 0x1E means sleep with 30.
										if (((facData[pos + 4] & 0xFF) >> 7) == 1) {
											isSleep = true;
											totalstep = (short) (((facData[pos + 4] & 0x7F) << 8) | (facData[pos + 5] & 0xFF));
										} else {
											isSleep = false;
											totalstep = (short) (((facData[pos + 4] & 0x7F) << 8) | (facData[pos + 5] & 0xFF));
										}

										Log.d(TAG, " end " + endTime
												+ " step " + totalstep
												+ " sleep " + isSleep);
										LogUtil.logsync(" end " + endTime
												+ " step " + totalstep
												+ " sleep " + isSleep);

										// Records form a chain: the first runs from the batch
										// start time, and each later one from the previous
										// record's end. Seconds are multiplied by 1000 for
										// StepFacade; sleep is stored as type 2 and steps as type
										// 1.
										if (i == 0) {
											StepFacade
													.addStep(mContext,
															Utils.removemao(mBluetoothDeviceAddress),
															startTime * 1000,
															endTime * 1000,
															isSleep ? 2 : 1,
															totalstep);
										} else {
											StepFacade
													.addStep(mContext,
															Utils.removemao(mBluetoothDeviceAddress),
															lastEndTime * 1000,
															endTime * 1000,
															isSleep ? 2 : 1,
															totalstep);
										}
										lastEndTime = endTime;

									}

									// Acknowledges type 5 with result 0. This reply is always
									// wrapped through buildForFacBuffer, whatever usenewchar is.
									byte[] data = new byte[4];
									data[0] = 0x00;
									data[1] = (byte) 5;
									data[2] = 0x00;
									data[3] = 0x00;
									byte[] result = Utils.buildForFacBuffer(data)
											.toByteArray();
									byte[] merged = Utils.mergeFromFac(result,
											20002, seq);

									String resultHex = Utils
											.bytesToHexString(merged);
									Log.d(TAG, "resultHex " + resultHex);
									LogUtil.logsync("resultHex " + resultHex);

									if (mWriteCharacteristic != null) {
										Log.d(TAG, "write step response to watch ");
										LogUtil.logsync("write step response to watch ");
										writeRXCharacteristic(
												mWriteCharacteristic, merged);
									}
									break;
								}
								case 6: {
									LogUtil.logsync("---FENDAZA_CmdId__FIRMWAREREQUEST---"
											);
									Log.d(TAG,
											"---FENDAZA_CmdId__FIRMWAREREQUEST---");
									// Type 6 is the watch asking for a firmware chunk: big-endian
									// offset in bytes 10–13 and size in bytes 14–17. Shorter
									// payloads are ignored with no reply.
									if (facData.length >= 18) {

										int offset = (((facData[10] & 0xFF) << 24)
												| ((facData[11] & 0xFF) << 16)
												| ((facData[12] & 0xFF) << 8) | ((facData[13] & 0xFF) << 0));
										int size = (((facData[14] & 0xFF) << 24)
												| ((facData[15] & 0xFF) << 16)
												| ((facData[16] & 0xFF) << 8) | ((facData[17] & 0xFF) << 0));

										// The path comes from the stored server model and version,
										// not from the watch's report, so it names the same file
										// that the type 1 branch offered.
										String filename = User.getDeviceModel(mContext)
												+ "_"
												+ User.getDeviceServerVersion(mContext)
												+ ".bin";
										String fullpath = mContext.getFilesDir()
												.getAbsolutePath()
												+ "/" + filename;

										Log.d(TAG, "---sendRomPackage---");
										LogUtil.logsync("---sendRomPackage---");
										sendRomPackage((byte) 0x00, fullpath,
														offset, size, seq);
										// Progress broadcast carrying the file size and the
										// requested offset, for example offset 20480 of 40000
										// bytes.
										Intent sendromIntent = new Intent(
												"com.fendaza.watchassistant.SENDROM_PACKAGE");
										long fsize = Utils
												.getFileSize(new File(fullpath));
										Log.d(TAG, "---sendRomPackage---"
												+ fsize);
										LogUtil.logsync("---sendRomPackage---"
												+ fsize);
										sendromIntent.putExtra("fsize", fsize);
										sendromIntent.putExtra("offset", offset);

										mContext.sendBroadcast(sendromIntent);
									}
									break;
								}
								case 8: {
									// Type 8 arrives after each reconnect. It records the model
									// from bytes 2–4 and resets cacheTime, then runs the command
									// for connect_reason. This is where reasons set while
									// disconnected finally take effect.
									char[] model = new char[3];
									model[0] = (char) facData[2];
									model[1] = (char) facData[3];
									model[2] = (char) facData[4];
									cacheTime = new Date().getTime();
									cacheModel = String.copyValueOf(model);

									Log.d(TAG,
											"FENDAZA_CmdId__REQUESTTIME");

									if (connect_reason == CONNECTREASON_OPEN_SCREEN_SET_CONFIG) {
										if (mOpenScreen == true) {
											sendScreenSetConfig((byte) 0x01);
											Intent bind_wait = new Intent(
													"com.fendaza.watchassistant.OPEN_SCREEN_INTENT");
											mContext.sendBroadcast(bind_wait);

										} else {
											sendScreenSetConfig((byte) 0x00);
											Intent bind_wait = new Intent(
													"com.fendaza.watchassistant.CLOSE_SCREEN_INTENT");
											mContext.sendBroadcast(bind_wait);
										}
									} else if (connect_reason == CONNECTREASON_READ_ALARM) {
										sendReadAlarm();
									} else if (connect_reason == CONNECTREASON_QQ) {
										sendqqRemind();

									} else if (connect_reason == CONNECTREASON_WEIXIN) {
										sendWeixinRemind();
									} else if (connect_reason == CONNECTREASON_SET_PIC) {
										Log.d(TAG, "mLocalReciver CONNECTREASON_SET_PIC ");
										Log.d(TAG, "mExtra:"+mExtra);
										beginsendpic((Bitmap) mExtra);
									} else if (connect_reason == CONNECTREASON_CLEAR_PIC) {
											beginclearpic();
									} else if (connect_reason == CONNECTREASON_BIND) {
										sendBindRequest();
										Intent bind_wait = new Intent(
												"com.fendaza.watchassistant.BIND_WAIT_INTENT");
										mContext.sendBroadcast(bind_wait);

									} else if (connect_reason == CONNECTREASON_SMS) {
										sendsms();
									} else if (connect_reason == CONNECTREASON_TELEPHONE_CLOSE) {
										closePhoneRing();
									} else if (connect_reason == CONNECTREASON_TELEPHONE_RING) {
										sendPhoneRing();
									} else if (connect_reason == CONNECTREASON_ALARM) {
										Log.d(TAG,
												"connect_reason == CONNECTREASON_ALARM");
										sendAlarmRemind(alarmdetail, mHour,
												mMinute);
									} else if (connect_reason == CONNECTREASON_OPEN_SEAT_REMIND) {
										Log.d(TAG,
												"connect_reason == CONNECTREASON_OPEN_SEAT_REMIND");
										if (mOpenSeatRemind == true) {
											sendSeatRemindSetConfig((byte) 0x01);
											Intent bind_wait = new Intent(
													"com.fendaza.watchassistant.OPEN_SEAT_REMIND_INTENT");
											mContext.sendBroadcast(bind_wait);

										} else {
											sendSeatRemindSetConfig((byte) 0x00);
											Intent bind_wait = new Intent(
													"com.fendaza.watchassistant.CLOSE_SEAT_REMIND_INTENT");
											mContext.sendBroadcast(bind_wait);
										}
									} else if (connect_reason == CLOSE_ALARM) {
										Log.d(TAG,
												"connect_reason == CLOSE_ALARM");
										sendCloseAlarmRemind();
									} else if (CONNECTREASON_SYNC == connect_reason) {

										// Sync reply type 3: current Unix time in seconds in bytes
										// 2–5 (big-endian), then the zone offset in whole hours.
										// UTC+8 gives 28,800,000 ms, which becomes 8. UTC+5:30
										// gives 5, and UTC−5 gives the byte 0xFB.
										byte[] data = new byte[7];
										data[0] = 0x00;
										data[1] = (byte) 3;
										// Marks a sync as running until the type 2 status report
										// sets it back to true.
										mCommandFinished = false;
										long now = new Date().getTime() / 1000;
										data[2] = (byte) ((now >> 24) & 0xFF);
										data[3] = (byte) ((now >> 16) & 0xFF);
										data[4] = (byte) ((now >> 8) & 0xFF);
										data[5] = (byte) ((now >> 0) & 0xFF);

										TimeZone tz = TimeZone.getDefault();
										int offset1 = tz.getOffset(now * 1000) / 60
												/ 60 / 1000;
										Log.d(TAG, "timezone offset " + offset1
												+ " zone " + tz);

										LogUtil.logsync("timezone offset "
												+ offset1 + " zone " + tz);
										data[6] = (byte) ((offset1 >> 0) & 0xFF);
										byte[] result = Utils
												.buildForFacBuffer(data)
												.toByteArray();
										Log.d(TAG,
												"incomingFlag:"
														+ incomingFlag
														+ " smscomingFlag:"
														+ smscomingFlag
														+ " usenewchar "
														+ usenewchar);
										LogUtil.logsync("incomingFlag:"
												+ incomingFlag
												+ " smscomingFlag:"
												+ smscomingFlag
												+ " usenewchar " + usenewchar);
										// With usenewchar, a pending call or SMS replaces the sync
										// reply with the LED blink chain; otherwise the raw time
										// data is sent. Without usenewchar the protobuf-wrapped
										// reply is always sent.
										if (usenewchar) {
											byte[] merged2 = Utils
													.mergeFromFac(
															data,
															20002,
															seq);
											if (incomingFlag || smscomingFlag) {
												Global.setStepRecordCount(10001);
												if (incomingFlag) {
													{
														incomingFlag = false;
														cycle_max = 3;
														String color = User
																.getPhoneRemindColor(mContext);
														if (color
																.equals("REMIND_COLOR_RED")) {
															ledcorlor = 1;
														} else {
															ledcorlor = 0;
														}
														handler.sendEmptyMessageDelayed(
																0, 1000);
													}
												}

												if (smscomingFlag) {
													smscomingFlag = false;
													cycle_max = 5;
													String color = User
															.getSMSRemindColor(mContext);
													if (color
															.equals("REMIND_COLOR_RED")) {
														ledcorlor = 1;
													} else {
														ledcorlor = 0;
													}
													handler.sendEmptyMessageDelayed(
															0, 1000);

												}
											} else {
												String resultHex3 = Utils
														.bytesToHexString(merged2);
												Log.d(TAG, "resultHex "
														+ resultHex3);
												LogUtil.logsync("resultHex "
														+ resultHex3);
												if (mWriteCharacteristic != null) {
													Log.d(TAG,
															"write fac response to watch ");
													LogUtil.logsync("write fac response to watch ");
													writeRXCharacteristic(
															mWriteCharacteristic,
															merged2);
												}
											}
										} else {
											byte[] merged2 = Utils
													.mergeFromFac(
															result,
															20002,
															seq);

											String resultHex2 = Utils
													.bytesToHexString(merged2);
											Log.d(TAG, "resultHex " + resultHex2);
											LogUtil.logsync("resultHex "
													+ resultHex2);
											if (mWriteCharacteristic != null) {
												Log.d(TAG,
														"write fac response to watch ");
												LogUtil.logsync("write fac response to watch ");
												writeRXCharacteristic(
														mWriteCharacteristic,
														merged2);
											}
										}
									}
									break;
								}
								case 13: {
									// Type 13 (newer step format) uses 8-byte records. The global
									// step record count starts from this batch's count when it is
									// 0 or −1 and otherwise adds to it, so it sums batches across
									// one sync.
									short stepCount = (short) (((facData[2] & 0xFF) << 8) | ((facData[3] & 0xFF) << 0));
									if ((Global.getStepRecordCount() == 0)
											|| (Global.getStepRecordCount() == -1)) {
										Global.setStepRecordCount(stepCount);
									} else {
										int tempstepcount = Global.getStepRecordCount();
										tempstepcount += stepCount;
										Global.setStepRecordCount(tempstepcount);
									}
									LogUtil.logsync("stepCount " + stepCount);
									Log.d("step", "stepCount " + stepCount);

									long startTime = (((facData[4] & 0xFF) << 24)
											| ((facData[5] & 0xFF) << 16)
											| ((facData[6] & 0xFF) << 8) | ((facData[7] & 0xFF) << 0));
									// cacheTime is in milliseconds and startTime in seconds, hence
									// the × 1000 before comparing.
									if (cacheTime > (startTime * 1000)) {
										cacheTime = startTime * 1000;
									}

									User.setCacheTodayTime(mContext,
											new Date().getTime());
									Log.d("step",
											"Sync Devices Data cacheTime:"
													+ cacheTime + " startTime:"
													+ startTime);

									Log.d("step", " start time " + startTime);
									LogUtil.logsync(" start time " + startTime);
									// Block progress follows the records: with stepCount 3 the
									// records take bytes 8–31, and bytes 32–35 hold the current
									// and total block numbers, so at least 36 bytes are needed.
									if (facData.length >= stepCount * 8 + 8 + 4) {
										short currentblock = (short) (((facData[stepCount * 8 + 8] & 0xFF) << 8) | ((facData[stepCount
												* 8 + 8 + 1] & 0xFF) << 0));
										short wholeblock = (short) (((facData[stepCount
												* 8 + 8 + 2] & 0xFF) << 8) | ((facData[stepCount
												* 8 + 8 + 3] & 0xFF) << 0));
										Log.d("whole", "currentblock: "
												+ currentblock + "wholeblock"
												+ wholeblock);
										LogUtil.logsync("currentblock: "
												+ currentblock + "wholeblock"
												+ wholeblock);
										Intent progressintent = new Intent(
												"com.fendaza.watchassistant.SYNC_PROGRESS");
										progressintent.putExtra(
												"PROGRESS_CURRENT", currentblock);
										progressintent.putExtra(
												"PROGRESS_WHOLE", wholeblock);
										mContext.sendBroadcast(progressintent);
									}

									long lastEndTime = 0;
									for (int i = 0; i < stepCount
											&& i * 8 + 8 + 8 <= facData.length; i++) {
										int pos = i * 8 + 8;
										byte[] endandsteptime = new byte[8];
										endandsteptime[0] = facData[i * 8 + 8
												+ 0];
										endandsteptime[1] = facData[i * 8 + 8
												+ 1];
										endandsteptime[2] = facData[i * 8 + 8
												+ 2];
										endandsteptime[3] = facData[i * 8 + 8
												+ 3];
										endandsteptime[4] = facData[i * 8 + 8
												+ 4];
										endandsteptime[5] = facData[i * 8 + 8
												+ 5];
										endandsteptime[6] = facData[i * 8 + 8
												+ 6];
										endandsteptime[7] = facData[i * 8 + 8
												+ 7];

										String endandsteptimestr = Utils
												.bytesToHexString(endandsteptime);
										Log.d("step", " endandsteptimestr "
												+ endandsteptimestr);
										LogUtil.logsync(" endandsteptimestr "
												+ endandsteptimestr);

										long endTime = (((facData[pos] & 0xFF) << 24)
												| ((facData[pos + 1] & 0xFF) << 16)
												| ((facData[pos + 2] & 0xFF) << 8) | ((facData[pos + 3] & 0xFF) << 0));

										boolean isSleep = false;
										short totalstep = 0;
										totalstep = (short) (((facData[pos + 4] & 0xFF) << 8) | (facData[pos + 5] & 0xFF));

										short stepType = 0;
										stepType = (short) (((facData[pos + 6] & 0xFF) << 8) | (facData[pos + 7] & 0xFF));
										
										if (i == 0) {
											StepFacade
													.addStep(mContext,
															Utils.removemao(mBluetoothDeviceAddress),
															startTime * 1000,
															endTime * 1000,
															stepType,
															totalstep);
											LogUtil.logsync(" end " + endTime
													+ " step " + totalstep
													+ " sleep " + isSleep + " type " + stepType);
											Log.d("step", " end " + endTime
													+ " step " + totalstep
													+ " sleep " + isSleep + " type " + stepType);
										} else {
											LogUtil.logsync(" end " + endTime
													+ " step " + totalstep
													+ " sleep " + isSleep + " type " + stepType);
											Log.d("step", " end " + endTime
													+ " step " + totalstep
													+ " sleep " + isSleep + " type " + stepType);
											StepFacade
													.addStep(mContext,
															Utils.removemao(mBluetoothDeviceAddress),
															lastEndTime * 1000,
															endTime * 1000,
															stepType,
															totalstep);
										}
										lastEndTime = endTime;
									}

									// Acknowledges type 13 with result 0, raw or protobuf-wrapped
									// depending on usenewchar.
									byte[] data = new byte[4];
									data[0] = 0x00;
									data[1] = (byte) 13;
									data[2] = 0x00;
									data[3] = 0x00;
									byte[] result = Utils.buildForFacBuffer(data)
											.toByteArray();
									byte[] merged5;
									if (usenewchar) {
										merged5 = Utils
												.mergeFromFac(
														data,
														20002,
														seq);
									} else {
										merged5 = Utils
												.mergeFromFac(
														result,
														20002,
														seq);
									}

									String resultHex = Utils.bytesToHexString(merged5);
									Log.d(TAG, "resultHex " + resultHex);
									LogUtil.logsync("resultHex " + resultHex);

									if (mWriteCharacteristic != null) {
										Log.d(TAG, "write step response to watch ");
										LogUtil.logsync("write step response to watch ");
										writeRXCharacteristic(
												mWriteCharacteristic, merged5);
									}
									break;
								}
								case 20: {
									// Type 20 holds little-endian fields: seconds in bytes 2–5 and
									// a count in bytes 6–9. Bytes 2–5 = 0x10 0x00 0x00 0x00 give
									// 16 s. The time is shown in a toast and no reply is sent.
									long second = (((facData[5] & 0xFF) << 24)
											| ((facData[4] & 0xFF) << 16)
											| ((facData[3] & 0xFF) << 8) | ((facData[2] & 0xFF) << 0));
									SimpleDateFormat format = new SimpleDateFormat(
											"yyyy-MM-dd HH:mm:ss");
									String time = format.format(new Date(
											second * 1000));

									long totalcount = (((facData[9] & 0xFF) << 24)
											| ((facData[8] & 0xFF) << 16)
											| ((facData[7] & 0xFF) << 8) | ((facData[6] & 0xFF) << 0));
									Toast.makeText(
											mContext,
											"\u624b\u73af\u65f6\u95f4-" + time + " num "
													+ totalcount,
											Toast.LENGTH_LONG).show();
									Log.d(TAG,
											"---FENDAZA_CmdId__READTIME---"
													+ second + " count "
													+ totalcount);
									LogUtil.logsync("---FENDAZA_CmdId__READTIME---"
											+ second + " count " + totalcount);
									break;
								}
								case 19: {
									short x;
									short y;
									short z;
									Log.d(TAG,
											"---FENDAZA_CmdId__GSENSOR_RAW---"
													+ facData[2] + "  len "
													+ facData.length);
									// Type 19 holds byte 2 raw sensor samples of 6 bytes from byte
									// 3, each x, y, z as little-endian signed shorts. Bytes FF FF
									// decode to −1. Samples are only logged, and the loop stops
									// early if the payload is short.
									for (int k = 0; k < facData[2]
											&& k * 6 + 3 + 6 <= facData.length; k++) {
										x = (short) (((facData[k * 6 + 3 + 1] & 0xFF) << 8) | ((facData[k * 6
												+ 3 + 0] & 0xFF) << 0));
										y = (short) (((facData[k * 6 + 3 + 3] & 0xFF) << 8) | ((facData[k * 6
												+ 3 + 2] & 0xFF) << 0));
										z = (short) (((facData[k * 6 + 3 + 5] & 0xFF) << 8) | ((facData[k * 6
												+ 3 + 4] & 0xFF) << 0));
										Log.d("sensor", x + "\t" + y + "\t"
												+ z + "\t");
									}

								}
									break;
								}
							} else if (cmdId == 4005) {
								Log.d(TAG, "meet 4005 cmd");
								byte[] facData = new byte[mRecvCount - 8];
								for (int i = 0; i < mRecvCount - 8; i++) {
									facData[i] = mArray[i + 8];
								}
								switch (facData[1]) {
								// Bind result in byte 2: 2 means timeout, 1 success, any other
								// value reject. Each is sent to the UI as its own intent.
								case 24:
									Log.d(TAG, "meet FENDAZA_CmdId_BIND res:" + facData[2]);
									if (facData[2] == 0x2) {// 绑定请求后无回应不在重试
										Intent bind_success = new Intent(
												"com.fendaza.watchassistant.BIND_DEVICE_TIMEOUT_INTENT");
										mContext.sendBroadcast(bind_success);
									} else {
										if (facData[2] == 0x1) {
											Intent bind_success = new Intent(
													"com.fendaza.watchassistant.BIND_SUCCESS_INTENT");
											mContext.sendBroadcast(bind_success);
										} else {
											Intent bind_success = new Intent(
													"com.fendaza.watchassistant.BIND_REJECT_INTENT");
											mContext.sendBroadcast(bind_success);
										}
									}

									break;
								// Only a value of 1 in byte 2 is confirmed to the UI; other
								// reminder acks are logged and ignored.
								case 25:
									
									Log.d(TAG, "FENDAZA_CmdId_REMIND got");
									if (facData[2] == 0x01) { // 微信提醒确认
										Log.d(TAG, "weixin confirm");
										Intent bind_success = new Intent(
												"com.fendaza.watchassistant.WEIXIN_REMIND_CONFIRM");
										mContext.sendBroadcast(bind_success);
									}
									break;

								// Byte 2 selects the item: 1 is an alarm reminder ack, 3 an alarm
								// config ack, and 0x0a a seat reminder ack, where byte 3 reports
								// on (1) or off (0).
								case 30:
									
									Log.d(TAG, "FENDAZA_CmdId_ALARM_REMIND got");
									if (facData[2] == 0x01) { // 闹钟提醒确认
										Log.d(TAG, " Alarm confirm ");
										LogUtil.logsync("Alarm confirm ");
										Intent bind_success = new Intent(
												"com.fendaza.watchassistant.ALARM_REMIND_CONFIRM");
										mContext.sendBroadcast(bind_success);
									} else if (facData[02] == 0x03) {
										Log.d(TAG, " Alarm ALARM_SET_CONFIG ");
										LogUtil.logsync("Alarm ALARM_SET_CONFIG "
												);
										Intent bind_success = new Intent(
												"com.fendaza.watchassistant.ALARM_SET_CONFIG");
										mContext.sendBroadcast(bind_success);
									}
									else if (facData[02] == 0x0a) {
										Log.d(TAG, "facData[3]: " + facData[3]);
										if (facData[3] == 0x01) {
											Log.d(TAG, "Open Seat Remind confirm");
											LogUtil.logsync("Open Seat Remind confirm");
											Intent open_success = new Intent(
													"com.fendaza.watchassistant.OPEN_SEAT_REMIND_SUCESS");
											mContext.sendBroadcast(open_success);
										} else if (facData[3] == 0x00) {
											Log.d(TAG, "Close Seat Remind confirm");
											LogUtil.logsync("Close Seat Remind confirm");
	
											Intent close_success = new Intent(
													"com.fendaza.watchassistant.CLOSE_SEAT_REMIND_SUCESS");
											mContext.sendBroadcast(close_success);
										}
									}
									break;
								// Alarm config read result (item 3). The whole payload goes to
								// AlarmManager.initwithresponse, with the alarm count in byte 3.
								case 34:
									{
										Log.d(TAG, "config item:" + facData[2]);
										if(facData[2] == 0x03)
										{
											AlarmManager alarmManager = AlarmManager.getInstance();
											Log.d(TAG, "alarm cnt:" + facData[3]);
											alarmManager.initwithresponse(facData);
											Intent read_ok = new Intent(
													"com.fendaza.watchassistant.ALARM_READ_OK");
											mContext.sendBroadcast(read_ok);
										}
									}
									break;
								 // Reply to the picture-area command from beginsendpic or
								 // beginclearpic. A value of 1 starts the upload with the chunk at
								 // offset 0 and moves mPicOffset to 48; any other value reports
								 // that clearing is done.
								 case 36:
									 if (facData[2] == 0x01) { 
										 Log.d(TAG, "open pic ok");
										 	mPicOffset = 0;
										 	if(mGlobalpic != null){
										 		sendPicChunk(mPicOffset,mGlobalpic);	//begin to send pic;
										 	}
										 	else{
										 		Log.d(TAG, "mGlobalpic is null");
										 	}
											mPicOffset += 48;
									 	}
									 else {
										Log.d(TAG, "clear pic ok");
										Intent read_ok = new Intent(
												"clear_pic_ok");
										mContext.sendBroadcast(read_ok);
									}
									
									 break;
								// Each chunk ack sends the next 48 bytes until offset 384. Eight
								// chunks go out at 0, 48, …, 336; the ack after the chunk at 336
								// finds 384 and broadcasts set_pic_ok.
								case 37:
									 {
										Log.d(TAG, "pic confirm");
											if(mPicOffset < 384){
													sendPicChunk(mPicOffset,mGlobalpic);
													mPicOffset += 48;
											}
											else{
												Log.d(TAG, "pic finish");
												Intent read_ok = new Intent(
														"set_pic_ok");
												mContext.sendBroadcast(read_ok);
											}
									}
									 break;

								default:
									break;
								}
							} else {
								Log.d(TAG, "meet unknown  request " + cmdId);
								LogUtil.logsync("meet unknown  request " + cmdId);
							}
							// Every complete sync frame ends here, known or not, so the next
							// notification starts a new frame.
							mRecvCount = 0;
						}
					}
				}
			} else if (intent.getAction().equals(
					"android.intent.action.PHONE_STATE")) {
				String model = User.getDeviceModel(mContext);
				Boolean phone_flag = User.getPhoneRemindFlag(mContext);
				Log.d(TAG, "phone_flag:" + phone_flag);
				LogUtil.logsync("phone_flag:" + phone_flag);
				// Calls are forwarded only when the phone reminder setting is on. Ringing marks
				// the counter with 10000, starts a scan and sets incomingFlag, so the next auth or
				// sync request blinks the LED instead of replying. Off-hook and idle are only
				// logged.
				if (phone_flag) {

					TelephonyManager telephony = (TelephonyManager) mContext
							.getSystemService(Context.TELEPHONY_SERVICE);
					switch (telephony.getCallState()) {
					case TelephonyManager.CALL_STATE_RINGING: {
						Log.d(TAG, "TelephonyManager.CALL_STATE_RINGING");
						LogUtil.logsync("TelephonyManager.CALL_STATE_RINGING"
								);
						Global.setStepRecordCount(10000);
						handler.sendEmptyMessage(BLUETOOTHLESEVICE_START_SCAN);
						incomingFlag = true;
						incoming_number = intent
								.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
						Log.i(TAG, "RINGING :" + incoming_number);
						LogUtil.logsync("RINGING :" + incoming_number);
						break;
					}
					case TelephonyManager.CALL_STATE_OFFHOOK: {
						Log.d(TAG, "TelephonyManager.CALL_STATE_OFFHOOK");
						LogUtil.logsync("TelephonyManager.CALL_STATE_OFFHOOK"
								);
						if (incomingFlag) {
							Log.i(TAG, "incoming ACCEPT :" + incoming_number);
							LogUtil.logsync("incoming ACCEPT :" + incoming_number
									);

						}
						break;
					}
					case TelephonyManager.CALL_STATE_IDLE: {
						Log.d(TAG, "TelephonyManager.CALL_STATE_IDLE");
						LogUtil.logsync("TelephonyManager.CALL_STATE_IDLE"
								);

						if (incomingFlag) {
							Log.i(TAG, "incoming IDLE");
							LogUtil.logsync("incoming IDLE");

						}
						break;
					}
					}
				}
			} else if (intent.getAction().equals(
					"android.provider.Telephony.SMS_RECEIVED")) {
				String model = User.getDeviceModel(mContext);
				Boolean phone_flag = User.getPhoneRemindFlag(mContext);
				Log.d("debug23", "phone_flag:" + phone_flag);
				// Same as a ringing call but sets smscomingFlag, which gives 5 blink cycles
				// instead of 3.
				if (phone_flag) {

					Global.setStepRecordCount(10000);
					handler.sendEmptyMessage(BLUETOOTHLESEVICE_START_SCAN);
					smscomingFlag = true;
					Log.i(TAG, "RINGING :" + incoming_number);

				}

			} else if (intent.getAction().equals("com.fendaza.watchassistant.DISCONNECT_INTENT")) {

				// Disconnects at once, whether or not a command is running.
				handler.sendEmptyMessage(BLUETOOTHLESEVICE_DISCONNECT);

			} else if (intent.getAction().equals("com.fendaza.watchassistant.CLEAR_CURRENT_DEVICE")) {

				LogUtil.logsync("Contant.CLEAR_CURRENT_DEVICE");
				Log.d(TAG, "Contant.CLEAR_CURRENT_DEVICE");

				// Clearing the device empties the address and drops any link. A running scan is
				// stopped, and STOP_LE_SCAN also broadcasts SEARCH_DEVICE_TIMEOUT.
				mBluetoothDeviceAddress = "";
				if (mConnectionState != STATE_DISCONNECTED) {
					if (mCommandFinished) {
						Log.d(TAG, " already finish comand disconnect current");
						handler.sendEmptyMessage(BLUETOOTHLESEVICE_DISCONNECT);
					} else {
						Log.d(TAG,
								" in  running comand, send delay check commnd");
						handler.sendEmptyMessageDelayed(
								BLUETOOTHLESEVICE_DISCONNECT_DELAY, 1200);
					}
				}
				if (mScaning) {
					handler.sendEmptyMessage(STOP_LE_SCAN);
				}
			}
		}
	};
	/**
	 * True between BLUETOOTHLESEVICE_START_SCAN and a stop. While it is true, connectWithReason
	 * refuses new reasons.
	 */
	private boolean mScaning = false;
	private Bitmap mDIYBitmap = null;

	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that created
	 * the singleton. It handles connection steps and the LED blink chain; count persists across
	 * messages to track finished blink cycles.
	 */
	public Handler handler = new Handler() {
		int count = 0;

		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			msg.getData();
			switch (msg.what) {
			case BLUETOOTHLESEVICE_DISCONNECT:
				Log.d(TAG, "BLUETOOTHLESEVICE_DISCONNECT ");
				LogUtil.logsync("BLUETOOTHLESEVICE_DISCONNECT ");
				disconnect();
				break;
			case BLUETOOTHLESEVICE_CLOSE:
				Log.d(TAG, "BLUETOOTHLESEVICE_CLOSE ");
				LogUtil.logsync("BLUETOOTHLESEVICE_CLOSE ");
				close();
				break;
			// Posted 2 s after the last ROM chunk is queued, giving the final writes time to
			// finish. It then reports success and disconnects.
			case UPDATE_ROM: {
				Log.d(TAG, "---handler---" + 10002);
				Toast.makeText(
						mContext,
						mContext.getResources().getString(
								R.string.send_rom_ok), Toast.LENGTH_SHORT)
						.show();
				Intent intent = new Intent("com.fendaza.watchassistant.SEND_DEVICES_ROM_OK");
				mContext.sendBroadcast(intent);
				LogUtil.logsync("UPDATE_ROM ");
				disconnect();
			}
				break;
			// Runs 15 s after a scan starts unless the scan callback found the device and removed
			// it. It broadcasts the search timeout even when no scan was running.
			case STOP_LE_SCAN:
				Log.d(TAG, "---STOP_LE_SCAN--- mScaning " + mScaning);
				LogUtil.logsync("---STOP_LE_SCAN--- mScaning " + mScaning);
				if (mScaning) {
					mBluetoothAdapter.stopLeScan(mLeCallback);
					mScaning = false;
				}
				Intent timeoutient = new Intent("com.fendaza.watchassistant.SEARCH_DEVICE_TIMEOUT");
				mContext.sendBroadcast(timeoutient);
				break;
			// Sent by the scan callback; the scan must stop before connectGatt is called.
			case CONNECT_DEVICE:
				Log.d(TAG, "CONNECT_DEVICE: mScaning " + mScaning);
				LogUtil.logsync("CONNECT_DEVICE: mScaning " + mScaning);
				if (mScaning) {
					mBluetoothAdapter.stopLeScan(mLeCallback);
					mScaning = false;
				}
				connect(mBluetoothDeviceAddress);
				break;
			case BLUETOOTHLESEVICE_START_SCAN:
				// A stop is scheduled 15 s after every start request, even when a scan is already
				// running, so an earlier timeout still applies. Stopping before starting removes a
				// stale registration of the same callback.
				sendEmptyMessageDelayed(STOP_LE_SCAN, 15000);
				if (mScaning) {
					Log.d(TAG,
							"BLUETOOTHLESEVICE_START_SCAN ==> already scan ");
					LogUtil.logsync("BLUETOOTHLESEVICE_START_SCAN ==> already scan "
							);
				} else {
					Log.d(TAG,
							"BLUETOOTHLESEVICE_START_SCAN ==> begin scan ");
					LogUtil.logsync("BLUETOOTHLESEVICE_START_SCAN ==> begin scan "
							);
					mScaning = true;
					LogUtil.logsync("call bluetoothadapter startlescan "
							);
					mBluetoothAdapter.stopLeScan(mLeCallback);
					mBluetoothAdapter.startLeScan(mLeCallback);
				}
				break;
			case BLUETOOTHLESEVICE_DISCOVER_SERVICE:
				boolean result = mBluetoothGatt.discoverServices();
				Log.i(TAG, "Attempting to start service discovery:" + result);
				LogUtil.logsync("Attempting to start service discovery:"
						+ result);

				break;
			case BLUETOOTHLESEVICE_TEST_TRAFFICCARD: {
				Log.d(TAG, "meet BLUETOOTHLESEVICE_TEST_TRAFFICCARD");
			}
				break;
			// Enables traffic notifications on mTrafficCharacteristic, which must already be set.
			// It writes ENABLE_NOTIFICATION_VALUE, while the sync channel uses indications.
			// Replies arrive through the traffic branch of the receiver.
			case BLUETOOTHLESEVICE_RESET_TRAFFICCARD: {
				Log.d(TAG, "BLUETOOTHLESEVICE_RESET_TRAFFICCARD");
				boolean res = mBluetoothGatt.setCharacteristicNotification(
						mTrafficCharacteristic, true);
				LogUtil.logsync("fudan: setCharacteristicNotification res " + res
						+ " enabled " + true);
				Log.w(TAG, "setCharacteristicNotification res " + res
						+ " enabled " + true);
				LogUtil.logsync("setCharacteristicNotification res " + res
						+ " enabled " + true);

				BluetoothGattDescriptor descriptor = mTrafficCharacteristic
						.getDescriptor(UUID
								.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
				LogUtil.logsync("setCharacteristicNotification descriptor :"
						+ descriptor);
				Log.d(TAG, "setCharacteristicNotification descriptor :"
						+ descriptor);
				if (descriptor != null) {
					LogUtil.logsync("fudan: write atr command 111");
					Log.d(TAG, "write atr command 111");
					descriptor
							.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					Log.d(TAG, "write atr command 222");
					mBluetoothGatt.writeDescriptor(descriptor);
					Log.d(TAG, "write atr command  3333");
				}
			}
				break;
			// Turns off traffic notifications, then writes an 8-byte header-only frame: 0xFE,
			// 0x01, length 8, command bytes 0x00 0x02, sequence 0. It also clears the reset flag.
			case BLUETOOTHLESEVICE_CLOSE_TRAFFICCARD: {
				if (mTrafficCharacteristic != null) {
					mBluetoothGatt.setCharacteristicNotification(
							mTrafficCharacteristic, false);
					BluetoothGattDescriptor descriptor = mTrafficCharacteristic
							.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
					descriptor
							.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
					LogUtil.logsync("lemanager: write close notify command");
					Log.d("fudan", "write close notify command");
					mBluetoothGatt.writeDescriptor(descriptor);
				}

				byte[] merged = new byte[8];
				merged[0] = (byte) 0xFE;
				merged[1] = 0x01;
				merged[2] = (byte) ((merged.length >> 8) & 0xFF);
				merged[3] = (byte) (merged.length & 0xFF);
				merged[4] = (byte) 0x00;
				merged[5] = (byte) 0x02;
				if (mTrafficCharacteristic != null) {
					LogUtil.logsync("fudan: ######## write close data to device"
							);
					Log.d("fudan", "######## write close data to device ");
					writeRXCharacteristic(mTrafficCharacteristic, merged);
				}
				trafficreseted = false;
			}
				break;
			// Resets hassentsyncing and maps the characteristics. Unless the reason is traffic, it
			// then turns on indication on the notify characteristic, and the watch's auth request
			// follows. A traffic connection skips indication, sends the enter-traffic command and
			// broadcasts card_connect.
			case BLUETOOTHLESEVICE_SERVICE_DISCOVERED:
				hassentsyncing = false;
				displayGattServices(getSupportedGattServices());
				if ((mNotifyCharacteristic != null)
						&& (mWriteCharacteristic != null)) {
					if (connect_reason != CONNECTREASON_TRAFFIC) {// ///交通卡分开处理
						int charaProp = mNotifyCharacteristic.getProperties()
								| BluetoothGattCharacteristic.PROPERTY_NOTIFY;
						if (charaProp > 0) {
							Log.d(TAG, " listen  notify!!! ");
							LogUtil.logsync(" listen  notify!!! ");
							setCharacteristicNotification(
									mNotifyCharacteristic, true);
						}
					}
					if (connect_reason == CONNECTREASON_TRAFFIC) {
						Intent intent = new Intent("card_connect");
						mContext.sendBroadcast(intent);
						entertrafficui(true);

					}

				}
				break;
			// Polls every 1500 ms until the running command finishes, then disconnects. A new
			// address or logout therefore waits for a sync to end.
			case BLUETOOTHLESEVICE_DISCONNECT_DELAY:
				if (mCommandFinished) {
					LogUtil.logsync("lemanager: mCommandFinished"
							+ mCommandFinished + " stop timer, disconnect");
					Log.d(TAG, "mCommandFinished" + mCommandFinished
							+ " stop timer, disconnect");
					disconnect();
				} else {
					LogUtil.logsync("lemanager: not finished, keep on monitor"
							);
					Log.d(TAG, "not finished, keep on monitor");
					handler.sendEmptyMessageDelayed(
							BLUETOOTHLESEVICE_DISCONNECT_DELAY, 1500);
				}
				break;
			// The LED chain lights and clears positions 0, 3, 6 and 9 in order, 300 ms apart.
			// Eight messages make one cycle of 2.4 s. A call runs 3 cycles (7.2 s) and an SMS 5
			// (12 s) before 10000 disconnects.
			case 0: {
				Log.d(TAG, "---handler---" + 0);
				controlWatchLight((byte) 0x00, 5000, (byte) 1, (byte) 0,
						(byte) ledcorlor);
				handler.sendEmptyMessageDelayed(1111, 300);
				break;
			}
			case 1111: {
				Log.d(TAG, "---handler---" + 1111);
				controlWatchLight((byte) 0x00, 5000, (byte) 0, (byte) 0,
						(byte) ledcorlor);
				handler.sendEmptyMessageDelayed(3, 300);
				break;
			}
			case 3: {
				Log.d(TAG, "---handler---" + 3);
				controlWatchLight((byte) 0x00, 5000, (byte) 1, (byte) 3,
						(byte) ledcorlor);
				handler.sendEmptyMessageDelayed(3333, 300);
				break;
			}
			case 3333: {
				Log.d(TAG, "---handler---" + 3333);
				controlWatchLight((byte) 0x00, 5000, (byte) 0, (byte) 3,
						(byte) ledcorlor);
				handler.sendEmptyMessageDelayed(6, 300);
				break;
			}
			case 6: {
				Log.d(TAG, "---handler---" + 6);
				controlWatchLight((byte) 0x00, 5000, (byte) 1, (byte) 6,
						(byte) ledcorlor);
				handler.sendEmptyMessageDelayed(6666, 300);
				break;
			}
			case 6666: {
				Log.d(TAG, "---handler---" + 6666);
				controlWatchLight((byte) 0x00, 5000, (byte) 0, (byte) 6,
						(byte) ledcorlor);
				handler.sendEmptyMessageDelayed(9, 300);
				break;
			}
			case 9: {
				Log.d(TAG, "---handler---" + 9);
				controlWatchLight((byte) 0x00, 5000, (byte) 1, (byte) 9,
						(byte) ledcorlor);
				handler.sendEmptyMessageDelayed(9999, 300);
				break;
			}
			case 9999: {
				Log.d(TAG, "---handler---" + 9999);
				controlWatchLight((byte) 0x00, 5000, (byte) 0, (byte) 9,
						(byte) ledcorlor);

				// Counts finished cycles; 10000 resets it so the next blink run starts from zero.
				count++;
				Log.d("debug24", "count:" + count);
				if (count >= cycle_max) {
					handler.sendEmptyMessageDelayed(10000, 300);
				} else {
					handler.sendEmptyMessageDelayed(0, 300);
				}
				break;
			}
			case 10000: {
				Log.d(TAG, "---handler---" + 10000);
				count = 0;
				LogUtil.logsync("BLUETOOTHLESEVICE_DISCONNECT " + 10000);
				disconnect();
			}
				break;
			// Leaving traffic mode marks the command finished and tells the watch to leave its
			// traffic screen.
			case BLUETOOTHLESEVICE_NOTIFY_DEVICE:
				LogUtil.logsync("lemanager:BLUETOOTHLESEVICE_NOTIFY_DEVICE exit");
				Log.d(TAG, "BLUETOOTHLESEVICE_NOTIFY_DEVICE exit");

				mCommandFinished = true;
				entertrafficui(false);
				break;
			}
		}
	};

	/**
	 * Matches scan results to the bound address, ignoring case. On a match it cancels the pending
	 * timeout and asks the Handler to connect, but only when disconnected, so duplicate results
	 * during connecting do nothing.
	 */
	private BluetoothAdapter.LeScanCallback mLeCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {

			Log.d(TAG, "deviceMac:" + device.getAddress() + "   rssi:" + rssi
							+ " name " + device.getName());
			LogUtil.logsync("searched device:" + device.getAddress()
					+ " mBluetoothDeviceAddress:" + mBluetoothDeviceAddress);
			if (device.getAddress().equalsIgnoreCase(mBluetoothDeviceAddress)) {
				Log.d(TAG, " STOP_LE_SCAN: stop first");
				handler.removeMessages(STOP_LE_SCAN);
				if (mConnectionState == STATE_DISCONNECTED) {
					LogUtil.logsync("finded device, send CONNECT_DEVICE"
							);
					handler.sendEmptyMessage(BluetoothLeManager.CONNECT_DEVICE);
				} else {
					LogUtil.logsync("not disconnected state");
					Log.d(TAG, "no need to connect mConnectionState "
							+ mConnectionState);
				}
			}
		}
	};

	/**
	 * Loads the bound address and formats it with Utils.addmao, then runs init() to set up
	 * Bluetooth and register the receiver.
	 */
	private BluetoothLeManager(Context context) {
		mContext = context;
		mBluetoothDeviceAddress = User.getBindMac(mContext);
		if (mBluetoothDeviceAddress != null
				&& !mBluetoothDeviceAddress.isEmpty()) {
			mBluetoothDeviceAddress = Utils.addmao(mBluetoothDeviceAddress);
			LogUtil.logsync("mBluetoothDeviceAddress:"
					+ mBluetoothDeviceAddress);
		} else {
			LogUtil.logsync("mBluetoothDeviceAddress is null");
		}
		init();
	}

	public int getConnecttionState() {
		return mConnectionState;
	}

	/**
	 * The Context from the first call is kept for the life of the singleton; later calls ignore
	 * their argument.
	 */
	public static BluetoothLeManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new BluetoothLeManager(context);

		}
		return sInstance;
	}

	public static BluetoothLeManager getInstance() {
		return sInstance;
	}

	/**
	 * Bound means any non-empty address. Logout and clear empty it.
	 */
	public boolean isBinded() {
		return (mBluetoothDeviceAddress != null && !mBluetoothDeviceAddress
				.isEmpty());
	}

	public void resetTrafficCard() {
		Log.d(TAG, "send BLUETOOTHLESEVICE_RESET_TRAFFICCARD");
		handler.sendEmptyMessage(BLUETOOTHLESEVICE_RESET_TRAFFICCARD);
	}

	/**
	 * Starts a chunked write on the traffic characteristic, which must already be mapped. Value
	 * must be at most 1024 bytes; onCharacteristicWrite sends the rest in 20-byte pieces.
	 */
	public void sendTrafficData(byte[] value) {
		cacheTrafficCount = value.length;
		sendTrafficIndex = 0;

		for (int i = 0; i < value.length; i++) {
			gtrafficvalue[i] = value[i];
		}

		if (cacheTrafficCount > MAX_BLE_LEN) {
			sendTrafficIndex = MAX_BLE_LEN;
		} else {
			sendTrafficIndex = cacheTrafficCount;
		}
		byte[] added = new byte[sendTrafficIndex];
		for (int i = 0; i < added.length; i++) {
			added[i] = gtrafficvalue[i];
		}
		Log.d("fudan", "DATA: len " + added.length);
		mTrafficCharacteristic.setValue(added);
		if (mBluetoothGatt != null) {
			mBluetoothGatt.writeCharacteristic(mTrafficCharacteristic);
		}
	}

    @SuppressWarnings("unused")
	private void setIncomingFlag(boolean flag) {
		incomingFlag = flag;
	}

    @SuppressWarnings("unused")
	private void setSmsFlag(boolean flag) {
		smscomingFlag = flag;
	}

	public boolean isUpdateRom() {
		return updaterom;
	}

	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		mContext.sendBroadcast(intent);
	}

	@SuppressWarnings("unused")
	private void broadcastUpdateIndicate(final String action) {
		final Intent intent = new Intent(action);
		mContext.sendBroadcast(intent);
	}

	/**
	 * Heart Rate Measurement values are decoded by bit 0 of the flags byte: set means UINT16 at
	 * offset 1, clear UINT8, and the number is sent as text. Other characteristics send their raw
	 * bytes, which the receiver rebuilds into frames. An empty value adds no extra, so the
	 * receiver returns early.
	 */
	@SuppressLint("NewApi")
	private void broadcastUpdateIndicate(final String action,
			final BluetoothGattCharacteristic characteristic) {
		final Intent intent = new Intent(action);

		// This is special handling for the Heart Rate Measurement profile.
		if (UUID_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
			int flag = characteristic.getIntValue(
					BluetoothGattCharacteristic.FORMAT_UINT8, 0);
			int format = -1;
			if ((flag & 0x01) != 0) {
				format = BluetoothGattCharacteristic.FORMAT_UINT16;
				Log.d(TAG, "Heart rate format UINT16.");
				LogUtil.logsync("Heart rate format UINT16."
						);
			} else {
				format = BluetoothGattCharacteristic.FORMAT_UINT8;
				Log.d(TAG, "Heart rate format UINT8.");
				LogUtil.logsync("Heart rate format UINT8."
						);
			}
			final int heartRate = characteristic.getIntValue(format, 1);
			Log.d(TAG, String.format("Received heart rate: %d", heartRate));
			LogUtil.logsync(String.format("Received heart rate: %d", heartRate)
					);
			intent.putExtra("com.fendaza.watchassistant.EXTRA_DATA",
					String.valueOf(heartRate));
		} else {
			// For all other profiles, passes the raw data.
			final byte[] data = characteristic.getValue();

			if (data != null && data.length > 0) {
				intent.putExtra(
						"com.fendaza.watchassistant.EXTRA_DATA",
						data);
			}
		}
		mContext.sendBroadcast(intent);
	}

	/**
	 * Like broadcastUpdateIndicate, but non-heart-rate data goes out as text: the bytes as a
	 * String, a newline, then hex. Bytes 0x41 0x42 become "AB\n41 42 ".
	 */
	@SuppressLint("NewApi")
	private void broadcastUpdate(final String action,
			final BluetoothGattCharacteristic characteristic) {
		final Intent intent = new Intent(action);

		// This is special handling for the Heart Rate Measurement profile.
		if (UUID_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
			int flag = characteristic.getIntValue(
					BluetoothGattCharacteristic.FORMAT_UINT8, 0);
			int format = -1;
			if ((flag & 0x01) != 0) {
				format = BluetoothGattCharacteristic.FORMAT_UINT16;
				Log.d(TAG, "Heart rate format UINT16.");
				LogUtil.logsync("Heart rate format UINT16."
						);
			} else {
				format = BluetoothGattCharacteristic.FORMAT_UINT8;
				Log.d(TAG, "Heart rate format UINT8.");
				LogUtil.logsync("Heart rate format UINT8."
						);
			}
			final int heartRate = characteristic.getIntValue(format, 1);
			Log.d(TAG, String.format("Received heart rate: %d", heartRate));
			LogUtil.logsync(String.format("Received heart rate: %d", heartRate)
					);
			intent.putExtra("com.fendaza.watchassistant.EXTRA_DATA",
					String.valueOf(heartRate));
		} else {
			// For all other profiles, writes the data formatted in HEX.
			final byte[] data = characteristic.getValue();

			if (data != null && data.length > 0) {
				final StringBuilder stringBuilder = new StringBuilder(
						data.length);
				for (byte byteChar : data)
					stringBuilder.append(String.format("%02X ", byteChar));

				intent.putExtra(
						"com.fendaza.watchassistant.EXTRA_DATA",
						new String(data) + "\n" + stringBuilder.toString());
			}
		}
		mContext.sendBroadcast(intent);
	}

	/**
	 * Initializes a reference to the local Bluetooth adapter.
	 * 
	 * @return Return true if the initialization is successful.
	 */
	@SuppressLint("NewApi")
	public boolean initialize() {
		LogUtil.logsync("BluetoothManager initialize"
				);
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) mContext
					.getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				LogUtil.logsync("Unable to initialize BluetoothManager."
						);
				return false;
			}
		}

		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			LogUtil.logsync("Unable to obtain a BluetoothAdapter."
					);
			return false;
		}

		Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
		if (devices != null && devices.size() > 0) {
			for (Iterator<BluetoothDevice> it = devices.iterator(); it
					.hasNext();) {
				BluetoothDevice bondDevice = it.next();
				@SuppressWarnings("unused")
				String cname = bondDevice.getName();
				String cmac = bondDevice.getAddress();

				LogUtil.logsync("BluetoothDevice name:"
						+ bondDevice.getName() + "  address:"
						+ bondDevice.getAddress());
				if (cmac.startsWith("F4:06:A5")) {
					try {
						removeBond(bondDevice);
					} catch (Exception e) {
						LogUtil.logsync("removeBond error,msg:"
								+ e.getMessage());
					}
				}
			}
		}

		return true;
	}

	/**
	 * BluetoothDevice.removeBond is reached through reflection and its Boolean result returned.
	 * Reflection errors propagate to the caller.
	 */
	public boolean removeBond(BluetoothDevice btDevice) throws Exception {
		LogUtil.logsync("removeBond BluetoothDevice "
				);
		Class<?> btClass = Class.forName("android.bluetooth.BluetoothDevice");
		Method removeBondMethod = btClass.getMethod("removeBond");
		Boolean returnValue = (Boolean) removeBondMethod.invoke(btDevice);
		return returnValue.booleanValue();
	}

	/**
	 * Connects to the GATT server hosted on the Bluetooth LE device.
	 * 
	 * @param address
	 *            The device address of the destination device.
	 * 
	 * @return Return true if the connection is initiated successfully. The
	 *         connection result is reported asynchronously through the
	 *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 *         callback.
	 */
	@SuppressLint("NewApi")
	public boolean connect(final String address) {
		if (mBluetoothAdapter == null || address == null || address.isEmpty()) {
			Log.w(TAG,
					"BluetoothAdapter not initialized or unspecified address.");
			LogUtil.logsync("BluetoothAdapter not initialized or unspecified address."
					);
			return false;
		}

		Log.w(TAG, "mBluetoothDeviceAddress:" + mBluetoothDeviceAddress
				+ "  address:" + address + "  mBluetoothGatt:" + mBluetoothGatt);
		LogUtil.logsync("mBluetoothDeviceAddress:"
				+ mBluetoothDeviceAddress + "  address:" + address
				+ "  mBluetoothGatt:" + mBluetoothGatt);

		if (mBluetoothDeviceAddress != null
				&& address.equalsIgnoreCase(mBluetoothDeviceAddress)
				&& mBluetoothGatt != null) {
			Log.d(TAG, " already connected, just return");
			LogUtil.logsync(" already connected, just return");

			return false;
		}

		final BluetoothDevice device = mBluetoothAdapter
				.getRemoteDevice(address);
		if (device == null) {
			Log.w(TAG, "Device not found.  Unable to connect.");
			LogUtil.logsync("Device not found.  Unable to connect."
					);
			return false;
		}

		// We want to directly connect to the device, so we are setting the
		// autoConnect parameter to false.
		mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
		Log.d(TAG, "Trying to create a new connection. mBluetoothGatt "
				+ mBluetoothGatt);
		LogUtil.logsync("Trying to create a new connection. mBluetoothGatt "
				+ mBluetoothGatt);

		if (mBluetoothGatt != null) {
			mConnectionState = STATE_CONNECTING;
		} else {
			mConnectionState = STATE_DISCONNECTED;
		}
		// The address is stored even when connectGatt returned null, in which case the state has
		// already been set back to DISCONNECTED.
		mBluetoothDeviceAddress = address;
		return true;
	}

	/**
	 * Disconnects an existing connection or cancel a pending connection. The
	 * disconnection result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 * callback.
	 */
	public void disconnect() {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG,
					"BluetoothAdapter not initialized, force to disconnect, mBluetoothGatt "
							+ mBluetoothGatt);
			LogUtil.logsync("BluetoothAdapter not initialized, force to disconnect, mBluetoothGatt "
							+ mBluetoothGatt);
			mConnectionState = STATE_DISCONNECTED;
			return;
		}
		if (mScaning) {
			mBluetoothAdapter.stopLeScan(mLeCallback);
			mScaning = false;
		}

		Log.w(TAG, "call mBluetoothGatt.disconnect()");
		LogUtil.logsync("call mBluetoothGatt.disconnect()"
				);

		mBluetoothGatt.disconnect();
		mConnectionState = STATE_DISCONNECTED;
	}

	/**
	 * After using a given BLE device, the app must call this method to ensure
	 * resources are released properly.
	 */
	public void close() {
		if (mBluetoothGatt != null) {
			Log.w(TAG, "mBluetoothGatt.close()");
			LogUtil.logsync("mBluetoothGatt.close()");
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	/**
	 * Request a read on a given {@code BluetoothGattCharacteristic}. The read
	 * result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
	 * callback.
	 * 
	 * @param characteristic
	 *            The characteristic to read from.
	 */
	@SuppressLint("NewApi")
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			LogUtil.logsync("BluetoothAdapter not initialized");
			return;
		}
		mBluetoothGatt.readCharacteristic(characteristic);
	}

	/**
	 * Enables or disables indication on a given characteristic.
	 * 
	 * @param characteristic
	 *            Characteristic to act on.
	 * @param enabled
	 *            If true, enable indication. False otherwise.
	 */
	@SuppressLint("NewApi")
	public void setCharacteristicNotification(
			BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null
				|| characteristic == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			LogUtil.logsync("BluetoothAdapter not initialized");
			return;
		}
		boolean res = mBluetoothGatt.setCharacteristicNotification(
				characteristic, enabled);
		Log.w(TAG, "setCharacteristicNotification res " + res + " enabled "
				+ enabled);
		LogUtil.logsync("setCharacteristicNotification res " + res
				+ " enabled " + enabled);

		BluetoothGattDescriptor descriptor = characteristic
				.getDescriptor(UUID
						.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
		LogUtil.logsync("setCharacteristicNotification descriptor :"
				+ descriptor);
		Log.d(TAG, "setCharacteristicNotification descriptor :" + descriptor);
		if (descriptor != null) {
			if (enabled) {
				descriptor
						.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
				mBluetoothGatt.writeDescriptor(descriptor);
			} else {
				descriptor
						.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
				mBluetoothGatt.writeDescriptor(descriptor);
			}
		}
	}

	/**
	 * Retrieves a list of supported GATT services on the connected device. This
	 * should be invoked only after {@code BluetoothGatt#discoverServices()}
	 * completes successfully.
	 * 
	 * @return A {@code List} of supported services.
	 */
	@SuppressLint("NewApi")
	public List<BluetoothGattService> getSupportedGattServices() {
		if (mBluetoothGatt == null)
			return null;

		return mBluetoothGatt.getServices();
	}

	@SuppressLint("NewApi")
	public void writeRXCharacteristic(
			BluetoothGattCharacteristic characteristic, byte[] value) {
		if (value == null) {
			return;
		}
		cacheCount = value.length;
		sendIndex = 0;

		for (int i = 0; i < value.length; i++) {
			gvalue[i] = value[i];
		}

		if (cacheCount > MAX_BLE_LEN) {
			sendIndex = MAX_BLE_LEN;
		} else {
			sendIndex = cacheCount;
		}

		byte[] added = new byte[sendIndex];
		for (int i = 0; i < added.length; i++) {
			added[i] = gvalue[i];
		}

		LogUtil.logsync("write TXchar - len " + value.length);
		Log.d(TAG, "write TXchar - len " + value.length);
		characteristic.setValue(added);
		if (mBluetoothGatt != null) {
			boolean status = mBluetoothGatt.writeCharacteristic(characteristic);
			Log.d(TAG, " status " + status + " characteristic "
					+ characteristic);
			LogUtil.logsync(" status " + status + " characteristic "
					+ characteristic);
		}
	}

	public boolean isTrafficReseted() {
		return trafficreseted;
	}

	public boolean isTrafficGotData() {
		return trafficgotdata;
	}

	
	public void closeTrafficcard() {
		handler.sendEmptyMessage(BLUETOOTHLESEVICE_CLOSE_TRAFFICCARD);

	}

	/**
	 * Resets usenewchar and picks characteristics by UUID. fec8 and fec7 are taken only before
	 * fff2 is seen. fff2 sets usenewchar, and fff1 and fff6 are always taken, so when both pairs
	 * exist the fff pair ends up selected.
	 */
	@SuppressLint("NewApi")
	private void displayGattServices(List<BluetoothGattService> gattServices) {
		if (gattServices == null)
			return;
		String uuid = null;
		List<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
		List<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();

		// Loops through available GATT Services.
		usenewchar = false;
		for (BluetoothGattService gattService : gattServices) {
			HashMap<String, String> currentServiceData = new HashMap<String, String>();
			uuid = gattService.getUuid().toString();

			ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
			List<BluetoothGattCharacteristic> gattCharacteristics = gattService
					.getCharacteristics();

			// Loops through available Characteristics.
			ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();
			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				charas.add(gattCharacteristic);
				HashMap<String, String> currentCharaData = new HashMap<String, String>();
				uuid = gattCharacteristic.getUuid().toString();
				LogUtil.logsync(" Characteristic-" + uuid);
				Log.d(TAG, " Characteristic-" + uuid);

				if (!usenewchar) {
					if (uuid.equalsIgnoreCase("0000fec8-0000-1000-8000-00805f9b34fb")) {
						Log.d(TAG, " meet notify character ");
						LogUtil.logsync(" meet notify character ");
						mNotifyCharacteristic = gattCharacteristic;
					}
					if (uuid.equalsIgnoreCase("0000fec7-0000-1000-8000-00805f9b34fb")) {
						mWriteCharacteristic = gattCharacteristic;
						Log.d(TAG, " meet write character ");
						LogUtil.logsync(" meet write character ");
					}

				}
				if (uuid.equalsIgnoreCase("0000fff2-0000-1000-8000-00805f9b34fb")) {
					Log.d(TAG, " meet notify character ");
					LogUtil.logsync(" meet notify character ");
					mNotifyCharacteristic = gattCharacteristic;
					usenewchar = true;
				}
				if (uuid.equalsIgnoreCase("0000fff1-0000-1000-8000-00805f9b34fb")) {
					mWriteCharacteristic = gattCharacteristic;
					Log.d(TAG, " meet write character ");
					LogUtil.logsync(" meet write character ");
				}
				if (uuid.equalsIgnoreCase("0000fff6-0000-1000-8000-00805f9b34fb")) {
					mTrafficCharacteristic = gattCharacteristic;
					Log.d(TAG, " meet traffic character ");
					LogUtil.logsync(" meet traffic character ");
				}
			}
			gattCharacteristicData.add(gattCharacteristicGroupData);
		}
	}

	/**
	 * Only the app's own actions are listed. The receiver's telephony branches depend on those
	 * broadcasts reaching it some other way.
	 */
	private static IntentFilter makeLocalIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.fendaza.watchassistant.LE_INDI_ACTION_DATA_AVAILABLE");
		intentFilter.addAction("com.fendaza.watchassistant.TRAFFIC_INDI_ACTION_DATA_AVAILABLE");
		intentFilter.addAction("com.fendaza.watchassistant.CHANGE_DEVICE_INTENT");
		intentFilter.addAction("com.fendaza.watchassistant.DISCONNECT_INTENT");
		intentFilter.addAction("com.fendaza.watchassistant.RETRY_COUNT");
		intentFilter.addAction("com.fendaza.watchassistant.CLEAR_CURRENT_DEVICE");
		intentFilter.addAction("com.fendaza.watchassistant.CLOSE_DEBUG_INTENT");

		intentFilter.addAction("com.fendaza.watchassistant.LOGIN_OUT_INTENT");
		intentFilter.addAction("com.fendaza.watchassistant.LOGIN_IN_INTENT");

		return intentFilter;
	}

	/**
	 * Tells the watch about the firmware file. The file must exist and be 1–92160 bytes; it is
	 * read whole and its CRC16 computed. The 16-byte command is version, 4, size (big-endian),
	 * checksum (big-endian) and eight zeros. A 40000-byte file gives size bytes 00 00 9C 40. The
	 * type byte is always 4, whatever cmd_type is.
	 */
	private boolean sendRomNotification(byte cmd_version, int cmd_type,
			String fname, int seq) {
		if (Utils.checkFileExistence(fname) == false) {
			LogUtil.logsync("ROM file " + fname + " does not exists!");
			Log.d(TAG, "ROM file " + fname + " does not exists!");
			return false;
		} else {
			int fsize = (int) Utils.getFileSize(new File(fname));
			if (fsize <= 0 || fsize > 92160) {
				LogUtil.logsync("File size " + fsize + "  is invalid!");
				Log.d(TAG, "File size " + fsize + "  is invalid!");
				return false;
			} else {
				byte[] fbuf = Utils.readFileBinary(fname, fsize);
				if (fbuf == null) {
					LogUtil.logsync("Read file binary failed! size " + fsize);
					Log.d(TAG, "Read file binary failed! size " + fsize);
					return false;
				} else {
					short checksum = CRC16.crc16_compute(fbuf);
					byte[] cmd = { cmd_version,
							4,
							(byte) ((fsize >> 24) & 0xFF),
							(byte) ((fsize >> 16) & 0xFF),
							(byte) ((fsize >> 8) & 0xFF),
							(byte) ((fsize >> 0) & 0xFF),
							(byte) ((checksum >> 8) & 0xFF),
							(byte) ((checksum >> 0) & 0xFF), (byte) 0, (byte) 0,
							(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
							(byte) 0 };
					SendDataToManufacturerSvrResponse respose = Utils
							.buildForFacBuffer(cmd);
					byte[] result = respose.toByteArray();
					byte[] merged;
					if (usenewchar) {
						merged = Utils.mergeFromFac(cmd,
								20002, seq);
					} else {
						merged = Utils.mergeFromFac(result,
								20002, seq);
					}
					String resultHex = Utils.bytesToHexString(merged);
					Log.d(TAG, "resultHex " + resultHex);
					LogUtil.logsync("resultHex " + resultHex);
					if (mWriteCharacteristic != null) {
						Log.d(TAG, "write step response to watch ");
						LogUtil.logsync("write step response to watch ");
						writeRXCharacteristic(mWriteCharacteristic, merged);
					}
					return true;
				}

			}
		}
	}

	/**
	 * Sends one firmware chunk requested by a type 6 message. The offset must lie inside the file,
	 * and a size reaching or passing the end is clamped. With a 40000-byte file, offset 39900 and
	 * size 200 becomes 100 and marks the final chunk. The frame is version, 7, size, offset
	 * (big-endian) and the data, and the whole framed result must fit in gvalue's 1024 bytes.
	 */
	private boolean sendRomPackage(byte cmd_version, String fname, int offset,
			int size, int seq) {
		if (Utils.checkFileExistence(fname) == false) {
			Log.d(TAG, "ROM file " + fname + " does not exists!");
			LogUtil.logsync("ROM file " + fname + " does not exists!");
			return false;
		} else {
			long fsize = Utils.getFileSize(new File(fname));
			if (fsize <= 0 || fsize > 92160) {
				Log.d(TAG, "File size " + fsize + "  is invalid!");
				LogUtil.logsync("File size " + fsize + "  is invalid!");
				return false;
			} else if (offset >= fsize || offset < 0 || size <= 0) {
				Log.d(TAG, "offset is bigger than file size.");
				LogUtil.logsync("offset is bigger than file size.");
				return false;
			} else {
				byte[] fbuf = Utils.readFileBinary(fname, (int) fsize);
				if (fbuf == null) {
					Log.d(TAG, "Read file binary failed! size " + fsize);
					LogUtil.logsync("Read file binary failed! size " + fsize);
					return false;
				} else {
					boolean willdisconnect = false;

					LogUtil.logsync(" offset " + offset + " size " + size
							+ " fsize " + fsize);
					Log.d(TAG, " offset " + offset + " size " + size + " fsize "
							+ fsize);
					if (offset + size >= fsize) {
						size = (int) fsize - offset;
						willdisconnect = true;
						LogUtil.logsync("willdisconnect = true "
								);
					}
					byte[] cmd = new byte[10 + size];
					cmd[0] = cmd_version;
					cmd[1] = (byte) 7;
					cmd[2] = (byte) ((size >> 24) & 0xFF);
					cmd[3] = (byte) ((size >> 16) & 0xFF);
					cmd[4] = (byte) ((size >> 8) & 0xFF);
					cmd[5] = (byte) ((size >> 0) & 0xFF);
					cmd[6] = (byte) ((offset >> 24) & 0xFF);
					cmd[7] = (byte) ((offset >> 16) & 0xFF);
					cmd[8] = (byte) ((offset >> 8) & 0xFF);
					cmd[9] = (byte) ((offset >> 0) & 0xFF);
					LogUtil.logsync("Send rom update msg: offset " + offset
							+ ", bufSize " + size + ", file size " + fsize
							+ ", fbuf len " + fbuf.length);
					for (int j = 0; j < size; j++) {
						cmd[j + 10] = fbuf[j + offset];
					}
					SendDataToManufacturerSvrResponse respose = Utils
							.buildForFacBuffer(cmd);
					byte[] result = respose.toByteArray();
					byte[] merged;
					if (usenewchar) {
						merged = Utils.mergeFromFac(cmd,
								20002, seq);
					} else {
						merged = Utils.mergeFromFac(result,
								20002, seq);
					}
					String resultHex = Utils.bytesToHexString(merged);
					Log.d(TAG, "resultHex " + resultHex);
					LogUtil.logsync("resultHex " + resultHex);
					if (mWriteCharacteristic != null) {
						Log.d(TAG, "send firmware ");
						LogUtil.logsync(" send firmware"
								);
						writeRXCharacteristic(mWriteCharacteristic, merged);
					}
					// After the final chunk, updaterom goes false so the next status report can
					// disconnect, and UPDATE_ROM reports success 2 s later.
					if (willdisconnect) {
						updaterom = false;
						handler.sendEmptyMessageDelayed(UPDATE_ROM, 2000);
					}
					return true;
				}

			}
		}
	}

	/**
	 * Asks the watch to clear the picture area: type 36 with 0, fixed sequence 100. The ack in the
	 * 4005 type 36 branch broadcasts clear_pic_ok.
	 */
	public boolean beginclearpic() {
		Log.d(TAG, "=== beginclearpic ===");

		byte[] cmd = new byte[3];
		cmd[0] = 0;
		cmd[1] = (byte) 36;
		cmd[2] = 0;
		byte[] merged = Utils.mergeFromFac(cmd, 4005, 100);
		String resultHex = Utils.bytesToHexString(merged);
		Log.d(TAG, "clearpicarea2: resultHex " + resultHex);
		if (mWriteCharacteristic != null) {
			Log.d(TAG, "clearpicarea2 to watch");
			writeRXCharacteristic(mWriteCharacteristic, merged);
		}
		return true;
	}

	/**
	 * Converts the bitmap to 384 display bytes and asks the watch to open the picture area (type
	 * 36 with 1). The chunks follow only after the watch acks, from the 4005 type 36 branch. A
	 * null bitmap sends nothing and returns false.
	 */
	public boolean beginsendpic(Bitmap bitmap) {
		Log.d(TAG, "=== beginsendpic ===");
		if (bitmap != null) {
			mGlobalpic = bitmapToWatchBytes(bitmap);
			Log.d(TAG, "globalpic, len:" + mGlobalpic.length);

			byte[] cmd = new byte[3];
			cmd[0] = 0;
			cmd[1] = (byte) 36;
			cmd[2] = 1;
			byte[] merged = Utils.mergeFromFac(cmd, 4005, 100);
			String resultHex = Utils.bytesToHexString(merged);
			Log.d(TAG, "clearpicarea: resultHex " + resultHex);
			if (mWriteCharacteristic != null) {
				Log.d(TAG, "clearpicarea to watch");
				writeRXCharacteristic(mWriteCharacteristic, merged);
			}
			return true;
		} else
			return false;

	}

	/**
	 * Type 25 reminder with byte 1. The watch confirms with a 4005 type 25 frame whose byte 2 is
	 * 1, which becomes WEIXIN_REMIND_CONFIRM.
	 */
	private boolean sendWeixinRemind() {
		LogUtil.logsync("sendWeixinRemind");
		byte[] cmd = new byte[3];
		cmd[0] = 0;
		cmd[1] = (byte) 25;
		cmd[2] = 0x1;
		byte[] merged = null;
		if (usenewchar) {
			merged = Utils.mergeFromFac(cmd, 4005, 100);
		}
		String resultHex = Utils.bytesToHexString(merged);
		Log.d(TAG, "resultHex " + resultHex);
		LogUtil.logsync("resultHex " + resultHex);
		if (mWriteCharacteristic != null) {
			Log.d(TAG, "sendWeixinRemind to watch ");
			LogUtil.logsync("sendWeixinRemind to watch ");
			writeRXCharacteristic(mWriteCharacteristic, merged);
		}
		return true;
	}

	/**
	 * Type 25 reminder with byte 5, built like the other reminders. merged is built only when
	 * usenewchar is true.
	 */
	private boolean sendqqRemind() {
		LogUtil.logsync("sendqqRemind");
		byte[] cmd = new byte[3];
		cmd[0] = 0;
		cmd[1] = (byte) 25;
		cmd[2] = 0x5;
		byte[] merged = null;
		if (usenewchar) {
			merged = Utils.mergeFromFac(cmd, 4005, 100);
		}
		String resultHex = Utils.bytesToHexString(merged);
		Log.d(TAG, "resultHex " + resultHex);
		LogUtil.logsync("resultHex " + resultHex);
		if (mWriteCharacteristic != null) {
			Log.d(TAG, "sendqqRemind to watch ");
			LogUtil.logsync("sendqqRemind to watch ");
			writeRXCharacteristic(mWriteCharacteristic, merged);
		}
		return true;
	}

	/**
	 * Type 30, item 4, with the on (1) or off (0) value in byte 3. This is called from the type 8
	 * branch or directly by connectforOpenScreen.
	 */
	public boolean sendScreenSetConfig(byte screen) {
		LogUtil.logsync("sendScreenSetConfig");
		Log.d(TAG, "=== sendScreenSetConfig ===");

		byte[] cmd = new byte[4];
		cmd[0] = 0;
		cmd[1] = (byte) 30;
		cmd[2] = 0x04;
		cmd[3] = screen;
		byte[] merged = null;
		if (usenewchar) {
			merged = Utils.mergeFromFac(cmd, 4005, 100);
		}
		String resultHex = Utils.bytesToHexString(merged);
		Log.d(TAG, "sendScreenSetConfig: resultHex " + resultHex);

		if (mWriteCharacteristic != null) {
			Log.d(TAG, "sendScreenSetConfig to watch");
			writeRXCharacteristic(mWriteCharacteristic, merged);
		}
		return true;
	}
	
	/**
	 * Type 30, item 0x0a, with on or off in byte 3. The watch's ack comes back in the 4005 type 30
	 * branch with the same item and its state in byte 3.
	 */
	public boolean sendSeatRemindSetConfig(byte screen) {
		LogUtil.logsync("sendSeatRemindSetConfig screen:" + screen);
		Log.d(TAG, "=== sendSeatRemindSetConfig === screen:" + screen);

		byte[] cmd = new byte[4];
		cmd[0] = 0;
		cmd[1] = (byte) 30;
		cmd[2] = 0x0a;
		cmd[3] = screen;
		byte[] merged = null;
		if (usenewchar) {
			merged = Utils.mergeFromFac(cmd, 4005, 100);
		}
		String resultHex = Utils.bytesToHexString(merged);
		Log.d(TAG, "sendSeatRemindSetConfig: resultHex " + resultHex);

		if (mWriteCharacteristic != null) {
			Log.d(TAG, "sendSeatRemindSetConfig to watch");
			writeRXCharacteristic(mWriteCharacteristic, merged);
		}
		return true;
	}

	/**
	 * Type 30, item 3, with one entry: index, enabled, hour and minute.
	 */
	public boolean sendAlarmSetConfig(byte index, byte enabled, byte hour,
			byte minute) {
		LogUtil.logsync("sendAlarmSetConfig");
		Log.d(TAG, "=== sendAlarmSetConfig ===");

		byte[] cmd = new byte[8];
		cmd[0] = 0;
		cmd[1] = (byte) 30;
		cmd[2] = 0x03;
		cmd[3] = 0x01;
		cmd[4] = (byte) (index & 0xff);
		cmd[5] = (byte) (enabled & 0xff);
		cmd[6] = (byte) (hour & 0xff);
		cmd[7] = (byte) (minute & 0xff);
		 Log.d(TAG, " hour 4:" + cmd[6]+"  minute 5:" + cmd[7]);
		byte[] merged = null;
		if (usenewchar) {
			merged = Utils.mergeFromFac(cmd, 4005, 100);
		}
		String resultHex = Utils.bytesToHexString(merged);
		Log.d(TAG, "sendAlarmRemind: resultHex " + resultHex);

		if (mWriteCharacteristic != null) {
			Log.d(TAG, "sendAlarmRemind to watch");
			writeRXCharacteristic(mWriteCharacteristic, merged);
		}
		return true;
	}

	/**
	 * Type 30, item 1, with the detail value, hour and minute; each int is cut to its low byte, so
	 * hour 25 is sent as 0x19.
	 */
	public boolean sendAlarmRemind(int val, int hour, int minute) {
		Log.d(TAG, "=== sendAlarmRemind ===");
		LogUtil.logsync("sendAlarmRemind");
		byte[] cmd = new byte[6];
		cmd[0] = 0;
		cmd[1] = (byte) 30;
		cmd[2] = 0x01;
		cmd[3] = (byte) (val&0xff);
		cmd[4] = (byte) (hour&0xff);
		cmd[5] = (byte) (minute&0xff);
		 Log.d(TAG, " cmd 4:" + cmd[4]+"  cmd 5:" + cmd[5]);
		byte[] merged = null;
		if (usenewchar) {
			merged = Utils.mergeFromFac(cmd, 4005, 100);
		}
		String resultHex = Utils.bytesToHexString(merged);
		Log.d(TAG, "sendAlarmRemind: resultHex " + resultHex);

		if (mWriteCharacteristic != null) {
			Log.d(TAG, "sendAlarmRemind to watch");
			writeRXCharacteristic(mWriteCharacteristic, merged);
		}
		return true;
	}

	/**
	 * Type 30, item 1, with value 0; connectforAlarm uses it when the detail is 0 on a live link.
	 */
	public boolean sendCloseAlarmRemind() {
		LogUtil.logsync("sendCloseAlarmRemind");
		Log.d(TAG, "=== sendCloseAlarmRemind ===");
		byte[] cmd = new byte[4];
		cmd[0] = 0;
		cmd[1] = (byte) 30;
		cmd[2] = 0x01;
		cmd[3] = 0x00;
		byte[] merged = null;
		if (usenewchar) {
			merged = Utils.mergeFromFac(cmd, 4005, 100);
		}
		String resultHex = Utils.bytesToHexString(merged);
		Log.d(TAG, "sendCloseAlarmRemind: resultHex " + resultHex);
		LogUtil.logsync("sendCloseAlarmRemind: resultHex " + resultHex);
		if (mWriteCharacteristic != null) {
			Log.d(TAG, "sendCloseAlarmRemind to watch");
			writeRXCharacteristic(mWriteCharacteristic, merged);
		}
		return true;
	}

	/**
	 * Type 34, item 3. The watch answers through the 4005 type 34 branch, which loads the alarms
	 * and broadcasts ALARM_READ_OK.
	 */
	public boolean sendReadAlarm() {
		Log.d(TAG, "=== sendReadAlarm ===");
		LogUtil.logsync("sendReadAlarm");
		byte[] cmd = new byte[3];
		cmd[0] = 0;
		cmd[1] = (byte) 34;
		cmd[2] = 0x03;
		byte[] merged = null;
		if (usenewchar) {
			merged = Utils.mergeFromFac(cmd, 4005, 100);
		}
		String resultHex = Utils.bytesToHexString(merged);
		Log.d(TAG, "sendCloseAlarmRemind: resultHex " + resultHex);

		if (mWriteCharacteristic != null) {
			Log.d(TAG, "sendReadAlarm to watch");
			writeRXCharacteristic(mWriteCharacteristic, merged);
		}
		return true;
	}

	/**
	 * Type 35 followed by the given bytes as is; array must not be null.
	 */
	public boolean sendnickname(byte[] array) {
		Log.d(TAG, "=== sendnickname ===");
		LogUtil.logsync("sendnickname");
		byte[] cmd = new byte[array.length + 2];
		cmd[0] = 0;
		cmd[1] = (byte) 35;
		for (int i = 0; i < array.length; i++) {
			cmd[i + 2] = array[i];
		}
		byte[] merged = null;
		if (usenewchar) {
			merged = Utils.mergeFromFac(cmd, 4005, 100);
		}
		String resultHex = Utils.bytesToHexString(merged);
		Log.d(TAG, "sendnickname: resultHex " + resultHex);

		if (mWriteCharacteristic != null) {
			Log.d(TAG, "sendnickname to watch");
			writeRXCharacteristic(mWriteCharacteristic, merged);
		}
		return true;
	}

	/**
	 * Frames the caller's bytes unchanged as command 4005 with sequence 100. The SMS, ring and
	 * ring-cancel helpers build the type 25 bytes themselves.
	 */
	public boolean sendIncomingRemind(byte[] array) {
		Log.d(TAG, "sendIncomingRemind");
		LogUtil.logsync("sendIncomingRemind");
		byte[] cmd = array;
		byte[] merged = null;
		if (usenewchar) {
			merged = Utils.mergeFromFac(cmd, 4005, 100);
		}
		String resultHex = Utils.bytesToHexString(merged);
		Log.d(TAG, "resultHex " + resultHex);
		LogUtil.logsync("resultHex " + resultHex);
		if (mWriteCharacteristic != null) {
			Log.d(TAG, "sendIncomingRemind to watch ");
			LogUtil.logsync("sendIncomingRemind to watch ");
			writeRXCharacteristic(mWriteCharacteristic, merged);
		}
		return true;
	}

	/**
	 * Type 33 with 1 to enter or 0 to leave the watch's traffic screen.
	 */
	private boolean entertrafficui(boolean enter) {
		byte[] cmd = new byte[3];
		cmd[0] = 0;
		cmd[1] = (byte) 33;
		if (enter) {
			cmd[2] = 0x1;
		} else {
			cmd[2] = 0x0;
		}
		byte[] merged = null;
		if (usenewchar) {
			merged = Utils.mergeFromFac(cmd, 4005, 100);
		}
		String resultHex = Utils.bytesToHexString(merged);
		Log.d(TAG, "resultHex " + resultHex);
		LogUtil.logsync("resultHex " + resultHex);
		if (mWriteCharacteristic != null) {
			Log.d(TAG, "entertrafficui to watch ");
			LogUtil.logsync("entertrafficui to watch ");
			writeRXCharacteristic(mWriteCharacteristic, merged);
		}
		return true;
	}

	/**
	 * Type 24 bind request. Weight and height go as big-endian shorts (65 → 00 41, 170 → 00 AA),
	 * then the sex code and 0xFF. The answer arrives in the 4005 type 24 branch.
	 */
	private boolean sendBindRequest() {
		LogUtil.logsync("sendBindRequest");
		byte[] cmd = new byte[8];
		cmd[0] = 0;
		cmd[1] = (byte) 24;
		short weight = (short) User.getWeight(mContext);
		short height = (short) User.getHeight(mContext);
		cmd[2] = (byte) ((weight >> 8) & 0xFF);
		cmd[3] = (byte) ((weight >> 0) & 0xFF);
		cmd[4] = (byte) ((height >> 8) & 0xFF);
		cmd[5] = (byte) ((height >> 0) & 0xFF);
		cmd[6] = (byte) User.sexstrToInt(User.getSex(mContext));
		cmd[7] = (byte) 0xFF;
		byte[] merged = null;
		if (usenewchar) {
			merged = Utils.mergeFromFac(cmd, 4005, 100);
		}
		String resultHex = Utils.bytesToHexString(merged);
		Log.d(TAG, "resultHex " + resultHex);
		LogUtil.logsync("resultHex " + resultHex);
		if (mWriteCharacteristic != null) {
			Log.d(TAG, "sendBindRequest to watch ");
			LogUtil.logsync("sendBindRequest to watch ");
			writeRXCharacteristic(mWriteCharacteristic, merged);
		}
		return true;
	}

	/**
	 * Four-byte acknowledgement: version, the request's type, and the result as a big-endian
	 * short. It is raw with usenewchar and protobuf-wrapped otherwise, and always echoes seq.
	 */
	@SuppressWarnings("unused")
	private boolean sendCMDResponse(byte cmd_version, byte cmd_type,
			short res, int seq) {
		byte[] cmd = { cmd_version, cmd_type, (byte) ((res >> 8) & 0xFF),
				(byte) ((res >> 0) & 0xFF) };
		SendDataToManufacturerSvrResponse respose = Utils
				.buildForFacBuffer(cmd);
		byte[] result = respose.toByteArray();
		byte[] merged;
		if (usenewchar) {
			merged = Utils
					.mergeFromFac(cmd, 20002, seq);
		} else {
			merged = Utils.mergeFromFac(result, 20002,
					seq);
		}
		String resultHex = Utils.bytesToHexString(merged);
		Log.d(TAG, "resultHex " + resultHex);
		LogUtil.logsync("resultHex " + resultHex);
		if (mWriteCharacteristic != null) {
			Log.d(TAG, "write step response to watch ");
			LogUtil.logsync("write step response to watch ");
			writeRXCharacteristic(mWriteCharacteristic, merged);
		}
		return true;
	}

	/**
	 * Type 11 followed by the ASCII text "gsensor", always wrapped as a push message under command
	 * id 30001.
	 */
	@SuppressWarnings("unused")
	private boolean changedebugmode(byte cmd_version, int seq) {
		Log.d(TAG, "---changedebugmode---");
		LogUtil.logsync("---changedebugmode---"
				);
		byte[] cmd = { cmd_version, (byte) 11, 'g',
				's', 'e', 'n', 's', 'o', 'r' };
		ManufacturerSvrSendDataPush respose = Utils.buildForPushBuffer(cmd);
		byte[] merged = Utils.mergeFromFac(respose.toByteArray(),
				30001, seq);
		String resultHex = Utils.bytesToHexString(merged);
		Log.d(TAG, "resultHex " + resultHex);
		LogUtil.logsync("resultHex " + resultHex);
		if (mWriteCharacteristic != null) {
			Log.d(TAG, "write push  to watch ");
			LogUtil.logsync("write push  to watch ");
			writeRXCharacteristic(mWriteCharacteristic, merged);
		}
		return true;
	}

	/**
	 * Asks the watch for its time (type 20) as a push message; the answer is shown by the type 20
	 * branch.
	 */
	@SuppressWarnings("unused")
	private boolean readtime(byte cmd_version, int seq) {
		Log.d(TAG, "---readtime---");
		LogUtil.logsync("---readtime---"
				);
		byte[] cmd = { cmd_version, (byte) 20, 0x00 };
		ManufacturerSvrSendDataPush respose = Utils.buildForPushBuffer(cmd);
		byte[] merged = Utils.mergeFromFac(respose.toByteArray(),
				30001, seq);
		String resultHex = Utils.bytesToHexString(merged);
		Log.d(TAG, "resultHex " + resultHex);
		LogUtil.logsync("resultHex " + resultHex);
		if (mWriteCharacteristic != null) {
			Log.d(TAG, "write push  to watch ");
			LogUtil.logsync("write push  to watch ");
			writeRXCharacteristic(mWriteCharacteristic, merged);
		}
		return true;
	}

	/**
	 * Type 14 push: on/off, LED index and color. The blink chain in the Handler calls it with
	 * sequence 5000.
	 */
	@SuppressWarnings("unused")
	private boolean controlWatchLight(byte cmd_version, int seq,
			byte onoff, byte index, byte color) {
		Log.d(TAG, "---controlWatchLight---");
		LogUtil.logsync("---controlWatchLight---"
				);
		byte[] cmd = { cmd_version, (byte) 14, onoff,
				index, color };
		ManufacturerSvrSendDataPush respose = Utils.buildForPushBuffer(cmd);
		byte[] merged = Utils.mergeFromFac(respose.toByteArray(),
				30001, seq);
		String resultHex = Utils.bytesToHexString(merged);
		Log.d(TAG, "resultHex " + resultHex);
		LogUtil.logsync("resultHex " + resultHex);
		if (mWriteCharacteristic != null) {
			Log.d(TAG, "write push  to watch ");
			LogUtil.logsync("write push  to watch ");
			writeRXCharacteristic(mWriteCharacteristic, merged);
		}
		return true;
	}

	/**
	 * Registering with a broadcast permission means only senders holding it reach the receiver. A
	 * null scheduler runs onReceive on the main thread. Each call registers again; the constructor
	 * calls it once.
	 */
	public void init() {
		LogUtil.logsync("==== BluetoothLeManager init ===="
				);
		initialize();
		mContext.getApplicationContext().registerReceiver(mLocalReceiver,
				makeLocalIntentFilter(), Manifest.permission.BROADCAST, null);
	}

	/**
	 * SMS reminder: type 25 with byte 3.
	 */
	private boolean sendsms() {
		LogUtil.logsync("sendsms");
		byte[] cmd = new byte[3];
		cmd[0] = 0;
		cmd[1] = (byte) 25;
		cmd[2] = 0x3;
		sendIncomingRemind(cmd);
		return true;
	}

	/**
	 * Cancels the ring reminder: type 25 with byte 4.
	 */
	private boolean closePhoneRing() {
		LogUtil.logsync("closePhoneRing");
		byte[] cmd = new byte[3];
		cmd[0] = 0;
		cmd[1] = (byte) 25;
		cmd[2] = 0x4;
		sendIncomingRemind(cmd);
		return true;
	}

	/**
	 * Ring reminder: type 25 with byte 2. A non-empty String in mExtra is appended in the platform
	 * default charset, so "123" adds 31 32 33.
	 */
	private boolean sendPhoneRing() {
		LogUtil.logsync("sendPhoneRing");
		String extra = (String) mExtra;
		if (extra == null || extra.isEmpty()) {
			byte[] cmd = new byte[3];
			cmd[0] = 0;
			cmd[1] = (byte) 25;
			cmd[2] = 0x2;
			sendIncomingRemind(cmd);
		} else {
			byte[] extraBytes = extra.getBytes();
			byte[] cmd = new byte[3 + extraBytes.length];
			cmd[0] = 0;
			cmd[1] = (byte) 25;
			cmd[2] = 0x2;
			int len = extraBytes.length;
			for (int i = 0; i < len; i++) {
				cmd[i + 3] = extraBytes[i];
			}
			sendIncomingRemind(cmd);
		}

		return true;
	}

	/**
	 * Reloads the bound address, so it must be stored first. Disconnected: scan and send
	 * sendAlarmRemind from the type 8 branch. Connected and idle: send now, with detail 0 meaning
	 * sendCloseAlarmRemind. Busy: return false without sending.
	 */
	public boolean connectforAlarm(int detail, int hour, int minute) {

		mBluetoothDeviceAddress = User.getBindMac(mContext);
		mBluetoothDeviceAddress = Utils.addmao(mBluetoothDeviceAddress);

		mHour = hour;
		mMinute = minute;
		Log.d(TAG, "mBluetoothDeviceAddress:" + mBluetoothDeviceAddress);
		connect_reason = CONNECTREASON_ALARM;
		mExtra = null;
		alarmdetail = detail;
		if (mConnectionState == STATE_DISCONNECTED) {
			handler.sendEmptyMessage(BLUETOOTHLESEVICE_START_SCAN);
		} else {
			if (mCommandFinished == false) {
				Log.d(TAG, "mCommandFinished:" + mCommandFinished);
				return false;
			} else {
				if (detail == 0) {
					sendCloseAlarmRemind();
				} else {
					sendAlarmRemind(detail, hour, minute);
				}
			}
		}
		return true;
	}

	boolean mOpenScreen;
	boolean mOpenSeatRemind;
	/**
	 * Stores the choice for the type 8 branch when disconnected; on an idle live link it sends at
	 * once and tells the UI. It returns false only when a command is running.
	 */
	public boolean connectforOpenScreen(boolean openscreen) {
		
		mOpenScreen = openscreen;
		Log.d(TAG, "mBluetoothDeviceAddress:" + mBluetoothDeviceAddress);
		connect_reason = CONNECTREASON_OPEN_SCREEN_SET_CONFIG;
		mExtra = null;
		if (mConnectionState == STATE_DISCONNECTED) {
			handler.sendEmptyMessage(BLUETOOTHLESEVICE_START_SCAN);
		} else {
			if (mCommandFinished == false) {
				Log.d(TAG, "mCommandFinished:" + mCommandFinished);
				return false;
			} else {
				if (openscreen == true) {
					sendScreenSetConfig((byte) 0x01);
					Intent bind_wait = new Intent(
							"com.fendaza.watchassistant.OPEN_SCREEN_INTENT");
					mContext.sendBroadcast(bind_wait);
				} else {
					sendScreenSetConfig((byte) 0x00);
					Intent bind_wait = new Intent(
							"com.fendaza.watchassistant.CLOSE_SCREEN_INTENT");
					mContext.sendBroadcast(bind_wait);
				}
			}
		}

		return true;
	}
	
	
	
	/**
	 * Same flow as connectforOpenScreen, for the seat reminder setting.
	 */
	public boolean connectforOpenSeatRemind(boolean openseatremind) {
		
		mOpenSeatRemind = openseatremind;
		Log.d(TAG, "mBluetoothDeviceAddress:" + mBluetoothDeviceAddress);
		connect_reason = CONNECTREASON_OPEN_SEAT_REMIND;
		mExtra = null;
		if (mConnectionState == STATE_DISCONNECTED) {
			handler.sendEmptyMessage(BLUETOOTHLESEVICE_START_SCAN);
		} else {
			if (mCommandFinished == false) {
				Log.d(TAG, "mCommandFinished:" + mCommandFinished);
				return false;
			} else {
				if (openseatremind == true) {
					sendSeatRemindSetConfig((byte) 0x01);
					Intent bind_wait = new Intent(
							"com.fendaza.watchassistant.OPEN_SEAT_REMIND_INTENT");
					mContext.sendBroadcast(bind_wait);
				} else {
					sendSeatRemindSetConfig((byte) 0x00);
					Intent bind_wait = new Intent(
							"com.fendaza.watchassistant.CLOSE_SEAT_REMIND_INTENT");
					mContext.sendBroadcast(bind_wait);
				}
			}
		}

		return true;
	}

	byte mAlarmIndex;
	byte mAlarmEnabled;
	byte mAlarmHour;
	byte mAlarmMinute;
	/**
	 * Stores the alarm values and reason and starts a scan when disconnected. On a live link it
	 * sends nothing, returning false only when busy.
	 */
	public boolean connectforAlarmConfig(byte index, byte enabled, byte hour,
			byte minute) {
		mAlarmIndex = index;
		mAlarmEnabled = enabled;
		mAlarmHour = hour;
		mAlarmMinute = minute;
		connect_reason = CONNECTREASON_ALARM_SET_CONFIG;
		mExtra = null;
		if (mConnectionState == STATE_DISCONNECTED) {
			handler.sendEmptyMessage(BLUETOOTHLESEVICE_START_SCAN);
		} else {
			if (mCommandFinished == false) {
				Log.d(TAG, "mCommandFinished:" + mCommandFinished);
				return false;

			}
		}

		return true;
	}

	/**
	 * Refuses while scanning or connecting. While connecting, a ring cancellation clears a pending
	 * ring reason so the ring is not sent after connect. When disconnected, it reuses a
	 * system-connected GATT device whose address matches exactly, or else scans. When connected
	 * and idle, it sends the command for the reason at once.
	 */
	public boolean connectWithReason(int reason, Object extra) {
		Log.d(TAG, " ==== connectWithReason ====");
		LogUtil.logsync(" ==== connectWithReason ====");
		if (mScaning) {
			LogUtil.logsync("lemanager:in scanning state, not change command, just busy");
			Log.d(TAG, " in scanning state, not change command, just busy");
			return false;
		} else if (mConnectionState == STATE_CONNECTING) {
			LogUtil.logsync("lemanager:in STATE_CONNECTING state, not change command, just busy");
			Log.d(TAG, " in STATE_CONNECTING state, not change command, just busy");
			if ((CONNECTREASON_TELEPHONE_CLOSE == reason)
					&& (CONNECTREASON_TELEPHONE_RING == connect_reason)) {
				connect_reason = CONNECTREASON_UNKOWN;
			}
			return false;
		} else {
			connect_reason = reason;
			mExtra = extra;
			if (mConnectionState == STATE_DISCONNECTED) {
				boolean finded = false;
				if (mBluetoothAdapter != null) {
					List<BluetoothDevice> list = mBluetoothManager
							.getConnectedDevices(BluetoothProfile.GATT);
					if (list != null) {
						LogUtil.logsync("lemanager:connected device not null,"
								+ list.size());
						Log.d(TAG, "connected device not null," + list.size());
						for (int i = 0; i < list.size(); i++) {
							BluetoothDevice dd = list.get(i);
							Log.d(TAG, "device:" + dd.getAddress());
							LogUtil.logsync("lemanager:device:" + dd.getAddress());
							if (dd.getAddress().equals(mBluetoothDeviceAddress)) {
								mBluetoothGatt = dd.connectGatt(mContext,
										false, mGattCallback);
								if (mBluetoothGatt != null) {
									LogUtil.logsync("lemanager:gatt:"
											+ mBluetoothGatt);
									Log.d(TAG, "gatt:" + mBluetoothGatt);
									finded = true;
									mConnectionState = STATE_CONNECTING;
									break;
								}
							}
						}
					} else {
						LogUtil.logsync("lemanager:connected device null");
						Log.d(TAG, "connected device null");
					}
				}
				if (!finded) {
					LogUtil.logsync("lemanager:no finded device, just scan");
					Log.d(TAG, "no finded device, just scan");
					handler.sendEmptyMessage(BLUETOOTHLESEVICE_START_SCAN);
				}
			} else {
				if (mCommandFinished == false) {
					LogUtil.logsync("lemanager:mCommandFinished:"
							+ mCommandFinished);
					Log.d(TAG, "mCommandFinished:" + mCommandFinished);
					return false;
				} else {
					LogUtil.logsync("lemanager:just sync:"
							);
					Log.d(TAG, " just sync");
					switch (connect_reason) {
					case CONNECTREASON_SYNC:
						// On a live link, sync is started by turning on indication again, which
						// makes the watch start the auth exchange.
						mCommandFinished = false;
						setCharacteristicNotification(mNotifyCharacteristic,
								true);
						break;
					case CONNECTREASON_TELEPHONE_RING:
						sendPhoneRing();
						break;
					case CONNECTREASON_READ_ALARM:
						sendReadAlarm();
						break;
					case CONNECTREASON_TELEPHONE_CLOSE:
						closePhoneRing();
						break;
					case CONNECTREASON_SMS:
						sendsms();
						break;
					case CONNECTREASON_QQ:
						sendqqRemind();
						break;
					case CONNECTREASON_BIND:
						sendBindRequest();
						Intent bind_wait = new Intent(
								"com.fendaza.watchassistant.BIND_WAIT_INTENT");
						mContext.sendBroadcast(bind_wait);
						break;
					case CONNECTREASON_WEIXIN:
						sendWeixinRemind();
						break;
					case CONNECTREASON_TRAFFIC: {
						entertrafficui(true);
						Intent intent = new Intent("card_connect");
						mContext.sendBroadcast(intent);

					}
						break;
					case CONNECTREASON_SET_PIC:
						mDIYBitmap = (Bitmap) extra;
						beginsendpic(mDIYBitmap);
						break;
					case CONNECTREASON_CLEAR_PIC:
						beginclearpic();
						break;
					default:
						break;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Routed through the Handler so that mCommandFinished and the exit command run on the same
	 * thread as the other connection steps.
	 */
	public void exittrafficui() {
		handler.sendEmptyMessage(BLUETOOTHLESEVICE_NOTIFY_DEVICE);
	}


	/**
	 * A nonzero offset sends 48 bytes from mGlobalpic. Offset 0 loads didi.png from the external
	 * storage root, converts it and sends its first 48 bytes. It returns true even when that file
	 * is missing and nothing is sent.
	 */
	public boolean sendpic(int offset) {
		byte[] cmd = new byte[6 + 48];
		cmd[0] = 0;
		cmd[1] = (byte) 37;
		cmd[2] = (byte) ((offset >> 24) & 0xFF);
		cmd[3] = (byte) ((offset >> 16) & 0xFF);
		cmd[4] = (byte) ((offset >> 8) & 0xFF);
		cmd[5] = (byte) ((offset >> 0) & 0xFF);
		Log.d(TAG, "globalpic, offset:" + offset);
		if (offset != 0){
			for (int i = 0; i < 48; i++) {
				cmd[6 + i] = mGlobalpic[offset + i];

			}
			byte[] merged = Utils
					.mergeFromFac(cmd, 4005, 100);
			writeRXCharacteristic(mWriteCharacteristic, merged);
			return true;
		}
		
		String path = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/didi.png";
		File destDir = new File(path);
		if (destDir.exists()) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = false;
			Bitmap bmp = BitmapFactory.decodeFile(path, opts);

			mGlobalpic = bitmapToWatchBytes(bmp);
			Log.d(TAG, "globalpic, len:" + mGlobalpic.length);
			for (int i = 0; i < 48; i++) {
				cmd[6 + i] = mGlobalpic[offset + i];
			}
			byte[] merged = Utils
					.mergeFromFac(cmd, 4005, 100);
			writeRXCharacteristic(mWriteCharacteristic, merged);
			return true;
		} else
			return true;
	}
	
	/**
	 * Both branches send 48 bytes from globalpic at offset, framed as command 4005, type 37, with
	 * a 4-byte big-endian offset. Offset plus 48 must stay within the array, so offsets run 0 to
	 * 336 for 384 bytes.
	 */
	public boolean sendPicChunk(int offset,byte[] globalpic) {
		byte[] cmd = new byte[6 + 48];
		cmd[0] = 0;
		cmd[1] = (byte) 37;
		cmd[2] = (byte) ((offset >> 24) & 0xFF);
		cmd[3] = (byte) ((offset >> 16) & 0xFF);
		cmd[4] = (byte) ((offset >> 8) & 0xFF);
		cmd[5] = (byte) ((offset >> 0) & 0xFF);
		Log.d(TAG, "globalpic, offset:" + offset);
		if (offset == 0){
			Log.d(TAG, "globalpic, len:" + globalpic.length);
			for (int i = 0; i < 48; i++) {
				cmd[6 + i] = globalpic[offset + i];
			}
			byte[] merged = Utils
					.mergeFromFac(cmd, 4005, 100);
			writeRXCharacteristic(mWriteCharacteristic, merged);
			return true;
		}else{
			for (int i = 0; i < 48; i++) {
				cmd[6 + i] = globalpic[offset + i];
	
			}
			byte[] merged = Utils
					.mergeFromFac(cmd, 4005, 100);
			writeRXCharacteristic(mWriteCharacteristic, merged);
			return true;
		}
		
		
	}

	/**
	 * Packs the top-left 64×48 pixels into 384 bytes. The bitmap must be at least that size. Each
	 * byte covers one column of an 8-row band, lowest bit for the top row, stored at band × 64 +
	 * column. A pixel counts as dark when its luma (0.299R + 0.587G + 0.114B) is below 250, so
	 * gray 240 sets a bit and white does not.
	 */
	byte[] bitmapToWatchBytes(Bitmap bmp) {
		byte[] itembuf = new byte[384];
		int pixels[] = new int[48 * 64];
		bmp.getPixels(pixels, 0, 64, 0, 0, 64, 48);
		int r, g, b;
		int gray;
		for (int i = 0; i < 48; i += 8) {
			for (int j = 0; j < 64; j++) {
				byte lastbyte = 0;
				r = (pixels[i * 64 + j] & 0xff0000) >> 16;
				g = (pixels[i * 64 + j] & 0x00ff00) >> 8;
				b = pixels[i * 64 + j] & 0x0000ff;
				gray = (r * 299 + g * 587 + b * 114) / 1000;
				if (gray < 250) {
					lastbyte |= 1;
				}
				if (i + 1 < 48) {
					r = (pixels[(i + 1) * 64 + j] & 0xff0000) >> 16;
					g = (pixels[(i + 1) * 64 + j] & 0x00ff00) >> 8;
					b = pixels[(i + 1) * 64 + j] & 0x0000ff;
					gray = (r * 299 + g * 587 + b * 114) / 1000;
					if (gray < 250) {
						lastbyte |= 2;
					}
				}
				if (i + 2 < 48) {
					r = (pixels[(i + 2) * 64 + j] & 0xff0000) >> 16;
					g = (pixels[(i + 2) * 64 + j] & 0x00ff00) >> 8;
					b = pixels[(i + 2) * 64 + j] & 0x0000ff;
					gray = (r * 299 + g * 587 + b * 114) / 1000;
					if (gray < 250) {
						lastbyte |= 4;
					}
				}
				if (i + 3 < 48) {
					r = (pixels[(i + 3) * 64 + j] & 0xff0000) >> 16;
					g = (pixels[(i + 3) * 64 + j] & 0x00ff00) >> 8;
					b = pixels[(i + 3) * 64 + j] & 0x0000ff;
					gray = (r * 299 + g * 587 + b * 114) / 1000;
					if (gray < 250) {
						lastbyte |= 8;
					}
				}
				if (i + 4 < 48) {
					r = (pixels[(i + 4) * 64 + j] & 0xff0000) >> 16;
					g = (pixels[(i + 4) * 64 + j] & 0x00ff00) >> 8;
					b = pixels[(i + 4) * 64 + j] & 0x0000ff;
					gray = (r * 299 + g * 587 + b * 114) / 1000;
					if (gray < 250) {
						lastbyte |= 0x10;
					}
				}
				if (i + 5 < 48) {
					r = (pixels[(i + 5) * 64 + j] & 0xff0000) >> 16;
					g = (pixels[(i + 5) * 64 + j] & 0x00ff00) >> 8;
					b = pixels[(i + 5) * 64 + j] & 0x0000ff;
					gray = (r * 299 + g * 587 + b * 114) / 1000;
					if (gray < 250) {
						lastbyte |= 0x20;
					}
				}
				if (i + 6 < 48) {
					r = (pixels[(i + 6) * 64 + j] & 0xff0000) >> 16;
					g = (pixels[(i + 6) * 64 + j] & 0x00ff00) >> 8;
					b = pixels[(i + 6) * 64 + j] & 0x0000ff;
					gray = (r * 299 + g * 587 + b * 114) / 1000;
					if (gray < 250) {
						lastbyte |= 0x40;
					}
				}
				if (i + 7 < 48) {
					r = (pixels[(i + 7) * 64 + j] & 0xff0000) >> 16;
					g = (pixels[(i + 7) * 64 + j] & 0x00ff00) >> 8;
					b = pixels[(i + 7) * 64 + j] & 0x0000ff;
					gray = (r * 299 + g * 587 + b * 114) / 1000;
					if (gray < 250) {
						lastbyte |= 0x80;
					}
				}
				itembuf[i / 8 * 64 + j] = lastbyte;
			}
		}
		return itembuf;
	}
	/**
	 * Offset of the next picture chunk: 0 when the watch opens the area, then 48 more after each
	 * chunk sent until it reaches 384.
	 */
	private int mPicOffset = 0;
	/**
	 * Display bytes from the last beginsendpic or sendpic call; the type 36 and type 37 branches
	 * send chunks from it.
	 */
	private byte[] mGlobalpic = null;
}

/*
 * Runs a ten-second Bluetooth LE scan and keeps one DeviceInfo per address in mLeDevices, which
 * the list adapter reads directly. mScanning gates the scan callback, the rescan button and
 * onDestroy. When a scan stops with results, a serial lookup runs and the list is refreshed.
 * Tapping a row stops the scan, keeps the mac and model, and shows a blocking dialog. mHandler
 * then moves the bind on by message code: it starts BindThread or ends with a toast.
 */
package com.fendaza.watchassistant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fendaza.myview.TranslucentBarsMethod;
import com.fendaza.until.DeviceInfo;
import com.fendaza.until.Utils;
import com.fendaza.watchassistant.task.IsBindThread;

import java.util.ArrayList;

/**
 * Adds a watch: scans for Bluetooth LE devices, lists them with the serial the server knows for
 * each (GetDeviceSerialTask2), and binds the one tapped. The bind first asks whether another user
 * holds the watch (IsBindThread), then binds it to this user (BindThread, which stores the
 * device and the bound mac). On success the Bluetooth link is pointed at the new watch and the
 * screen returns RESULT_OK.
 */
@SuppressLint("HandlerLeak")
public class DeviceScanActivity extends Activity {
	private static final String TAG = "DeviceScanActivity";

	/**
	 * Posted SCAN_PERIOD (10 s) after each start. stopScan and onDestroy remove it, so a stale
	 * message cannot end a later scan.
	 */
	private static final int STOP_SCAN = 1;
	private static final long SCAN_PERIOD = 10000;

	private Context mContext;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * True only between startScan and stopScan; scan results that arrive while it is false are
	 * dropped.
	 */
	private boolean mScanning = false;
	/**
	 * Shared by the scan callback, the adapter and item clicks. It is only touched on the UI
	 * thread, because onLeScan posts its work through runOnUiThread.
	 */
	private ArrayList<DeviceInfo> mLeDevices = new ArrayList<DeviceInfo>();
	private DeviceScanAdapter adapter;
	private TextView scan_state;
	private ProgressDialog mProgressDialog = null;
	/** Mac of the watch being bound, without colons as the server and User keep it. */
	private String mBindMac;
	private String mBindModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_scan);
		mContext = this;
		LinearLayout device_scan_ll = (LinearLayout) findViewById(R.id.device_scan_ll);
		TranslucentBarsMethod.initSystemBar(this, device_scan_ll, R.color.titlebgcolor);

		ImageView reback = (ImageView) findViewById(R.id.device_scan_reback);
		reback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView rescan = (TextView) findViewById(R.id.device_scan_again);
		rescan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mScanning) {
					startScan();
				}
			}
		});
		scan_state = (TextView) findViewById(R.id.device_scan_state);

		ListView list = (ListView) findViewById(R.id.device_scan_list);
		adapter = new DeviceScanAdapter();
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				bindDevice(mLeDevices.get(position));
			}
		});

		// getSystemService can return null, which leaves mBluetoothAdapter null. startScan then
		// only shows the not-open message.
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager != null) {
			mBluetoothAdapter = bluetoothManager.getAdapter();
		}
		startScan();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHandler.removeMessages(STOP_SCAN);
		if (mScanning) {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			mScanning = false;
		}
	}

	private void startScan() {
		// Nothing restarts the scan automatically after Bluetooth is switched on; only the rescan
		// button calls startScan again.
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			scan_state.setText(R.string.bluetooth_not_open);
			return;
		}
		// Clearing first makes each scan list only the devices heard during it.
		mLeDevices.clear();
		adapter.notifyDataSetChanged();
		scan_state.setText(R.string.device_scan_scanning);
		mScanning = true;
		mBluetoothAdapter.startLeScan(mLeScanCallback);
		mHandler.sendEmptyMessageDelayed(STOP_SCAN, SCAN_PERIOD);
	}

	private void stopScan() {
		mHandler.removeMessages(STOP_SCAN);
		// Returns early when the scan already ended, e.g. a tap after the timer fired, so the
		// serial task starts once per scan.
		if (!mScanning) {
			return;
		}
		mScanning = false;
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
		if (mLeDevices.isEmpty()) {
			scan_state.setText(R.string.device_scan_none);
			return;
		}
		scan_state.setText(R.string.device_scan_select);
		// The task fills devicesn of the same DeviceInfo rows; it gets its own list so a new scan
		// can clear this one meanwhile.
		new GetDeviceSerialTask2(mContext, new ArrayList<DeviceInfo>(mLeDevices)) {
			@Override
			protected void onPostExecute(ArrayList<DeviceInfo> result) {
				super.onPostExecute(result);
				// Runs after the lookup. If a new scan has cleared mLeDevices meanwhile, the
				// updated rows are no longer in the list.
				adapter.notifyDataSetChanged();
			}
		}.execute();
	}

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Results posted just before stopScan can run after it; this check drops them.
					if (!mScanning) {
						return;
					}
					// Addresses are compared ignoring case. A repeat only updates rssi and does
					// not refresh the list.
					for (int i = 0; i < mLeDevices.size(); i++) {
						if (mLeDevices.get(i).device.getAddress().equalsIgnoreCase(device.getAddress())) {
							mLeDevices.get(i).rssi = rssi;
							return;
						}
					}
					DeviceInfo info = new DeviceInfo();
					info.device = device;
					info.rssi = rssi;
					// The advertised name is the model (e.g. "KW9"), used when the server does not know it.
					info.devicespec = device.getName();
					mLeDevices.add(info);
					adapter.notifyDataSetChanged();
				}
			});
		}
	};

	private void bindDevice(DeviceInfo info) {
		stopScan();
		mBindMac = Utils.removemao(info.device.getAddress());
		// mBindMac and mBindModel are kept in fields because the handler needs them after
		// IsBindThread replies, and again for BindThread.
		mBindModel = info.devicespec;
		Log.d(TAG, "bind mac " + mBindMac + " model " + mBindModel);
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage(getString(R.string.device_binding));
		// Only outside touches are blocked. The back key can still cancel the dialog while the
		// threads keep running.
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.show();
		new IsBindThread(mHandler, mBindMac).start();
	}

	/**
	 * Clears the field, so a later call after a reply does nothing.
	 */
	private void dismissDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case STOP_SCAN:
				stopScan();
				break;
			// The bind goes on when the watch is free or already held by this user's own id. E.g.
			// arg1=1 with obj equal to User.getBindFFUserId still starts BindThread; only another
			// holder stops here.
			case 152:
				// arg1 is nonzero when the watch is bound; obj is then the holder's user id.
				long userid = (Long) msg.obj;
				long ffuserid = User.getBindFFUserId(mContext);
				if (msg.arg1 != 0 && userid != ffuserid) {
					dismissDialog();
					Toast.makeText(mContext, R.string.device_bind_by_other, Toast.LENGTH_SHORT).show();
				} else {
					new BindThread(mContext, mHandler, ffuserid, mBindMac, mBindModel).start();
				}
				break;
			case 132:
				dismissDialog();
				Toast.makeText(mContext, R.string.device_bind_success, Toast.LENGTH_SHORT).show();
				// Receivers of this action get the colon-free mac in extra "mac".
				Intent intent = new Intent("com.fendaza.watchassistant.CHANGE_DEVICE_INTENT");
				intent.putExtra("mac", mBindMac);
				sendBroadcast(intent);
				setResult(RESULT_OK);
				finish();
				break;
			// These codes all end with the same failure toast and leave the screen open for
			// another tap.
			case 133:
			case 134:
			case 135:
			case 153:
				dismissDialog();
				Toast.makeText(mContext, R.string.device_bind_failed, Toast.LENGTH_SHORT).show();
				break;
			// Both codes show the network error toast and allow another tap.
			case 103:
			case 125:
				dismissDialog();
				Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Rows come straight from mLeDevices, and getItemId is the position, so ids refer to other
	 * devices after a rescan.
	 */
	private class DeviceScanAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mLeDevices.size();
		}

		@Override
		public Object getItem(int position) {
			return mLeDevices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.device_scan_item, parent, false);
			}
			DeviceInfo info = mLeDevices.get(position);
			TextView name = (TextView) convertView.findViewById(R.id.device_scan_name);
			TextView mac = (TextView) convertView.findViewById(R.id.device_scan_mac);
			TextView serial = (TextView) convertView.findViewById(R.id.device_scan_serial);
			// Shows a generic label when the device advertised no name. The serial stays empty
			// until the lookup fills devicesn.
			name.setText(info.devicespec != null ? info.devicespec : getString(R.string.fastfox_devices));
			mac.setText(info.device.getAddress());
			serial.setText(info.devicesn != null ? info.devicesn : "");
			return convertView;
		}
	}
}

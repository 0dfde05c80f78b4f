package com.fendaza.watchassistant;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound service face of the watch link for HomeNewActivity, HomeNew2Activity and PhoneService.
 * The link itself is BluetoothLeManager's; every call is passed on to it, so there is one BLE
 * connection however the callers reach it.
 */
public class BluetoothLeService extends Service {

	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private BluetoothLeManager manager() {
		return BluetoothLeManager.getInstance(getApplicationContext());
	}

	public boolean initialize() {
		return manager().initialize();
	}

	/**
	 * Syncs with the watch. The address is the bound one, which the manager already targets (it
	 * follows LOGIN_IN_INTENT and CHANGE_DEVICE_INTENT), and it scans by itself when needed.
	 */
	public void connectWithScan(String address, boolean justDoneScan) {
		manager().connectWithReason(BluetoothLeManager.CONNECTREASON_SYNC, "");
	}

	/**
	 * Connects for the pending phone event: a call ringing, an SMS or a call ended; with none of
	 * them, a sync. The number is not known here, so a ring goes without it.
	 */
	public void connectWithFlag(String address, boolean sync, boolean sms, boolean phone, boolean hook) {
		int reason = BluetoothLeManager.CONNECTREASON_SYNC;
		if (phone) {
			reason = BluetoothLeManager.CONNECTREASON_TELEPHONE_RING;
		} else if (sms) {
			reason = BluetoothLeManager.CONNECTREASON_SMS;
		} else if (hook) {
			reason = BluetoothLeManager.CONNECTREASON_TELEPHONE_CLOSE;
		}
		manager().connectWithReason(reason, "");
	}

	public boolean isUpdateRom() {
		return manager().isUpdateRom();
	}

	public void disconnect() {
		manager().disconnect();
	}

	public boolean sendIncomingRemind(byte[] array) {
		return manager().sendIncomingRemind(array);
	}
}

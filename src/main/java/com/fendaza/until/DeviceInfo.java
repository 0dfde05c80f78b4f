/*
 * Plain data holder for one found Bluetooth device, its signal strength and descriptive fields.
 */
package com.fendaza.until;

import android.bluetooth.BluetoothDevice;

public class DeviceInfo {
	public String devicesn;
	public BluetoothDevice device;
	public Boolean devicetype;
	public int rssi;
	public String devicespec;
}

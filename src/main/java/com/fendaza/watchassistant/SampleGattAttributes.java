package com.fendaza.watchassistant;

/**
 * GATT UUID strings looked up by BluetoothLeManager and ConnectionManager.
 */
public class SampleGattAttributes {
	/** Client characteristic configuration descriptor, the same literal BluetoothLeManager writes. */
	public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
	/** Standard heart rate measurement characteristic; only compared against. */
	public static String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
}

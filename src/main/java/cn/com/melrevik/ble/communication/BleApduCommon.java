/*
 * Holds the intent action and extra key used for debug broadcasts, and the UUIDs of the GATT
 * service, the data characteristic the handler writes and listens on, and that characteristic's
 * configuration descriptor.
 */
package cn.com.melrevik.ble.communication;

import java.util.UUID;

/**
 * BLE通信的辅助类
 *
 */
public class BleApduCommon {

	// 用于广播的数据键值
	public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
	// 用于广播的辅助信息
	public final static String ACTION_DATA_DEBUG = "com.example.bluetooth.le.ACTION_DATA_DEBUG";

	/**
	 * 通信协议数据传输特征值UUID
	 */
	private static final String STR_UUID_FFF6 = "0000fff6-0000-1000-8000-00805f9b34fb";
	/**
	 * 通信协议数据传输服务UUID
	 */
	private static final String STR_UUID_SERIVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
	
	/**
	 * 特征值描述 -客户端特征值描述  用于使能
	 */
	private static final String STR_UUID_DESCRIPTION_CONFIG_ENABLE = "00002902-0000-1000-8000-00805f9b34fb";

	public static final UUID UUID_DATA_TRANSFER = UUID.fromString(STR_UUID_FFF6);
	/**
	 * 0x2902 is the standard Client Characteristic Configuration descriptor, written to switch on
	 * notifications.
	 */
	public static final UUID UUID_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID.fromString(STR_UUID_DESCRIPTION_CONFIG_ENABLE);
	public static final UUID UUID_SERVICE_DATA_TRANSFER = UUID.fromString(STR_UUID_SERIVICE);

}

/*
 * Holds one device row as DeviceFacade reads it from the device provider.
 */
package com.fendaza.watchassistant;

public class Device {

	public String deviceType;
	
	long id;
	String deviceId;
	String mac;
	String ver;
	String deviceGroup;
	int battery;
	long create_time;
}

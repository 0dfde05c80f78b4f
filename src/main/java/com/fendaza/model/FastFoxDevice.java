/*
 * Holds one bound device as a LitePal row: its ids, type, mac, ver, group, battery level and two
 * timestamps. It has only getters and setters, with no checks.
 */
package com.fendaza.model;

import org.litepal.crud.DataSupport;

/**
 * A bound band/watch, stored with LitePal. mac is kept without colons.
 */
public class FastFoxDevice extends DataSupport {
	/**
	 * Has no setter and reads 0 on a new object until LitePal saves the row and assigns the key.
	 */
	private long id;
	private String deviceId;
	private String deviceType;
	private String mac;
	private String ver;
	private String deviceGroup;
	/**
	 * Holds the int it is given, with no range check.
	 */
	private int battery;
	/**
	 * create_time can only be written here, while syncTime has both a getter and a setter. Both
	 * are plain longs with no unit fixed by this class.
	 */
	private long create_time;
	private long syncTime;

	public long getId() {
		return id;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public String getDeviceType() {
		return deviceType;
	}
	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}
	public String getMac() {
		return mac;
	}
	public void setMac(String mac) {
		this.mac = mac;
	}
	public String getVer() {
		return ver;
	}
	public void setVer(String ver) {
		this.ver = ver;
	}
	public void setDeviceGroup(String deviceGroup) {
		this.deviceGroup = deviceGroup;
	}
	public int getBattery() {
		return battery;
	}
	public void setBattery(int battery) {
		this.battery = battery;
	}
	public void setCreate_time(long create_time) {
		this.create_time = create_time;
	}
	public long getSyncTime() {
		return syncTime;
	}
	public void setSyncTime(long syncTime) {
		this.syncTime = syncTime;
	}
}

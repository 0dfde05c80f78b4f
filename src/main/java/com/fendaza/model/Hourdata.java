/*
 * Holds the step count of one hour of one day as a LitePal row, tied to a user and a device mac.
 */
package com.fendaza.model;

import org.litepal.crud.DataSupport;

/**
 * Steps of one hour of a day, stored with LitePal.
 */
public class Hourdata extends DataSupport {
	/**
	 * Has no setter and reads 0 until LitePal saves the row.
	 */
	private long id;
	/**
	 * ffuser_id and devices_mac can only be set in this class, never read back.
	 */
	private long ffuser_id;
	private String devices_mac;
	//日期 (local midnight)
	private long daydate;
	//0..23
	private int hour;
	private int steps;

	public long getId() {
		return id;
	}
	public void setFfuser_id(long ffuser_id) {
		this.ffuser_id = ffuser_id;
	}
	public void setDevices_mac(String devices_mac) {
		this.devices_mac = devices_mac;
	}
	public long getDaydate() {
		return daydate;
	}
	public void setDaydate(long daydate) {
		this.daydate = daydate;
	}
	public int getHour() {
		return hour;
	}
	public void setHour(int hour) {
		this.hour = hour;
	}
	public int getSteps() {
		return steps;
	}
	public void setSteps(int steps) {
		this.steps = steps;
	}
}

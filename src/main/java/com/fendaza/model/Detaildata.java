/*
 * Holds one walk or run segment of a day as a LitePal row, with its user, device, day, start and
 * end times and its measured totals. It has only getters and setters, and no value is checked, so
 * a segment stores whatever the caller computed.
 */
package com.fendaza.model;

import org.litepal.crud.DataSupport;

/**
 * One walk/run segment of a day, stored with LitePal.
 */
public class Detaildata extends DataSupport {
	/**
	 * Has no setter, so it reads 0 on a new object until LitePal gives the saved row its key.
	 */
	private long id;
	/**
	 * ffuser_id can only be set here and has no getter. Together with devices_mac it ties the row
	 * to a user and a device.
	 */
	private long ffuser_id;
	private String devices_mac;
	//日期 (local midnight)
	private long daydate;
	private long starttime;
	private long endtime;
	//"walk"/"run"
	private String steptype;
	/**
	 * duringtime, steps and calorie are stored as the ints given. This class fixes no unit or
	 * range for them.
	 */
	private int duringtime;
	private int steps;
	private int calorie;
	//km
	private double distance;
	//km/h
	private double speed;
	/**
	 * pace is stored as given and is not derived here from speed or distance, so it can disagree
	 * with them if the caller sets it so.
	 */
	private int pace;

	public long getId() {
		return id;
	}
	public void setFfuser_id(long ffuser_id) {
		this.ffuser_id = ffuser_id;
	}
	public String getDevices_mac() {
		return devices_mac;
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
	public long getStarttime() {
		return starttime;
	}
	public void setStarttime(long starttime) {
		this.starttime = starttime;
	}
	public long getEndtime() {
		return endtime;
	}
	public void setEndtime(long endtime) {
		this.endtime = endtime;
	}
	public String getSteptype() {
		return steptype;
	}
	public void setSteptype(String steptype) {
		this.steptype = steptype;
	}
	public int getDuringtime() {
		return duringtime;
	}
	public void setDuringtime(int duringtime) {
		this.duringtime = duringtime;
	}
	public int getSteps() {
		return steps;
	}
	public void setSteps(int steps) {
		this.steps = steps;
	}
	public int getCalorie() {
		return calorie;
	}
	public void setCalorie(int calorie) {
		this.calorie = calorie;
	}
	public double getDistance() {
		return distance;
	}
	public void setDistance(double distance) {
		this.distance = distance;
	}
	public double getSpeed() {
		return speed;
	}
	public void setSpeed(double speed) {
		this.speed = speed;
	}
	public int getPace() {
		return pace;
	}
	public void setPace(int pace) {
		this.pace = pace;
	}
}

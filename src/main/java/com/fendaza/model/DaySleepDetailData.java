/*
 * Holds one sleep segment of a night as a LitePal row. It has plain fields with getters and
 * setters and no logic of its own.
 */
package com.fendaza.model;

import org.litepal.crud.DataSupport;

/**
 * One segment of a night's sleep, stored with LitePal.
 */
public class DaySleepDetailData extends DataSupport {
	/**
	 * Has no setter, so a new object reads 0 here until LitePal assigns the row key when it saves.
	 */
	private long id;
	//睡眠日期 (local midnight)
	private long datetime;
	private long startTime;
	private long endTime;
	//"walk"/"deep"/"light"
	private String sleepType;
	/**
	 * The mac can be set but has no getter in this class, so it is written to the row and never
	 * read back here.
	 */
	private String mac;

	public long getId() {
		return id;
	}
	public long getDatetime() {
		return datetime;
	}
	public void setDatetime(long datetime) {
		this.datetime = datetime;
	}
	public long getStartTime() {
		return startTime;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public long getEndTime() {
		return endTime;
	}
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	public String getSleepType() {
		return sleepType;
	}
	public void setSleepType(String sleepType) {
		this.sleepType = sleepType;
	}
	public void setMac(String mac) {
		this.mac = mac;
	}
}

/*
 * Holds one segment of a night: its start time, end time and type string, all set and read without
 * checks. SleepData keeps these in its detailData list.
 */
package com.fendaza.watchassistant;

/**
 * A walk or deep-sleep segment inside a night (in memory).
 */
public class SleepDetailData {
	private long startTime;
	private long endTime;
	//"walk"/"deep"
	private String sleepType;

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
}

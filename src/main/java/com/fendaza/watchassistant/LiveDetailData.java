/*
 * Plain holder of one segment: start and end times, duration, steps and type. No field is derived
 * from another, so wholeTime has to be set along with the times.
 */
package com.fendaza.watchassistant;

/**
 * One merged walk/run segment of a day (in memory). wholeTime is in ms.
 */
public class LiveDetailData {
	private long startTime;
	private long endTime;
	private long wholeTime;
	//"walk"/"run"
	private String liveType;
	private int steps;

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
	public long getWholeTime() {
		return wholeTime;
	}
	public void setWholeTime(long wholeTime) {
		this.wholeTime = wholeTime;
	}
	public String getLiveType() {
		return liveType;
	}
	public void setLiveType(String liveType) {
		this.liveType = liveType;
	}
	public int getSteps() {
		return steps;
	}
	public void setSteps(int steps) {
		this.steps = steps;
	}
}

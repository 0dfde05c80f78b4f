/*
 * Holds the sleep and deep-sleep minutes of one numbered slot. SleepData.fixTimeData matches slots
 * by timeIndex and creates missing ones through setTimeIndex alone, which leaves both minute
 * counts at 0.
 */
package com.fendaza.watchassistant;

/**
 * Sleep and deep-sleep minutes of one time slot (in memory).
 */
public class SleepTimeData {
	private int timeIndex;
	private int sleepMinutes;
	private int deepSleepMinutes;

	public int getTimeIndex() {
		return timeIndex;
	}
	public void setTimeIndex(int timeIndex) {
		this.timeIndex = timeIndex;
	}
	public int getSleepMinutes() {
		return sleepMinutes;
	}
	public void setSleepMinutes(int sleepMinutes) {
		this.sleepMinutes = sleepMinutes;
	}
	public int getDeepSleepMinutes() {
		return deepSleepMinutes;
	}
	public void setDeepSleepMinutes(int deepSleepMinutes) {
		this.deepSleepMinutes = deepSleepMinutes;
	}
}

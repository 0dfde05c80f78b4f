/*
 * Keeps one night's totals in plain fields, and its walk and deep segments and per-slot minutes in
 * two lists, with no checks on the values set. Both lists are created with the object and returned
 * live by their getters. fixTimeData is the only method that reassigns timeData, padding it into a
 * dense run of slots starting at 0.
 */
package com.fendaza.watchassistant;

import java.util.ArrayList;
import java.util.List;

/**
 * One night's sleep as parsed from the band's step records (kept in memory only).
 */
public class SleepData {
	private String dataType;
	private String timeSpan;
	private long startTime;
	private long endTime;
	private long sleepdate;
	private boolean now;
	private int targetMinutes;
	private int sleepMinutes;
	private int deepMinutes;
	private int walkMinutes;
	private List<SleepDetailData> detailData = new ArrayList<SleepDetailData>();
	private List<SleepTimeData> timeData = new ArrayList<SleepTimeData>();

	/**
	 * Makes timeData hold one slot for every index 0..maxTimeIndex, in index order: missing slots
	 * are added with 0 minutes.
	 */
	public void fixTimeData(int maxTimeIndex) {
		List<SleepTimeData> fixed = new ArrayList<SleepTimeData>();
		// k walks timeData once while i walks the slots, so an entry is matched only if entries
		// are sorted by timeIndex with no repeats. Example: indices [1,3] with maxTimeIndex 3 give
		// slots 0,1,2,3, where 0 and 2 are new.
		int k = 0;
		for (int i = 0; i <= maxTimeIndex; i++) {
			if (k < timeData.size() && timeData.get(k).getTimeIndex() == i) {
				fixed.add(timeData.get(k));
				k++;
			} else {
				SleepTimeData std = new SleepTimeData();
				std.setTimeIndex(i);
				fixed.add(std);
			}
		}
		// Entries the walk did not consume, such as indices above maxTimeIndex, are kept after the
		// last slot rather than dropped.
		for (; k < timeData.size(); k++) {
			fixed.add(timeData.get(k));
		}
		// A list taken from getTimeData before this call still holds the old entries.
		timeData = fixed;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
	public void setTimeSpan(String timeSpan) {
		this.timeSpan = timeSpan;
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
	public void setSleepdate(long sleepdate) {
		this.sleepdate = sleepdate;
	}
	public void setNow(boolean now) {
		this.now = now;
	}
	public void setTargetMinutes(int targetMinutes) {
		this.targetMinutes = targetMinutes;
	}
	public int getSleepMinutes() {
		return sleepMinutes;
	}
	public void setSleepMinutes(int sleepMinutes) {
		this.sleepMinutes = sleepMinutes;
	}
	public int getDeepMinutes() {
		return deepMinutes;
	}
	public void setDeepMinutes(int deepMinutes) {
		this.deepMinutes = deepMinutes;
	}
	public int getWalkMinutes() {
		return walkMinutes;
	}
	public void setWalkMinutes(int walkMinutes) {
		this.walkMinutes = walkMinutes;
	}
	public List<SleepDetailData> getDetailData() {
		return detailData;
	}
	public List<SleepTimeData> getTimeData() {
		return timeData;
	}
}

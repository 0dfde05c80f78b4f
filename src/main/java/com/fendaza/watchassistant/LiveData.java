/*
 * Holds one day's totals split into run, walk and wheel, plus the day's segments and per-slot
 * steps; getDetailData and getTimeData hand out the live lists, not copies. fixTimeData is the
 * only method with logic. It rebuilds timeData into a gap-free list in index order, so position i
 * holds slot i.
 */
package com.fendaza.watchassistant;

import java.util.ArrayList;
import java.util.List;

/**
 * One day's activity as parsed from the band's step records (kept in memory only).
 * Distances are in metres.
 */
public class LiveData {
	private String dataType;
	private String timeSpan;
	private long startTime;
	private long endTime;
	private boolean now;
	private boolean accumulationFlag;
	private int runSteps;
	private int runDistance;
	private int runKiloCalorie;
	private int runSeconds;
	private int walkSteps;
	private int walkDistance;
	private int walkKiloCalorie;
	private int walkSeconds;
	private int wheelSteps;
	private int wheelSeconds;
	private int totalTarget;
	private SleepData sleepData;
	private List<LiveDetailData> detailData = new ArrayList<LiveDetailData>();
	private List<LiveTimeData> timeData = new ArrayList<LiveTimeData>();

	/**
	 * Makes timeData hold one slot for every index 0..maxTimeIndex, in index order: slots the
	 * parse skipped (no steps in that hour) are added with 0 steps.
	 */
	public void fixTimeData(int maxTimeIndex) {
		List<LiveTimeData> fixed = new ArrayList<LiveTimeData>();
		// The unit comes from the first slot; with no slots at all, the fillers are "hour" slots.
		String unit = timeData.size() > 0 ? timeData.get(0).getTimeUint() : "hour";
		int k = 0;
		for (int i = 0; i <= maxTimeIndex; i++) {
			// One pass merges timeData with 0..maxTimeIndex, so timeData must be sorted by
			// ascending index with no repeats. E.g. slots 2 and 5 with maxTimeIndex 6 give seven
			// slots, where only 2 and 5 carry steps.
			if (k < timeData.size() && timeData.get(k).getTimeIndex() == i) {
				fixed.add(timeData.get(k));
				k++;
			} else {
				LiveTimeData ltd = new LiveTimeData();
				ltd.init(unit);
				ltd.setTimeIndex(i);
				fixed.add(ltd);
			}
		}
		// Slots above maxTimeIndex, and any left after an index that did not line up, are appended
		// unchanged rather than dropped.
		for (; k < timeData.size(); k++) {
			fixed.add(timeData.get(k));
		}
		// Replaces the list, so a list taken from getTimeData before this call no longer belongs
		// to this object.
		timeData = fixed;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
	public void setTimeSpan(String timeSpan) {
		this.timeSpan = timeSpan;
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
	public void setNow(boolean now) {
		this.now = now;
	}
	public boolean isAccumulationFlag() {
		return accumulationFlag;
	}
	public void setAccumulationFlag(boolean accumulationFlag) {
		this.accumulationFlag = accumulationFlag;
	}
	public int getRunSteps() {
		return runSteps;
	}
	public void setRunSteps(int runSteps) {
		this.runSteps = runSteps;
	}
	public int getRunDistance() {
		return runDistance;
	}
	public void setRunDistance(int runDistance) {
		this.runDistance = runDistance;
	}
	public int getRunKiloCalorie() {
		return runKiloCalorie;
	}
	public void setRunKiloCalorie(int runKiloCalorie) {
		this.runKiloCalorie = runKiloCalorie;
	}
	public int getRunSeconds() {
		return runSeconds;
	}
	public void setRunSeconds(int runSeconds) {
		this.runSeconds = runSeconds;
	}
	public int getWalkSteps() {
		return walkSteps;
	}
	public void setWalkSteps(int walkSteps) {
		this.walkSteps = walkSteps;
	}
	public int getWalkDistance() {
		return walkDistance;
	}
	public void setWalkDistance(int walkDistance) {
		this.walkDistance = walkDistance;
	}
	public int getWalkKiloCalorie() {
		return walkKiloCalorie;
	}
	public void setWalkKiloCalorie(int walkKiloCalorie) {
		this.walkKiloCalorie = walkKiloCalorie;
	}
	public int getWalkSeconds() {
		return walkSeconds;
	}
	public void setWalkSeconds(int walkSeconds) {
		this.walkSeconds = walkSeconds;
	}
	public void setWheelSteps(int wheelSteps) {
		this.wheelSteps = wheelSteps;
	}
	public void setWheelSeconds(int wheelSeconds) {
		this.wheelSeconds = wheelSeconds;
	}
	public void setTotalTarget(int totalTarget) {
		this.totalTarget = totalTarget;
	}
	public SleepData getSleepData() {
		return sleepData;
	}
	public void setSleepData(SleepData sleepData) {
		this.sleepData = sleepData;
	}
	public List<LiveDetailData> getDetailData() {
		return detailData;
	}
	public List<LiveTimeData> getTimeData() {
		return timeData;
	}
}

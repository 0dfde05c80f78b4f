package com.fendaza.watchassistant;

/**
 * Steps in one time slot of a day (in memory); the slot unit is "hour" (or "min").
 */
public class LiveTimeData {
	private int timeIndex;
	private int steps;
	private String timeUint;

	/** Starts an empty slot 0 of the given unit. */
	public void init(String unit) {
		timeUint = unit;
		timeIndex = 0;
		steps = 0;
	}

	public int getTimeIndex() {
		return timeIndex;
	}
	public void setTimeIndex(int timeIndex) {
		this.timeIndex = timeIndex;
	}
	public int getSteps() {
		return steps;
	}
	public void setSteps(int steps) {
		this.steps = steps;
	}
	public String getTimeUint() {
		return timeUint;
	}
	public void setTimeUint(String timeUint) {
		this.timeUint = timeUint;
	}
}

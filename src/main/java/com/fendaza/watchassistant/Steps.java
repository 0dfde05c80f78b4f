package com.fendaza.watchassistant;

/**
 * One step record of the watch, as StepFacade stores it. Times are in ms; stepType is 1 walk, 2 or
 * 9 sleep, 10 walk, 11 run, 12 wheel.
 */
public class Steps {
	long startTime;
	long endTime;
	int stepType;
	int steps;

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public int getStepType() {
		return stepType;
	}

	public int getSteps() {
		return steps;
	}
}

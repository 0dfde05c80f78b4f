/*
 * Holds a process-wide step record count in a static field, which reads -1 until a caller sets it.
 */
package com.fendaza.watchassistant;

public class Global {

	private static int stepRecordCount = -1;

	public static int getStepRecordCount() {
		return stepRecordCount;
	}
	
	public static void setStepRecordCount(int stepRecordCount) {
		Global.stepRecordCount = stepRecordCount;
	}
	
}

/*
 * Plain holder of integer step, distance, calorie and goal values.
 */
package com.fendaza.watchassistant;

public class TencentSteps {	
	public int steps;
	public int distance;
	public int calories;
	public int pm25;
	public int target;
	public int achieve;
	public int duration;	
	public int time;
}

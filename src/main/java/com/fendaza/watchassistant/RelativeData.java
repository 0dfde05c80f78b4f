/*
 * Plain holder of public step, light-sleep, sleep begin and end counts and a long time tag.
 */
package com.fendaza.watchassistant;

public class RelativeData {

	public int Steps;
	public int LightSleep;
	public int SleepBegin;
	public int SleepEnd;
	public long TimeTag;

}

/*
 * Plain holder for one alarm's index, hour, minute and enabled flag, each stored as a byte.
 */
package com.fendaza.watchassistant;

public class Alarm2 {

	public byte index;
	public byte hour;
	public byte minute;
	public byte enabled;

}

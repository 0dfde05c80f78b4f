package com.fendaza.until;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeUtils {

	/**
	 * Today as yyyyMMdd, e.g. 20150301 (names the day's log file).
	 */
	public static String getDateToDay() {
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	/**
	 * Now as yyyy-MM-dd HH:mm:ss.
	 */
	public static String getDateToSecond() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}

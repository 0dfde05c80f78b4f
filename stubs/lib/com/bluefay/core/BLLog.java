/*
 * Replacement of the bluefay library's com.bluefay.core.BLLog: only the members this app calls.
 * A log wrapper over android.util.Log with one fixed tag.
 */
package com.bluefay.core;

import android.util.Log;

public class BLLog {
	private static final String TAG = "bluefay";

	public static void d(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void i(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}
}

/*
 * Passes the network check straight on to BLUtils.isNetworkConnected.
 */
package com.fendaza.until;

import android.content.Context;

import com.bluefay.android.BLUtils;

public class PhoneUtils {

	public static boolean isNetAvailable(Context context) {
		return BLUtils.isNetworkConnected(context);
	}
}

/*
 * Replacement of the bluefay library's com.bluefay.android.BLUtils: only the members this app
 * calls. The value store is the app's default SharedPreferences, the same store as the app's
 * User class.
 */
package com.bluefay.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

public class BLUtils {

	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean getBooleanValue(Context context, String key, boolean def) {
		return prefs(context).getBoolean(key, def);
	}

	public static long getLongValue(Context context, String key, long def) {
		return prefs(context).getLong(key, def);
	}

	public static void setLongValue(Context context, String key, long value) {
		prefs(context).edit().putLong(key, value).apply();
	}

	public static String getStringValue(Context context, String key, String def) {
		return prefs(context).getString(key, def);
	}

	public static void setStringValue(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).apply();
	}
}

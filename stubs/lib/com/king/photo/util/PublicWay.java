/*
 * Replacement of the king.photo picture-picker library's com.king.photo.util.PublicWay: only the
 * list of open picker activities that the app adds to and removes from.
 */
package com.king.photo.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class PublicWay {
	public static List<Activity> activityList = new ArrayList<Activity>();
}

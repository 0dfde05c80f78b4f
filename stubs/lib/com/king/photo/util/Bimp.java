/*
 * Replacement of the king.photo picture-picker library's com.king.photo.util.Bimp: only the members
 * this app uses, the shared list of picked pictures and its two counters.
 */
package com.king.photo.util;

import java.util.ArrayList;

public class Bimp {
	public static int index = 0;
	public static int max = 0;
	public static ArrayList<ImageItem> tempSelectBitmap = new ArrayList<ImageItem>();
}

package com.fendaza.watchassistant;

import android.graphics.Bitmap;
import android.os.Environment;

import com.fendaza.model.DaySportsData;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide values shared between screens.
 */
public class Contant {

	/**
	 * False while a sync with the watch runs; screens that talk to the watch wait for true.
	 */
	public static boolean isSyncData = true;

	/**
	 * Set when the user agreed to the firmware update; the next sync sends the ROM.
	 */
	public static boolean isSureUpdateRom = false;

	/**
	 * Day summaries shown by the home pager, newest first.
	 */
	public static List<DaySportsData> mDaysportsdatalist = new ArrayList<DaySportsData>();

	/**
	 * Folder for taken and compressed pictures; ends with a separator.
	 */
	public static String SAVE_REAL_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/fastfox/";

	/**
	 * Indexed by Calendar.DAY_OF_WEEK - 1.
	 */
	public static final String[] WEEK_STR = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };

	public static DisplayImageOptions DISPLAY_USER_HEADER_IMAGE_OPTIONS = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
			.showImageForEmptyUri(R.drawable.followme_header_default)
			.showImageOnFail(R.drawable.followme_header_default)
			.showImageOnLoading(R.drawable.followme_header_default).build();
}

package com.fendaza.myview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ViewUtil {
	private static final String TAG = "ViewUtil";

	/**
	 * Draws the view into a PNG in the "Boohee" folder of the external storage (/sdcard/Boohee on
	 * the phone) and returns the file name only, e.g. "1500000000000.png"; null when it fails.
	 */
	public static String getScreenHot(View view) {
		String fileName = System.currentTimeMillis() + ".png";
		File dir = new File(Environment.getExternalStorageDirectory(), "Boohee");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(dir, fileName));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			Log.d(TAG, "save screen shot error,msg:" + e.getMessage());
			fileName = null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.d(TAG, "close error,msg:" + e.getMessage());
				}
			}
			bitmap.recycle();
		}
		return fileName;
	}
}

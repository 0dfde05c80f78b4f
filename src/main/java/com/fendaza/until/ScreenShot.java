package com.fendaza.until;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import java.io.FileOutputStream;

public class ScreenShot {

	/**
	 * Draws the view into a bitmap and saves it as a JPEG at jpgPath. Null when the view has no
	 * size yet or the file cannot be written. The second argument is false at every call and
	 * changes nothing.
	 */
	public static Bitmap getbBitmap(View v, boolean flag, String jpgPath) {
		if (v == null || v.getWidth() <= 0 || v.getHeight() <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		v.draw(canvas);
		try {
			FileOutputStream out = new FileOutputStream(jpgPath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
		} catch (Exception e) {
			LogUtil.e("ScreenShot " + jpgPath + " failed: " + e);
			return null;
		}
		return bitmap;
	}
}

/*
 * Replacement of the king.photo picture-picker library's com.king.photo.util.ImageItem: one picked
 * picture. getBitmap decodes the picture from its path (plain or "file://") when no bitmap was set,
 * scaled down to a thumbnail of at most THUMB_SIZE pixels a side, and keeps it.
 */
package com.king.photo.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageItem {
	private static final int THUMB_SIZE = 400;

	private String imagePath;
	private String imageName;
	private int imageIndex;
	private Bitmap bitmap;

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public int getImageIndex() {
		return imageIndex;
	}

	public void setImageIndex(int imageIndex) {
		this.imageIndex = imageIndex;
	}

	public Bitmap getBitmap() {
		if (bitmap == null && imagePath != null) {
			String path = imagePath.startsWith("file://") ? imagePath.substring(7) : imagePath;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			int sample = 1;
			while (options.outWidth / (sample * 2) >= THUMB_SIZE || options.outHeight / (sample * 2) >= THUMB_SIZE) {
				sample *= 2;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			bitmap = BitmapFactory.decodeFile(path, options);
		}
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}

/*
 * Clips the ImageView's normal drawing to the largest circle centred in the view, rebuilding the
 * circle path on every draw so it follows size changes.
 */
package com.fendaza.roundedimageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its picture cut to a circle (avatars).
 */
public class RoundImageView extends ImageView {
	private Path mPath = new Path();

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		mPath.reset();
		// For a 100x60 view the circle is centred at (50,30) with radius 30.
		mPath.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(mPath);
		super.onDraw(canvas);
		canvas.restore();
	}

}

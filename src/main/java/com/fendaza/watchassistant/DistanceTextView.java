/*
 * Draws a text view over a one-pixel blue outline and a blue bar that fills from the left by the
 * ratio of current steps to target steps. setSteps stores the two counts, and onDraw reads them on
 * the next draw, painting the outline and bar before the superclass draws the text on top.
 */
package com.fendaza.watchassistant;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

public class DistanceTextView  extends TextView{
	private Paint borderPaint, fillPaint;
	long mCurrentTotalSteps, mDistanceSteps;
	RectF rect;
	
	/**
	 * Builds both paints and the reusable rect once; every constructor calls it so onDraw never
	 * meets null paints.
	 */
	private void init() {
		borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		borderPaint.setColor(Color.rgb(69, 170, 246));
		borderPaint.setStrokeWidth(1);
		borderPaint.setStyle(Paint.Style.STROKE);
		
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setColor(Color.rgb(69, 170, 246));
		fillPaint.setStrokeWidth(1);
		fillPaint.setStyle(Paint.Style.FILL);
		
		rect = new RectF(0,0, 0, 0);
	}
	
	/**
	 * Does not invalidate the view, so the new counts show only at the next draw.
	 */
	public void setSteps(long totalsteps, long distancesteps) {
		mCurrentTotalSteps = totalsteps;
		mDistanceSteps = distancesteps;
	}
	
	public DistanceTextView(Context context) {
		super(context);
		init();
	  }

	  public DistanceTextView(Context context, AttributeSet attrs) {
	      super(context, attrs);
	      init();
	  }

	  public DistanceTextView(Context context, AttributeSet attrs, int defStyle){
	      super(context, attrs, defStyle);
	      init();
	  }
	  
	  @Override
	  public void onDraw(Canvas canvas) {
		  int width = getWidth();
		  int height = getHeight();
		  // border
		  canvas.drawLine(0, 0, width, 0, borderPaint);
		  canvas.drawLine(0, height, width, height, borderPaint);
		  canvas.drawLine(0, 0, 0, height, borderPaint);
		  canvas.drawLine(width, 0, width, height, borderPaint);
		  // progress fill, proportional to the steps walked
		  if (mDistanceSteps < mCurrentTotalSteps)
			    rect.set(0, 0, width, height);
		  else if (mDistanceSteps == 0)
			  rect.set(0, 0, 0, height);
		  else
			  rect.set(0, 0, width * mCurrentTotalSteps / mDistanceSteps, height);
		  // Example: target 1200, total 300, width 200 gives 200*300/1200 = 50 px. A total above
		  // the target fills the whole width, and a zero target draws an empty bar instead of
		  // dividing by zero.
		  canvas.drawRect(rect, fillPaint);
		  // Called last so the text lands on top of the bar.
		  super.onDraw(canvas);
	  }
}

package com.fendaza.myview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.fendaza.watchassistant.R;

import java.util.HashMap;

/**
 * Sleep chart of one night (SleepDetailActivity): one bar per 5 minutes, side by side, valued 1
 * light sleep, 2 awake (walk) or 3 deep sleep; deep bars are tallest. Five time labels run under
 * the bars and the light and deep sleep hours are written above them.
 */
public class BarChartView extends View {
	private static final int LIGHT_COLOR = Color.parseColor("#7ec8f4");
	private static final int AWAKE_COLOR = Color.parseColor("#fcc020");
	private static final int DEEP_COLOR = Color.parseColor("#1f6fb8");

	private HashMap<Double, Double> mBars = new HashMap<Double, Double>();
	private double mLightHours;
	private double mDeepHours;
	private String[] mXLabels = new String[0];
	private int mMarginTop = 0;
	private int mMarginBottom = 0;
	private Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public BarChartView(Context context) {
		super(context);
		mTextPaint.setColor(Color.GRAY);
		mTextPaint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
	}

	/** Space above the bars, in pixels. */
	public void setMargint(int margin) {
		mMarginTop = margin;
	}

	/** Space under the bars, in pixels. */
	public void setMarginb(int margin) {
		mMarginBottom = margin;
	}

	/**
	 * @param bars bar index (0, 1, 2 ...) to its value 1, 2 or 3
	 * @param map2 not drawn
	 * @param lightHours light sleep in hours
	 * @param deepHours deep sleep in hours
	 * @param type "day": one night
	 * @param xLabels labels spread evenly from the first bar to the last
	 */
	public void SetTuView(HashMap<Double, Double> bars, HashMap<Double, Double> map2,
			double lightHours, double deepHours, String type, String[] xLabels) {
		mBars = bars;
		mLightHours = lightHours;
		mDeepHours = deepHours;
		mXLabels = xLabels;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		float chartTop = mMarginTop;
		float chartBottom = getHeight() - mMarginBottom;
		float chartHeight = chartBottom - chartTop;
		int count = mBars.size();
		if (count > 0 && chartHeight > 0) {
			float barWidth = (float) width / count;
			for (int i = 0; i < count; i++) {
				Double value = mBars.get((double) i);
				if (value == null) {
					continue;
				}
				float part;
				if (value == 3.0) {
					mBarPaint.setColor(DEEP_COLOR);
					part = 1f;
				} else if (value == 2.0) {
					mBarPaint.setColor(AWAKE_COLOR);
					part = 0.3f;
				} else {
					mBarPaint.setColor(LIGHT_COLOR);
					part = 0.6f;
				}
				canvas.drawRect(i * barWidth, chartBottom - chartHeight * part, (i + 1) * barWidth,
						chartBottom, mBarPaint);
			}
		}

		float textY = chartBottom - mTextPaint.ascent() + 8;
		for (int i = 0; i < mXLabels.length; i++) {
			float textWidth = mTextPaint.measureText(mXLabels[i]);
			float x = mXLabels.length > 1 ? (width - textWidth) * i / (mXLabels.length - 1) : 0;
			canvas.drawText(mXLabels[i], x, textY, mTextPaint);
		}

		String legend = getContext().getString(R.string.bar_chart_light_sleep, mLightHours) + "  "
				+ getContext().getString(R.string.bar_chart_deep_sleep, mDeepHours);
		canvas.drawText(legend, 0, -mTextPaint.ascent(), mTextPaint);
	}

}

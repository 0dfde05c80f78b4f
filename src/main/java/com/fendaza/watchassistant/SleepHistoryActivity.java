/*
 * Shows every stored night up to now as a horizontally scrolling bar chart, oldest first, with a
 * deep part and a light part per bar. initData loads the records and builds one MyChart per
 * record; initView sizes the chart, scrolls it to the newest end and wires bar touches.
 * mCurrentDaysleepdata is the record whose figures update writes into the text views. It starts as
 * the oldest record and is replaced on each bar touch. Chart positions map to list indices because
 * both lists share one order.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendaza.model.Daysleepdata;
import com.fendaza.model.MyChart;
import com.fendaza.myview.MyBarChartView;
import com.fendaza.myview.TranslucentBarsMethod;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.litepal.crud.DataSupport;

public class SleepHistoryActivity extends Activity {

	private static final String TAG = "SleepHistoryActivity";

	private LinearLayout sleep_history;
	private ImageView sleep_history_reback;
	private TextView sleep_history_title, sleep_detail_deepsleep_tv,
			sleep_detail_lightsleep_tv, sleep_detail_startsleep_tv,
			sleep_detail_endsleep_tv;

	private List<Daysleepdata> mDaysleepdataList;
	private Daysleepdata mCurrentDaysleepdata = null;
	private SimpleDateFormat sdf, sdf2;

	private List<MyChart> chartDataList = null;
	private MyBarChartView mSleepHistoryBarChartView = null;
	private int mScreenWidth;
	private HorizontalScrollView sleep_hscrollview = null;
	/** 柱状图的颜色 **/
	// 背景色
	private static final int BAR_CHART_BG_COLOR = Color.parseColor("#1b8ae4");
	// 条形正常色
	private static final int BAR_CHART_BAR_NORMAL_COLOR = Color
			.parseColor("#0c71c4");
	// 条形按下色
	private static final int BAR_CHART_BAR_PRESS_COLOR = Color
			.parseColor("#2e95e9");
	// 文本正常色
	private static final int BAR_CHART_BAR_TEXT_NORMAL_COLOR = Color
			.parseColor("#ababab");
	// 文本按下色
	private static final int BAR_CHART_BAR_TEXT_PRESS_COLOR = Color
			.parseColor("#484848");
	// 文本背景色
	private static final int BAR_CHART_BAR_TEXT_BG_COLOR = Color
			.parseColor("#f5f4f9");
	// stack区正常色
	private static final int BAR_CHART_BAR_STACK_NORMAL_COLOR = Color
			.parseColor("#17a8fb");
	// stack区按下色
	private static final int BAR_CHART_BAR_STACK_PRESS_COLOR = Color
			.parseColor("#43bbff");
	// SLEEP柱状图颜色
	private static final int[] SLEEP_BAR_CHART_COLOR = { BAR_CHART_BG_COLOR,
			BAR_CHART_BAR_NORMAL_COLOR, BAR_CHART_BAR_PRESS_COLOR,
			BAR_CHART_BAR_TEXT_NORMAL_COLOR, BAR_CHART_BAR_TEXT_PRESS_COLOR,
			BAR_CHART_BAR_TEXT_BG_COLOR, BAR_CHART_BAR_STACK_NORMAL_COLOR,
			BAR_CHART_BAR_STACK_PRESS_COLOR };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sleep_history);

		sleep_history = (LinearLayout) findViewById(R.id.sleep_history_ll);
		// 设置状体栏颜色
		TranslucentBarsMethod.initSystemBar(this, sleep_history,
				R.color.sleep_history_titlebgcolor);

		initData();
		initView();
	}

	private void initData() {
		sdf2 = new SimpleDateFormat("MM/dd");
		sdf = new SimpleDateFormat("HH:mm");
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mScreenWidth = dm.widthPixels;
		// Records dated later than the current time are left out.
		long nowtime = (new Date()).getTime();
		mDaysleepdataList = DataSupport
				.where("sleepDataDate <= ?", String.valueOf(nowtime))
				.order("sleepDataDate asc").find(Daysleepdata.class);

		if (mDaysleepdataList != null && mDaysleepdataList.size() > 0) {

			// The first, oldest record is shown before any bar is touched.
			mCurrentDaysleepdata = mDaysleepdataList.get(0);

		} else {
			mCurrentDaysleepdata = null;
		}
		if (mDaysleepdataList != null && mDaysleepdataList.size() > 0) {
			Log.d(TAG, "mDaysleepdataList size:" + mDaysleepdataList.size());
			chartDataList = new ArrayList<MyChart>();
			for (int i = 0; i < mDaysleepdataList.size(); i++) {
				MyChart myChart = new MyChart();
				Daysleepdata daysleepdataItem = mDaysleepdataList.get(i);
				// The long is formatted as milliseconds, giving a label such as "03/15".
				String month = sdf2.format((daysleepdataItem.getSleepDataDate()));
				myChart.x = month;
				// Deep and light are cast to int separately: whole 7.8 with deep 2.6 gives y = 2
				// and y2 = (int) 5.8 = 5.
				myChart.y = (int) daysleepdataItem.getDaydeepsleep();
				myChart.y2 = (int) (daysleepdataItem.getDaywholesleep() - myChart.y);
				chartDataList.add(myChart);
			}
		}

	}

	private void initView() {

		sleep_history_reback = (ImageView) findViewById(R.id.sleep_history_reback);
		sleep_history_title = (TextView) findViewById(R.id.sleep_history_title);

		sleep_detail_deepsleep_tv = (TextView) findViewById(R.id.sleep_detail_deepsleep_tv);
		sleep_detail_lightsleep_tv = (TextView) findViewById(R.id.sleep_detail_lightsleep_tv);
		sleep_detail_startsleep_tv = (TextView) findViewById(R.id.sleep_detail_startsleep_tv);
		sleep_detail_endsleep_tv = (TextView) findViewById(R.id.sleep_detail_endsleep_tv);

		mSleepHistoryBarChartView = (MyBarChartView) findViewById(R.id.sleep_history_barchart);
		sleep_hscrollview = (HorizontalScrollView) findViewById(R.id.sleep_hscrollview);

		// The scroll view, and the chart height passed below, are three quarters of the screen
		// width.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, mScreenWidth * 3 / 4);
		sleep_hscrollview.setLayoutParams(params);
		mSleepHistoryBarChartView.setData(chartDataList, SLEEP_BAR_CHART_COLOR,
				true, true, false, 8, 10, mScreenWidth * 3 / 4);
		// Waits one second so the chart has been laid out and has a width, then scrolls to its
		// right end, where the newest bars are.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				int viewWidth = mSleepHistoryBarChartView.getWidth();
				Log.d(TAG, "viewWidth:" + viewWidth);
				sleep_hscrollview.smoothScrollTo(viewWidth, 0);
			}
		}, 1000);

		mSleepHistoryBarChartView
				.setOnBarTouchListener(new MyBarChartView.OnBarTouchListener() {

					@Override
					public void onTouch(int position, int x) {
						Log.d(TAG, "OnBarTouchListener position:" + position);
						// Scrolls so the touched bar's x sits in the middle of the screen.
						sleep_hscrollview.smoothScrollTo((x - mScreenWidth / 2), 0);
						// The bar position is used directly as the index into mDaysleepdataList,
						// which has the same order as chartDataList.
						if (mDaysleepdataList != null
								&& position < mDaysleepdataList.size()) {
							mCurrentDaysleepdata = mDaysleepdataList
									.get(position);
						} else {
							mCurrentDaysleepdata = null;
						}
						update();
					}
				});
		sleep_history_reback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		sleep_history_title.setText("历史数据");
		// Fills the text views for the initial record.
		update();
	}

	private void update() {
		// Zero defaults are shown when no record is selected, and the title then reads only
		// "历史记录".
		double deepSleepTime = 0;
		double lightSleepTime = 0;
		long sleepStartTime = 0l, sleepEndTime = 0l;
		String mCurrentDayStr = "";
		if (mCurrentDaysleepdata != null) {
			deepSleepTime = mCurrentDaysleepdata.getDaydeepsleep();
			// Light sleep is the whole sleep minus deep sleep, in hours.
			lightSleepTime = mCurrentDaysleepdata.getDaywholesleep()
					- deepSleepTime;
			sleepStartTime = mCurrentDaysleepdata.getSleepStartTime();
			sleepEndTime = mCurrentDaysleepdata.getSleepEndTime();
			mCurrentDayStr = sdf2
					.format((mCurrentDaysleepdata.getSleepDataDate()));
		}
		mCurrentDayStr += "历史记录";
		sleep_history_title.setText(mCurrentDayStr);
		int deep_hour = (int) (deepSleepTime / 1.0);
		// Fractional hours become hours and minutes: 2.25 gives 2 hours and 15 minutes.
		int deep_minu = (int) ((deepSleepTime - deep_hour) * 60);
		sleep_detail_deepsleep_tv
				.setText(deep_hour + "小时" + deep_minu + "分钟");

		int light_hour = (int) (lightSleepTime / 1.0);
		int light_minu = (int) ((lightSleepTime - light_hour) * 60);
		sleep_detail_lightsleep_tv.setText(light_hour + "小时" + light_minu
				+ "分钟");

		// The long is formatted directly as milliseconds in local time.
		sleep_detail_startsleep_tv.setText(sdf.format(sleepStartTime));
		sleep_detail_endsleep_tv.setText(sdf.format(sleepEndTime));
	}

}

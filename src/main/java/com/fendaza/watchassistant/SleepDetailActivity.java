/*
 * Shows one night's sleep: the record whose sleepDataDate matches the "sleep_date_time" intent
 * extra is loaded from LitePal, and its deep and light hours and start and end times are written
 * into text views. parseChartData turns that night's detail segments into one bar value per
 * five-minute slot and five evenly spaced time labels, which initView hands to a BarChartView.
 * initData must run before initView, because the view reads the sleep totals, the bar map and the
 * labels that parsing fills in.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendaza.model.DaySleepDetailData;
import com.fendaza.model.Daysleepdata;
import com.fendaza.myview.BarChartView;
import com.fendaza.myview.TranslucentBarsMethod;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.litepal.crud.DataSupport;

public class SleepDetailActivity extends Activity implements
		View.OnClickListener {

	private static final String TAG = "SleepDetailActivity";

	private LinearLayout sleep_detail_ll;
	private ImageView sleep_detail_reback;
	private TextView sleep_detail_title;
	private LinearLayout sleep_history;

	private Context mContext = null;
	private TextView sleep_detail_datetime_tv, sleep_detail_sleeptime_minu,
			sleep_detail_sleeptime_hour, sleep_detail_deepsleep_tv,
			sleep_detail_lightsleep_tv, sleep_detail_startsleep_tv,
			sleep_detail_endsleep_tv;

	private LinearLayout sleep_detail_chart_container;

	private List<Daysleepdata> mDaysleepdataList;
	private Daysleepdata mDaysleepdata = null;

	private long mDateTime;
	private BarChartView mBarchartView;

	private SimpleDateFormat sdf, sdf2;
	// 左边是睡的时间段
	private HashMap<Double, Double> map = null;
	private HashMap<Double, Double> map2 = null;
	private double mDeepSleepTime;
	private double mLightSleepTime;

	/* 横坐标底部时间段 */
	private String[] xstr = new String[] { "20:00", "23:45", "03:30", "07:15",
			"11:00" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sleep_detail);

		sleep_detail_ll = (LinearLayout) findViewById(R.id.sleep_detail);
		// 设置状体栏颜色
		TranslucentBarsMethod.initSystemBar(this, sleep_detail_ll,
				R.color.sleep_detail_titlebgcolor);

		mContext = this;

		// Order matters: initView reads the fields that initData fills.
		initData();
		initView();

	}

	private void initData() {
		sdf = new SimpleDateFormat("HH:mm");
		sdf2 = new SimpleDateFormat("yyyy-MM-dd");
		mDaysleepdataList = new ArrayList<Daysleepdata>();
		mDaysleepdata = new Daysleepdata();

		map = new HashMap<Double, Double>();
		map2 = new HashMap<Double, Double>();
		// Falls back to 0 when the extra is missing, so the query then looks for a record dated at
		// the epoch.
		mDateTime = getIntent().getLongExtra("sleep_date_time", 0);
		Log.d(TAG, "mDateTime:" + mDateTime);
		// The milliseconds are dropped (e.g. 1234567 becomes 1234000) so the value matches a
		// whole-second sleepDataDate. With several matches, the one with the latest sleepStartTime
		// is used.
		mDaysleepdataList = DataSupport
				.where("sleepDataDate == ?",
						String.valueOf(mDateTime / 1000 * 1000))
				.order("sleepStartTime desc").find(Daysleepdata.class);

		if (mDaysleepdataList != null && mDaysleepdataList.size() > 0) {
			mDaysleepdata = mDaysleepdataList.get(0);
			parseChartData(mDaysleepdata);
		} else {
			Log.d(TAG, "have no Day Sleep data ");
		}
	}

	private void initView() {

		sleep_detail_reback = (ImageView) findViewById(R.id.sleep_detail_reback);
		sleep_detail_title = (TextView) findViewById(R.id.sleep_detail_title);
		sleep_detail_datetime_tv = (TextView) findViewById(R.id.sleep_detail_datetime_tv);
		sleep_detail_sleeptime_minu = (TextView) findViewById(R.id.sleep_detail_sleeptime_minu);
		sleep_detail_sleeptime_hour = (TextView) findViewById(R.id.sleep_detail_sleeptime_hour);
		sleep_detail_deepsleep_tv = (TextView) findViewById(R.id.sleep_detail_deepsleep_tv);
		sleep_detail_lightsleep_tv = (TextView) findViewById(R.id.sleep_detail_lightsleep_tv);
		sleep_detail_startsleep_tv = (TextView) findViewById(R.id.sleep_detail_startsleep_tv);
		sleep_detail_endsleep_tv = (TextView) findViewById(R.id.sleep_detail_endsleep_tv);

		sleep_detail_chart_container = (LinearLayout) findViewById(R.id.sleep_detail_chart_container);

		sleep_history = (LinearLayout) findViewById(R.id.sleep_history);
		sleep_history.setOnClickListener(this);

		sleep_detail_title.setText("睡眠详情");
		sleep_detail_datetime_tv.setText(sdf2.format(new Date(mDateTime))
				+ "睡眠");
		if (mDaysleepdata != null) {
			// Totals are treated as fractional hours: 7.5 gives 7 hours and (7.5 - 7) * 60 = 30
			// minutes; the cast truncates, so any leftover seconds are dropped.
			int whole_hour = (int) ((mLightSleepTime + mDeepSleepTime) / 1.0);
			int whole_minu = (int) ((mLightSleepTime + mDeepSleepTime - whole_hour) * 60);
			sleep_detail_sleeptime_hour.setText(whole_hour + "");
			sleep_detail_sleeptime_minu.setText(whole_minu + "");

			int deep_hour = (int) (mDeepSleepTime / 1.0);
			int deep_minu = (int) ((mDeepSleepTime - deep_hour) * 60);
			sleep_detail_deepsleep_tv.setText(deep_hour + "小时" + deep_minu
					+ "分钟");

			int light_hour = (int) (mLightSleepTime / 1.0);
			int light_minu = (int) ((mLightSleepTime - light_hour) * 60);
			sleep_detail_lightsleep_tv.setText(light_hour + "小时" + light_minu
					+ "分钟");

			sleep_detail_startsleep_tv.setText(sdf.format(new Date(
					mDaysleepdata.getSleepStartTime())));
			sleep_detail_endsleep_tv.setText(sdf.format(new Date(mDaysleepdata
					.getSleepEndTime())));

			sleep_detail_reback.setOnClickListener(this);
		}

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		mBarchartView = new BarChartView(mContext);
		mBarchartView.setMinimumHeight(height / 2);
		mBarchartView.setMinimumWidth(width / 2);
		mBarchartView.setMargint(40);
		mBarchartView.setMarginb(150);
		mBarchartView.SetTuView(map, map2, mLightSleepTime, mDeepSleepTime,
				"day", xstr);
		sleep_detail_chart_container.addView(mBarchartView);
	}

	private void parseChartData(Daysleepdata daysleepdata) {
		Log.d(TAG, "==== parseChartData ==== ");
		long searchStartTime = 0l, searchEndTime = 0l;
		// Calendar.set below keeps the millisecond field, so the date is first cut to a whole
		// second.
		long sleepDateTime = daysleepdata.getSleepDataDate() / 1000 * 1000;
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(sleepDateTime));
		// The day before at 20:00; a lenient Calendar rolls day 0 back into the previous month.
		// This window and the 11:00 end below are only logged.
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH) - 1, 20, 0, 0);
		searchStartTime = cal.getTimeInMillis();
		cal.setTime(new Date(sleepDateTime));
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH), 11, 0, 0);
		searchEndTime = cal.getTimeInMillis();

		long sleepStartTime = daysleepdata.getSleepStartTime();
		long sleepEndTime = daysleepdata.getSleepEndTime();
		mDeepSleepTime = daysleepdata.getDaydeepsleep();
		// Light sleep is whatever part of the whole sleep is not deep.
		mLightSleepTime = daysleepdata.getWholesleep() - mDeepSleepTime;
		Log.d(TAG, "searchStartTime :" + searchStartTime + "  searchEndTime:"
				+ searchEndTime);
		cal.setTime(new Date(sleepDateTime));
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		// Midnight of the sleep date, with milliseconds cleared, is the key the detail rows are
		// matched on.
		sleepDateTime = cal.getTimeInMillis() / 1000 * 1000;
		Log.d(TAG, "sleepDateTime:" + sleepDateTime);
		// Start and end of one detail segment, in milliseconds.
		class TimeUnion {

			long start;
			long end;
		}

		List<DaySleepDetailData> detailDatasize = DataSupport
				.where("datetime == ?", sleepDateTime + "")
				.order("startTime desc").find(DaySleepDetailData.class);
		// 根据睡眠开始结束时间将其分为4部分
		long mark = (sleepEndTime - sleepStartTime) / 4;
		// 根据睡眠开始结束时间求得被5分钟分的个数
		int markSpan = 1000 * 60 * 5;
		// Ceiling division, so a partial slot still gets a bar: 480 minutes gives 96 slots, 481
		// minutes gives 97.
		int marks = (int) ((sleepEndTime - sleepStartTime + markSpan - 1) / markSpan);
		Log.d(TAG, " marks " + marks);
		if (detailDatasize.size() > 0) {
			Log.d(TAG, "detailDatasize:" + detailDatasize.size());
			ArrayList<TimeUnion> walks = new ArrayList<TimeUnion>();
			ArrayList<TimeUnion> deep = new ArrayList<TimeUnion>();
			// Only "walk" and "deep" segments are kept; other types leave a slot at level 1.
			for (DaySleepDetailData item : detailDatasize) {
				TimeUnion uu = new TimeUnion();
				uu.start = item.getStartTime();
				uu.end = item.getEndTime();
				Log.d(TAG, "sleepDateTime:" + item.getDatetime()
						+ "  startTime:" + uu.start + "  endTime:" + uu.end
						+ "  sleepType:" + item.getSleepType());
				if (item.getSleepType().equals("walk"))
					walks.add(uu);
				else if (item.getSleepType().equals("deep"))
					deep.add(uu);
			}
			// 每五分钟设置一个柱子
			for (int j = 0; j < marks; j++) {
				// Each slot starts at level 1 and is raised only if a segment overlaps it.
				map.put((double) j, 1.0);
				long start = sleepStartTime + j * markSpan;
				long end = start + markSpan;
				boolean returnFlag = false;
				for (int m = 0; m < walks.size(); m++) {
					TimeUnion tt = walks.get(m);
					// Overlap is inclusive at both ends, so a segment that ends exactly at a
					// slot's start still marks that slot.
					if ((tt.start >= start && tt.start <= end)
							|| (tt.end >= start && tt.end <= end)
							|| (tt.start <= start && tt.end >= end)) {
						map.put((double) j, 2.0);
						returnFlag = true;
						break;
					}
				}
				// Walk takes priority: a slot touching both a walk and a deep segment stays at 2.
				if (returnFlag == true)
					continue;
				for (int n = 0; n < deep.size(); n++) {
					TimeUnion tt = deep.get(n);
					if ((tt.start >= start && tt.start <= end)
							|| (tt.end >= start && tt.end <= end)
							|| (tt.start <= start && tt.end >= end)) {
						map.put((double) j, 3.0);
						break;
					}
				}
			}

		} else {
			Log.d(TAG, "marks:" + marks);
			for (int j = 0; j < marks; j++) {
				map.put((double) j, 1.0);
			}
		}
		// Labels at start, start + 1/4, ... start + 4/4 of the sleep span: for 22:00 to 06:00,
		// mark is 2 hours and the labels read 22:00, 00:00, 02:00, 04:00, 06:00.
		for (int x = 0; x < 5; x++)
			xstr[x] = sdf.format(new Date(sleepStartTime + x * mark));
	}

	@Override
	public void onClick(View view) {
		// The back arrow closes this screen, and the history row opens SleepHistoryActivity.
		int viewId = view.getId();
		switch (viewId) {
		case R.id.sleep_detail_reback:
			finish();
			break;
		case R.id.sleep_history:
			Intent intent = new Intent();
			intent.setClass(mContext, SleepHistoryActivity.class);
			startActivity(intent);
			break;
		}
	}
}

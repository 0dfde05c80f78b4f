/*
 * Home screen of the app: it syncs step and sleep records from a bound Bluetooth device and turns
 * the raw records into day summaries, hourly buckets, merged activity segments and a nightly sleep
 * result. It stores them with LitePal, uploads them, and can download cloud history through
 * background tasks. A sync starts from the sync button, a downward fling or startup, and the
 * device side reports back through broadcasts that mSyncReceiver turns into Handler messages. On
 * SYNC_OK, parseCacheData rebuilds each day from the device cache time to today on a worker
 * thread; if any day had steps, REFRESH_DATA reloads the shared Contant.mDaysportsdatalist and
 * NEW_REFRESH redraws the ViewPager and starts the uploads. sync_completed and Contant.isSyncData
 * are kept in step as the busy flag that blocks a second sync, and a BEGIN_SYNC_TIMER message 15 s
 * later ends a sync that never reported back.
 */
package com.fendaza.watchassistant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bluefay.android.BLUtils;
import com.fendaza.model.DaySleepDetailData;
import com.fendaza.model.DaySportsData;
import com.fendaza.model.Daysleepdata;
import com.fendaza.model.Detaildata;
import com.fendaza.model.FastFoxDevice;
import com.fendaza.model.Hourdata;
import com.fendaza.myview.TranslucentBarsMethod;
import com.fendaza.until.LogUtil;
import com.fendaza.until.Utils;
import com.fendaza.watchassistant.adapter.HomeListViewPagerAdapter;
import com.fendaza.watchassistant.task.DownloadDayHourDataTask;
import com.fendaza.watchassistant.task.DownloadDaySleepDetailDataTask;
import com.fendaza.watchassistant.task.DownloadDaySummaryDataTask;
import com.fendaza.watchassistant.task.DownloadDaySummaryMoreTask;
import com.fendaza.watchassistant.task.PushSubmitClientIdTask;
import com.fendaza.watchassistant.task.SubmitDaySleepDetailDataTask;
import com.fendaza.watchassistant.task.SubmitDaySportsDataTask;
import com.fendaza.watchassistant.task.SubmitDetailDataTask;
import com.fendaza.watchassistant.task.SubmitHourDataTask;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.igexin.sdk.PushManager;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressBarUtils;
import fr.castorflex.android.smoothprogressbar.SmoothProgressDrawable;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * State lives in instance fields shared between the main thread and plain worker threads:
 * parseCacheData and SAVE_DAY_SPORTS_DATA run off the main thread, while view updates go through
 * handler.
 */
@SuppressLint({ "SimpleDateFormat", "DefaultLocale" })
public class HomeActivity extends Activity {
	// Set to this activity at the start of onCreate; most User preference and database helper
	// calls here go through it, so nothing may use it before that point.
	private Context mContext;
	// Recognises the downward fling that starts a sync; it gets its events from mOnTouchListener,
	// which the pager adapter attaches to the pages.
	private GestureDetector gestureDetector;
	private BluetoothLeService mBluetoothLeService;
	private ServiceConnection mServiceConnection;
	private Dialog mLoadRomDialog;
	// Root layout handed to TranslucentBarsMethod.initSystemBar together with the title bar
	// colour.
	private LinearLayout whole;
	// Progress bar and status text of the page being synced; both are looked up again from
	// mCurrentView before most uses, because the selected page can change between uses.
	private SmoothProgressBar mPocketBar;
	private TextView mSyncText;
	private TextView title;

	// What-codes for handler; their values only need to differ from each other, from the literal
	// codes 200001 and 200002 and from the name-change codes.
	public static final int BEGIN_SYNC_TIMER = 1000;
	public static final int SYNC_OK = 1001;
	// Posted 1500 ms after a DISCONNECT_GATT broadcast so the newest page clears its status text
	// and, if a sync was running, stops its progress bar.
	public static final int DISSCONNECT_GATT = 1007;
	public static final int SUGGEST = 1006;
	// msg.obj carries the start day in ms; a value above zero also starts the uploads after the
	// pager is redrawn.
	public static final int NEW_REFRESH = 1013;
	public static final int GET_CURRENT_VIEW = 1010;
	// Saves Contant.mDaysportsdatalist on a worker thread; scheduled 1000 ms after a successful
	// day-summary download.
	public static final int SAVE_DAY_SPORTS_DATA = 1017;
	// msg.obj is the day to refresh from, or null for a plain reload without uploads.
	public static final int REFRESH_DATA = 1016;
	// msg.obj is the List<Detaildata> returned by the summary-detail download.
	public static final int SAVE_DAY_DETAIL_DATA = 1018;
	public static final int SYNC = 1015;
	// Opens the firmware-confirm dialog; sent when a SURE_UPDATE_ROM broadcast arrives.
	public static final int HANDLER_SURE_UPDATE_ROM = 1014;
	public static final int DISCONNECT = 1009;

	public static final int BEGIN_RESYNC_TIMER = 1002;
	public static final int DEVICE_VERSION_UPDATE = 1003;

	// Opens the full-screen ROM transfer dialog, whose bar is then fed by SENDROM_PACKAGE
	// broadcasts.
	public static final int SEND_DEVICES_ROM = 1004;
	public static final int SEND_DEVICES_ROM_OK = 1005;
	public static final int SYNC_FAILED = 1008;

	public static final int CHANGE_NAME_SUCESS = 100;
	public static final int CHANGE_NAME_FAILED = 101;

	public static final int SHOW_PROGRESS_DIALOG = 102;
	public static final int VIEWPAGE_TOTAL = 90;
	// In parseforsleepdata a night runs from SLEEP_START_HOUR on the previous day to
	// SLEEP_END_HOUR on the given day, and records ending from 11:00 to 19:59 are skipped as
	// daytime.
	public static final int SLEEP_START_HOUR = 20;
	public static final int SLEEP_END_HOUR = 11;
	// Core window 00:00 to 05:00 on the given day; the step records must span all of it, or no
	// sleep result is built.
	public static final int SLEEP_KERNEL_START_HOUR = 0;
	public static final int SLEEP_KERNEL_END_HOUR = 5;

	// Singleton from BluetoothLeManager.getInstance; connectWithReason(100, "") starts a device
	// connection, and only the fling handler checks its boolean result.
	private BluetoothLeManager leManager;
	// Page of the ViewPager found by the tag "viewpager" + position; it can be null before that
	// page exists, which is why GET_CURRENT_VIEW retries.
	private PullToRefreshListView mCurrentView;
	// Bound device MAC; reloaded from User.getBindMac in onResume, parseSteps, downloadhistorydata
	// and CLEAR_CURRENT_DEVICE, and set from the broadcast extra on CHANGE_DEVICE_INTENT.
	private String mDeviceAddress;
	private DecimalFormat stepdecimalFomat = new DecimalFormat("00000");
	private BluetoothAdapter mBluetoothAdapter;
	private ViewPager flow;
	// Formats timestamps for log lines and the daydate_str column in the device's default time
	// zone.
	private SimpleDateFormat bartDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	// Created by the first newrefresh; its page count is the number of stored day rows (at least
	// 1), and page count - 1 is the newest day.
	private HomeListViewPagerAdapter mDayPagerAdapter = null;
	// True while no sync is in flight; syncData and the fling refuse to connect while it is false.
	// Each change is mirrored into Contant.isSyncData.
	private boolean sync_completed = true;
	// Copied into LiveData and SleepData; it stays "day" because each parse covers one calendar
	// day.
	private String timeSpan = "day";

	// Blocking dialog shown for code 200002 while history downloads; SYNC_OK or
	// SAVE_DAY_DETAIL_DATA dismisses it and sets it back to null.
	private ProgressDialog mProgressDialog = null;

	// 是否今天
	private boolean isToday = false;
	// Time of the day shown on the newest page; compared with the current date to choose between
	// the today title and a month/day title, and used by sharePicture to date each page.
	private long cacheTodayTime;
	// 下载日运动数据
	private boolean mDownloadDaySummaryDataFlag = false;
	// 下载日运动明细数据
	private boolean mDownloadDaySummaryMoreDataFlag = false;
	// 是否设置过了手机通知
	private boolean changePhoneRemindFlag = false;

	// 本周平均步数
	private int mWeekStepsAvg = 0;

	// 上次上传day数据时的步数
	private int mLastUploadSteps = 0;
	// Whole hours of sleep at the last upload; UploadParseData compares it with the newest row's
	// daywholesleep cut to an int.
	private int mLastSleepWholeHour = 0;
	// Last day-data upload time; UploadParseData cuts it to local midnight before comparing.
	private long mLastUploadTime = 0;

	// Copy of User.getGetOldDataFlag; while the stored flag is true, parseSteps takes one snapshot
	// of the day's stored totals and then clears the flag.
	private boolean getOldDataFlag = true;

	// Start time received with SYNC_OK, capped to five days back; parseCacheData rebuilds every
	// day from it to today.
	private long deviceCacheTime = 0;
	// Written by the parse thread with each day's time; only read inside that loop and its log
	// line.
	private long cache = 0;

	// When true, downloaded day summaries are saved, and a refresh of an existing adapter jumps
	// back to the newest page.
	private boolean mNeedSave = true;
	// Bar inside the ROM transfer dialog; SENDROM_PACKAGE sets its max from fsize and its progress
	// from offset, and it is null until the first SEND_DEVICES_ROM.
	private ProgressBar loadromprogress;


	// Keeps the title, isToday and mCurrentView in line with the page the user selects.
	private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {

			long calTime = 0;
			// Position maps to list index count - 1 - position because refreshData loads rows
			// newest first; with 5 pages, position 4 reads index 0 (the newest day) and position 0
			// reads index 4.
			if (Contant.mDaysportsdatalist != null
					&& Contant.mDaysportsdatalist.size() > 0) {
				calTime = Contant.mDaysportsdatalist.get(
						mDayPagerAdapter.getCount() - 1 - position).getDaydate();

				LogUtil.logsync("OnPageChangeListener position " + position
						+ "  mDayPagerAdapter.getCount():" + mDayPagerAdapter.getCount() + " calTime "
						+ calTime + "  cacheTodayTime:" + cacheTodayTime);
			} else {
				// With no rows loaded, the date comes from the current time.
				calTime = new Date().getTime();
			}

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(calTime);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			int month = cal.get(Calendar.MONTH) + 1;
			LogUtil.logsync("OnPageChangeListener: day: " + month + "- " + day);

			mCurrentView = (PullToRefreshListView) flow
					.findViewWithTag("viewpager" + position);
			// The last page sets isToday even when cacheTodayTime is an older day; only the title
			// then shows that date instead of the today text.
			if (position == (mDayPagerAdapter.getCount() - 1)) {// 当前要显示的为最后一页
				if (Utils.isSameDay(new Date().getTime(), cacheTodayTime)) {
					title.setText(getString(R.string.today));
				} else {
					title.setText(month + getString(R.string.month) + day
							+ getString(R.string.day));
				}
				isToday = true;

			} else {
				title.setText(month + getString(R.string.month) + day
						+ getString(R.string.day));
				isToday = false;
			}

			LogUtil.logsync("mCurrentView:" + mCurrentView);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

	};

	// Starts a thread that builds one LiveData per calendar day, from the day of deviceolddatatime
	// through today, with parseSteps. It saves them all and then posts REFRESH_DATA carrying
	// deviceolddatatime, so the reload and the uploads start from that day.
	private void parseCacheData(final long deviceolddatatime) {
		LogUtil.logsync(" === parseCacheData === time:" + deviceolddatatime);
		Thread praseDataThread = new Thread(new Runnable() {

			@Override
			public void run() {
				long now = new Date().getTime();
				Calendar cal = Calendar.getInstance();

				cal.setTimeInMillis(now);
				// Both ends are cut to local midnight so the difference below is a whole number of
				// days.
				cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
						cal.get(Calendar.DATE), 0, 0, 0);
				long nowm = cal.getTimeInMillis();

				cal.setTimeInMillis(deviceolddatatime);
				cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
						cal.get(Calendar.DATE), 0, 0, 0);
				long uploadm = cal.getTimeInMillis();
				// Drops the milliseconds, which Calendar.set leaves untouched from the original
				// time.
				uploadm = uploadm / 1000 * 1000;

				LogUtil.logsync("parseData cachem:" + uploadm + "  nowm:"
						+ nowm);
				// Days between the two midnights; a cache time three days ago gives 3, and the
				// loop below then parses four days, the oldest through today.
				int totalCache = (int) ((nowm - uploadm) / (24 * 60 * 60 * 1000));
				LogUtil.logsync("totalCache:" + totalCache);

				ArrayList<LiveData> liveDataList = new ArrayList<LiveData>();

				for (int i = 0; i <= totalCache; i++) {
					// Steps forward 24 h per pass from the original time; each bound is then
					// re-cut to that day's 00:00:00 and 23:59:59.
					cache = deviceolddatatime + i * 86400000L;

					cal.setTimeInMillis(cache);
					cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
							cal.get(Calendar.DATE), 0, 0, 0);
					long starttime = cal.getTimeInMillis();

					cal.setTimeInMillis(cache);
					cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
							cal.get(Calendar.DATE), 23, 59, 59);
					long endtime = cal.getTimeInMillis();

					if (starttime != 0 || endtime != 0) {
						LogUtil.logsync("parseSteps cache:" + cache);
						// parseSteps returns null for a day without step records, so such days are
						// left out of the list.
						LiveData l = parseSteps(starttime, endtime);

						if (l != null) {
							liveDataList.add(l);
						}
					}
				}

				if (liveDataList != null) {
					LogUtil.logsync("liveDataList size:" + liveDataList.size());
					// When no day had steps, nothing is saved and no refresh is posted; the pager
					// keeps its old list.
					if (liveDataList.size() > 0) {
						saveLiveData(liveDataList);
						Message msg = new Message();
						msg.what = REFRESH_DATA;
						msg.obj = deviceolddatatime;

						handler.sendMessage(msg);
					}
				}
			}
		});

		praseDataThread.start();
	}

	// Created on first use by showProgressDialog and then reused; changeProgressDialogText and
	// dismissProgressDialog do nothing before that.
	private CustomProgressDialog mDialog;

	private void changeProgressDialogText(String message) {
		if (mDialog != null) {
			mDialog.setMessage(message);
		}
	}

	private void dismissProgressDialog() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	// Averages the stored full-day steps of the Monday-to-Sunday week that ends on the Sunday of
	// starttime's week, dividing by 7 however many rows are found.
	private int calculateWeekAvg(long starttime) {
		LogUtil.logsync("==== calculateWeekAvg ====");

		int weekStepsAvg = 0;

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(starttime);

		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so DATE - week + 1 lands on that
		// week's Sunday; a Wednesday (4) on the 15th gives the 12th, and six days earlier, Monday
		// the 6th, is the lower bound. Both bounds are inclusive midnights.
		int week = cal.get(Calendar.DAY_OF_WEEK);
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DATE) - week + 1, 0, 0, 0);
		long week_endtime = cal.getTimeInMillis();
		week_endtime = week_endtime / 1000 * 1000;

		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DATE) - 6, 0, 0, 0);
		long week_startteim = cal.getTimeInMillis();
		week_startteim = week_startteim / 1000 * 1000;

		List<DaySportsData> weekDaySportsData = DataSupport
				.where("daydate >= ? and daydate <= ?",
						String.valueOf(week_startteim),
						String.valueOf(week_endtime)).find(DaySportsData.class);

		for (int i = 0; i < weekDaySportsData.size(); i++) {
			DaySportsData daysportsdataItem = weekDaySportsData
					.get(i);
			weekStepsAvg += daysportsdataItem.getFullday_steps();
		}

		// Integer division by 7 whatever the row count: 49000 steps give 7000, and 21000 from
		// three rows give 3000.
		weekStepsAvg = weekStepsAvg / 7;
		LogUtil.logsync("weekStepsAvg:" + weekStepsAvg);

		return weekStepsAvg;
	}

	// Turns one day's LiveData into a DaySportsData row. It cuts the end time to local midnight,
	// looks for a row with that daydate, and updates it or inserts a new one. When the row exists
	// and the LiveData is marked as accumulating, the old totals that parseSteps stored in User
	// are added first. Returns the entity built here.
	private DaySportsData saveDaySportsData(LiveData liveData) {
		boolean found;
		double old_walk_mileage = 0;
		double old_run_mileage = 0;
		int old_steps_total = 0;
		double old_gonglishu = 0;
		double old_day_carlorie = 0;
		int old_walk_steps = 0;
		int old_run_steps = 0;

		LogUtil.logsync("=== saveDaySportsData ===");

		long daydate = liveData.getEndTime();
		// Clearing the milliseconds first matters: Calendar.set below keeps the millisecond field,
		// so this is what makes daydate an exact midnight that the == query can match.
		daydate = daydate / 1000 * 1000;
		LogUtil.logsync("daydate:" + bartDateFormat.format(daydate));

		Calendar cal = Calendar.getInstance();

		int weekStepsAvg = mWeekStepsAvg;

		cal.setTime(new Date());
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DATE), 0, 0, 0);

		// 精确到天
		cal.setTimeInMillis(daydate);
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DATE), 0, 0, 0);
		daydate = cal.getTimeInMillis();

		List<DaySportsData> daysportsdatalist = DataSupport.where(
				"daydate == ?", String.valueOf(daydate)).find(
				DaySportsData.class);

		long daydataid = -1;
		if (daysportsdatalist != null && daysportsdatalist.size() > 0) {
			found = true;

			DaySportsData daysportsdataitem = daysportsdatalist
					.get(0);
			daydataid = daysportsdataitem.getId();

			// Accumulation means parseSteps saw the day's first record after 02:00, so the day is
			// treated as partial and the earlier totals are added to the new counts.
			if (liveData.isAccumulationFlag()) {

				old_walk_mileage = User.getOldWalkMileage(mContext);
				old_run_mileage = User.getOldRunMileage(mContext);
				old_steps_total = User.getOldStepsTotal(mContext);
				old_gonglishu = User.getOldGongLiShu(mContext);
				old_day_carlorie = User.getOldDayCarlorie(mContext);
				old_walk_steps = User.getOldWalkSteps(mContext);
				old_run_steps = User.getOldRunSteps(mContext);
				LogUtil.logsync("old_steps_total:" + old_steps_total);
			} else {
				LogUtil.logsync("isAccumulationFlag false");
			}
		} else {
			found = false;
			LogUtil.logsync("daysportsdatalist is null or size 0");
		}
		// LiveData distances are divided by 1000 here; a walk distance of 650 becomes 0.65.
		double walk_mileage = liveData.getWalkDistance() / 1000f;
		double run_mileage = liveData.getRunDistance() / 1000f;

		int total = liveData.getWalkSteps() + liveData.getRunSteps();

		LogUtil.logsync("old_steps_total:" + old_steps_total
				+ "  curren total steps:" + total);

		double day_carlorie = liveData.getRunKiloCalorie()
				+ liveData.getWalkKiloCalorie();
		double gonglishu = ((double) liveData.getWalkDistance() + liveData
				.getRunDistance()) / 1000.0;

		int walk_steps = liveData.getWalkSteps();
		int run_steps = liveData.getRunSteps();

		walk_mileage = walk_mileage + old_walk_mileage;
		run_mileage = run_mileage + old_run_mileage;
		total = total + old_steps_total;
		gonglishu = gonglishu + old_gonglishu;
		day_carlorie = day_carlorie + old_day_carlorie;
		walk_steps = walk_steps + old_walk_steps;
		run_steps = run_steps + old_run_steps;

		LogUtil.logsync("saveDaySportsData total:" + total);

		// Each total is rounded half-up to two decimals, for example 3.14159 becomes 3.14.
		BigDecimal walkMileageDecimal = new BigDecimal(walk_mileage);
		BigDecimal runMileageDecimal = new BigDecimal(run_mileage);
		BigDecimal gonglishuDecimal = new BigDecimal(gonglishu);
		BigDecimal carlorieDecimal = new BigDecimal(day_carlorie);

		double walk_mileageformat = walkMileageDecimal.setScale(2,
				BigDecimal.ROUND_HALF_UP).doubleValue();
		double run_mileageformat = runMileageDecimal.setScale(2,
				BigDecimal.ROUND_HALF_UP).doubleValue();
		double gongliformat = gonglishuDecimal.setScale(2,
				BigDecimal.ROUND_HALF_UP).doubleValue();

		double carlorieformat = carlorieDecimal.setScale(2,
				BigDecimal.ROUND_HALF_UP).doubleValue();

		DaySportsData daysportsdata = new DaySportsData();
		daysportsdata.setFfuser_id(User.getBindFFUserId(mContext));
		daysportsdata.setDevices_mac(User.getBindMac(mContext));

		daysportsdata.setDaydate_str(bartDateFormat.format(daydate));
		daysportsdata.setDaydate(daydate);
		LogUtil.logsync("saveDaySportsdata setDaydate:" + daydate);
		daysportsdata.setFullday_mileage(gongliformat);
		daysportsdata.setFullday_steps(total);
		daysportsdata.setDay_consumption(carlorieformat);
		daysportsdata.setWalk_mileage(walk_mileageformat);
		// Walk and run time and calorie columns take only the new LiveData values, without the old
		// totals.
		daysportsdata.setWalk_time(liveData.getWalkSeconds());
		daysportsdata.setWalk_consumption(liveData.getWalkKiloCalorie());
		daysportsdata.setRun_mileage(run_mileageformat);
		daysportsdata.setRun_time(liveData.getRunSeconds());
		daysportsdata.setRun_consumption(liveData.getRunKiloCalorie());

		// A zero average goes through setToDefault, because LitePal does not write fields that
		// hold their default value unless told to.
		if (weekStepsAvg == 0) {
			daysportsdata.setToDefault("weekStepsAvg");
		} else {
			daysportsdata.setWeekStepsAvg(weekStepsAvg);
		}
		daysportsdata.setWalkSteps(walk_steps);
		daysportsdata.setRunSteps(run_steps);

		LogUtil.logsync(" weekStepsAvg:" + weekStepsAvg);
		if (found) {
			// After an update the download time is stored whatever row count comes back; after an
			// insert it is stored only when save() succeeds.
			int res = daysportsdata.update(daydataid);
			LogUtil.logsync("found:" + found + " DaySportsData update id :"
					+ daydataid + "  res:" + res);
			User.setDownloadDaySportsDataTime(mContext, daydate);
		} else {
			boolean save_flag = daysportsdata.save();
			LogUtil.logsync("found:" + found + " DaySportsData save,res:"
					+ save_flag);
			if (save_flag) {
				User.setDownloadDaySportsDataTime(mContext, daydate);
			}
		}

		return daysportsdata;

	}

	// Stores each activity segment of liveData as a Detaildata row. It derives calories, distance,
	// speed and pace from the steps and the user's weight and height, and overwrites a row with
	// the same daydate and start time when there is one.
	private void saveDetaildata(LiveData liveData) {
		LogUtil.logsync(" === saveDetaildata === ");

		List<LiveDetailData> detaildatalist = liveData.getDetailData();

		LogUtil.logsync(" detaildatalist size:" + detaildatalist.size());

		for (int i = 0; i < detaildatalist.size(); i++) {
			Detaildata detaildata = new Detaildata();
			LiveDetailData livedetaildata = detaildatalist
					.get(i);

			long duration = 0;
			duration = duration + detaildatalist.get(i).getWholeTime();
			long start = livedetaildata.getStartTime();
			long end = livedetaildata.getEndTime();

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(end);
			cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
					cal.get(Calendar.DATE), 0, 0, 0);
			long daydate = cal.getTimeInMillis();

			LogUtil.logsync(" detail daydate:" + daydate + "  end:" + end);

			int detailSteps = livedetaildata.getSteps();

			int cc = 0;

			if ((livedetaildata.getLiveType()).equalsIgnoreCase("walk")) {
				// Integer calories: steps × weight × 30 / 61200 for walking and × 90 / 61200 for
				// running; 6120 walking steps at weight 60 give 180. Any other type keeps 0.
				cc = (livedetaildata.getSteps() * User.getWeight(mContext) * 30) / 61200;
			} else if ((livedetaildata.getLiveType())
					.equalsIgnoreCase("run")) {
				cc = (livedetaildata.getSteps() * User.getWeight(mContext) * 90) / 61200;
			}

			float gongli = 0;

			if ((livedetaildata.getLiveType()).equalsIgnoreCase("walk")) {

				// Distance: steps × 65 (walk) or × 86 (run) × height / 17000 in integer maths,
				// then / 1000; 1000 walking steps at height 170 give 650, then 0.65.
				gongli = (float) ((float) (livedetaildata.getSteps() * 65
						* User.getHeight(mContext) / 17000) / 1000.0);

			} else if ((livedetaildata.getLiveType())
					.equalsIgnoreCase("run")) {

				gongli = (float) ((float) (livedetaildata.getSteps() * 86
						* User.getHeight(mContext) / 17000) / 1000.0);

			}

			long time = livedetaildata.getWholeTime();
			float time_d = time;
			// Speed is gongli per hour: gongli × 3 600 000 / duration in ms; 0.65 over 600000 ms
			// gives 3.9.
			float speed = (60 * gongli) * 60 * 1000 / time_d;

			detaildata.setFfuser_id(User.getBindFFUserAdmin(mContext));
			detaildata.setDevices_mac(User.getBindMac(mContext));
			detaildata.setDaydate(daydate);
			detaildata.setStarttime(start);
			detaildata.setEndtime(end);
			detaildata.setSteptype(livedetaildata.getLiveType());
			detaildata.setDuringtime((int) duration);
			detaildata.setSteps(detailSteps);
			detaildata.setCalorie(cc);

			BigDecimal gongliDecimal = new BigDecimal(gongli);
			BigDecimal speedDecimal = new BigDecimal(speed);
			double gongli_mileageformat = gongliDecimal.setScale(2,
					BigDecimal.ROUND_HALF_UP).doubleValue();
			double speed_mileageformat = speedDecimal.setScale(2,
					BigDecimal.ROUND_HALF_UP).doubleValue();

			detaildata.setDistance(gongli_mileageformat);
			detaildata.setSpeed(speed_mileageformat);

			// Pace is the duration in ms per unit of gongli, and the int cast happens before the /
			// 1000: 600000 / 0.65 = 923076.9, which becomes 923076 and then 923.
			double peisu = (double) (end - start) / gongli;
			detaildata.setPace((int) peisu / 1000);

			// Loads rows of this day and later, newest start first, then matches in memory on both
			// daydate and start time.
			List<Detaildata> daydetaildatalistsave = DataSupport.where(
					"daydate >= ?", String.valueOf(daydate)).order(
					"starttime desc").find(Detaildata.class);

			int size = daydetaildatalistsave.size();

			LogUtil.logsync("daydetaildatalistsave size:" + size);

			if (size > 0) {
				boolean founddetaildata = false;
				long founddetaildataId = -1;

				for (int j = 0; j < size; j++) {
					Detaildata detaildataitem = daydetaildatalistsave.get(j);
					if (detaildataitem.getDaydate() == daydate
							&& detaildataitem.getStarttime() == start) {
						founddetaildata = true;
						founddetaildataId = detaildataitem.getId();
						break;
					}

				}

				// A match is overwritten by id, so re-syncing the same segment changes its row
				// rather than adding one.
				if (founddetaildata) {
					LogUtil.logsync("found detaildata,do not save");
					detaildata.update(founddetaildataId);
				} else {
					LogUtil.logsync("detaildata save");
					detaildata.save();

				}

			} else {
				detaildata.save();
			}
		}

	}

	// Writes the hour buckets of liveData as Hourdata rows keyed by the day's midnight and the
	// hour index, overwriting the row of an hour that is already stored.
	private void saveHourdata(LiveData liveData) {
		LogUtil.logsync("==== saveHourdata ====");

		List<LiveTimeData> liveTimeDataList = liveData.getTimeData();

		if (liveTimeDataList != null) {

			int liveTimeDataListSize = liveTimeDataList.size();
			LogUtil.logsync("liveTimeDataList size:" + liveTimeDataListSize);

			long daydate = liveData.getEndTime();
			Calendar cal = Calendar.getInstance();

			cal.setTimeInMillis(daydate);
			cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
					cal.get(Calendar.DATE), 0, 0, 0);
			daydate = cal.getTimeInMillis();

			// Existing rows are read once before the loop, so buckets inserted during the loop are
			// not in this list.
			List<Hourdata> hourdatasavelist = DataSupport.where("daydate == ?",
					String.valueOf(daydate)).order("hour asc")
					.find(Hourdata.class);

			for (int k = 0; k < liveTimeDataListSize; k++) {
				LiveTimeData liveTimeData = liveTimeDataList.get(k);
				int hour = liveTimeData.getTimeIndex();
				int steps = liveTimeData.getSteps();

				LogUtil.logsync("daydate:" + bartDateFormat.format(daydate)
						+ "  hour:" + hour + "  steps:" + steps);

				Hourdata hourdata = new Hourdata();
				hourdata.setDaydate(daydate);
				hourdata.setHour(hour);
				hourdata.setSteps(steps);
				hourdata.setDevices_mac(mDeviceAddress);

				if (hourdatasavelist != null && hourdatasavelist.size() > 0) {
					int hourDataSaveSize = hourdatasavelist.size();
					boolean foundhourdata = false;
					long hourdataid = 0;
					for (int l = 0; l < hourDataSaveSize; l++) {
						Hourdata hourdataitem = hourdatasavelist.get(l);
						if (hourdataitem.getHour() == liveTimeData
								.getTimeIndex()) {
							foundhourdata = true;
							hourdataid = hourdataitem.getId();
							break;
						}

					}

					if (foundhourdata) {
						hourdata.update(hourdataid);
					} else {
						hourdata.save();
					}
				}else{
					hourdata.save();
				}
			}

		}
	}

	// Stores one night: a Daysleepdata summary keyed by the local midnight of the sleep end, then
	// one DaySleepDetailData row per detail segment under the same date, matching existing detail
	// rows by start second.
	private void saveDaySleepData(SleepData sleepData) {
		LogUtil.logsync("==== start save Day Sleep Data ====");

		Daysleepdata daysleepdata = new Daysleepdata();
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(sleepData.getEndTime()));
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DATE), 0, 0, 0);
		long sleepdatadate = cal.getTimeInMillis();
		daysleepdata.setSleepDataDate(sleepdatadate);

		// Whole sleep excludes walking minutes and is kept in hours: 451 sleep minutes with 31
		// walking give 420 / 60 = 7.0, and 90 deep minutes give 1.5.
		double wholesleep = (sleepData.getSleepMinutes() - sleepData
				.getWalkMinutes()) / 60.0;
		double deepsleep = sleepData.getDeepMinutes() / 60.0;

		BigDecimal deepsleepDecimal = new BigDecimal(deepsleep);
		BigDecimal wholesleepDecimal = new BigDecimal(wholesleep);

		double deepsleep_mileageformat = deepsleepDecimal.setScale(2,
				BigDecimal.ROUND_HALF_UP).doubleValue();
		double wholesleep_mileageformat = wholesleepDecimal.setScale(2,
				BigDecimal.ROUND_HALF_UP).doubleValue();

		daysleepdata.setDaydeepsleep(deepsleep_mileageformat);
		daysleepdata.setDaywholesleep(wholesleep_mileageformat);
		daysleepdata.setSleepStartTime(sleepData.getStartTime());
		daysleepdata.setSleepEndTime(sleepData.getEndTime());
		daysleepdata.setMac(mDeviceAddress);

		LogUtil.logsync("sleepdatadate:" + bartDateFormat.format(sleepdatadate)
				+ " deepsleep:" + deepsleep_mileageformat + "  wholesleep:"
				+ wholesleep_mileageformat);

		// The midnight is cut to whole seconds for the query because Calendar.set above keeps the
		// milliseconds of the end time.
		List<Daysleepdata> daysleepdatalist = DataSupport
				.where("sleepDataDate == ?",
						String.valueOf(sleepdatadate / 1000 * 1000)).order(
						"sleepDataDate desc").find(Daysleepdata.class);

		// Every row found for that date is overwritten with the new values.
		if (daysleepdatalist != null && daysleepdatalist.size() > 0) {
			for (int i = 0; i < daysleepdatalist.size(); i++) {
				Daysleepdata daysleepdataitem = daysleepdatalist
						.get(i);
				long sleepdataId = daysleepdataitem.getId();
				daysleepdata.update(sleepdataId);
			}
		} else {
			daysleepdata.save();
		}

		LogUtil.logsync("==== start save Day Sleep Detail Data ====");

		List<SleepDetailData> detailData = new ArrayList<SleepDetailData>();

		detailData = sleepData.getDetailData();
		long datetime = sleepdatadate / 1000 * 1000;
		long startTime = 0;
		long endTime = 0;
		String sleepType = "light";

		List<DaySleepDetailData> daysleepdetaildatalist = DataSupport.where(
				"datetime == ?",
				String.valueOf(sleepdatadate / 1000 * 1000)).order(
						"startTime desc").find(DaySleepDetailData.class);

		if (detailData != null && detailData.size() > 0) {
			LogUtil.logsync("detailDatasize:" + detailData.size());
			
			Iterator<SleepDetailData> iter = detailData.iterator();
			
			while (iter.hasNext()) {
				SleepDetailData item = iter.next();
				startTime = item.getStartTime();
				endTime = item.getEndTime();
				sleepType = item.getSleepType();
				DaySleepDetailData daysleepdetaildata = new DaySleepDetailData();
				daysleepdetaildata.setDatetime(datetime);
				daysleepdetaildata.setStartTime(startTime);
				daysleepdetaildata.setEndTime(endTime);
				daysleepdetaildata.setSleepType(sleepType);
				daysleepdetaildata.setMac(mDeviceAddress);

				LogUtil.logsync("datetime:" + datetime + " startTime:"
						+ startTime + "  endTime:" + endTime + "  sleepType:"
						+ sleepType);

				if (daysleepdetaildatalist != null
						&& daysleepdetaildatalist.size() > 0) {

					LogUtil.logsync("daysleepdetaildatalist size:"
							+ daysleepdetaildatalist.size());

					boolean found = false;
					long detaildataId = 0;
					// The loop stops at the first row whose start time agrees to the second, and
					// that row's id is used for the update.
					for (DaySleepDetailData item2 : daysleepdetaildatalist) {
						detaildataId = item2.getId();
						if ((item2.getStartTime() / 1000) == (startTime / 1000)) {
							found = true;
							break;
						}
					}

					if (found) {
						daysleepdetaildata.update(detaildataId);
					} else {
						daysleepdetaildata.save();
					}

				} else {
					daysleepdetaildata.save();
				}

			}

		} else {
			// With no detail segments, a single row with zero start and end times and the type
			// "light" is still written.
			DaySleepDetailData daysleepdetaildata = new DaySleepDetailData();
			daysleepdetaildata.setDatetime(datetime);
			daysleepdetaildata.setStartTime(startTime);
			daysleepdetaildata.setEndTime(endTime);
			daysleepdetaildata.setSleepType(sleepType);
			daysleepdetaildata.setMac(mDeviceAddress);
			daysleepdetaildata.save();
		}

	}

	// 保存小于等于一天的数据
	private ArrayList<DaySportsData> saveLiveData(
			ArrayList<LiveData> liveDataList) {
		// For each day: summary row first, then activity segments, hour buckets and, when
		// parseSteps produced one, the sleep result. Returns the built summaries in input order;
		// parseCacheData does not use the return value.
		LogUtil.logsync(" === saveLiveData ===");

		DaySportsData ret;
		ArrayList<DaySportsData> retArray = new ArrayList<DaySportsData>();

		for (int i = 0; i < liveDataList.size(); i++) {

			LiveData liveData = liveDataList.get(i);
			// getSleepData is called before the null check, so the list must hold no null entries;
			// parseCacheData adds only non-null ones.
			SleepData sleepdata = liveData.getSleepData();

			if (liveData != null) {
				ret = saveDaySportsData(liveData);
				retArray.add(ret);
				saveDetaildata(liveData);
				saveHourdata(liveData);

				if (sleepdata != null) {
					saveDaySleepData(sleepdata);
				}
			}
		}
		return retArray;
	}

	// 上传步数，距上次上传超过一周才上传
	public void UploadStepData() {

		// Uploads when nothing was uploaded yet, when the stored time lies in the future, or when
		// more than 604 800 000 ms (7 days) have passed; a last upload 8 days ago passes, one 6
		// days ago does not.
		long lastuploadtime = User.getLastUploadStepData(mContext);
		long nowtime = new Date().getTime();

		if ((lastuploadtime == 0) || (lastuploadtime >= nowtime)
				|| ((nowtime - lastuploadtime) > (7 * 24 * 60 * 60 * 1000))) {
			LogUtil.logsync("==== UploadStepData ====");
			ArrayList<Steps> steplist = StepFacade
					.getAllStepsListAlone(HomeActivity.this);

			if (steplist != null && steplist.size() > 0) {

				LogUtil.logsync("UploadStepData steplist size :"
						+ steplist.size());

				if (steplist != null && steplist.size() > 0) {

					SubmitStepDataCallback callback = new SubmitStepDataCallback();

					// mDeviceAddress must be non-null because toUpperCase is called on it; an
					// empty result from Utils.removemao stops the upload.
					String mac = Utils.removemao(mDeviceAddress.toUpperCase());
					if ((mac == null) || (mac.isEmpty())) {
						return;
					}

					String url = "http://wx.watchcloud.example/appsubmit.do?method=submitstep&devicemac="
							+ mac + "&platform=android";

					// Runs the upload as a task; the results go to SubmitStepDataCallback.
					SubmitDataTask task = new SubmitDataTask(mContext,
							steplist, url, callback, null);

					task.execute();
				}

			}
		}
	}

	// 上传按天统计的数据
	public void UploadParseData(long uploadtime) {
		// Uploads the per-day tables from the day of uploadtime onward. It loads sports, sleep,
		// detail, sleep-detail and hour rows on or after that midnight, then submits sports with
		// detail and hour rows as one group and sleep details as another. Each group is skipped
		// when the last upload was today and its stored value is not below the newest row's.
		LogUtil.logsync(" === UploadParseData ===");

		mLastUploadSteps = User.getLastUploadStep(mContext);
		mLastSleepWholeHour = User.getLastUploadSleepHour(mContext);
		mLastUploadTime = User.getLastUploadDayDataTime(mContext);

		long now = new Date().getTime();
		long uploaddaysportsdatatime = uploadtime;

		LogUtil.logsync("mLastUploadSteps:" + mLastUploadSteps
				+ "  mLastSleepWholeHour:" + mLastSleepWholeHour);

		Calendar cal = Calendar.getInstance();

		cal.setTimeInMillis(uploaddaysportsdatatime);
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DATE), 0, 0, 0);
		long dayStart = cal.getTimeInMillis();

		// Drops milliseconds so the bound matches the whole-second midnights stored by the save
		// methods.
		dayStart = dayStart / 1000 * 1000;

		List<DaySportsData> daysportsdatalist = DataSupport
				.where("daydate >= ?", dayStart + "").order("daydate desc")
				.find(DaySportsData.class);

		List<Daysleepdata> daysleepdatalist = DataSupport
				.where("sleepDataDate >= ?",
						dayStart + "").order("sleepDataDate desc").find(Daysleepdata.class);

		// Detail rows are selected by start time rather than daydate.
		List<Detaildata> detaildatalist = DataSupport.where(
				"starttime >= ?", dayStart + "").order("daydate desc")
				.find(Detaildata.class);

		List<DaySleepDetailData> daySleepDetailDataList = DataSupport.where(
				"datetime >= ? ", dayStart + "").order("startTime desc")
				.find(DaySleepDetailData.class);
		
		List<Hourdata> hourdataList = DataSupport.where("daydate >= ? ", dayStart + "")
				.order("hour asc").find(Hourdata.class);

		if ((daysportsdatalist != null) && (daysportsdatalist.size() > 0)) {

			cal.setTimeInMillis(now);
			cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
					cal.get(Calendar.DATE), 0, 0, 0);
			now = cal.getTimeInMillis();

			cal.setTimeInMillis(mLastUploadTime);
			cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
					cal.get(Calendar.DATE), 0, 0, 0);
			mLastUploadTime = cal.getTimeInMillis();
			mLastUploadTime = mLastUploadTime / 1000 * 1000;

			now = now / 1000 * 1000;

			LogUtil.logsync("uploaddaysportsdatatime:"
					+ uploaddaysportsdatatime + "  now:" + now
					+ "  mLastUploadTime:" + mLastUploadTime
					+ "mLastUploadSteps:" + mLastUploadSteps
					+ "  CurrentSteps:"
					+ daysportsdatalist.get(0).getFullday_steps()
					+ "  mLastSleepWholeHour:" + mLastSleepWholeHour);

			// Both sides are midnights, so the first test holds only when the last upload was
			// today; a last upload of 5000 steps today skips a newest row of 4800 and uploads one
			// of 5200. Index 0 is the newest day because of the daydate desc order.
			if (((now - mLastUploadTime) < 86400000L)
					&& (mLastUploadSteps >= daysportsdatalist.get(0)
							.getFullday_steps())) {
				LogUtil.logsync("last upload steps bigger,do not upload day sports data");
			} else {

				LogUtil.logsync(" === new SubmitDaySportsDataTask === ");
				LogUtil.logsync("daysportsdatalist size:"
						+ daysportsdatalist.size() + "  detaildatalist size:"
						+ detaildatalist.size());
				// Sleep summaries travel with the sports submission; sleep details go separately
				// below.
				new SubmitDaySportsDataTask(HomeActivity.this,
						mSubmitDaySportsDataTaskCallback, daysportsdatalist,
						daysleepdatalist).execute();

				if (detaildatalist != null && detaildatalist.size() > 0) {

					LogUtil.logsync(" === new SubmitDetailDataTask === ");

					new SubmitDetailDataTask(mContext,
							mSubmitDetailDataTaskCallback, detaildatalist)
							.execute();
				}
				if (hourdataList != null && hourdataList.size() > 0) {

					LogUtil.logsync(" === new SubmitHourDataTask === hourdataList size:"
							+ hourdataList.size());
					new SubmitHourDataTask(mContext,
							mSubmitHourDataTaskCallback, hourdataList)
							.execute();
				}
			}
		}

		if ((daysleepdatalist != null) && (daysleepdatalist.size() > 0)) {
			if (((daySleepDetailDataList != null) && (daySleepDetailDataList
					.size() > 0))) {

				// now was cut to midnight only if the sports branch ran; otherwise the raw current
				// time is compared here. daywholesleep is cut to whole hours, so 7.8 becomes 7.
				if (((now - mLastUploadTime) < 86400000L)
						&& (mLastSleepWholeHour >= (int) daysleepdatalist.get(
								0).getDaywholesleep())) {
					LogUtil.logsync("last upload sleep data bigger,do not upload day sleep data");
				} else {
					LogUtil.logsync(" === new SubmitDaySleepDetailDataTask === daySleepDetailDataList size:"
							+ daySleepDetailDataList.size());
					new SubmitDaySleepDetailDataTask(HomeActivity.this,
							mSubmitDaySleepDetailDataTaskCallback,
							daySleepDetailDataList).execute();
				}

			}
		}

	}

	// Fetches up to 90 days of cloud history for the bound device with four tasks: day summaries,
	// summary details, sleep details and hour data. Only the first two callbacks feed this screen.
	// Without a network it frees the sync flags and posts SYNC_OK, which also closes the download
	// dialog.
	private void downloadhistorydata() {
		LogUtil.logsync(" === downloadhistorydata === ");

		mDeviceAddress = User.getBindMac(mContext);
		if ((mDeviceAddress == null) || (mDeviceAddress.isEmpty())) {
			return;
		}

		if ((BLUtils.isNetworkConnected(this))) {
			long now = new Date().getTime();

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(now);
			cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
					cal.get(Calendar.DATE) - 1, 23, 59, 59);

			// The range ends at 23:59:59 yesterday and starts 90 × 86 400 000 ms before that; each
			// task receives both bounds plus 1000 ms.
			long download_histroydata_cachetime = cal.getTimeInMillis()
					- 90 * 86400000L;

			long starttime = download_histroydata_cachetime;
			long endtime = cal.getTimeInMillis();

			LogUtil.logsync("VIEWPAGE_TOTAL:" + VIEWPAGE_TOTAL + " starttime "
					+ starttime + "  endtime:" + endtime);

			// Only the status text of the current page changes here; the blocking dialog from code
			// 200002 stays up.
			if (mCurrentView != null) {
				mSyncText = (TextView) mCurrentView.findViewById(R.id.sync_text);
				mSyncText.setText(getString(R.string.sync_data_cloud) + "...");
			}

			String downloadday_url = "http://wx.watchcloud.example/summary.do?method=downloaddaysummary&devicemac="
					+ Utils.removemao(mDeviceAddress.toUpperCase());
			LogUtil.logsync("new DownloadDaySummaryDataTask");
			new DownloadDaySummaryDataTask(this,
					User.getBindFFUserId(mContext),
					Utils.removemao(mDeviceAddress.toUpperCase()), downloadday_url,
					starttime + 1000, endtime + 1000, 3000,
					mDownloadDaySummaryDataTaskCallback).execute();

			String url = "http://wx.watchcloud.example/summary.do?method=downloaddaysammarymoreres&devicemac="
					+ Utils.removemao(mDeviceAddress.toUpperCase());

			LogUtil.logsync("new DownloadDaySummaryMoreTask");
			DownloadDaySummaryMoreTask task = new DownloadDaySummaryMoreTask(
					this, User.getBindFFUserId(mContext),
					Utils.removemao(mDeviceAddress.toUpperCase()), url,
					starttime + 1000, endtime + 1000, 3000,
					mDownloadDaySummaryMoreTaskCallback);
			task.execute();

			String download_sleep_detail_url = "http://wx.watchcloud.example/summary.do?method=downloadsleepsummarydetail&devicemac="
					+ Utils.removemao(mDeviceAddress.toUpperCase());
			LogUtil.logsync("new DownloadDaySleepDetailDataTask");
			new DownloadDaySleepDetailDataTask(this,
					User.getBindFFUserId(mContext),
					Utils.removemao(mDeviceAddress.toUpperCase()),
					download_sleep_detail_url, starttime + 1000, endtime + 1000,
					3000, mDownloadDaySleepDetailDataTaskCallback).execute();

			String download_hour_data_url = "http://wx.watchcloud.example/summary.do?method=downloaddaysummarydetail&devicemac="
					+ Utils.removemao(mDeviceAddress.toUpperCase());
			LogUtil.logsync("new DownloadDayHourDataTask");
			new DownloadDayHourDataTask(this, User.getBindFFUserId(mContext),
					Utils.removemao(mDeviceAddress.toUpperCase()),
					download_hour_data_url, starttime + 1000, endtime + 1000,
					3000, mDownloadDayHourDataTaskCallback).execute();
		} else {
			sync_completed = true;
			Contant.isSyncData = true;
			handler.sendEmptyMessage(SYNC_OK);
			Toast.makeText(HomeActivity.this, getString(R.string.sync_data_cloud_error), Toast.LENGTH_LONG).show();
		}
	}

	// Loads at most 1800 day rows for mDeviceAddress, newest first, on a worker thread, then
	// replaces Contant.mDaysportsdatalist and posts NEW_REFRESH with deviceolddatatime.
	private void refreshData(final long deviceolddatatime) {
		LogUtil.logsync("==== refreshData ====");
		new Thread(new Runnable() {
			@Override
			public void run() {
				LogUtil.logsync("DeviceAddress:" + mDeviceAddress);

				final List<DaySportsData> daysportsdatalist = DataSupport
						.where("devices_mac == ?", mDeviceAddress)
						.order("daydate desc").limit(1800)
						.find(DaySportsData.class);

				// handler was created on the main thread, so the shared list is swapped there,
				// where the pager and listeners read it.
				handler.post(new Runnable() {
					@Override
					public void run() {
						Contant.mDaysportsdatalist = daysportsdatalist;

						if (Contant.mDaysportsdatalist != null) {
							LogUtil.logsync(" daysportsdatalist size:"
									+ Contant.mDaysportsdatalist.size());
						} else {
							LogUtil.logsync("daysportsdatalist is null");
						}

						Message msg = new Message();
						msg.what = NEW_REFRESH;
						msg.obj = deviceolddatatime;

						handler.sendMessage(msg);
					}
				});
			}
		}).start();
	}

	// Rebuilds the pager for the current list: the page count is the list size, or 1 with no rows,
	// and cacheTodayTime becomes refreshStartTime. The first call creates the adapter; later calls
	// pass the new total and list to it only when the current page is found. The title is then
	// reset, and the return value is 0 in every case.
	private long newrefresh(long refreshStartTime) {
		LogUtil.logsync("==== newrefresh ====");

		int total = 0;
		cacheTodayTime = refreshStartTime;
		LogUtil.logsync(" newrefresh cacheTodayTime:" + cacheTodayTime + "  "
				+ bartDateFormat.format(cacheTodayTime));

		if (Contant.mDaysportsdatalist != null) {
			if (Contant.mDaysportsdatalist.size() == 0) {
				total = 1;
			} else {
				total = Contant.mDaysportsdatalist.size();
			}
		} else {
			total = 1;
		}

		LogUtil.logsync(" totalday " + total + " mDayPagerAdapter:" + mDayPagerAdapter);

		mCurrentView = (PullToRefreshListView) flow.findViewWithTag("viewpager"
				+ flow.getCurrentItem());

		LogUtil.logsync("mCurrentView:" + mCurrentView);

		if (mDayPagerAdapter == null) { // 第一次进行初始化
			mDayPagerAdapter = new HomeListViewPagerAdapter(HomeActivity.this, total,
					cacheTodayTime, Contant.mDaysportsdatalist,
					mOnTouchListener);
			LogUtil.logsync("HomeListViewPagerAdapter total:" + total);
			flow.setAdapter(mDayPagerAdapter);
			// Index total - 1 is the newest day.
			flow.setCurrentItem(total - 1);

		} else { // 数据有更改，刷新当前viewpage的内容
			if (mCurrentView != null) {
				LogUtil.logsync("total is changed,HomeListViewPagerAdapter notifyDataSetChanged");
				mDayPagerAdapter.setTotal(total, Contant.mDaysportsdatalist, cacheTodayTime);
				mDayPagerAdapter.notifyDataSetChanged();
				// With mNeedSave true the pager jumps back to the newest page after each data
				// change.
				if (mNeedSave) {
					flow.setCurrentItem(total - 1);
				}
			}
		}
		if (mCurrentView != null) {
			boolean istoday;

			// 當前要显示的為最後一頁
			if (flow.getCurrentItem() == (mDayPagerAdapter.getCount() - 1)) {
				istoday = true;
			} else {
				istoday = false;
			}

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(refreshStartTime);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			int month = cal.get(Calendar.MONTH) + 1;

			// The today text needs both the last page and refreshStartTime on the current date;
			// otherwise the title reads month, month text, day, day text, such as 3, month text,
			// 15, day text.
			if (istoday && Utils.isSameDay(new Date().getTime(), refreshStartTime)) {
				title.setText(getString(R.string.today));
			} else {
				title.setText(month + getString(R.string.month) + day
						+ getString(R.string.day));
			}
		}

		return 0;
	}

	// Picks the device address at startup: the "mac" intent extra is used unless it is empty or
	// starts with "FFFF", otherwise the bound MAC from User. A value without a colon goes through
	// Utils.addmao; one with a colon is used as it stands.
	private void initmaccreate() {
		LogUtil.logsync("initmaccreate");
		String mac = null;
		String passmac = getIntent().getStringExtra("mac");
		if (passmac != null && !passmac.isEmpty() && !passmac.startsWith("FFFF")) {
			mac = passmac;
			mDeviceAddress = mac;
			mDeviceAddress = Utils.addmao(mDeviceAddress);
		} else {
			mac = User.getBindMac(HomeActivity.this);
		}
		if (mac != null && !mac.isEmpty()) {
			if (!mac.contains(":")) {
				mDeviceAddress = Utils.addmao(mac);
			} else {
				mDeviceAddress = mac;
			}

			LogUtil.logsync("mac:" + mac + " mDeviceAddress " + mDeviceAddress);
		}
	}

	// Same as the fallback path of initmaccreate; run before each manual sync so the latest bound
	// MAC is used.
	private void initmac() {
		String mac = User.getBindMac(HomeActivity.this);
		LogUtil.logsync("initmac:" + mac);
		if (mac != null && !mac.isEmpty()) {
			if (!mac.contains(":")) {
				mDeviceAddress = Utils.addmao(mac);
			} else {
				mDeviceAddress = mac;
			}

			LogUtil.logsync("mac:" + mac + " mDeviceAddress " + mDeviceAddress);
		}
	}

	// Turns the app's sync broadcasts into handler messages or direct updates of the current page.
	private final BroadcastReceiver mSyncReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			LogUtil.logsync("mSyncReceiver action:" + action);

			// Progress shows only while the newest page is selected; the percentage is
			// PROGRESS_CURRENT × 100 / PROGRESS_WHOLE in integer maths, so 3 of 12 blocks gives
			// 25%. PROGRESS_WHOLE defaults to 1, so a missing extra does not divide by zero.
			if ("com.fendaza.watchassistant.SYNC_PROGRESS".equals(action)) {
				final short currentblock = intent.getShortExtra(
						"PROGRESS_CURRENT", (short) 0);
				final short wholeblock = intent.getShortExtra(
						"PROGRESS_WHOLE", (short) 1);

				if (isToday) {
					if ((flow != null) && (mDayPagerAdapter != null)) {
						mCurrentView = (PullToRefreshListView) flow
								.findViewWithTag("viewpager"
										+ (mDayPagerAdapter.getCount() - 1));
					}

					if (mCurrentView != null) {

						LogUtil.logsync("percent:" + currentblock * 100
								/ wholeblock + "%");
						mSyncText = (TextView) mCurrentView
								.findViewById(R.id.sync_text);
						mSyncText.setVisibility(View.VISIBLE);
						mSyncText.setText(getString(R.string.sync_devices_data)
								+ "(" + (currentblock * 100 / wholeblock) + "%"
								+ ")");
					}

				}
			} else if ("com.fendaza.watchassistant.SYNC_OK".equalsIgnoreCase(action)) {
				Contant.isSyncData = true;
				cacheTodayTime = intent.getLongExtra("cache_today_time",
						new Date().getTime());
				deviceCacheTime = intent.getLongExtra(
						"sync_devices_data_time", 0);
				LogUtil.logsync("cacheTodayTime:" + cacheTodayTime
						+ "  deviceCacheTime:" + deviceCacheTime);

				long now = new Date().getTime();
				// Caps the rebuild at five days: a cache time older than 432 000 000 ms, including
				// 0, is replaced by now minus that amount with milliseconds dropped; one 9 days
				// old becomes exactly 5 days before now.
				if (now > deviceCacheTime) {
					if (now - deviceCacheTime > (5 * 86400000)) {
						deviceCacheTime = (now - 5 * 86400000) / 1000 * 1000;
						LogUtil.logsync("deviceCacheTime:" + deviceCacheTime
								+ " now:" + now);
					}
				}
				// parseCacheData runs on its own thread; SYNC_OK below does not wait for it, and
				// the new data arrives later through REFRESH_DATA.
				parseCacheData(deviceCacheTime);

				if ((flow != null) && (mDayPagerAdapter != null)) {
					mCurrentView = (PullToRefreshListView) flow
							.findViewWithTag("viewpager" + (mDayPagerAdapter.getCount() - 1));
				}

				handler.sendEmptyMessage(SYNC_OK);
			} else if ("com.fendaza.watchassistant.DISCONNECT_GATT".equals(action)) {
				// A disconnect cancels both timeouts and frees the sync flags at once; the view
				// cleanup follows 1500 ms later in DISSCONNECT_GATT.
				handler.removeMessages(BEGIN_SYNC_TIMER);
				handler.removeMessages(BEGIN_RESYNC_TIMER);
				handler.sendEmptyMessageDelayed(DISSCONNECT_GATT, 1500);
				sync_completed = true;
				Contant.isSyncData = true;
			} else if ("com.fendaza.watchassistant.SYNCING".equals(action)) {
				// A sync that reports it is running only cancels the timeouts, so it is not cut
				// off after 15 s.
				handler.removeMessages(BEGIN_SYNC_TIMER);
				handler.removeMessages(BEGIN_RESYNC_TIMER);
			} else if ("com.fendaza.watchassistant.SEND_DEVICES_ROM".equals(action)) {
				handler.sendEmptyMessage(SEND_DEVICES_ROM);
				handler.removeMessages(BEGIN_SYNC_TIMER);
				handler.removeMessages(BEGIN_RESYNC_TIMER);
			} else if ("com.fendaza.watchassistant.SENDROM_PACKAGE".equals(action)) {
				// fsize is cast to int for setMax, and offset is used as the progress value.
				long fsize = intent.getLongExtra("fsize", 100);
				int offset = intent.getIntExtra("offset", 0);
				if (loadromprogress != null) {
					loadromprogress.setMax((int)fsize);
					loadromprogress.setProgress(offset);
				}
			} else if ("com.fendaza.watchassistant.CHANGE_DEVICE_INTENT".equals(action)) {
				// Switching devices clears the in-memory list and the phone-remind flag, then code
				// 200002 downloads the new device's history.
				Bundle b = intent.getExtras();
				String mac = b.getString("mac");
				mDeviceAddress = Utils.addmao(mac);

				LogUtil.logsync("mDeviceAddress:" + mDeviceAddress);
				User.setPhoneRemindFlag(mContext, false);
				if (Contant.mDaysportsdatalist != null) {
					Contant.mDaysportsdatalist.clear();
				}
				handler.sendEmptyMessage(200002);
			} else if ("com.fendaza.watchassistant.SEND_DEVICES_ROM_OK".equalsIgnoreCase(action)) {
				handler.sendEmptyMessage(SEND_DEVICES_ROM_OK);
			} else if ("com.fendaza.watchassistant.STATE_CONNECTED".equals(action)) {

				if (mCurrentView != null) {
					mSyncText = (TextView) mCurrentView
							.findViewById(R.id.sync_text);
					mSyncText.setVisibility(View.VISIBLE);
					mSyncText.setText(getString(R.string.connect_devices_success));
				}

			} else if ("com.fendaza.watchassistant.CLEAR_CURRENT_DEVICE".equals(action)) {

				// Reloads the bound MAC; REFRESH_DATA without an object reloads the list without
				// starting uploads.
				mDeviceAddress = User.getBindMac(mContext);
				handler.sendEmptyMessage(REFRESH_DATA);

			} else if ("com.fendaza.watchassistant.SURE_UPDATE_ROM".equals(action)) {
				handler.sendEmptyMessage(HANDLER_SURE_UPDATE_ROM);
			} else if ("com.fendaza.watchassistant.VIEW_PAGER_RIGHT".equals(action)) {
				// Steps one page for external left or right requests; ViewPager clamps an index
				// outside its range.
				if (flow != null) {
					flow.setCurrentItem(flow.getCurrentItem() + 1);
				}
			} else if ("com.fendaza.watchassistant.VIEW_PAGER_LEFT".equals(action)) {
				if (flow != null) {
					flow.setCurrentItem(flow.getCurrentItem() - 1);
				}
			}

		}
	};

	// Created during construction on the main thread, so its messages run there; worker threads,
	// broadcasts and task callbacks drive view changes and the sync flags through it.
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			final int handleCode = msg.what;

			LogUtil.logsync("handleCode:" + handleCode);

			switch (handleCode) {
			case SYNC:
				LogUtil.logsync("SYNC");
				syncData();
				break;
			case DISCONNECT:
				break;
			case BEGIN_RESYNC_TIMER:
				break;
			// Fires when no sync result arrived within 15 s of a connection attempt: the newest
			// page shows the connection-error text and, if a sync was still marked as running, its
			// bar and text are hidden and the flags freed. Otherwise the error text stays visible.
			case BEGIN_SYNC_TIMER: {
				LogUtil.logsync(" BEGIN_SYNC_TIMER");
				if ((flow != null) && (mDayPagerAdapter != null)) {
					mCurrentView = (PullToRefreshListView) flow
							.findViewWithTag("viewpager" + (mDayPagerAdapter.getCount() - 1));
				}
				if (mCurrentView != null) {
					mSyncText = (TextView) mCurrentView
							.findViewById(R.id.sync_text);
					mSyncText.setVisibility(View.VISIBLE);
					mSyncText
							.setText(getString(R.string.connect_devices_error));
				}

				if (sync_completed == false) {
					if (mCurrentView != null && isToday) {
						mPocketBar = (SmoothProgressBar) mCurrentView
								.findViewById(R.id.pocket);
						mPocketBar.progressiveStop();
						mPocketBar.setVisibility(View.GONE);
						mSyncText.setVisibility(View.GONE);
					}
					sync_completed = true;
					Contant.isSyncData = true;
				}
				break;
			}
			case DEVICE_VERSION_UPDATE:
				break;
			case SYNC_OK:
				LogUtil.logsync("SYNC_OK");
				// Cancels the timeouts first, so a late BEGIN_SYNC_TIMER cannot turn a finished
				// sync into a connection error.
				handler.removeMessages(BEGIN_SYNC_TIMER);
				handler.removeMessages(BEGIN_RESYNC_TIMER);
				sync_completed = true;
				Contant.isSyncData = true;
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				if (mCurrentView != null && isToday) {

					mSyncText = (TextView) mCurrentView
							.findViewById(R.id.sync_text);
					mSyncText.setVisibility(View.GONE);
					mPocketBar = (SmoothProgressBar) mCurrentView
							.findViewById(R.id.pocket);
					mPocketBar.progressiveStop();
					mPocketBar.setVisibility(View.GONE);
				}

				break;
			case SEND_DEVICES_ROM:
				LogUtil.logsync(" SEND_DEVICES_ROM");
				// Phone reminders are switched off during the transfer, and changePhoneRemindFlag
				// records that SEND_DEVICES_ROM_OK must switch them back on.
				if (User.getPhoneRemindFlag(mContext)) {
					changePhoneRemindFlag = true;
					User.setPhoneRemindFlag(mContext, false);
				}

				if (mCurrentView != null && isToday) {
					mPocketBar = (SmoothProgressBar) mCurrentView
							.findViewById(R.id.pocket);
					mPocketBar.progressiveStop();
					mPocketBar.setVisibility(View.GONE);
					mSyncText.setVisibility(View.GONE);
				}
				
				mLoadRomDialog = showLoadingDialog2(
						HomeActivity.this,
						getResources().getString(R.string.progress_rom_text),
						handler);
				// Returning true consumes every key, so back cannot close the transfer dialog;
				// this replaces the key listener set in createLoadingDialog2.
				mLoadRomDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						return true;
					}

				});
				loadromprogress = (ProgressBar) mLoadRomDialog
						.findViewById(R.id.progress);
				// Resets the bar to zero by stepping back by its current value.
				loadromprogress
						.incrementProgressBy(-loadromprogress.getProgress());
				Toast.makeText(HomeActivity.this,
						getResources().getString(R.string.send_rom),
						Toast.LENGTH_SHORT).show();

				break;
			case SEND_DEVICES_ROM_OK:
				LogUtil.logsync("SEND_DEVICES_ROM_OK");

				if (mLoadRomDialog != null) {
					mLoadRomDialog.dismiss();
					mLoadRomDialog = null;
				}
				if (changePhoneRemindFlag) {
					changePhoneRemindFlag = false;
					User.setPhoneRemindFlag(mContext, true);
				}

				// Marks the firmware as accepted and frees the sync flags once the transfer has
				// finished.
				User.setIsSureUpdateRomFlag(mContext, true);
				sync_completed = true;
				Contant.isSyncData = true;
				break;

			case SYNC_FAILED:
				LogUtil.logsync(" SYNC_FAILED");
				// Unlike BEGIN_SYNC_TIMER, this reads flow and mDayPagerAdapter without null
				// checks, so the pager must already be set up; it also calls closebleservice.
				mCurrentView = (PullToRefreshListView) flow
						.findViewWithTag("viewpager" + (mDayPagerAdapter.getCount() - 1));
				if (mCurrentView != null) {
					mSyncText = (TextView) mCurrentView
							.findViewById(R.id.sync_text);
					mSyncText.setVisibility(View.VISIBLE);
					mSyncText
							.setText(getString(R.string.connect_devices_error));
				}
				if (sync_completed == false) {
					if (isToday) {
						mPocketBar = (SmoothProgressBar) mCurrentView
								.findViewById(R.id.pocket);
						mPocketBar.progressiveStop();
						mPocketBar.setVisibility(View.GONE);
						mSyncText.setVisibility(View.GONE);
					}
					sync_completed = true;
					Contant.isSyncData = true;
				}

				closebleservice();
				break;
			case DISSCONNECT_GATT:
				LogUtil.logsync(" DISSCONNECT_GATT");
				if (mDayPagerAdapter != null) {
					mCurrentView = (PullToRefreshListView) flow
							.findViewWithTag("viewpager" + (mDayPagerAdapter.getCount() - 1));
				}
				if (mCurrentView != null) {
					mSyncText = (TextView) mCurrentView
							.findViewById(R.id.sync_text);
					mSyncText.setVisibility(View.VISIBLE);
					mSyncText.setText("");
				}
				if (sync_completed == false) {
					if (mCurrentView != null && isToday) {
						mPocketBar = (SmoothProgressBar) mCurrentView
								.findViewById(R.id.pocket);
						mPocketBar.progressiveStop();
						mPocketBar.setVisibility(View.GONE);
						mSyncText.setVisibility(View.GONE);
					}
					sync_completed = true;
					Contant.isSyncData = true;
				}
				break;
			case SUGGEST:
				break;
			case HANDLER_SURE_UPDATE_ROM: {

				// The firmware dialog title shows the server ROM version from User; the body shows
				// the stored description, or an empty string when there is none.
				final AlertDialog dialog = new AlertDialog.Builder(mContext)
						.create();
				dialog.show();
				Window window = dialog.getWindow();
				window.setContentView(R.layout.sure_update_rom_view);
				final CheckBox update_rom_not_remind = (CheckBox) window
						.findViewById(R.id.update_rom_not_remind);

				TextView update_rom_title = (TextView) window
						.findViewById(R.id.update_rom_title);
				int romVersion = User.getDeviceServerVersion(mContext);

				update_rom_title
						.setText("示例手环固件升级【版本" + romVersion + "】");

				TextView update_rom_detail = (TextView) window
						.findViewById(R.id.update_rom_detail);
				String romDesc = User.getRomDesc(mContext);

				if (romDesc != null) {
					update_rom_detail.setText(romDesc);
				} else {
					update_rom_detail.setText("");
				}

				// 今日不再提示
				update_rom_not_remind.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Any click on the checkbox, checking or unchecking, stores the current
						// time as the no-remind time; onResume rebuilds the today-no-remind flag
						// from it.
						User.setRomNoRemindTime(mContext,
								new Date().getTime());
						User.setIsSureUpdateRomFlag(mContext, false);
						User.setIsSureUpdateRomTodayNoRemidFlag(mContext, true);
					}
				});

				Button cancle_update_rom_bt = (Button) window
						.findViewById(R.id.cancle_update_rom_bt);
				cancle_update_rom_bt.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
					}
				});
				Button update_rom_bt = (Button) window
						.findViewById(R.id.update_rom_bt);
				update_rom_bt.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
						// Contant.isSureUpdateRom is set before syncData, so the flag is in place
						// when the connection starts.
						Contant.isSureUpdateRom = true;
						syncData();
					}
				});

				break;
			}
			case REFRESH_DATA: {
				LogUtil.logsync("REFRESH_DATA");
				long deviceolddatatime = 0;
				// msg.obj is a Long from parseCacheData and null from CLEAR_CURRENT_DEVICE or
				// GET_CURRENT_VIEW; null becomes 0, which later skips the uploads.
				if(msg.obj!=null){
					deviceolddatatime = (Long) msg.obj;
				}
				refreshData(deviceolddatatime);
				break;
			}
			case SAVE_DAY_SPORTS_DATA: {
				LogUtil.logsync("SAVE_DAYSPORTSDATA");
				// The save runs off the main thread and works on Contant.mDaysportsdatalist as it
				// stands when the thread runs.
				new Thread(new Runnable() {

					@Override
					public void run() {
						saveDownloadDaySportsData(Contant.mDaysportsdatalist);
					}
				}).start();
				break;
			}
			case GET_CURRENT_VIEW: {
				LogUtil.logsync(" GET_CURRENT_VIEW");

				// Polls every 100 ms until the current page exists and is shown, then reloads the
				// list. On the today page, with Bluetooth on and a bound MAC, it also starts the
				// bar with the connecting text; no connection is opened here.
				int index = flow.getCurrentItem();

				mCurrentView = (PullToRefreshListView) flow
						.findViewWithTag("viewpager" + index);

				if ((mCurrentView != null) && mCurrentView.isShown()) {
					handler.sendEmptyMessage(REFRESH_DATA);
					if (isToday) {

						if (mBluetoothAdapter.isEnabled()){
							if(User.getBindMac(mContext)!="" && !User.getBindMac(mContext).isEmpty()){
								
								mPocketBar = (SmoothProgressBar) mCurrentView
										.findViewById(R.id.pocket);
								
								mPocketBar.setSmoothProgressDrawableBackgroundDrawable(SmoothProgressBarUtils.generateDrawableWithColors(getResources().getIntArray(
										R.array.pocket_background_colors),
										((SmoothProgressDrawable) mPocketBar
												.getIndeterminateDrawable())
												.getStrokeWidth()));

								mPocketBar.progressiveStart();
								mPocketBar.setVisibility(View.VISIBLE);
								mSyncText = (TextView) mCurrentView
										.findViewById(R.id.sync_text);
								mSyncText.setVisibility(View.VISIBLE);
								mSyncText.setText(getString(R.string.connecting_devices));
							}
						} else {
							Toast.makeText(
									HomeActivity.this,
									getResources().getString(
											R.string.bluetooth_not_open),
									Toast.LENGTH_SHORT).show();
						}
					}
				}else{
					handler.sendEmptyMessageDelayed(GET_CURRENT_VIEW, 100);
				}
				break;
			}
			case NEW_REFRESH:
				LogUtil.logsync("NEW_REFRESH");

				// cacheTodayTime is reloaded from User, so msg.obj does not change which day the
				// pager treats as today.
				cacheTodayTime = User.getCacheTodayTime(mContext);
				LogUtil.logsync(" cacheTodayTime:" + cacheTodayTime);
				newrefresh(cacheTodayTime);
				
				long deviceolddatatime=0;
				if(msg.obj!=null){
					deviceolddatatime = (Long) msg.obj;
				}else{
					LogUtil.logsync("scan history data,do not uploadParseData and stepData");
				}
				// Uploads start only after a real device sync (obj above 0): day data first, then
				// the raw step records.
				if (deviceolddatatime > 0) {
					UploadParseData(deviceolddatatime);
					UploadStepData();
				}
				break;
			case SAVE_DAY_DETAIL_DATA:
				LogUtil.logsync("SAVE_DAY_DETAIL_DATA");
				List<Detaildata> detaildatalist = (List<Detaildata>) msg.obj;
				// Saves the downloaded detail rows on the main thread, closes the download dialog
				// and redraws the pager.
				saveDownloadDayDetaildata(detaildatalist);

				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}

				handler.sendEmptyMessage(NEW_REFRESH);

				break;

			// Literal codes; 200002 is also sent by onCreate after a login and by
			// CHANGE_DEVICE_INTENT.
			case 200001:
				LogUtil.logsync(" COMMONSERVER_OK");
				sync_completed = true;
				Contant.isSyncData = true;
				break;

			case 200002:
				LogUtil.logsync(" DOWNLOAD_SPORT_DATA");
				// The user cannot cancel this dialog; SYNC_OK or SAVE_DAY_DETAIL_DATA closes it.
				mProgressDialog = new ProgressDialog(mContext);
				mProgressDialog.setTitle("加载数据");
				mProgressDialog.setMessage("正在下载历史数据，请稍等……");
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
				downloadhistorydata();
				break;
			case SHOW_PROGRESS_DIALOG:
				showProgressDialog(getString(R.string.uploading_data));
				break;

			case CHANGE_NAME_SUCESS: {
				break;
			}
			case CHANGE_NAME_FAILED: {
				break;
			}

			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LogUtil.logsync("=========== HomeActivity onCreate ==============");
		mContext = HomeActivity.this;

		LogUtil.logsync("begin copy device.db to FastfoxDevice.db");

		// One-time copy: each Device from DeviceFacade is saved as a FastFoxDevice with sync time
		// 0, then the flag is cleared so it is not repeated; a null list still clears the flag.
		if (User.getCopyDeviceDataFlag(mContext)) {

			ArrayList<Device> deviceList = DeviceFacade
					.getDeviceList(HomeActivity.this);

			if (deviceList != null) {

				LogUtil.logsync("deviceList size:" + deviceList.size());
				for (int i = 0; i < deviceList.size(); i++) {
					Device d = deviceList.get(i);
					FastFoxDevice fastfoxDevice = new FastFoxDevice();
					fastfoxDevice.setBattery(d.battery);
					fastfoxDevice.setCreate_time(d.create_time);
					fastfoxDevice.setDeviceGroup(d.deviceGroup);
					fastfoxDevice.setDeviceId(d.deviceId);
					fastfoxDevice.setDeviceType(d.deviceType);
					fastfoxDevice.setMac(d.mac);
					fastfoxDevice.setSyncTime(0L);
					fastfoxDevice.setVer(d.ver);
					fastfoxDevice.save();

				}

			}
			User.setCopyDeviceDataFlag(mContext, false);
		}

		LogUtil.logsync("end copy device.db ");

		mDeviceAddress = User.getBindMac(mContext);

		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		// initmaccreate may replace mDeviceAddress with the "mac" intent extra, and the branches
		// below test that value.
		initmaccreate();

		setContentView(R.layout.home);

		title = (TextView) findViewById(R.id.title);
		whole = (LinearLayout) findViewById(R.id.whole);
		
		TranslucentBarsMethod.initSystemBar(this, whole, R.color.titlebgcolor);
		
		flow = (ViewPager) findViewById(R.id.viewflow);

		flow.setOnPageChangeListener(pageListener);

		leManager = BluetoothLeManager.getInstance(this);

		// Starts as today because the pager opens on its last page.
		isToday = true;

		// Without a device the screen only waits for its page to appear and starts no connection.
		if (mDeviceAddress == null || mDeviceAddress.isEmpty()) {
			handler.sendEmptyMessageDelayed(GET_CURRENT_VIEW, 100);
		} else {
			boolean fastfox_isLogin = false;
			fastfox_isLogin = User.getFastfoxLoginFlag(mContext);

			LogUtil.logsync("fastfox_isLogin:" + fastfox_isLogin);

			cacheTodayTime = User.getCacheTodayTime(mContext);

			// After a fresh login cloud history is downloaded instead of connecting; the list is
			// cleared so the download callback appends to an empty list.
			if (fastfox_isLogin) {
				sync_completed = true;
				Contant.isSyncData = true;
				newrefresh(cacheTodayTime);

				Contant.mDaysportsdatalist.clear();
				handler.sendEmptyMessage(200002);
			} else {
				newrefresh(cacheTodayTime);
				
				if(mDeviceAddress != null && !mDeviceAddress.isEmpty()){
					handler.sendEmptyMessageDelayed(GET_CURRENT_VIEW, 100);
				}

				// Otherwise the device is connected at once, and BEGIN_SYNC_TIMER is armed for 15
				// s as the timeout.
				if ((leManager.isBinded()) && (mBluetoothAdapter.isEnabled())) {
					sync_completed = false;
					Contant.isSyncData = false;
					leManager.connectWithReason(100, "");
					handler.sendEmptyMessageDelayed(BEGIN_SYNC_TIMER, 15000);
				} 
			}
		}

		// The week average is computed once here and written into every day summary saved until
		// the activity is created again.
		mWeekStepsAvg = calculateWeekAvg(new Date().getTime());

		Intent sevice = new Intent(this, NotificationMonitor.class);
		startService(sevice);

		// The push client id is submitted on each start until the callback stores a success flag
		// in User.
		if (!User.getClientIdFlag(this)) {
			String clinetId = PushManager.getInstance().getClientid(this);
			if (clinetId != null && !clinetId.isEmpty() && clinetId != "") {
				String url = "http://wx.watchcloud.example/push.do?method=submitclientid";
				new PushSubmitClientIdTask(this, url,
						User.getBindFFUserId(this), clinetId,
						mPushSubmitClientIdTaskCallback).execute();
			}
		}

		TextView share = (TextView) findViewById(R.id.data);

		share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				sharePicture();
			}

		});

		TextView syncView = (TextView) findViewById(R.id.sync);

		syncView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				syncData();
			}

		});

		GameManager.getInstance(this).setGameAlarm(this);

		// A downward fling of more than 500 px starts a sync. Unlike syncData it needs neither the
		// today page nor a bound MAC, and it arms the timeout only when connectWithReason returns
		// true.
		gestureDetector = new GestureDetector(this,
				new GestureDetector.OnGestureListener() {

					@Override
					public boolean onDown(MotionEvent arg0) {
						return false;
					}

					@Override
					public boolean onFling(MotionEvent arg0, MotionEvent arg1,
							float arg2, float arg3) {
						if (arg1 != null && arg0 != null
								&& (arg1.getY() - arg0.getY() > 500)) {
							if (sync_completed == false) {
								Toast.makeText(HomeActivity.this,
										getString(R.string.syncing),
										Toast.LENGTH_LONG).show();
							} else {
								if (mBluetoothAdapter != null) {
									if (mBluetoothAdapter.isEnabled()) {
										if (leManager != null
												&& leManager.connectWithReason(100, "")) {

											if (mCurrentView != null
													&& isToday) {
												mPocketBar = (SmoothProgressBar) mCurrentView
														.findViewById(R.id.pocket);
												
												mPocketBar.setSmoothProgressDrawableBackgroundDrawable(SmoothProgressBarUtils.generateDrawableWithColors(getResources().getIntArray(
												R.array.pocket_background_colors),
												((SmoothProgressDrawable) mPocketBar
												.getIndeterminateDrawable())
												.getStrokeWidth()));
												
												mPocketBar.progressiveStart();
												mPocketBar.setVisibility(View.VISIBLE);
												
												mSyncText = (TextView) mCurrentView
														.findViewById(R.id.sync_text);
												mSyncText
														.setVisibility(View.VISIBLE);
												mSyncText
														.setText(getString(R.string.connecting_devices));
											}
											initmac();
											sync_completed = false;
											Contant.isSyncData = false;
											handler.removeMessages(BEGIN_SYNC_TIMER);
											handler.sendEmptyMessageDelayed(
													BEGIN_SYNC_TIMER, 15000);
										} else {
											Toast.makeText(HomeActivity.this, "请稍候再试",
													Toast.LENGTH_LONG).show();
										}
									} else {
										sync_completed = true;
										Contant.isSyncData = true;
										Toast.makeText(
												HomeActivity.this,
												getString(R.string.bluetooth_not_open),
												Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(HomeActivity.this,
											getString(R.string.systime_error),
											Toast.LENGTH_LONG).show();
								}

							}
						}
						// Returns false so the touched page view still handles the event.
						return false;
					}

					@Override
					public void onLongPress(MotionEvent arg0) {

					}

					@Override
					public boolean onScroll(MotionEvent arg0, MotionEvent arg1,
							float arg2, float arg3) {
						return false;
					}

					@Override
					public void onShowPress(MotionEvent arg0) {

					}

					@Override
					public boolean onSingleTapUp(MotionEvent arg0) {
						return false;
					}

				});

		IntentFilter filter = new IntentFilter();

		filter.addAction("com.fendaza.watchassistant.SYNC_OK");

		filter.addAction("com.fendaza.watchassistant.WEIXIN");
		filter.addAction("com.fendaza.watchassistant.WEIXIN_FRIENDS");
		filter.addAction("com.fendaza.watchassistant.PHOTOS");

		filter.addAction("com.fendaza.watchassistant.SEND_DEVICES_ROM");
		filter.addAction("com.fendaza.watchassistant.SEND_DEVICES_ROM_OK");
		filter.addAction("com.fendaza.watchassistant.SENDROM_PACKAGE");
		filter.addAction("com.fendaza.watchassistant.SYNC_PROGRESS");

		filter.addAction("com.fendaza.watchassistant.CHANGE_DEVICE_INTENT");
		filter.addAction("com.fendaza.watchassistant.STATE_CONNECTED");
		filter.addAction("com.fendaza.watchassistant.DISCONNECT_GATT");
		filter.addAction("com.fendaza.watchassistant.SYNCING");

		filter.addAction("com.fendaza.watchassistant.CLEAR_CURRENT_DEVICE");
		filter.addAction("com.fendaza.watchassistant.SURE_UPDATE_ROM");
		filter.addAction("com.fendaza.watchassistant.HAVE_ROM_UPDATE");
		
		filter.addAction("com.fendaza.watchassistant.VIEW_PAGER_RIGHT");
		filter.addAction("com.fendaza.watchassistant.VIEW_PAGER_LEFT");

		// Senders must hold the app's BROADCAST permission; onDestroy unregisters the receiver.
		registerReceiver(mSyncReceiver, filter, Manifest.permission.BROADCAST, null);

	}

	@Override
	protected void onResume() {
		super.onResume();
		LogUtil.logsync("==== HomeActivity onResume ====");

		// The pager is rebuilt here only when no device is bound; with a device, refreshes come
		// from the sync path.
		mDeviceAddress = User.getBindMac(mContext);

		if (mDeviceAddress == null || mDeviceAddress.isEmpty() || mDeviceAddress=="") {
			newrefresh(cacheTodayTime);
		}

		// The today-no-remind flag holds only on the calendar day of the stored no-remind time and
		// is cleared on any other day.
		if (Utils.isSameDay(User.getRomNoRemindTime(mContext),
				new Date().getTime())) {
			User.setIsSureUpdateRomTodayNoRemidFlag(mContext, true);
		} else {
			User.setIsSureUpdateRomTodayNoRemidFlag(mContext, false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtil.logsync("==== HomeActivity onDestroy ====");
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(mSyncReceiver);
	}

	// Builds one day's LiveData from the raw step records between starttime and endtime: walk, run
	// and wheel totals, hour buckets, merged activity segments, derived distance and calories and,
	// for devices whose type is not "KS0", the night that ends that day. It also decides whether
	// the day is complete or must be added to stored totals. Returns null when the range has no
	// step records.
	private LiveData parseSteps(long starttime, long endtime) {
		LogUtil.logsync("=== parseSteps ===");

		long startTime = starttime;
		long endTime = endtime;

		int totalWalkSteps = 0;
		int totalRunSteps = 0;
		int totalWalkSeconds = 0;
		int totalRunSeconds = 0;

		int totalRunDistance = 0;
		int totalWalkDistance = 0;
		int totalTarget = 0;
		int totalRunKiloCalorie = 0;
		int totalWalkKiloCalorie = 0;
		int totalDays = 1;

		int totalWheelSteps = 0;
		int totalWheelSeconds = 0;

		// 默认没有睡眠数据，免得为null出现空指针
		SleepData sleepdata = new SleepData();

		// Reloads the bound MAC on the parse thread; without one, the sleep data becomes null.
		mDeviceAddress = User.getBindMac(mContext);

		if (mDeviceAddress != null && !mDeviceAddress.isEmpty()) {

			FastFoxDevice mCurrentDevice = null;

			List<FastFoxDevice> fastfoxDevicesList = DataSupport
					.findAll(FastFoxDevice.class);

			// The device row is found by comparing Utils.removemao(mDeviceAddress) with the stored
			// mac, ignoring case.
			for (int j = 0; j < fastfoxDevicesList.size(); j++) {
				FastFoxDevice fastfoxDeviceItemt = fastfoxDevicesList.get(j);
				if (((Utils.removemao(mDeviceAddress)))
						.equalsIgnoreCase(fastfoxDeviceItemt.getMac())) {
					mCurrentDevice = fastfoxDeviceItemt;
					break;
				}
			}

			if (mCurrentDevice != null) {
				LogUtil.logsync("FastFoxDevice  mCurrentDevice.deviceType:"
						+ mCurrentDevice.getDeviceType());

				// For "KS0", or when no device row matches, the empty SleepData created above is
				// kept.
				if (!mCurrentDevice.getDeviceType().equals("KS0")) {

					LogUtil.logsync("starttime:" + starttime);

					LogUtil.logsync("parseforsleepdata");

					sleepdata = parseforsleepdata(startTime);

					if (sleepdata != null) {
						LogUtil.logsync("wholesleep:" + sleepdata.getSleepMinutes()
								+ " deepsleep:" + sleepdata.getDeepMinutes());
					} else {
						LogUtil.logsync("no sleep data");
					}

				}
			}
		} else {
			sleepdata = null;
		}

		Date now = new Date();

		// Hour buckets go up to 23 for past days; for a range ending after now, the limit is the
		// current hour, such as 14 at 14:30.
		int maxTimeIndex = 23;
		if (endTime > now.getTime()) {
			maxTimeIndex = now.getHours();
		}

		LogUtil.logsync("Time span is " + timeSpan + ", startTime is "
				+ bartDateFormat.format(startTime) + ", endTime is "
				+ bartDateFormat.format(endTime));

		LiveTimeData ltd;
		LiveData liveData = new LiveData();

		liveData.setSleepData(sleepdata);

		ArrayList<Steps> stepList = StepFacade.getStepsList(HomeActivity.this,
				User.getBindMac(HomeActivity.this), startTime, endTime);

		if ((stepList != null) && stepList.size() > 0) {

			// The first record decides: if it starts after 02:00 on its own day, the day is
			// treated as partial and accumulation is on; a first record at 07:10 sets it, one at
			// 01:30 does not.
			long stepsStartTime = stepList.get(0).getStartTime();
			long standardStartTime;

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(stepsStartTime);
			cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
					cal.get(Calendar.DATE), 2, 0, 0);
			standardStartTime = cal.getTimeInMillis();

			LogUtil.logsync("stepsStartTime:" + stepsStartTime + "  "
					+ bartDateFormat.format(new Date(stepsStartTime))
					+ "  standardStartTime:" + standardStartTime);

			boolean mAccumulationFlag;

			if (stepsStartTime > standardStartTime) {
				mAccumulationFlag = true;

				cal.setTimeInMillis(stepsStartTime);
				cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
						cal.get(Calendar.DATE), 0, 0, 0);
				long daydate = cal.getTimeInMillis();
				List<DaySportsData> daysportsdatalist = DataSupport.where(
						"daydate == ?", String.valueOf(daydate)).find(
						DaySportsData.class);

				if (daysportsdatalist != null && daysportsdatalist.size() > 0) {
					DaySportsData daysportsdataitem = daysportsdatalist
							.get(0);

					// The stored totals are copied into User only while the stored flag is true,
					// and the flag is then cleared, so later syncs do not take a new snapshot.
					// Mileage, gonglishu and calorie values are cast to int here.
					getOldDataFlag = User.getGetOldDataFlag(mContext);

					LogUtil.logsync("getOldDataFlag:" + getOldDataFlag);

					if (getOldDataFlag) {
						User.setOldWalkMileage(
								mContext,
								(int) daysportsdataitem
										.getWalk_mileage());
						User.setOldRunMileage(mContext,(int) daysportsdataitem
								.getRun_mileage());
						User.setOldStepsTotal(mContext,
								daysportsdataitem.getFullday_steps());
						User.setOldGongLiShu(
								mContext,
								(int) daysportsdataitem
										.getFullday_mileage());
						User.setOldDayCarlorie(
								mContext,
								(int) daysportsdataitem
										.getDay_consumption());
						User.setOldWalkSteps(mContext,
								daysportsdataitem.getWalkSteps());
						User.setOldRunSteps(mContext,
								daysportsdataitem.getRunSteps());

						User.setGetOldDataFlag(mContext, false);
					}
				}

				LogUtil.logsync("steps data is not complete,must accumulate");

			} else {
				mAccumulationFlag = false;
				LogUtil.logsync("steps data is  complete,do not accumulate");
			}

			LogUtil.logsync("mAccumulationFlag:" + mAccumulationFlag);

			// Target for a single day, since totalDays is 1.
			totalTarget = totalDays * User.getStepTarget(this);

			int currentSectionIndex = 0;

			ltd = new LiveTimeData();
			// The first bucket starts empty; it is pushed when the first record of a later hour
			// arrives.
			ltd.init("hour");

			liveData.setAccumulationFlag(mAccumulationFlag);
			liveData.setDataType("live");
			liveData.setStartTime(startTime);
			liveData.setEndTime(endTime);
			liveData.setTimeSpan(timeSpan);
			if (now.getTime() >= startTime && now.getTime() <= endTime) {
				liveData.setNow(true);
			} else {
				liveData.setNow(false);
			}

			int pre_step_types = -1;
			long pre_step_end_time = 0;

			for (int i = 0; i < stepList.size(); i++) {
				Steps s = stepList.get(i);
				LogUtil.logsync("type " + s.getStepType() + " steps "
						+ s.getSteps() + "  startTime:" + s.getStartTime()
						+ "  endTime:" + s.getEndTime());

				// 跳过睡眠类型的数据
				if (s.getStepType() == 2
						|| s.getStepType() == 9) {
					continue;
				}
				boolean run;
				// Type 11 counts as run, 1 and 10 as walk, and 12 as wheel, which feeds only its
				// own totals and skips buckets and segments. Any other type joins neither total
				// but still goes into the hour buckets and into segments as walk.
				if (s.getStepType() == 11) {
					run = true;
				} else if (s.getStepType() == 10) {
					run = false;
				} else {
					run = false;
				}

				if (run) {
					totalRunSteps += s.getSteps();
					// Time is added only for records whose end is after their start, in whole
					// seconds per record.
					if (s.getEndTime() > s.getStartTime()) {
						totalRunSeconds += ((s.getEndTime() - s.getStartTime()) / 1000);
						LogUtil.logsync("startTime:"
								+ bartDateFormat.format(s.getStartTime())
								+ "  endTime:"
								+ bartDateFormat.format(s.getEndTime())
								+ "  totalRunSeconds:" + totalRunSeconds);
					}
				} else if (s.getStepType() == 1
						|| s.getStepType() == 10) {
					totalWalkSteps += s.getSteps();

					if (s.getEndTime() > s.getStartTime()) {
						totalWalkSeconds += ((s.getEndTime() - s.getStartTime()) / 1000);
						LogUtil.logsync("startTime:"
								+ bartDateFormat.format(s.getStartTime())
								+ "  endTime:"
								+ bartDateFormat.format(s.getEndTime())
								+ "  totalWalkSeconds:" + totalWalkSeconds);
					}
				} else if (s.getStepType() == 12) {
					totalWheelSteps += s.getSteps();
					totalWheelSeconds += ((s.getEndTime() - s.getStartTime()) / 1000);
					LogUtil.logsync("startTime:"
							+ bartDateFormat.format(s.getStartTime())
							+ "  endTime:"
							+ bartDateFormat.format(s.getEndTime())
							+ "  totalWheelSeconds:" + totalWheelSeconds);
					continue;
				}
				cal.setTime(new Date(s.getEndTime()));
				int idx = cal.get(Calendar.HOUR_OF_DAY);

				// Bucket by the hour of the record's end: a later hour closes the open bucket and
				// opens one with this record's steps, while the same or an earlier hour adds to
				// it. Records ending 09:10, 09:40 and 11:05 give a 9 bucket with the first two and
				// an 11 bucket.
				if (idx > currentSectionIndex) {
					liveData.getTimeData().add(ltd);
					ltd = new LiveTimeData();
					ltd.setSteps(s.getSteps());
					ltd.setTimeIndex(idx);
					ltd.setTimeUint("hour");
				} else {
					ltd.setSteps(ltd.getSteps() + s.getSteps());
				}
				currentSectionIndex = idx;
				// A record of the same type that starts after the previous end but less than 2
				// minutes later (say 90 s) extends the last segment. Anything else opens a new
				// segment, first dropping the previous one if it has under 200 steps. Types are
				// compared as raw numbers, so type 1 does not extend a type 10 segment.
				if (s.getSteps() > 0) { // 步数为0则不显示
					if (pre_step_types == -1) {
						LiveDetailData ldd = new LiveDetailData();
						ldd.setStartTime(s.getStartTime());
						ldd.setEndTime(s.getEndTime());
						ldd.setWholeTime(s.getEndTime() - s.getStartTime());
						ldd.setLiveType(run ? "run" : "walk");
						ldd.setSteps(s.getSteps());
						liveData.getDetailData().add(ldd);
						pre_step_types = s.getStepType();
						pre_step_end_time = s.getEndTime();
					} else if (pre_step_types == s.getStepType()
							&& s.getStartTime() > pre_step_end_time
							&& (s.getStartTime() - pre_step_end_time) < (2 * 60 * 1000)) {
						List<LiveDetailData> detailData = liveData
								.getDetailData();
						LiveDetailData detail = detailData
								.get(detailData.size() - 1);
						detail.setEndTime(s.getEndTime());
						detail.setSteps(s.getSteps() + detail.getSteps());
						detail.setWholeTime(detail.getWholeTime()
								+ (s.getEndTime() - s.getStartTime()));
						pre_step_end_time = s.getEndTime();
					} else {
						if (liveData.getDetailData() != null
								&& liveData.getDetailData().size() > 0) {
							LiveDetailData ldd = liveData.getDetailData().get(
									liveData.getDetailData().size() - 1);
							if (ldd.getSteps() < 200) {

								liveData.getDetailData().remove(
										liveData.getDetailData().size() - 1);
							}
						}

						LiveDetailData ldd = new LiveDetailData();
						ldd.setStartTime(s.getStartTime());
						ldd.setEndTime(s.getEndTime());
						ldd.setLiveType(run ? "run" : "walk");
						ldd.setSteps(s.getSteps());
						ldd.setWholeTime(s.getEndTime() - s.getStartTime());
						liveData.getDetailData().add(ldd);
						pre_step_types = s.getStepType();
						pre_step_end_time = s.getEndTime();
					}
				}
			}

			// 最后一段运动时间少于200步，认为无效，去掉
			if (liveData.getDetailData() != null
					&& liveData.getDetailData().size() > 0) {
				LiveDetailData ldd = liveData.getDetailData().get(
						liveData.getDetailData().size() - 1);
				if (ldd.getSteps() < 200) {
					liveData.getDetailData().remove(
							liveData.getDetailData().size() - 1);
				}
			}

			// The open bucket is added last, then fixTimeData receives the hour limit.
			liveData.getTimeData().add(ltd);

			liveData.fixTimeData(maxTimeIndex);

			// Integer results from the totals: distance as in saveDetaildata, walk calories steps
			// × weight × 30 / 61200, run calories steps × weight × 90 / 97200; 2000 run steps at
			// weight 60 give 111.
			totalRunDistance = totalRunSteps * 86 * User.getHeight(this) / 17000;

			totalWalkDistance = (totalWalkSteps * 65 * User.getHeight(this) / 17000);
			totalRunKiloCalorie = (User.getWeight(this) * totalRunSteps * 90 / 97200);
			totalWalkKiloCalorie = (User.getWeight(this) * totalWalkSteps * 30 / 61200);

			liveData.setRunSteps(totalRunSteps);
			liveData.setRunDistance(totalRunDistance);
			liveData.setRunKiloCalorie(totalRunKiloCalorie);

			liveData.setWalkSteps(totalWalkSteps);
			liveData.setWalkDistance(totalWalkDistance);
			liveData.setWalkKiloCalorie(totalWalkKiloCalorie);

			liveData.setTotalTarget(totalTarget);

			LogUtil.logsync("liveData set totalWalkSeconds:" + totalWalkSeconds);

			liveData.setWalkSeconds(totalWalkSeconds);
			liveData.setRunSeconds(totalRunSeconds);
			liveData.setWheelSteps(totalWheelSteps);
			liveData.setWheelSeconds(totalWheelSeconds);

		} else {
			LogUtil.logsync("no parseSteps data");
			// No step records means null, and parseCacheData skips the day even if sleep data was
			// found.
			return null;
		}

		return liveData;
	}

	// Reads the step records of the night before caltime's day and returns one SleepData with
	// start, end, total, deep and walk minutes and detail segments. Returns null when there are no
	// records or they do not span the core window; when records exist but none starts sleep, the
	// SleepData has no sleep period.
	private SleepData parseforsleepdata(long caltime) {
		LogUtil.logsync("=== parseforsleepdata ===");
		LogUtil.logsync("caltime:" + caltime);

		int maxTimeIndex = 23;

		long startTime;
		long endTime;
		int totalDays = 1;
		Calendar cal = Calendar.getInstance();
		SleepData sleepData = null;
		Date now = new Date();

		cal.setTime(new Date(caltime));

		// Window from 20:00 the previous day to 11:00 on caltime's day, such as 20:00 on the 9th
		// to 11:00 on the 10th for caltime on the 10th; the second set moves forward one day from
		// the already shifted calendar.
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DATE) - 1, SLEEP_START_HOUR, 0, 0);
		startTime = cal.getTimeInMillis();

		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DATE) + 1, SLEEP_END_HOUR, 0, 0);
		endTime = cal.getTimeInMillis();

		if (endTime > now.getTime()) {
			maxTimeIndex = now.getHours();
		}

		// The calendar now sits on caltime's day, so the core window is 00:00 to 05:00 that day.
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DATE), SLEEP_KERNEL_START_HOUR, 0, 0);
		long kernelStartTime = cal.getTimeInMillis();

		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DATE), SLEEP_KERNEL_END_HOUR, 0, 0);
		long kernelEndTime = cal.getTimeInMillis();

		LogUtil.logsync(" startTime:" + startTime + "  endTime:" + endTime);

		// The query is widened by one second on each side.
		List<Steps> stepList = StepFacade.getStepsList(HomeActivity.this,
				User.getBindMac(HomeActivity.this), startTime - 1000,
				endTime + 1000);

		if ((stepList != null) && stepList.size() > 0) {

			LogUtil.logsync("stepList size:" + stepList.size());

			// Coverage uses the first record's start and the last record's end, so the list is
			// taken to be in time order.
			long stepStartTime = stepList.get(0).getStartTime();
			long stepEndTime = stepList.get(stepList.size() - 1).getEndTime();

			LogUtil.logsync("stepStartTime:" + stepStartTime
					+ "  stepEndTime:" + stepEndTime + "  kernelStartTime:"
					+ kernelStartTime + "  kernelEndTime:" + kernelEndTime);
			sleepData = new SleepData();

			// 数据覆盖整个核心睡眠时段，才认为有数据
			if (stepStartTime<=kernelStartTime && stepEndTime>=kernelEndTime) {

				LogUtil.logsync(" sleep data is complete,parse sleep data");

				// With useHour true, each closed period writes straight into the SleepData fields.
				boolean useHour = true;
				int currentSectionIndex = 0;

				int totalTarget = totalDays * User.getSleepTarget(this);

				SleepTimeData std = null;

				sleepData.setDataType("sleep");
				sleepData.setStartTime(startTime);
				sleepData.setEndTime(endTime);
				sleepData.setTimeSpan(timeSpan);
				sleepData.setTargetMinutes(totalTarget);

				if (now.getTime() >= startTime && now.getTime() <= endTime) {
					sleepData.setNow(true);
				} else {
					sleepData.setNow(false);
				}

				// sleepStarted means a period is open; sleepEnd means it ended tentatively while
				// the code waits to see if sleep resumes; sleepContinue means it resumed, so the
				// tmp values and tmp end are used; sleepReallyEnd means the morning end was
				// reached.
				boolean sleepStarted = false;
				boolean sleepReallyEnd = false;
				boolean sleepContinue = false;
				boolean sleepEnd = false;
				Steps s;

				long sleepStartTime = 0;
				long sleepEndTime = 0;
				int deepSleepMinutes = 0;
				int walkMinutes = 0;

				Iterator<Steps> iter = stepList.iterator();

				int wakeupDataCnt = 0;

				// Deep segments already counted, so overlapping deep records are not counted twice
				// by getDeepSleepMinutes.
				List<SleepDetailData> deepSleepArray = new ArrayList<SleepDetailData>();

				// 记录睡眠结束之后的数据
				List<SleepDetailData> tmpSleepArray = new ArrayList<SleepDetailData>();
				// Totals for the part after a tentative end; they join the result only if sleep
				// resumes before the night closes.
				int tmpDeepSleepMinutes = 0;
				int tmpWalkMinutes = 0;
				long tmpSleepEndTime = 0;

				while (iter.hasNext()) {
					s = iter.next();

					cal.setTime(new Date(s.getEndTime()));
					int hour = cal.get(Calendar.HOUR_OF_DAY);

					// 过滤掉运动的时候有时候掺杂的睡眠监测
					if (hour >= SLEEP_END_HOUR && hour < SLEEP_START_HOUR) {
						continue;
					}

					// Night index: day of month - 1, plus 1 for records ending at 20:00 or later,
					// so an evening and the next morning share an index (22:00 on the 9th and
					// 03:00 on the 10th both give 9); it is capped at maxTimeIndex.
					int idx = cal.get(Calendar.DATE) - 1;

					if (hour >= SLEEP_START_HOUR) {
						idx++;
					}

					if (idx > maxTimeIndex) {
						idx = maxTimeIndex;
					}

					// 判断睡眠的开始标志
					if (sleepStarted == false) {

						// sleepEnd防止又开始新的一轮睡眠
						if (sleepEnd == true && idx == currentSectionIndex) {
							continue;
						}

						// A period opens only on a record that passes checkSleepStart.
						if (!checkSleepStart(s)) {
							continue;
						}

						sleepStarted = true;
						sleepReallyEnd = false;
						sleepContinue = false;
						sleepStartTime = s.getStartTime();
						sleepEndTime = s.getEndTime();
						deepSleepMinutes = 0;
						walkMinutes = 0;
						currentSectionIndex = idx;
						sleepEnd = false;
						wakeupDataCnt = 0;

						tmpSleepArray.clear();
						tmpDeepSleepMinutes = 0;
						tmpWalkMinutes = 0;
						tmpSleepEndTime = 0;

					} else {

						// A record from a later night closes the open period and writes its
						// result.
						if (idx > currentSectionIndex) {
							// 睡眠结束标志
							if (useHour) {
								sleepData.setStartTime(sleepStartTime);

								if (sleepContinue) {
									// 分段睡眠，取第二段的数据
									sleepData.setEndTime(tmpSleepEndTime);
									sleepData.setDeepMinutes(deepSleepMinutes
											+ tmpDeepSleepMinutes);
									sleepData.setWalkMinutes(walkMinutes
											+ tmpWalkMinutes);
									// Minutes round up: (end - start + 59999) / 60000, so 7 h 30
									// min 10 s gives 451.
									sleepData
											.setSleepMinutes((int) (tmpSleepEndTime
													- sleepStartTime
													+ 60000L - 1)
													/ 60000);
									sleepData.getDetailData().addAll(
											tmpSleepArray);
								} else {
									sleepData.setEndTime(sleepEndTime);
									sleepData.setDeepMinutes(deepSleepMinutes);
									sleepData.setWalkMinutes(walkMinutes);
									sleepData
											.setSleepMinutes((int) (sleepEndTime
													- sleepStartTime
													+ 60000L - 1)
													/ 60000);
								}

							} else {
								std = new SleepTimeData();
								std.setTimeIndex(currentSectionIndex);

								if (sleepContinue) {
									std.setSleepMinutes(((int) (tmpSleepEndTime
											- sleepStartTime
											+ 60000L - 1)
											/ 60000)
											- walkMinutes - tmpWalkMinutes);
									std.setDeepSleepMinutes(deepSleepMinutes
											+ tmpDeepSleepMinutes);
								} else {
									std.setSleepMinutes(((int) (sleepEndTime
											- sleepStartTime
											+ 60000L - 1)
											/ 60000)
											- walkMinutes);
									std.setDeepSleepMinutes(deepSleepMinutes);
								}
								sleepData.getTimeData().add(std);

								sleepData.setSleepMinutes(sleepData
										.getSleepMinutes()
										+ std.getSleepMinutes());

								sleepData.setDeepMinutes(sleepData
										.getDeepMinutes()
										+ std.getDeepSleepMinutes());

								sleepData.setWalkMinutes(sleepData
										.getWalkMinutes() + walkMinutes);
							}

							sleepStarted = false;
							sleepReallyEnd = false;
							sleepContinue = false;
							sleepStartTime = 0;
							sleepEndTime = 0;
							deepSleepMinutes = 0;
							walkMinutes = 0;
							sleepEnd = false;
							wakeupDataCnt = 0;

							tmpSleepArray.clear();
							tmpDeepSleepMinutes = 0;
							tmpWalkMinutes = 0;
							tmpSleepEndTime = 0;

						} else {
							// 本段的睡眠数据 还没有结束

							if (sleepEnd && sleepReallyEnd == false
									&& sleepContinue == false) {
								// Once a period ended tentatively, a new sleep-start record means
								// sleep resumed.
								if (checkSleepStart(s)) {
									// 之前的一段已经结束,又出现入睡标志,才算是重新睡眠
									sleepContinue = true;
									sleepEnd = false;
								}
							}

							// 运动数据，或者睡眠过程中步频过高，或者连续醒来次数过多，则睡眠结束
							if (((s.getStepType() != 2 && s
									.getStepType() != 9) && s
									.getEndTime() - s.getStartTime() > 40 * 1000)
									|| (((s.getStepType() == 2 || s
											.getStepType() == 9) && (s
											.getEndTime() - s.getStartTime() > 10 * 60 * 1000)) && (s
											.getSteps()
											* 60
											* 1000
											/ (s.getEndTime() - s
													.getStartTime())) > 2)
									|| wakeupDataCnt >= 5) {

								// 入睡初期（20点至次日1点）出现运动，认为不是睡眠，丢弃本段数据
								if (hour <= 23
										&& hour >= SLEEP_START_HOUR
										|| hour < 1) {
									// A wake trigger is a non-sleep record over 40 s, a sleep
									// record over 10 min averaging more than 2 steps per minute
									// (30 steps in 12 min gives 2, not enough; 36 gives 3), or
									// five wake-ups in a row. Here, at hour 20–23 or 0, the period
									// is dropped and this record cannot open a new one.
									sleepStarted = false;
									sleepReallyEnd = false;
									sleepContinue = false;
									sleepStartTime = 0;
									sleepEndTime = 0;
									deepSleepMinutes = 0;
									walkMinutes = 0;
									sleepEnd = false;
									wakeupDataCnt = 0;

									tmpSleepArray.clear();
									tmpDeepSleepMinutes = 0;
									tmpWalkMinutes = 0;
									tmpSleepEndTime = 0;
									continue;
								}

								// 早上8点以后，或者走路较多，认为是正常睡眠结束了
								if ((hour >= 8 && hour <= SLEEP_END_HOUR)
										|| ((s.getStepType() != 2 && s
												.getStepType() != 9) && s
												.getSteps() > 200 && hour > 4)) {

									// The morning test is hour 8 to SLEEP_END_HOUR, but records
									// from 11:00 were skipped earlier, so in practice 08:00–10:59;
									// much walking is a non-sleep record over 200 steps from
									// 05:00. The wake record's start ends the resumed part, or the
									// main part if it had not ended yet.
									if (sleepContinue) {
										tmpSleepEndTime = s.getStartTime();
									} else if (!sleepEnd) {
										sleepEndTime = s.getStartTime();
									}

									if (useHour) {
										sleepData.setStartTime(sleepStartTime);

										if (sleepContinue) {
											// 分段睡眠，取第二段的数据
											sleepData
													.setEndTime(tmpSleepEndTime);
											sleepData
													.setDeepMinutes(deepSleepMinutes
															+ tmpDeepSleepMinutes);
											sleepData
													.setWalkMinutes(walkMinutes
															+ tmpWalkMinutes);
											sleepData
													.setSleepMinutes((int) (tmpSleepEndTime
															- sleepStartTime
															+ 60000L - 1)
															/ 60000);
											sleepData.getDetailData().addAll(
													tmpSleepArray);
										} else {
											sleepData.setEndTime(sleepEndTime);
											sleepData
													.setDeepMinutes(deepSleepMinutes);
											sleepData
													.setWalkMinutes(walkMinutes);
											sleepData
													.setSleepMinutes((int) (sleepEndTime
															- sleepStartTime
															+ 60000L - 1)
															/ 60000);
										}
									} else {
										std = new SleepTimeData();
										std.setTimeIndex(currentSectionIndex);

										if (sleepContinue) {
											std.setSleepMinutes(((int) (tmpSleepEndTime
													- sleepStartTime
													+ 60000L - 1)
													/ 60000)
													- walkMinutes
													- tmpWalkMinutes);
											std.setDeepSleepMinutes(deepSleepMinutes
													+ tmpDeepSleepMinutes);
										} else {
											std.setSleepMinutes(((int) (sleepEndTime
													- sleepStartTime
													+ 60000L - 1)
													/ 60000)
													- walkMinutes);
											std.setDeepSleepMinutes(deepSleepMinutes);
										}

										sleepData.getTimeData().add(std);

										sleepData
												.setSleepMinutes(sleepData
														.getSleepMinutes()
														+ std.getSleepMinutes());

										sleepData
												.setDeepMinutes(sleepData
														.getDeepMinutes()
														+ std.getDeepSleepMinutes());
										sleepData.setWalkMinutes(sleepData
												.getWalkMinutes() + walkMinutes);

									}

									// sleepEnd stays true with the same index, so the remaining
									// records of this night cannot open a new period.
									sleepStarted = false;
									sleepReallyEnd = true;
									sleepContinue = false;
									sleepStartTime = 0;
									sleepEndTime = 0;
									deepSleepMinutes = 0;
									walkMinutes = 0;
									sleepEnd = true;
									wakeupDataCnt = 0;

									tmpSleepArray.clear();
									tmpDeepSleepMinutes = 0;
									tmpWalkMinutes = 0;
									tmpSleepEndTime = 0;
									continue;

								} else {

									// 暂时结束睡眠，等待可能的下一段睡眠
									if (sleepEnd == false) {
										// Tentative end: the end time is fixed only at the first
										// wake record, the tmp state is reset, and a non-sleep
										// wake record is kept as a walk detail in the tmp list
										// with its minutes rounded up.
										sleepEndTime = s.getStartTime();
										tmpSleepEndTime = sleepEndTime;
									}

									tmpSleepArray.clear();
									tmpDeepSleepMinutes = 0;
									tmpWalkMinutes = 0;

									if (s.getStepType() != 2
											&& s.getStepType() != 9) {
										SleepDetailData sdd = new SleepDetailData();
										sdd.setStartTime(s.getStartTime());
										sdd.setEndTime(s.getEndTime());
										sdd.setSleepType("walk");
										tmpSleepArray.add(sdd);
										tmpWalkMinutes += (s.getEndTime()
												- s.getStartTime() + 60000L - 1L) / 60000L;
									}

									sleepReallyEnd = false;
									sleepContinue = false;
									sleepEnd = true;
									wakeupDataCnt = 0;
									continue;
								}

							} else if (sleepEnd && sleepReallyEnd
									&& currentSectionIndex == idx) {
								continue;
							} else {

								if (s.getStepType() != 2
										&& s.getStepType() != 9) {
									// 运动数据记为走动
									wakeupDataCnt++;

									// Inside a period, a non-sleep record becomes a walk detail
									// and counts as a wake-up, going to the tmp list after a
									// tentative end or into the result otherwise.
									SleepDetailData sdd = new SleepDetailData();
									sdd.setStartTime(s.getStartTime());
									sdd.setEndTime(s.getEndTime());
									sdd.setSleepType("walk");

									if (sleepEnd) {
										tmpSleepArray.add(sdd);
										tmpWalkMinutes += (s.getEndTime()
												- s.getStartTime() + 60000L - 1L) / 60000L;
									} else {
										sleepData.getDetailData().add(sdd);
										walkMinutes += (s.getEndTime()
												- s.getStartTime() + 60000L - 1L) / 60000L;
									}
								} else if (((s.getEndTime() - s.getStartTime() > 5000) && s
										.getSteps()
										* 60
										* 1000
										/ (s.getEndTime() - s.getStartTime()) > 1)
										|| s.getSteps() == 0) {
									// A sleep record over 5 s with more than 1 step per minute, or
									// with no steps, counts as a wake-up without adding a detail.
									wakeupDataCnt++;
								} else if ((s.getEndTime() - s.getStartTime()) > 20 * 60 * 1000
										&& (s.getSteps() * 25 * 60 * 1000 / (s
												.getEndTime() - s.getStartTime())) <= 2) {
									// Long quiet record: over 20 min with at most 2 steps per 25
									// min; 30 min with 2 steps gives 2 × 1 500 000 / 1 800 000 =
									// 1, so it is deep.
									wakeupDataCnt = 0;

									SleepDetailData sdd = new SleepDetailData();
									sdd.setStartTime(s.getStartTime());
									sdd.setEndTime(s.getEndTime());
									sdd.setSleepType("deep");

									// 看是否已经结束睡眠，如果是添加到提前准备的睡眠数据里
									if (sleepEnd) {
										tmpSleepArray.add(sdd);
										tmpDeepSleepMinutes += getDeepSleepMinutes(
												deepSleepArray, sdd);
									} else {
										sleepData.getDetailData().add(sdd);
										deepSleepMinutes += getDeepSleepMinutes(
												deepSleepArray, sdd);
									}

									// 和之前的数据合并，防止过度统计
									deepSleepArray.add(sdd);

								} else {
									wakeupDataCnt = 0;
								}
							}

							// Extends the end of whichever part is open: the main part before a
							// tentative end, the tmp part after it.
							if (sleepEnd == false && sleepContinue == false) {
								sleepEndTime = s.getEndTime();
							} else {
								tmpSleepEndTime = s.getEndTime();
							}
						}

					}
				}

				// 数据结束时睡眠尚未结束的处理
				if (sleepStarted) {
					// The result is written from the last extended end time, the same way a closed
					// period is written.
					if (useHour) {
						if (sleepContinue) {
							sleepData.setStartTime(sleepStartTime);
							sleepData.setEndTime(tmpSleepEndTime);
							sleepData.setDeepMinutes(deepSleepMinutes
									+ tmpDeepSleepMinutes);
							sleepData.setWalkMinutes(walkMinutes
									+ tmpWalkMinutes);
							sleepData
									.setSleepMinutes((int) (tmpSleepEndTime
											- sleepStartTime
											+ 60000L - 1)
											/ 60000);
							sleepData.getDetailData().addAll(tmpSleepArray);
						} else {
							sleepData.setStartTime(sleepStartTime);
							sleepData.setEndTime(sleepEndTime);
							sleepData.setDeepMinutes(deepSleepMinutes);
							sleepData.setWalkMinutes(walkMinutes);
							sleepData.setSleepMinutes((int) (sleepEndTime
									- sleepStartTime + 60000L - 1)
									/ 60000);
						}
					} else {
						std = new SleepTimeData();
						std.setTimeIndex(currentSectionIndex);

						if (sleepContinue) {
							std.setSleepMinutes(((int) (tmpSleepEndTime
									- sleepStartTime + 60000L - 1)
									/ 60000)
									- walkMinutes - tmpWalkMinutes);
							std.setDeepSleepMinutes(deepSleepMinutes
									+ tmpDeepSleepMinutes);
						} else {
							std.setSleepMinutes(((int) (sleepEndTime
									- sleepStartTime + 60000L - 1)
									/ 60000)
									- walkMinutes);
							std.setDeepSleepMinutes(deepSleepMinutes);
						}

						sleepData.getTimeData().add(std);

						sleepData.setSleepMinutes(sleepData.getSleepMinutes()
								+ std.getSleepMinutes());

						sleepData.setDeepMinutes(sleepData.getDeepMinutes()
								+ std.getDeepSleepMinutes());
						sleepData.setWalkMinutes(sleepData.getWalkMinutes()
								+ walkMinutes);
					}
				}
				if (useHour == false) {
					sleepData.fixTimeData(maxTimeIndex);
				}

				// sleepdate is caltime's local midnight, whatever time the sleep ended.
				cal.setTime(new Date(caltime));
				cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
						cal.get(Calendar.DATE), 0, 0, 0);
				long sleepdatadate = cal.getTimeInMillis();
				sleepData.setSleepdate(sleepdatadate);

			} else {
				sleepData = null;
				LogUtil.logsync("invalid sleep data,not parse sleep data");
			}
		}

		return sleepData;

	}

	// A 30-min sleep record with 10 steps gives 10 × 600 000 / 1 800 000 = 3 steps per 10 min,
	// under 5, and 0 whole hours, under 2, so it starts sleep; the same record with 0 steps does
	// not.
	private boolean checkSleepStart(Steps s) {

		// 睡眠开始：睡眠类型数据，时长不少于10分钟且少于2小时，步数非0且每10分钟少于5步
		if ((s.getStepType() == 2 || s.getStepType() == 9)
				&& (s.getEndTime() - s.getStartTime()) >= 10 * 60 * 1000
				&& s.getSteps() != 0) {

			// The hour test truncates, so anything under 120 minutes passes; 119 minutes gives 1.
			if ((s.getSteps() * 10L * 60 * 1000 / (s.getEndTime() - s
					.getStartTime())) < 5 && (s.getEndTime() - s.getStartTime())/ (60 * 60 * 1000)<2){
				return true;
			}
		}

		return false;
	}

	// Counts the minutes of sdd not covered by an earlier deep segment, checking only the first
	// one that overlaps it: contained gives 0, containing leaves the two uncovered ends, and a
	// partial overlap keeps the uncovered end. An existing 01:00–02:00 and a new 01:30–02:30 give
	// 30.
	private int getDeepSleepMinutes(List<SleepDetailData> deepSleepArray,
			SleepDetailData sdd) {
		long ts = 0;
		boolean found;

		if (deepSleepArray == null || deepSleepArray.size() == 0) {
			ts = sdd.getEndTime() - sdd.getStartTime();
		} else {

			found = false;

			for (SleepDetailData d : deepSleepArray) {
				if (d.getStartTime() <= sdd.getStartTime()
						&& d.getEndTime() >= sdd.getEndTime()) {
					ts = 0;
					found = true;
					break;
				}

				if (d.getStartTime() >= sdd.getStartTime()
						&& d.getEndTime() <= sdd.getEndTime()) {
					ts = d.getStartTime() - sdd.getStartTime()
							+ sdd.getEndTime() - d.getEndTime();
					found = true;
					break;
				}

				if (d.getStartTime() <= sdd.getStartTime()
						&& d.getEndTime() >= sdd.getStartTime()
						&& d.getEndTime() <= sdd.getEndTime()) {
					ts = sdd.getEndTime() - d.getEndTime();
					found = true;
					break;
				}

				if (d.getStartTime() >= sdd.getStartTime()
						&& d.getStartTime() <= sdd.getEndTime()
						&& d.getEndTime() >= sdd.getEndTime()) {
					ts = d.getStartTime() - sdd.getStartTime();
					found = true;
					break;
				}
			}

			if (found == false) {
				ts = sdd.getEndTime() - sdd.getStartTime();
			}
		}

		if (ts < 0) {
			ts = 0;
		}

		// A negative span becomes 0 above, and the result is cut to whole minutes, so 29 min 59 s
		// gives 29.
		return (int) (ts / (1000 * 60));
	}

	// Creates the CustomProgressDialog on first use, then reuses it and shows it with the given
	// text.
	private void showProgressDialog(String message) {
		if (mDialog == null) {
			mDialog = new CustomProgressDialog(this);
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
				}
			});
		}
		mDialog.showProgressbar();
		mDialog.setMessage(message);

		mDialog.show();
	}

	// The dialog is shown before its window is resized, then stretched to the display's full width
	// and height.
	public Dialog showLoadingDialog2(Context context, String text, Handler handler) {
		Dialog LoadingDialog = createLoadingDialog2(context, text, handler);
		LoadingDialog.show();
		Display display = getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams lp = LoadingDialog.getWindow()
				.getAttributes();
		lp.width = display.getWidth(); // 设置宽度
		lp.height = display.getHeight(); // 设置高度
		LoadingDialog.getWindow().setAttributes(lp);
		return LoadingDialog;
	}

	// Builds the full-screen ROM dialog from loading_dialog2; touch and back cannot cancel it. Its
	// key listener unbinds the service, hides the today bar, frees the sync flags and drops both
	// timeouts, then returns false. SEND_DEVICES_ROM replaces this listener.
	@SuppressLint("InflateParams")
	public Dialog createLoadingDialog2(final Context context, String msg, final Handler handler) {
		View loading_dialog = LayoutInflater.from(context).inflate(
				R.layout.loading_dialog2, null);
		LinearLayout layout = (LinearLayout) loading_dialog
				.findViewById(R.id.dialog_view2);
		TextView tipTextView2 = (TextView) loading_dialog
				.findViewById(R.id.tipTextView2);
		tipTextView2.setText(msg);

		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog2);
		
		loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
				closebleservice();
				if (sync_completed == false) {
					if (mCurrentView != null && isToday) {
						mPocketBar = (SmoothProgressBar) mCurrentView
								.findViewById(R.id.pocket);
						mPocketBar.progressiveStop();
						mPocketBar.setVisibility(View.GONE);
						mSyncText.setVisibility(View.GONE);
					}
					sync_completed = true;
					Contant.isSyncData = true;
				}
				Toast.makeText(context,
						context.getResources().getString(R.string.sync_cancel),
						Toast.LENGTH_SHORT).show();
				handler.removeMessages(BEGIN_SYNC_TIMER);
				handler.removeMessages(BEGIN_RESYNC_TIMER);
				return false;
			}
		});

		loadingDialog.setCancelable(false);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		return loadingDialog;
	}

	// Given to the pager adapter so touches on the pages reach gestureDetector.
	private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return gestureDetector.onTouchEvent(event);
		}
	};

	// Opens ShareActivity for the selected page with its date, steps, calories and a win
	// percentage.
	private void sharePicture() {
		Intent intent = new Intent(HomeActivity.this, ShareActivity.class);

		int index = flow.getCurrentItem();
		// Page date: cacheTodayTime minus one day per page before the last; with 10 pages, index 7
		// gives cacheTodayTime minus 2 days.
		long calTime = cacheTodayTime - (mDayPagerAdapter.getCount() - 1 - index)
				* 24L * 60L * 60L * 1000L;
		intent.putExtra("time", calTime);

		int steps = 0;
		double calorie = 0;
		int position = mDayPagerAdapter.getCount() - 1 - index;

		if (Contant.mDaysportsdatalist != null
				&& Contant.mDaysportsdatalist.size() > 0) {
			// Same count - 1 - index mapping as pageListener, with index 0 the newest row.
			DaySportsData currentDaySportData = Contant.mDaysportsdatalist
					.get(position);
			steps = currentDaySportData.getFullday_steps();
			calorie = currentDaySportData.getDay_consumption();
		}
		intent.putExtra("steps", steps);
		intent.putExtra("ca", calorie);

		// 今日
		long now = new Date().getTime();

		if (Utils.isSameDay(now, calTime)) { // 当前是今天
			int rank = User.getRankStep(HomeActivity.this);
			long total = User.getRankTotal(HomeActivity.this);

			if (total != 0) {
				// Share of users behind: (total - rank) × 100 / total, so rank 20 of 100 gives 80.
				int d = (int) (((total - rank) * 100) / total);
				intent.putExtra("win", d);
			} else {
				intent.putExtra("win", 0);
			}

		} else {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Date(calTime));
			calendar.set(calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DATE), 0, 0, 0);
			long begin = calendar.getTimeInMillis();

			calendar.set(calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DATE), 23, 59, 59);
			long end = calendar.getTimeInMillis();

			// Past days take the rank from StepFacade for that day's 00:00:00 to 23:59:59, passing
			// the end before the begin.
			ArrayList<UserDayRank> userranklist = StepFacade
					.getUserDayRankList(HomeActivity.this, end, begin);

			if (userranklist != null && userranklist.size() > 0) {
				UserDayRank one = userranklist.get(0);

				long total = one.getTotal();

				if (total != 0) {
					int d = (int) (((total - one.getRank()) * 100) / one
							.getTotal());
					intent.putExtra("win", d);
				} else {
					intent.putExtra("win", 0);
				}

			} else {
				intent.putExtra("win", 0);
			}

		}

		startActivity(intent);
	}

	// Starts a device sync from the today page: it needs isToday, a bound MAC, Bluetooth on and no
	// sync in flight. If another page is selected it only moves to the newest page, and a second
	// call is needed to connect.
	private void syncData() {
		LogUtil.logsync("=== syncData ===");

		if (isToday) { // 判斷是否為今天
			String mac = User.getBindMac(mContext);
			if (mac == null || mac.isEmpty()) {
				Toast.makeText(mContext, "您当前没有绑定设备", Toast.LENGTH_SHORT)
						.show();
			} else {
				if (mBluetoothAdapter.isEnabled()) {
					if (sync_completed == true) {
						int index = flow.getCurrentItem();

						if (index == mDayPagerAdapter.getCount() - 1) {
							if (mBluetoothAdapter != null) {
								if (mBluetoothAdapter.isEnabled()) {
									if (mCurrentView != null && isToday) {
										mPocketBar = (SmoothProgressBar) mCurrentView
												.findViewById(R.id.pocket);

										mPocketBar.setSmoothProgressDrawableBackgroundDrawable(SmoothProgressBarUtils.generateDrawableWithColors(getResources().getIntArray(
												R.array.pocket_background_colors),
												((SmoothProgressDrawable) mPocketBar
														.getIndeterminateDrawable())
														.getStrokeWidth()));

										mPocketBar.progressiveStart();
										mPocketBar.setVisibility(View.VISIBLE);

										mSyncText = (TextView) mCurrentView
												.findViewById(R.id.sync_text);
										mSyncText
												.setVisibility(View.VISIBLE);
										mSyncText
												.setText(getString(R.string.connecting_devices));
									}
									initmac();
									sync_completed = false;
									Contant.isSyncData = false;
									// The timeout is re-armed before connecting, so an older timer
									// cannot end this attempt early.
									handler.removeMessages(BEGIN_SYNC_TIMER);
									handler.sendEmptyMessageDelayed(
											BEGIN_SYNC_TIMER, 15000);
									leManager.connectWithReason(100, "");
								} else {
									LogUtil.logsync("=== mBluetoothAdapter  isEnabled false===");
									sync_completed = true;
									Contant.isSyncData = true;
									Toast.makeText(
											HomeActivity.this,
											getString(R.string.bluetooth_not_open),
											Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(HomeActivity.this,
										getString(R.string.systime_error),
										Toast.LENGTH_LONG).show();
							}
						} else {
							flow.setCurrentItem(mDayPagerAdapter.getCount() - 1);
						}

					} else {
						Toast.makeText(
								HomeActivity.this,
								HomeActivity.this.getString(R.string.progress_text3),
								Toast.LENGTH_LONG).show();
					}
				} else {
					sync_completed = true;
					Contant.isSyncData = true;
					Toast.makeText(HomeActivity.this,
							getString(R.string.bluetooth_not_open),
							Toast.LENGTH_LONG).show();
				}

			}
		}
	}

	class UpdateStruct {
		long time;
		DaySportsData daySportsData;
	}

	// Upload results of the detail, sleep-detail, hour and day-sports tasks are ignored; these
	// callbacks do nothing.
	private SubmitDetailDataTask.SubmitDetailDataTaskCallback mSubmitDetailDataTaskCallback = new SubmitDetailDataTask.SubmitDetailDataTaskCallback() {

		@Override
		public void run(boolean sucess, List<Detaildata> detaildatalist) {
		}
	};

	private SubmitDaySleepDetailDataTask.SubmitDaySleepDetailDataTaskCallback mSubmitDaySleepDetailDataTaskCallback = new SubmitDaySleepDetailDataTask.SubmitDaySleepDetailDataTaskCallback() {

		@Override
		public void run(boolean sucess, List<DaySleepDetailData> detaildatalist) {
		}
	};

	private SubmitHourDataTask.SubmitHourDataTaskCallback mSubmitHourDataTaskCallback = new SubmitHourDataTask.SubmitHourDataTaskCallback() {

		@Override
		public void run(boolean sucess, List<Hourdata> hourdatalist) {
		}
	};

	private SubmitDaySportsDataTask.SubmitDaySportsDataTaskCallback mSubmitDaySportsDataTaskCallback = new SubmitDaySportsDataTask.SubmitDaySportsDataTaskCallback() {

		@Override
		public void run(boolean sucess, List<DaySportsData> daysportsdatalist) {
		}
	};

	/** 步数上传的回调方法 **/
	class SubmitStepDataCallback implements SubmitDataTask.SubmitDataCallback {

		/**
		 * Calls StepFacade.deleteSteps with 00:00 yesterday as the cut-off, but only when
		 * getAllStepsListAlone returns an empty list at that point.
		 */
		@Override
		public void run(ArrayList<Steps> mStepsList) {

			LogUtil.logsync("SubmitStepDataCallback");

			long now = new Date().getTime();
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date(now));
			cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
					cal.get(Calendar.DATE) - 1, 0, 0, 0);
			long endTime = cal.getTimeInMillis();

			LogUtil.logsync("StepFacade deleteSteps before endTime:" + endTime);
			if (StepFacade.getAllStepsListAlone(mContext).isEmpty())
				StepFacade.deleteSteps(mContext, endTime);
		}
	}

	// Progress below 100 updates the dialog and the page text with the percentage; 100 or more
	// closes the dialog and shows the success toast.
	class SubmitStepProcess implements SubmitDataTask.SubmitDataProcess {

		@Override
		public void progress(int progress) {
			if (progress < 100) {
				changeProgressDialogText(getResources().getString(
						R.string.uploading)
						+ progress + "%");
				if (mCurrentView != null) {
					mSyncText = (TextView) mCurrentView
							.findViewById(R.id.sync_text);
					mSyncText.setText(getString(R.string.sync_data_cloud)
							+ "(" + progress + "%" + ")");
				}
			} else {
				dismissProgressDialog();
				Toast.makeText(
						HomeActivity.this,
						HomeActivity.this.getResources().getString(
								R.string.upload_data_success),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	private PushSubmitClientIdTask.PushSubmitClientIdTaskCallback mPushSubmitClientIdTaskCallback = new PushSubmitClientIdTask.PushSubmitClientIdTaskCallback() {

		@Override
		public void run(boolean sucess, int retcode) {
			// Storing false lets onCreate submit the client id again on the next start.
			if (sucess) {
				User.setClientIdFlag(HomeActivity.this, true);
			} else {
				User.setClientIdFlag(HomeActivity.this, false);
				Toast.makeText(HomeActivity.this,
						getString(R.string.getui_bind_error), Toast.LENGTH_SHORT)
						.show();
			}
		}
	};

	private DownloadDaySummaryDataTask.DownloadDaySummaryDataTaskCallback mDownloadDaySummaryDataTaskCallback = new DownloadDaySummaryDataTask.DownloadDaySummaryDataTaskCallback() {

		@Override
		public void run(boolean sucess, int records, long syncTime,
				List<DaySportsData> daysportsdatalist) {

			LogUtil.logsync("DownloadDaySummaryDataTaskCallback  syncTime:"
					+ syncTime + "  mNeedSave:" + mNeedSave);

			// On success the downloaded days are appended to the shared list, SAVE_DAY_SPORTS_DATA
			// is scheduled after 1000 ms, and syncTime is stored as the cached today time. Only
			// when the detail download has also succeeded are the login flag cleared and
			// NEW_REFRESH posted; a failure here does nothing.
			if (sucess) {
				if (daysportsdatalist != null) {

					LogUtil.logsync("daysportsdatalist size:"
							+ daysportsdatalist.size());
					// Contant.mDaysportsdatalist must be non-null here; onCreate and
					// CHANGE_DEVICE_INTENT clear it before the download starts.
					Contant.mDaysportsdatalist.addAll(daysportsdatalist);

				}

				if (Contant.mDaysportsdatalist != null) {
					LogUtil.logsync("mDaysportsdatalist size:"
							+ Contant.mDaysportsdatalist.size());
				}

				if (mNeedSave) {
					handler.sendEmptyMessageDelayed(SAVE_DAY_SPORTS_DATA, 1000);
				}

				User.setCacheTodayTime(mContext, syncTime);
				mDownloadDaySummaryDataFlag = true;
				if (mDownloadDaySummaryDataFlag && mDownloadDaySummaryMoreDataFlag) {
					User.setFastfoxLoginFlag(mContext, false);
					
					handler.sendEmptyMessage(NEW_REFRESH);
				}

			}
		}
	};

	// The sleep-detail and hour downloads only log their completion.
	private DownloadDaySleepDetailDataTask.DownloadDaySleepDetailDataTaskCallback mDownloadDaySleepDetailDataTaskCallback = new DownloadDaySleepDetailDataTask.DownloadDaySleepDetailDataTaskCallback() {

		@Override
		public void run(boolean sucess, int records, long syncTime) {
			LogUtil.logsync("DownloadDaySleepDetailDataTaskCallback");
		}
	};

	private DownloadDayHourDataTask.DownloadDayHourDataTaskCallback mDownloadDayHourDataTaskCallback = new DownloadDayHourDataTask.DownloadDayHourDataTaskCallback() {

		@Override
		public void run(boolean sucess, int records, long syncTime) {
			LogUtil.logsync("DownloadDayHourDataTaskCallback");
		}
	};

	private DownloadDaySummaryMoreTask.DownloadDaySummaryMoreTaskCallback mDownloadDaySummaryMoreTaskCallback = new DownloadDaySummaryMoreTask.DownloadDaySummaryMoreTaskCallback() {

		@Override
		public void run(boolean sucess, int records, long syncTime,
				List<Detaildata> detaildatalist) {

			LogUtil.logsync("DownloadDaySummaryMoreTaskCallback  syncTime:"
					+ syncTime + "  mNeedSave:" + mNeedSave);

			// Detail rows are saved through SAVE_DAY_DETAIL_DATA on the main thread, which also
			// closes the download dialog; a failure posts SYNC_OK so the dialog still closes.
			if (sucess) {
				if (detaildatalist != null) {
					LogUtil.logsync("detaildatalist size:"
							+ detaildatalist.size());

					Message msg = new Message();
					msg.what = SAVE_DAY_DETAIL_DATA;
					msg.obj = detaildatalist;

					handler.sendMessage(msg);

					mDownloadDaySummaryMoreDataFlag = true;
					if (mDownloadDaySummaryDataFlag && mDownloadDaySummaryMoreDataFlag) {
						User.setFastfoxLoginFlag(mContext, false);
					}
				}
			} else {
				handler.sendEmptyMessage(SYNC_OK);
			}
		}
	};

	// Copies each downloaded day field by field into a new entity and inserts it with save(),
	// without looking up a stored row for that daydate. Runs on the worker thread started by
	// SAVE_DAY_SPORTS_DATA.
	private void saveDownloadDaySportsData(List<DaySportsData> list) {

		LogUtil.logsync("==== saveDownloadDaySportsData ====");
		DaySportsData dataItem;
		DaySportsData daysportsdata;

		if (list != null) {

			LogUtil.logsync("saveDaySportsData list size:" + list.size());
			for (int i = 0; i < list.size(); i++) {
				dataItem = list.get(i);

				daysportsdata = new DaySportsData();
				daysportsdata.setDaydate(dataItem.getDaydate());
				daysportsdata.setFullday_steps(dataItem.getFullday_steps());
				daysportsdata.setFullday_mileage(dataItem.getFullday_mileage());
				daysportsdata.setDay_consumption(dataItem.getDay_consumption());
				daysportsdata.setWalk_mileage(dataItem.getWalk_mileage());
				daysportsdata
						.setWalk_consumption(dataItem.getWalk_consumption());
				daysportsdata.setRun_mileage(dataItem.getRun_mileage());
				daysportsdata.setRun_consumption(dataItem.getRun_consumption());
				daysportsdata.setWalk_time(dataItem.getWalk_time());
				daysportsdata.setRun_time(dataItem.getRun_time());
				daysportsdata.setWalkSteps(dataItem.getWalkSteps());
				daysportsdata.setRunSteps(dataItem.getRunSteps());
				daysportsdata.setWeekStepsAvg(dataItem.getWeekStepsAvg());
				daysportsdata.setDevices_mac(dataItem.getDevices_mac());
				daysportsdata.setDaydate_str(dataItem.getDaydate_str());
				daysportsdata.save();

			}

		}

	}

	// Same copy-and-insert for detail rows; called on the main thread from SAVE_DAY_DETAIL_DATA.
	private void saveDownloadDayDetaildata(List<Detaildata> detaildatalist) {

		LogUtil.logsync("==== saveDownloadDayDetaildata ====");
		Detaildata dataItem;
		Detaildata detaildata;

		if (detaildatalist != null) {

			LogUtil.logsync("saveDownloadDayDetaildata detaildatalist size:"
					+ detaildatalist.size());
			for (int i = 0; i < detaildatalist.size(); i++) {
				dataItem = detaildatalist.get(i);

				detaildata = new Detaildata();

				detaildata.setDaydate(dataItem.getDaydate());
				detaildata.setStarttime(dataItem.getStarttime());
				detaildata.setEndtime(dataItem.getEndtime());
				detaildata.setDuringtime(dataItem.getDuringtime());
				detaildata.setDistance(dataItem.getDistance());
				detaildata.setSpeed(dataItem.getSpeed());
				detaildata.setPace(dataItem.getPace());
				detaildata.setSteptype(dataItem.getSteptype());
				detaildata.setCalorie(dataItem.getCalorie());
				detaildata.setSteps(dataItem.getSteps());
				detaildata.setDevices_mac(dataItem.getDevices_mac());
				detaildata.save();
			}

		}

	}

	// Unbinds mServiceConnection from the application context only when mBluetoothLeService is
	// set; called from SYNC_FAILED and from the ROM dialog's key listener.
	private void closebleservice() {
		LogUtil.logsync(" HomeActivity:  closebleservice");
		if (mBluetoothLeService != null) {
			getApplicationContext().unbindService(mServiceConnection);
		}
	}

}

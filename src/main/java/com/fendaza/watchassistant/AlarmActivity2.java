/*
 * Edits one watch alarm. It copies the chosen alarm's index, enable mask, hour and minute from the
 * shared AlarmManager into a private copy, then lets the user toggle weekdays, switch the alarm on
 * or off, and pick hour and minute on two wheels. Weekday choices live in the bits of the enabled
 * byte, where a clear bit shows a day as selected. Save sends the values through
 * BluetoothLeManager behind a progress dialog; the ALARM_SET_CONFIG broadcast then writes hour and
 * minute into the copy, stores it through AlarmManager.updateforalarm and finishes with RESULT_OK.
 * Year, month and day helpers derive list indexes and month lengths from the current Calendar
 * date.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendaza.myview.TranslucentBarsMethod;
import com.fendaza.until.Utils;
import com.fendaza.wheel.widget.adapters.AbstractWheelTextAdapter;
import com.fendaza.wheel.widget.views.OnWheelChangedListener;
import com.fendaza.wheel.widget.views.OnWheelScrollListener;
import com.fendaza.wheel.widget.views.WheelView;

import java.util.ArrayList;
import java.util.Calendar;

public class AlarmActivity2 extends Activity implements View.OnClickListener {

	private static final String TAG = "AlarmActivity";
	/**
	 * Wheel item texts, refilled by the init methods; in the hour and minute lists, index i holds
	 * the text of the number i.
	 */
	private ArrayList<String> arry_years = new ArrayList<String>();
	private ArrayList<String> arry_months = new ArrayList<String>();
	private ArrayList<String> arry_days = new ArrayList<String>();
	private ArrayList<String> arry_hours = new ArrayList<String>();
	private ArrayList<String> arry_minute = new ArrayList<String>();
	private TextView btnSure;
	private TextView monday;
	private TextView tuesday;
	private TextView thirday;
	private TextView fourthday;
	private TextView fiveday;
	private TextView saturday;
	private TextView sunday;
	/**
	 * Set from the Calendar at construction; setDate overwrites it during onCreate.
	 */
	private int currentYear = getYear();
	private int currentMonth = 1;
	private int currentDay = 1;
	private int currentHour = 0;
	private int currentMinute = 0;

	private CalendarTextAdapter mYearAdapter;
	private CalendarTextAdapter mMonthAdapter;
	private CalendarTextAdapter mDaydapter;

	private CalendarTextAdapter mHourapter;
	private CalendarTextAdapter mMinuteapter;

	private WheelView wvHour;
	private WheelView wvMinute;

	private View vSelectTime;
	private View vSelectTimeChild;

	/**
	 * Text sizes for the wheels: 24 for the item matching the selection, 14 for every other
	 * visible item.
	 */
	private int maxTextSize = 24;
	private int minTextSize = 14;

	private OnBirthListener onBirthListener;
	/**
	 * day holds the last result of calDays; month is the month limit set by setDate or setYear,
	 * which is 12 for any year but the current one.
	 */
	private int day;
	private int month;
	private boolean issetdata = false;
	// ------联动后的时间----
	private String selectDay;
	private String selectMonth;
	private String selectYear;
	private String selectHour;
	private String selectMinute;
	private LinearLayout alarm_select_time_ll;
	private ImageView alarm_select_time_reback;
	private boolean mAlarIsOpen = false;
	private boolean mAlarmWeekendOpen = false;
	private ImageView alarm_remind;
	/**
	 * Private copy of the chosen alarm; edits stay here until the config broadcast stores it
	 * through AlarmManager.
	 */
	Alarm2 alarm = new Alarm2();
	private Context context;
	/**
	 * Created by the save button and dismissed by the receiver; null until save is pressed.
	 */
	ProgressDialog mProgressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_select_time2);
		context = this;
		// Without an index extra the screen edits alarm 1.
		int index = getIntent().getIntExtra("index", 1);
		Log.d("alarm","choosed alarm:"+index);
		AlarmManager manager = AlarmManager.getInstance();
		Alarm2 inputalarm = manager.getAlarm(index);
		// Only these four fields are copied, and they are what the save button sends.
		alarm.index = inputalarm.index;
		alarm.enabled = inputalarm.enabled;
		alarm.hour = inputalarm.hour;
		alarm.minute = inputalarm.minute;
		monday = (TextView) findViewById(R.id.monday);
		tuesday = (TextView) findViewById(R.id.tuesday);
		thirday = (TextView) findViewById(R.id.thirday);
		fourthday = (TextView) findViewById(R.id.fourthday);
		fiveday = (TextView) findViewById(R.id.fiveday);
		saturday = (TextView) findViewById(R.id.saturday);
		sunday = (TextView) findViewById(R.id.sunday);
		alarm_remind = (ImageView) findViewById(R.id.alarm_remind);
		monday.setOnClickListener(this);
		tuesday.setOnClickListener(this);
		thirday.setOnClickListener(this);
		fourthday.setOnClickListener(this);
		fiveday.setOnClickListener(this);
		saturday.setOnClickListener(this);
		sunday.setOnClickListener(this);
		// A nonzero mask means the alarm is on. Each weekday shows selected when its bit is clear,
		// from 0x80 for Monday down to 0x02 for Sunday; bit 0x01 belongs to no day. Example: 0x81
		// shows Tuesday to Sunday selected and Monday not.
		if(alarm.enabled!=0){
			if((alarm.enabled&0x80)==0){
				monday.setBackgroundResource(R.drawable.alarm_selected);
			}
			if((alarm.enabled&0x40)==0){
				tuesday.setBackgroundResource(R.drawable.alarm_selected);
			}
			if((alarm.enabled&0x20)==0){
				thirday.setBackgroundResource(R.drawable.alarm_selected);
			}
			if((alarm.enabled&0x10)==0){
				fourthday.setBackgroundResource(R.drawable.alarm_selected);
			}
			if((alarm.enabled&0x08)==0){
				fiveday.setBackgroundResource(R.drawable.alarm_selected);
			}
			if((alarm.enabled&0x04)==0){
				saturday.setBackgroundResource(R.drawable.alarm_selected);
			}
			if((alarm.enabled&0x02)==0){
				sunday.setBackgroundResource(R.drawable.alarm_selected);
			}
			alarm_remind.setImageResource(R.drawable.call_on);
		}else{
			// A zero mask means off: the switch shows off and the day buttons are disabled, so
			// they ignore taps until the switch is turned on.
			alarm_remind.setImageResource(R.drawable.call_off);
			monday.setEnabled(false);
			tuesday.setEnabled(false);
			thirday.setEnabled(false);
			fourthday.setEnabled(false);
			fiveday.setEnabled(false);
			saturday.setEnabled(false);
			sunday.setEnabled(false);
		}
		alarm_select_time_ll = (LinearLayout) findViewById(R.id.alarm_select_time_ll);
		TranslucentBarsMethod.initSystemBar(this, alarm_select_time_ll, R.color.titlebgcolor);
		alarm_select_time_reback = (ImageView) findViewById(R.id.alarm_select_time_reback);
		wvHour = (WheelView) findViewById(R.id.wv_birth_year);
		wvMinute = (WheelView) findViewById(R.id.wv_birth_month);
		vSelectTime = findViewById(R.id.alarm_select_time_ll);
		vSelectTimeChild = findViewById(R.id.ly_myinfo_changebirth_child);
		btnSure = (TextView) findViewById(R.id.save);
		alarm_remind.setOnClickListener(this);
		vSelectTime.setOnClickListener(this);
		vSelectTimeChild.setOnClickListener(this);
		btnSure.setOnClickListener(this);
		alarm_select_time_reback.setOnClickListener(this);
		// issetdata starts false, so initData always runs here and both wheels start at the
		// alarm's own hour and minute.
		if (!issetdata) {
			initData();
		}
		mAlarIsOpen = User.getAlarmIsOpen(context);
		Log.d(TAG, "mAlarIsOpen:" + mAlarIsOpen);

		// Wheel position equals the value because initHours lists 0 to 23 in order, so hour 7
		// selects item 7; the same holds for minutes 0 to 59.
		initHours();
		mHourapter = new CalendarTextAdapter(context, arry_hours, Integer.valueOf(selectHour),
				maxTextSize, minTextSize);
		wvHour.setVisibleItems(5);
		wvHour.setViewAdapter(mHourapter);
		wvHour.setCurrentItem(Integer.valueOf(selectHour));
		initMinute();
		mMinuteapter = new CalendarTextAdapter(context, arry_minute, Integer.valueOf(selectMinute),
				maxTextSize, minTextSize);
		wvMinute.setVisibleItems(5);
		wvMinute.setViewAdapter(mMinuteapter);

		wvMinute.setCurrentItem(Integer.valueOf(selectMinute));

		wvHour.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// The selected hour text becomes selectHour, which is
				// what the save button sends.
				String currentText = (String) mHourapter.getItemText(wheel.getCurrentItem());
				selectHour = currentText;
				setTextviewSize(currentText, mHourapter);
				currentYear = Integer.parseInt(currentText);
				setYear(currentYear);
			}
		});
		wvHour.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {

			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				// Sizes are applied again once scrolling stops, so the item that settles in the
				// middle is the enlarged one.
				String currentText = (String) mHourapter.getItemText(wheel.getCurrentItem());
				setTextviewSize(currentText, mHourapter);
			}
		});

		wvMinute.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// The selected minute text becomes selectMinute.
				String currentText = (String) mMinuteapter.getItemText(wheel.getCurrentItem());
				selectMinute = currentText;
				setTextviewSize(currentText, mMinuteapter);
				setMonth(Integer.parseInt(currentText));
			}
		});

		wvMinute.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {

			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				String currentText = (String) mMinuteapter.getItemText(wheel.getCurrentItem());
				setTextviewSize(currentText, mMinuteapter);
			}
		});
		// Paired with unregisterReceiver in onDestroy; the result of a save reaches this screen
		// only through this receiver.
		registerReceiver(mLocalReceiver, makeLocalIntentFilter());
	}
	private static IntentFilter makeLocalIntentFilter() {
		final IntentFilter fi = new IntentFilter();
		fi.addAction("com.fendaza.watchassistant.ALARM_SET_CONFIG");
		return fi;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mLocalReceiver);
	}

	/**
	 * 设置监听器
	 */
	public interface OnBirthListener {
		/**
		 * Callback taking the selected values as strings; setBirthdayListener stores it.
		 */
		public void onClick(String year, String month, String day, String hour, String minute);
	}

	/**
	 * 初始化年
	 */
	public void initYears() {
		// Years descend from the current year to 1951, so index 0 is this year; setYear counts
		// indexes in the same order.
		for (int i = getYear(); i > 1950; i--) {
			arry_years.add(i + "");
		}
	}

	/**
	 * 初始化月
	 * 
	 * @param months
	 */
	public void initMonths(int months) {
		// Clearing first lets the method run again with a new count without duplicate entries; a
		// count of zero or less leaves the list empty.
		arry_months.clear();
		for (int i = 1; i <= months; i++) {
			arry_months.add(i + "");
		}
	}

	/**
	 * 初始化日
	 * 
	 * @param days
	 */
	public void initDays(int days) {
		arry_days.clear();
		for (int i = 1; i <= days; i++) {
			arry_days.add(i + "");
		}
	}

	/**
	 * 初始化小时
	 */
	public void initHours() {
		// Texts have no leading zero: "0" to "23".
		arry_hours.clear();
		for (int i = 0; i < 24; i++) {
			arry_hours.add(i + "");
		}
	}

	/**
	 * 初始化分钟
	 */
	public void initMinute() {
		arry_minute.clear();
		for (int i = 0; i < 60; i++) {
			arry_minute.add(i + "");
		}
	}

	/**
	 * Wheel adapter over a list of strings; each item's text is its list entry, shown in the
	 * tempValue view of the item_birth_year layout.
	 */
	private class CalendarTextAdapter extends AbstractWheelTextAdapter {
		ArrayList<String> list;

		protected CalendarTextAdapter(Context context, ArrayList<String> list, int currentItem,
				int maxsize, int minsize) {
			super(context, R.layout.item_birth_year, 0, currentItem, maxsize, minsize);
			this.list = list;
			setItemTextResource(R.id.tempValue);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			View view = super.getItem(index, cachedView, parent);
			return view;
		}

		@Override
		public int getItemsCount() {
			// The count is read from the list on each call, so it follows later refills of the
			// list.
			return list.size();
		}

		@Override
		protected CharSequence getItemText(int index) {

			return list.get(index) + "";
		}
	}

	public void setBirthdayListener(OnBirthListener onBirthListener) {
		// Replaces any listener set earlier.
		this.onBirthListener = onBirthListener;
	}

	/**
	 * 设置字体大小
	 * 
	 * @param curriteItemText
	 * @param adapter
	 */
	public void setTextviewSize(String curriteItemText, CalendarTextAdapter adapter) {
		// Matches by text, not by position: each view whose text equals the selection gets
		// maxTextSize, all others minTextSize. Example: selecting 7 on the hour wheel enlarges the
		// view showing "7" and shrinks "5", "6", "8" and "9".
		ArrayList<View> arrayList = adapter.getTestViews();
		int size = arrayList.size();
		String currentText;
		for (int i = 0; i < size; i++) {
			TextView textvew = (TextView) arrayList.get(i);
			currentText = textvew.getText().toString();
			if (curriteItemText.equals(currentText)) {
				textvew.setTextSize(maxTextSize);
			} else {
				textvew.setTextSize(minTextSize);
			}
		}
	}

	/**
	 * 获取年
	 * 
	 * @return
	 */
	public int getYear() {
		// Also called from a field initializer, which works because it only reads the Calendar.
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	public int getMonth() {
		// Calendar.MONTH counts from 0, so 1 is added to give 1 for January.
		return Calendar.getInstance().get(Calendar.MONTH) + 1;
	}

	public int getDay() {

		return Calendar.getInstance().get(Calendar.DATE);

	}

	public int getHour() {
		return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
	}

	public int getMinute() {
		return Calendar.getInstance().get(Calendar.MINUTE);
	}

	/**
	 * 初始化数据
	 */
	public void initData() {
		// Today's date is combined with the alarm's own hour and minute; selectHour and
		// selectMinute are what the wheels start on and what save sends.
		setDate(getYear(), getMonth(), getDay(), alarm.hour, alarm.minute);
		// Overrides the day and month that setDate just stored, setting both to 1.
		currentDay = 1;
		currentMonth = 1;
	}

	/**
	 * 设置时间
	 * 
	 * @param year
	 * @param month
	 * @param day
	 * @param hour
	 * @param minute
	 */
	public void setDate(int year, int month, int day, int hour, int minute) {
		selectYear = year + "";
		selectMonth = month + "";
		selectDay = day + "";
		selectHour = hour + "";
		selectMinute = minute + "";
		// Once true, the check in onCreate no longer calls initData.
		issetdata = true;
		currentYear = year;
		currentMonth = month;
		currentDay = day;
		currentHour = hour;
		currentMinute = minute;
		// The limit is the current month for the current year and 12 for any other year; it bounds
		// the index loop in setMonth.
		if (year == getYear()) {
			this.month = getMonth();
		} else {
			this.month = 12;
		}

		calDays(year, month);

	}

	/**
	 * 计算月份上限，并返回年份索引
	 * 
	 * @param year
	 */
	public int setYear(int year) {
		int yearIndex = 0;
		if (year != getYear()) {
			month = 12;
		} else {
			month = getMonth();
		}
		// Indexes follow the descending order of initYears: with current year Y, year Y-2 gives 2.
		// A year outside Y down to 1951 never matches, so the result is Y-1950, one past the last
		// index.
		for (int i = getYear(); i > 1950; i--) {
			if (i == year) {
				break;
			}
			yearIndex++;
		}
		return yearIndex;

	}

	public int setMonth(int month) {
		int monthIndex = 0;
		// calDays runs first, so day holds the length of the given month before the index is
		// counted.
		calDays(currentYear, month);
		// The loop stops below this.month, so a month m under the limit returns m-1 and any other
		// value returns this.month-1. Example: with limit 12, month 5 gives 4, while month 12 or 0
		// gives 11.
		for (int i = 1; i < this.month; i++) {
			if (month == i) {
				break;
			}
			monthIndex++;
		}
		return monthIndex;
	}

	/**
	 * 计算每月多少天
	 * 
	 * @param year
	 * @param month
	 */
	public void calDays(int year, int month) {
		// A year counts as leap when divisible by 4 and not by 100.
		boolean leayyear = year % 4 == 0 && year % 100 != 0;
		// A month outside 1 to 12 matches no case and leaves day as it was; month 2 of a leap year
		// gives 29.
		for (int i = 1; i <= 12; i++) {
			switch (month) {
			case 1:
			case 3:
			case 5:
			case 7:
			case 8:
			case 10:
			case 12:
				day = 31;
				break;
			case 2:
				if (leayyear) {
					day = 29;
				} else {
					day = 28;
				}
				break;
			case 4:
			case 6:
			case 9:
			case 11:
				day = 30;
				break;
			}
		}

		// In the current month of the current year the count is capped at today's date, so on the
		// 10th it is 10 instead of 31.
		if (year == getYear() && month == getMonth()) {
			day = getDay();
		}

	}

	@Override
	public void onClick(View v) {
		// The mask is logged in hex before and after each click; the inner-panel branch returns
		// before the second log.
		byte[] check = new byte[1];
		check[0] = alarm.enabled;
		String res = Utils.bytesToHexString(check);
		Log.d("alarm", "before:" + res);
		if(v == monday){
			// Each day button flips its own bit: a clear bit becomes set with the normal
			// background, and a set bit is cleared with the selected background. Compound
			// assignment narrows back to byte, so setting 0x80 makes the value negative, which the
			// & tests still read correctly.
			if((alarm.enabled&0x80)==0){
				monday.setBackgroundResource(R.drawable.alarm_normal);
				alarm.enabled |= 0x80;
			}else{
				// 0x7f clears only bit 0x80; each mask below clears the one bit of its day.
				alarm.enabled &= 0x7f;
				monday.setBackgroundResource(R.drawable.alarm_selected);
			}
		}else if(v == tuesday){
			if((alarm.enabled&0x40)==0){
				tuesday.setBackgroundResource(R.drawable.alarm_normal);
				alarm.enabled |= 0x40;
			}else{
				alarm.enabled &= 0xbf;
				tuesday.setBackgroundResource(R.drawable.alarm_selected);
			}
		}else if(v == thirday){
			if((alarm.enabled&0x20)==0){
				thirday.setBackgroundResource(R.drawable.alarm_normal);
				alarm.enabled |= 0x20;
			}else{
				alarm.enabled &= 0xdf;
				thirday.setBackgroundResource(R.drawable.alarm_selected);
			}
		}else if(v == fourthday){
			if((alarm.enabled&0x10)==0){
				fourthday.setBackgroundResource(R.drawable.alarm_normal);
				alarm.enabled |= 0x10;
			}else{
				alarm.enabled &= 0xef;
				fourthday.setBackgroundResource(R.drawable.alarm_selected);
			}
		}else if(v == fiveday){
			if((alarm.enabled&0x08)==0){
				fiveday.setBackgroundResource(R.drawable.alarm_normal);
				alarm.enabled |= 0x08;
			}else{
				alarm.enabled &= 0xf7;
				fiveday.setBackgroundResource(R.drawable.alarm_selected);
			}
		}else if(v == saturday){
			if((alarm.enabled&0x04)==0){
				saturday.setBackgroundResource(R.drawable.alarm_normal);
				alarm.enabled |= 0x04;
			}else{
				alarm.enabled &= 0xfb;
				saturday.setBackgroundResource(R.drawable.alarm_selected);
			}
		}else if(v == sunday){
			Log.d("alarm"," alarm.enabled:"+alarm.enabled);
			if((alarm.enabled&0x02)==0){
				sunday.setBackgroundResource(R.drawable.alarm_normal);
				alarm.enabled |= 0x02;
			}else{
				alarm.enabled &= 0xfd;
				sunday.setBackgroundResource(R.drawable.alarm_selected);
			}
		}else if(v == btnSure){
			mProgressDialog = new ProgressDialog(AlarmActivity2.this);
			mProgressDialog.setMessage("正在设置闹钟");
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.show();
			BluetoothLeManager leManager =BluetoothLeManager.getInstance();
			// Hours up to 23 and minutes up to 59 fit in one byte, so the mask leaves them
			// unchanged. The dialog stays up until the config broadcast arrives.
			leManager.sendAlarmSetConfig(alarm.index,alarm.enabled,(byte)(Integer.parseInt(selectHour)&0xFF),(byte)(Integer.parseInt(selectMinute)&0xFF));
		}
		else if (v == vSelectTimeChild) {
			// Taps on the inner panel end here.
			return;

		}else if(v == alarm_select_time_reback){
			// Leaves without sending; nothing edited here reaches AlarmManager.
			setResult(1003);
			finish();
		}
		else if(v==alarm_remind){
			// Turning on sets the mask to 0x01: with every day bit clear, all seven days show
			// selected, and because day buttons never touch bit 0x01 the mask stays nonzero while
			// days are toggled.
			if(alarm.enabled==0){
				alarm.enabled = (byte)1;
				alarm_remind.setImageResource(R.drawable.call_on);
				monday.setBackgroundResource(R.drawable.alarm_selected);
				tuesday.setBackgroundResource(R.drawable.alarm_selected);
				thirday.setBackgroundResource(R.drawable.alarm_selected);
				fourthday.setBackgroundResource(R.drawable.alarm_selected);
				fiveday.setBackgroundResource(R.drawable.alarm_selected);
				saturday.setBackgroundResource(R.drawable.alarm_selected);
				sunday.setBackgroundResource(R.drawable.alarm_selected);
				monday.setEnabled(true);
				tuesday.setEnabled(true);
				thirday.setEnabled(true);
				fourthday.setEnabled(true);
				fiveday.setEnabled(true);
				saturday.setEnabled(true);
				sunday.setEnabled(true);
			}else{
				// Turning off zeroes the whole mask, dropping the day choices, and disables the
				// day buttons.
				monday.setEnabled(false);
				tuesday.setEnabled(false);
				thirday.setEnabled(false);
				fourthday.setEnabled(false);
				fiveday.setEnabled(false);
				saturday.setEnabled(false);
				sunday.setEnabled(false);
				alarm.enabled = (byte)0;
				alarm_remind.setImageResource(R.drawable.call_off);
				monday.setBackgroundResource(R.drawable.alarm_normal);
				tuesday.setBackgroundResource(R.drawable.alarm_normal);
				thirday.setBackgroundResource(R.drawable.alarm_normal);
				fourthday.setBackgroundResource(R.drawable.alarm_normal);
				fiveday.setBackgroundResource(R.drawable.alarm_normal);
				saturday.setBackgroundResource(R.drawable.alarm_normal);
				sunday.setBackgroundResource(R.drawable.alarm_normal);
			}
		}
		byte[] check2 = new byte[1];
		check2[0] = alarm.enabled;
		String res2 = Utils.bytesToHexString(check2);
		Log.d("alarm", "after:" + res2);
	}
	/**
	 * Registered without a handler, so callbacks arrive on the main thread and may touch views and
	 * the dialog directly.
	 */
	private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				final String action = intent.getAction();
				Log.d("alarm","action");
				if (action.equals("com.fendaza.watchassistant.ALARM_SET_CONFIG")) {
					// The dialog is null if save was not pressed on this screen.
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					// Hour and minute enter the copy only now, after the broadcast, and the copy
					// then replaces the stored alarm through AlarmManager.
					AlarmActivity2.this.alarm.hour=(byte)(Integer.parseInt(selectHour)&0xFF);
					AlarmActivity2.this.alarm.minute=(byte)(Integer.parseInt(selectMinute)&0xFF);
					AlarmManager manager = AlarmManager.getInstance();
					manager.updateforalarm(AlarmActivity2.this.alarm);
					// The back arrow reports 1003 instead, so the caller can tell a saved alarm
					// from a cancelled screen.
					AlarmActivity2.this.setResult(RESULT_OK, null);
					AlarmActivity2.this.finish();
				}
			}
		}
	};
}

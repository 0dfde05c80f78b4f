/*
 * Reads the stored alarm from User once, mirrors it in two switch images and two wheels, and keeps
 * every later change in fields only. The wheels write their current text into selectHour and
 * selectMinute through a shared change listener, and the switches flip their booleans in onClick.
 * Nothing is stored here: save only packs the four fields into the result intent.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendaza.myview.TranslucentBarsMethod;
import com.fendaza.wheel.widget.adapters.AbstractWheelTextAdapter;
import com.fendaza.wheel.widget.views.OnWheelChangedListener;
import com.fendaza.wheel.widget.views.WheelView;

import java.util.ArrayList;

/**
 * The single alarm of a watch with firmware up to 33: on/off, whether it rings on weekends too,
 * and the hour and minute on two wheels, starting from the stored alarm. Save hands them back to
 * DeviceSettingActivity (request 1003) in the extras alarmisopen, alarmweekenopen, selectHour and
 * selectMinute; DeviceSettingActivity stores them and sends them to the watch. The back arrow
 * returns no data, which changes nothing.
 */
public class AlarmActivity extends Activity implements View.OnClickListener {

	/**
	 * Text sizes for the item under the wheel's centre and for all the others; both the adapters
	 * and setTextviewSize use them.
	 */
	private static final int MAX_TEXT_SIZE = 24;
	private static final int MIN_TEXT_SIZE = 14;
	private ArrayList<String> arry_hours = new ArrayList<String>();
	private ArrayList<String> arry_minute = new ArrayList<String>();
	private TimeTextAdapter mHourAdapter;
	private TimeTextAdapter mMinuteAdapter;
	private WheelView wvHour;
	private WheelView wvMinute;
	private ImageView alarm_remind;
	private ImageView alarm_weekend;
	private ImageView alarm_select_time_reback;
	private TextView btnSure;
	/**
	 * These four fields are the whole edit state; only the save click reads them.
	 */
	private boolean mAlarmIsOpen = false;
	private boolean mAlarmWeekendOpen = false;
	private String selectHour;
	private String selectMinute;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_select_time);
		context = this;
		LinearLayout alarm_select_time_ll = (LinearLayout) findViewById(R.id.alarm_select_time_ll);
		TranslucentBarsMethod.initSystemBar(this, alarm_select_time_ll, R.color.titlebgcolor);
		alarm_select_time_reback = (ImageView) findViewById(R.id.alarm_select_time_reback);
		alarm_remind = (ImageView) findViewById(R.id.alarm_remind);
		alarm_weekend = (ImageView) findViewById(R.id.alarm_weekend);
		btnSure = (TextView) findViewById(R.id.save);
		wvHour = (WheelView) findViewById(R.id.wv_alarm_hour);
		wvMinute = (WheelView) findViewById(R.id.wv_alarm_minute);
		alarm_select_time_reback.setOnClickListener(this);
		alarm_remind.setOnClickListener(this);
		alarm_weekend.setOnClickListener(this);
		btnSure.setOnClickListener(this);

		// The weekend choice is kept as the day code: 1 every day, 7 working days only.
		mAlarmIsOpen = User.getAlarmIsOpen(context);
		mAlarmWeekendOpen = User.getAlarmDetail(context) == 1;
		int hour = User.getAlarmHour(context);
		int minute = User.getAlarmMinute(context);
		// Seeded from the stored time so that saving without turning a wheel returns the stored
		// values. They are unpadded strings, e.g. hour 7 gives "7", the same text the wheel items
		// carry.
		selectHour = hour + "";
		selectMinute = minute + "";
		showSwitch(alarm_remind, mAlarmIsOpen);
		showSwitch(alarm_weekend, mAlarmWeekendOpen);

		// The lists hold "0".."23" and "0".."59", so an item's index equals its value.
		for (int i = 0; i < 24; i++) {
			arry_hours.add(i + "");
		}
		for (int i = 0; i < 60; i++) {
			arry_minute.add(i + "");
		}
		// Each adapter is given the stored value as its current item, alongside the wheel's own
		// starting position.
		mHourAdapter = new TimeTextAdapter(context, arry_hours, hour);
		mMinuteAdapter = new TimeTextAdapter(context, arry_minute, minute);
		// Because index equals value, a stored hour of 7 puts the item "7" at the centre of the
		// wheel.
		initWheel(wvHour, mHourAdapter, hour);
		initWheel(wvMinute, mMinuteAdapter, minute);
	}

	private void initWheel(final WheelView wheel, final TimeTextAdapter adapter, int current) {
		wheel.setVisibleItems(5);
		wheel.setViewAdapter(adapter);
		wheel.setCurrentItem(current);
		// The listener reads the text of the wheel's current item rather than using newValue, so
		// the stored field always holds the label that is shown.
		wheel.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView w, int oldValue, int newValue) {
				String currentText = (String) adapter.getItemText(w.getCurrentItem());
				// Both wheels get this same code; only the identity of the wheel tells whether the
				// hour or the minute field is set.
				if (w == wvHour) {
					selectHour = currentText;
				} else {
					selectMinute = currentText;
				}
				setTextviewSize(currentText, adapter);
			}
		});
	}

	/**
	 * Serves the strings of one list to a wheel, each drawn from item_birth_year with its text in
	 * tempValue.
	 */
	private class TimeTextAdapter extends AbstractWheelTextAdapter {
		ArrayList<String> list;

		protected TimeTextAdapter(Context context, ArrayList<String> list, int currentItem) {
			super(context, R.layout.item_birth_year, 0, currentItem, MAX_TEXT_SIZE, MIN_TEXT_SIZE);
			this.list = list;
			setItemTextResource(R.id.tempValue);
		}

		@Override
		public int getItemsCount() {
			return list.size();
		}

		@Override
		protected CharSequence getItemText(int index) {
			return list.get(index);
		}
	}

	/**
	 * Shows the chosen item's text large and the others small.
	 */
	private void setTextviewSize(String curriteItemText, TimeTextAdapter adapter) {
		// The match is made by text. Each adapter's list holds no repeated labels, so only one of
		// its views is enlarged.
		ArrayList<View> arrayList = adapter.getTestViews();
		for (int i = 0; i < arrayList.size(); i++) {
			TextView textvew = (TextView) arrayList.get(i);
			if (curriteItemText.equals(textvew.getText().toString())) {
				textvew.setTextSize(MAX_TEXT_SIZE);
			} else {
				textvew.setTextSize(MIN_TEXT_SIZE);
			}
		}
	}

	private void showSwitch(ImageView view, boolean on) {
		view.setImageResource(on ? R.drawable.call_on : R.drawable.call_off);
	}

	@Override
	public void onClick(View v) {
		// Toggles change only the field and its image; leaving by the back arrow drops them.
		if (v == alarm_remind) {
			mAlarmIsOpen = !mAlarmIsOpen;
			showSwitch(alarm_remind, mAlarmIsOpen);
		} else if (v == alarm_weekend) {
			mAlarmWeekendOpen = !mAlarmWeekendOpen;
			showSwitch(alarm_weekend, mAlarmWeekendOpen);
		} else if (v == btnSure) {
			// The hour and minute go out as strings and the two switches as booleans.
			Intent data = new Intent();
			data.putExtra("alarmisopen", mAlarmIsOpen);
			data.putExtra("alarmweekenopen", mAlarmWeekendOpen);
			data.putExtra("selectHour", selectHour);
			data.putExtra("selectMinute", selectMinute);
			setResult(RESULT_OK, data);
			finish();
		} else if (v == alarm_select_time_reback) {
			// Finishing without setResult leaves the result as RESULT_CANCELED.
			finish();
		}
	}
}

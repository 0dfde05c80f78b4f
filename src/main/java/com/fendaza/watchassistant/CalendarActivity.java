/*
 * Wraps a CalendarView whose latest selectable day is the moment the screen opened, and on confirm
 * splits the selected date into local year, month and day.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendaza.myview.TranslucentBarsMethod;

import java.util.Calendar;

/**
 * Picks the day of a group ranking, today or before. "确定" returns RESULT_OK with int extras
 * "year", "month" (0-based, as Calendar.MONTH) and "day".
 */
public class CalendarActivity extends Activity {
	private LinearLayout calendar_ll;
	private TextView calendar_reback;
	private CalendarView calendar_view;
	private Button calendar_sure;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calendar);
		calendar_ll = (LinearLayout) findViewById(R.id.calendar_ll);
		TranslucentBarsMethod.initSystemBar(this, calendar_ll, R.color.titlebgcolor);
		calendar_view = (CalendarView) findViewById(R.id.calendar_view);
		// The limit is taken once in onCreate, so it is not moved forward while the screen stays
		// open.
		calendar_view.setMaxDate(System.currentTimeMillis());
		calendar_reback = (TextView) findViewById(R.id.calendar_reback);
		calendar_reback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back leaves no result, so the caller receives RESULT_CANCELED.
				finish();
			}
		});
		calendar_sure = (Button) findViewById(R.id.calendar_sure);
		calendar_sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getDate gives the selected day in milliseconds; Calendar splits it in the local
				// time zone, so 1 March yields month 2 and day 1.
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(calendar_view.getDate());
				Intent data = new Intent();
				data.putExtra("year", c.get(Calendar.YEAR));
				data.putExtra("month", c.get(Calendar.MONTH));
				data.putExtra("day", c.get(Calendar.DAY_OF_MONTH));
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}
}

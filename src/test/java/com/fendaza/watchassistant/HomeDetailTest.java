/*
 * Seeds the test server with two daily summaries, three hourly step rows and two sleep segments
 * for one user, signs in, and waits until page 1 of the home pager exists and the local tables
 * hold every uploaded row. Each detail screen is reached by clicking a view, taking the intent
 * that click started and building that activity with it, so the screen sees what the app passed.
 * Chart contents are read from private fields by reflection and bars are picked with synthetic
 * taps, so the test checks the data behind each chart rather than its pixels.
 */
package com.fendaza.watchassistant;

import static com.fendaza.watchassistant.HomeFixture.midnight;
import static com.fendaza.watchassistant.HomeFixture.page;
import static com.fendaza.watchassistant.HomeFixture.upload;
import static com.fendaza.watchassistant.HomeFixture.waitFor;
import static com.fendaza.watchassistant.WatchTests.text;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.fendaza.host.AppStore;
import com.fendaza.host.AppTest;
import com.fendaza.host.Session;
import com.fendaza.model.DaySleepDetailData;
import com.fendaza.model.DaySportsData;
import com.fendaza.model.Hourdata;
import com.fendaza.model.MyChart;
import com.fendaza.myview.BarChartView;
import com.fendaza.myview.MyBarChartView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

/** From a day's page: sports detail with hourly bars, sports history, sleep detail in 5-minute bars, sleep history (job 4). */
@RunWith(RobolectricTestRunner.class)
public class HomeDetailTest extends AppTest {

	@Test
	public void dayDetailsAndHistories() throws Exception {
		AppStore.User user = HomeFixture.user(server, "13800000001", "Ann", "KW9");
		// day is yesterday's midnight and older is three days back; in the history charts the
		// older day is bar 0, as the taps below show.
		long day = midnight(1);
		long older = midnight(3);
		upload(server, user, "submitdaysummary", HomeFixture.day(day, 8000, 8), HomeFixture.day(older, 6000, 7));
		upload(server, user, "submitdaysummarydetail", hour(day, 7, 3000), hour(day, 8, 2000), hour(day, 18, 3000));
		upload(server, user, "submitsleepsummarydetail", sleep(day, 0, 120, "deep"), sleep(day, 240, 250, "walk"));
		final HomeActivity home = HomeFixture.signInToHome("13800000001");
		// Syncing runs on the app's timers, so no screen opens until the local counts match the
		// uploads: 2 summaries, 3 hours and 2 sleep segments.
		waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return page(home, 1) != null && DataSupport.findAll(DaySportsData.class).size() == 2
						&& DataSupport.findAll(Hourdata.class).size() == 3
						&& DataSupport.findAll(DaySleepDetailData.class).size() == 2;
			}
		});
		// Uses the default time zone, the same one midnight() uses, so the expected titles name
		// the uploaded days.
		SimpleDateFormat monthDay = new SimpleDateFormat("MM/dd");

		page(home, 1).findViewById(R.id.sports_distance_image).performClick();
		Activity sports = open(SportsDetailDataActivity.class);
		assertEquals("8000", text(sports, R.id.sports_detail_steps_tv));
		// 8000 steps at 1250 steps a kilometre give 6.4 km; walk_duration is 8000 / 2 = 4000 s, or
		// 66 min 40 s, which shows as 1 h 6 min with the seconds dropped.
		assertEquals("6.4公里", text(sports, R.id.sports_detail_allday_distance_tv));
		assertEquals("1小时6分", text(sports, R.id.sports_detail_walktime_tv));
		List<MyChart> bars = chart(sports, R.id.sports_detail_barchart);
		assertEquals(3, bars.size());
		// The bars follow the uploaded hours 7, 8 and 18, so index 1 is hour 8 with 2000 steps.
		assertEquals("8", bars.get(1).x);
		assertEquals(2000, bars.get(1).y);

		sports.findViewById(R.id.sports_history_data).performClick();
		Activity history = open(SportsHistoryActivity.class);
		assertEquals(monthDay.format(new Date(day)) + "历史记录", text(history, R.id.sports_history_title));
		assertEquals(2, chart(history, R.id.sports_history_barchart).size());
		// Tapping position 0 switches the title and the totals to the older day's 6000 steps.
		tapBar(history.findViewById(R.id.sports_history_barchart), 0);
		assertEquals(monthDay.format(new Date(older)) + "历史记录", text(history, R.id.sports_history_title));
		assertEquals("6000", text(history, R.id.sports_detail_allsteps_tv));

		page(home, 1).findViewById(R.id.sports_sleep_image).performClick();
		Activity sleep = open(SleepDetailActivity.class);
		// The 8-hour night runs from 22:00 (day minus 2 h) to 06:00, and a quarter of it is deep:
		// 2 h deep and 6 h light.
		assertEquals("8", text(sleep, R.id.sleep_detail_sleeptime_hour));
		assertEquals("2小时0分钟", text(sleep, R.id.sleep_detail_deepsleep_tv));
		assertEquals("6小时0分钟", text(sleep, R.id.sleep_detail_lightsleep_tv));
		assertEquals("22:00", text(sleep, R.id.sleep_detail_startsleep_tv));
		assertEquals("06:00", text(sleep, R.id.sleep_detail_endsleep_tv));
		BarChartView chart = (BarChartView) ((ViewGroup) sleep.findViewById(R.id.sleep_detail_chart_container)).getChildAt(0);
		Map<Double, Double> fiveMinutes = ReflectionHelpers.getField(chart, "mBars");
		// Eight hours give 96 five-minute slots counted from 22:00. Slot 10 (22:50) has no segment
		// and reads 1. Slot 30 (00:30) falls in the deep segment, 0 to 120 min after midnight, and
		// reads 3. Slot 73 (04:05) falls in the walk segment, 240 to 250 min, and reads 2.
		assertEquals(96, fiveMinutes.size());
		assertEquals(1.0, fiveMinutes.get(10.0), 0);
		assertEquals(3.0, fiveMinutes.get(30.0), 0);
		assertEquals(2.0, fiveMinutes.get(73.0), 0);

		sleep.findViewById(R.id.sleep_history).performClick();
		Activity sleepHistory = open(SleepHistoryActivity.class);
		List<MyChart> nights = chart(sleepHistory, R.id.sleep_history_barchart);
		assertEquals(2, nights.size());
		// Bar 1 holds yesterday's night, with its 2 deep and 6 light hours.
		assertEquals(2, nights.get(1).y);
		assertEquals(6, nights.get(1).y2);
		tapBar(sleepHistory.findViewById(R.id.sleep_history_barchart), 1);
		assertEquals(monthDay.format(new Date(day)) + "历史记录", text(sleepHistory, R.id.sleep_history_title));
		assertEquals("2小时0分钟", text(sleepHistory, R.id.sleep_detail_deepsleep_tv));
	}

	/** The screen the app just started, opened. */
	private static Activity open(Class<? extends Activity> screen) {
		// The click only started an intent, so the test checks its target class and builds that
		// screen with the same intent so its extras arrive.
		Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(screen, started).setup().get();
	}

	private static List<MyChart> chart(Activity screen, int id) {
		return ReflectionHelpers.getField(screen.findViewById(id), "chartDataList");
	}

	/** Taps the foot of a bar of a MyBarChartView. */
	private static void tapBar(View chart, int position) {
		// A slot is a bar's width plus its margin. x lands 2 px left of the slot's right edge, so
		// slot 40 at position 1 gives 78, and y is the bottom row, the bar's foot.
		float slot = ReflectionHelpers.<Float>getField(chart, "spaceX") + ReflectionHelpers.<Integer>getField(chart, "barMargin");
		float x = slot * position + slot - 2;
		float y = chart.getHeight() - 1;
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point and time make a single tap.
		chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static JSONObject hour(long day, int hour, int steps) throws Exception {
		return new JSONObject().put("summary_date", day).put("summary_hour", hour).put("steps", steps);
	}

	/** A sleep segment of the night before day, in minutes after midnight. */
	private static JSONObject sleep(long day, int from, int to, String type) throws Exception {
		// 60000L keeps the minutes-to-milliseconds product in long arithmetic.
		return new JSONObject().put("summary_date", day).put("begin_time", day + from * 60000L)
				.put("end_time", day + to * 60000L).put("sleep_type", type);
	}
}

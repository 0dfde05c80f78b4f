package com.fendaza.watchassistant;

import static com.fendaza.watchassistant.HomeFixture.HOUR;
import static com.fendaza.watchassistant.HomeFixture.MAC;
import static com.fendaza.watchassistant.HomeFixture.midnight;
import static com.fendaza.watchassistant.HomeFixture.page;
import static com.fendaza.watchassistant.HomeFixture.pager;
import static com.fendaza.watchassistant.HomeFixture.waitFor;
import static com.fendaza.watchassistant.WatchTests.text;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.fendaza.host.AppStore;
import com.fendaza.host.AppTest;
import com.fendaza.host.HomeApi;
import com.fendaza.host.Session;
import com.fendaza.model.DaySleepDetailData;
import com.fendaza.model.DaySportsData;
import com.fendaza.model.Daysleepdata;
import com.fendaza.model.Detaildata;
import com.fendaza.model.FastFoxDevice;
import com.fendaza.model.Hourdata;
import com.fendaza.model.MyChart;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * After a sync the home tab parses the watch's step records into day, segment, hour and sleep rows
 * and uploads them with the raw records (job 3); another phone of the same user gets them back.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeSyncTest extends AppTest {

	private static final int RECORDS = 21;

	private AppStore.User user;

	@Before
	public void setUp() throws Exception {
		user = HomeFixture.user(server, "13800000001", "Ann", "KW9");
	}

	@Test
	public void syncedDaysGoUpAndComeBackOnAnotherPhone() throws Exception {
		final HomeActivity home = signedInWeekAgo();
		final long yesterday = midnight(1);
		sync(home);

		final HomeApi api = HomeApi.of(server);
		waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				// the records that ended before yesterday go once all are up
				return api.steps(MAC).size() == RECORDS && StepFacade.getAllStepsListAlone(home).isEmpty()
						&& StepFacade.getAllStepsList(home).size() == RECORDS - 3
						&& api.day(user.id, yesterday) != null && api.rows(user.id, "sleeps").size() == 11
						&& hours(api, yesterday)[23] >= 0 && api.rows(user.id, "segments").size() == 2;
			}
		});
		// today, yesterday and the day before (its evening's sleep records): no other day
		assertEquals(3, pager(home).getAdapter().getCount());
		JSONObject day = api.day(user.id, yesterday);
		assertEquals(4900, day.getInt("day_steps"));
		assertEquals(1900, day.getInt("walk_steps"));
		assertEquals(3000, day.getInt("run_steps"));
		assertEquals(8.92, day.getDouble("sleep_duration"), 0.001);
		assertEquals(5.5, day.getDouble("deep_sleep_duration"), 0.001);
		assertEquals(5, api.day(user.id, midnight(0)).getInt("day_steps"));
		int[] hours = hours(api, yesterday);
		assertEquals(1900, hours[7]);
		assertEquals(3000, hours[18]);
		assertEquals(0, hours[12]);

		anotherPhone(home);
		final HomeActivity other = HomeFixture.signInToHome("13800000001");
		waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return pager(other).getAdapter().getCount() == 3 && page(other, 2) != null;
			}
		});
		assertEquals(other.getString(R.string.today), text(other, R.id.title));
		assertEquals("00005", text(page(other, 2), R.id.steps_data));
		assertEquals("04900", text(page(other, 1), R.id.steps_data));
		assertEquals("8.92", text(page(other, 1), R.id.sleep_text));
	}

	@Test
	public void failedUploadKeepsStepRecords() throws Exception {
		HomeActivity home = signedInWeekAgo();
		server.stop();
		sync(home);
		waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FastFoxSports")) {
					if (item.msg.equals("SubmitStepDataCallback")) {
						return true;
					}
				}
				return false;
			}
		});
		assertEquals(1, DataSupport.where("daydate == ?", String.valueOf(midnight(1))).find(DaySportsData.class).size());
		assertEquals(RECORDS, StepFacade.getAllStepsListAlone(home).size());
	}

	@Test
	public void syncReachingBackAWeekKeepsHourlyBarsOfItsFirstDay() throws Exception {
		HomeActivity home = signedInWeekAgo();
		final long day = midnight(5);
		StepFacade.addStep(home, MAC, day + 23 * HOUR, day + 23 * HOUR + 10 * 60000, 1, 800);
		long now = new Date().getTime();
		User.setCacheTodayTime(home, now);
		home.sendBroadcast(new Intent("com.fendaza.watchassistant.SYNC_OK")
				.putExtra("sync_devices_data_time", now - 7 * 24 * HOUR).putExtra("cache_today_time", now));
		waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return DataSupport.where("daydate == ?", String.valueOf(day)).find(DaySportsData.class).size() == 1
						&& !DataSupport.where("hour == 23").find(Hourdata.class).isEmpty();
			}
		});

		Activity sports = Robolectric.buildActivity(SportsDetailDataActivity.class,
				new Intent().putExtra("sports_date_time", day)).setup().get();
		List<MyChart> bars = ReflectionHelpers.getField(sports.findViewById(R.id.sports_detail_barchart), "chartDataList");
		assertEquals("23", bars.get(bars.size() - 1).x);
		assertEquals(800, bars.get(bars.size() - 1).y);
	}

	/** Signs in (the empty history comes down); the raw records last went up over a week ago. */
	private static HomeActivity signedInWeekAgo() {
		final HomeActivity home = HomeFixture.signInToHome("13800000001");
		waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return !User.getFastfoxLoginFlag(home);
			}
		});
		// the download stores the days it brought a second later
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		User.setLastUploadStepData(home, new Date().getTime() - 8 * 24 * HOUR);
		return home;
	}

	/**
	 * What a sync leaves, as BluetoothLeManager leaves it: the watch's records stored through
	 * StepFacade (the night before yesterday: 22:10 to 06:40 in 30-minute sleep records, deep but
	 * every third light; yesterday 1900 steps walked at 07:05 and 3000 run at 18:00; 5 steps just
	 * after midnight today), the cache time, and SYNC_OK.
	 */
	private static void sync(Context context) {
		long yesterday = midnight(1);
		long sleepStart = yesterday - 2 * HOUR + 10 * 60000;
		for (int i = 0; i < 17; i++) {
			long start = sleepStart + i * 30 * 60000L;
			StepFacade.addStep(context, MAC, start, start + 30 * 60000L, 2, i == 0 ? 2 : i % 3 == 0 ? 4 : 1);
		}
		StepFacade.addStep(context, MAC, yesterday + 7 * HOUR + 5 * 60000, yesterday + 7 * HOUR + 15 * 60000, 1, 900);
		StepFacade.addStep(context, MAC, yesterday + 7 * HOUR + 16 * 60000, yesterday + 7 * HOUR + 26 * 60000, 1, 1000);
		StepFacade.addStep(context, MAC, yesterday + 18 * HOUR, yesterday + 18 * HOUR + 20 * 60000, 11, 3000);
		StepFacade.addStep(context, MAC, midnight(0), midnight(0) + 60000, 1, 5);
		long now = new Date().getTime();
		User.setCacheTodayTime(context, now);
		context.sendBroadcast(new Intent("com.fendaza.watchassistant.SYNC_OK")
				.putExtra("sync_devices_data_time", sleepStart).putExtra("cache_today_time", now));
	}

	/** Yesterday's steps per hour on the server; -1 for an hour not uploaded. */
	private int[] hours(HomeApi api, long day) {
		int[] hours = new int[24];
		Arrays.fill(hours, -1);
		for (JSONObject row : api.rows(user.id, "hours")) {
			if (row.optLong("summary_date") == day) {
				hours[row.optInt("summary_hour")] = row.optInt("steps");
			}
		}
		return hours;
	}

	/** Leaves nothing of this phone's data: another phone starts empty. */
	private static void anotherPhone(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
		StepFacade.deleteAll(context);
		DataSupport.deleteAll(DaySportsData.class);
		DataSupport.deleteAll(Daysleepdata.class);
		DataSupport.deleteAll(Detaildata.class);
		DataSupport.deleteAll(Hourdata.class);
		DataSupport.deleteAll(DaySleepDetailData.class);
		DataSupport.deleteAll(FastFoxDevice.class);
		AppTest.newProcess();
	}
}

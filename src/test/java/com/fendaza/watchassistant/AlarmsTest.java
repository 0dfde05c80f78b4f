/*
 * Tests the watch alarm screens reached through me → my device → device settings. The watch object
 * records each command the app sends, and last() returns the newest one. Firmware "30" opens the
 * single-alarm AlarmActivity, while "45" opens AlarmListActivity with per-alarm editing in
 * AlarmActivity2. Wheels are set by dragging with turnTo(), and results return via
 * WatchTests.back. Every test checks both the exact bytes sent and the text the settings or list
 * screen shows afterwards.
 */
package com.fendaza.watchassistant;

import static com.fendaza.watchassistant.WatchTests.waitForToast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.fendaza.host.AppStore;
import com.fendaza.host.AppTest;
import com.fendaza.host.Session;
import com.fendaza.host.WatchStandIn;
import com.fendaza.wheel.widget.views.WheelView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The watch's alarms, set from the device settings. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest extends AppTest {

	private static final String PHONE = "13800000031";

	private WatchStandIn watch;
	private AppStore.User user;

	@Before
	public void setUp() throws Exception {
		// Started before registering, under the MAC that give() later binds to the user.
		watch = WatchStandIn.start(WatchTests.MAC);
		user = Session.register(server, PHONE, "Ann");
	}

	@Test
	public void singleAlarmOnOlderFirmwareIsConfirmedByTheWatch() {
		DeviceSettingActivity settings = settings("30");
		// 未开启 is what the settings screen shows while no alarm is set.
		assertEquals("未开启", WatchTests.text(settings, R.id.alarm_time));
		settings.findViewById(R.id.alarm_container).performClick();
		AlarmActivity alarm = WatchTests.open(settings, AlarmActivity.class);
		alarm.findViewById(R.id.alarm_remind).performClick();
		turnTo((WheelView) alarm.findViewById(R.id.wv_alarm_hour), 7);
		turnTo((WheelView) alarm.findViewById(R.id.wv_alarm_minute), 30);
		alarm.findViewById(R.id.save).performClick();
		// The confirmation toast and the new time appear only after the alarm screen returns to
		// settings.
		WatchTests.back(settings, alarm);

		waitForToast("设置闹钟成功");
		assertEquals("7:30", WatchTests.text(settings, R.id.alarm_time));
		// on, working days only (7), 07:30
		assertArrayEquals(new byte[] { 0, 30, 1, 7, 7, 30 }, last(watch.commands()));
	}

	@Test
	public void alarmListOnNewerFirmwareSavesAnEditedAlarm() {
		watch.addAlarm(1, 7, 7, 0);
		watch.addAlarm(2, 0, 6, 45);
		DeviceSettingActivity settings = settings("45");
		settings.findViewById(R.id.alarm_container).performClick();
		AlarmListActivity list = WatchTests.open(settings, AlarmListActivity.class);
		ListView rows = (ListView) list.findViewById(R.id.list_data);
		// The rows come from reading the watch, so they appear only after its answer.
		waitForRows(rows, 2);
		assertEquals(Arrays.asList("闹钟一", "07:00", "闹钟, 工作日"), WatchTests.texts(rows.getChildAt(0)));
		assertEquals(Arrays.asList("闹钟二", "--:--", "未打开"), WatchTests.texts(rows.getChildAt(1)));

		rows.performItemClick(rows.getChildAt(1), 1, 1);
		AlarmActivity2 edit = WatchTests.open(list, AlarmActivity2.class);
		edit.findViewById(R.id.alarm_remind).performClick(); // on: every day
		edit.findViewById(R.id.sunday).performClick(); // but Sunday
		// This is the wheel named wv_birth_month, turned to 50; the row below then reads 06:50.
		turnTo((WheelView) edit.findViewById(R.id.wv_birth_month), 50);
		edit.findViewById(R.id.save).performClick();
		WatchTests.back(list, edit);

		// the hour wheel started at the alarm's own hour
		assertArrayEquals(new byte[] { 0, 30, 3, 1, 2, 3, 6, 50 }, last(watch.commands()));
		// The day text lists Monday to Saturday, each with a trailing space, and Sunday is left
		// out.
		List<String> edited = Arrays.asList("闹钟二", "06:50", "闹钟, 周一 周二 周三 周四 周五 周六 ");
		assertEquals(edited, WatchTests.texts(rows.getChildAt(1)));

		// read again: the watch kept it
		list.findViewById(R.id.alarm_list_reback).performClick();
		settings.findViewById(R.id.alarm_container).performClick();
		list = WatchTests.open(settings, AlarmListActivity.class);
		rows = (ListView) list.findViewById(R.id.list_data);
		waitForRows(rows, 2);
		assertEquals(edited, WatchTests.texts(rows.getChildAt(1)));
	}

	@Test
	public void singleAlarmStartsFromTheWatchsAlarmAndSendsItsDaysOrOff() {
		// a sync brings the watch's own alarm (with the battery): every day (1), 06:15
		watch.version = 30;
		watch.alarmEnable = 1;
		watch.alarmHour = 6;
		watch.alarmMinute = 15;
		WatchTests.give(server, user, WatchTests.MAC_KEY, "KW9", "30");
		TabMainActivity tabs = WatchTests.logIn(PHONE);
		final HomeActivity home = WatchTests.tab(tabs, "home");
		home.findViewById(R.id.sync).performClick();
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				// The sync time becomes non-zero only once a sync has finished, and the watch's
				// alarm arrives with that sync.
				return User.getSyncTime(home) != 0;
			}
		});
		DeviceSettingActivity settings = settings(tabs);
		assertEquals("6:15", WatchTests.text(settings, R.id.alarm_time));

		settings.findViewById(R.id.alarm_container).performClick();
		AlarmActivity alarm = WatchTests.open(settings, AlarmActivity.class);
		alarm.findViewById(R.id.alarm_weekend).performClick(); // weekends off
		alarm.findViewById(R.id.save).performClick();
		WatchTests.back(settings, alarm);
		waitForToast("设置闹钟成功");
		assertArrayEquals(new byte[] { 0, 30, 1, 7, 6, 15 }, last(watch.commands()));

		// back without saving: nothing changes
		int sent = watch.commands().size();
		settings.findViewById(R.id.alarm_container).performClick();
		alarm = WatchTests.open(settings, AlarmActivity.class);
		alarm.findViewById(R.id.alarm_select_time_reback).performClick();
		WatchTests.back(settings, alarm);
		WatchTests.later(2);
		assertEquals(sent, watch.commands().size());
		assertEquals("6:15", WatchTests.text(settings, R.id.alarm_time));

		// This clears the earlier 设置闹钟成功 toast, so the wait below cannot match the old one.
		ShadowToast.reset();
		settings.findViewById(R.id.alarm_container).performClick();
		alarm = WatchTests.open(settings, AlarmActivity.class);
		alarm.findViewById(R.id.alarm_remind).performClick();
		alarm.findViewById(R.id.save).performClick();
		WatchTests.back(settings, alarm);
		waitForToast("设置闹钟成功");
		// Turning the reminder off shows 未开启, and a shorter command is sent.
		assertEquals("未开启", WatchTests.text(settings, R.id.alarm_time));
		assertArrayEquals(new byte[] { 0, 30, 1, 0 }, last(watch.commands()));
	}

	@Test
	public void emptyAlarmListAndCancelledEditChangeNothing() {
		DeviceSettingActivity settings = settings("45");
		settings.findViewById(R.id.alarm_container).performClick();
		AlarmListActivity list = WatchTests.open(settings, AlarmListActivity.class);
		waitForToast("没有设置闹钟");
		// With no alarms, the list view stays hidden and only the toast shows.
		assertEquals(View.GONE, list.findViewById(R.id.list_data).getVisibility());
		list.findViewById(R.id.alarm_list_reback).performClick();
		assertTrue(list.isFinishing());

		watch.addAlarm(1, 1, 7, 0);
		settings.findViewById(R.id.alarm_container).performClick();
		list = WatchTests.open(settings, AlarmListActivity.class);
		ListView rows = (ListView) list.findViewById(R.id.list_data);
		waitForRows(rows, 1);
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		AlarmActivity2 edit = WatchTests.open(list, AlarmActivity2.class);
		edit.findViewById(R.id.alarm_remind).performClick(); // off
		// This is the wheel named wv_birth_year. The edit is discarded by reback, so the row still
		// reads 07:00, every day.
		turnTo((WheelView) edit.findViewById(R.id.wv_birth_year), 9);
		int sent = watch.commands().size();
		edit.findViewById(R.id.alarm_select_time_reback).performClick();
		WatchTests.back(list, edit);
		WatchTests.later(2);
		assertEquals(sent, watch.commands().size());
		assertEquals(Arrays.asList("闹钟一", "07:00", "闹钟, 每天"), WatchTests.texts(rows.getChildAt(0)));
	}

	/** My device → device settings, after signing in, with a KW9 watch of this firmware. */
	private DeviceSettingActivity settings(String firmware) {
		// Binds a KW9 of that firmware to the user before logging in, so the settings screen picks
		// the matching alarm screen.
		WatchTests.give(server, user, WatchTests.MAC_KEY, "KW9", firmware);
		return settings(WatchTests.logIn(PHONE));
	}

	private static DeviceSettingActivity settings(TabMainActivity tabs) {
		MySettingActivity me = WatchTests.tab(tabs, "me");
		me.findViewById(R.id.my_info).performClick();
		MyDeviceSettingActivity device = WatchTests.open(me, MyDeviceSettingActivity.class);
		device.findViewById(R.id.setting_device).performClick();
		return WatchTests.open(device, DeviceSettingActivity.class);
	}

	/** Drags the wheel with a finger, a few pixels at a time, until it shows value (= its item). */
	private static void turnTo(WheelView wheel, int value) {
		float x = wheel.getWidth() / 2f;
		float y = wheel.getHeight() / 2f;
		// Moving the finger up (negative y) advances the wheel. For example, from item 0 to 7 each
		// move is -4 px, and from 9 down to 2 each is +4.
		float step = value > wheel.getCurrentItem() ? -4 : 4;
		long t = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// At most 5000 moves, so a wheel that never reaches value stops, and the assertion below
		// then fails.
		for (int i = 0; i < 5000 && wheel.getCurrentItem() != value; i++) {
			y += step;
			wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		assertEquals(value, wheel.getCurrentItem());
	}

	private static void waitForRows(final ListView rows, final int count) {
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				// Both visibility and the exact child count must hold; the count alone could match
				// before the list is shown.
				return rows.isShown() && rows.getChildCount() == count;
			}
		});
	}

	private static byte[] last(List<byte[]> commands) {
		// Fails when the watch has received no command, rather than throwing on an empty list.
		assertTrue(commands.size() > 0);
		return commands.get(commands.size() - 1);
	}
}

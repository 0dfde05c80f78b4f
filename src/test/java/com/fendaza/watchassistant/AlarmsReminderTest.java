package com.fendaza.watchassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.fendaza.alarm.AlarmDialogActivity;
import com.fendaza.alarm.TimerRingService;
import com.fendaza.host.AppStore;
import com.fendaza.host.AppTest;
import com.fendaza.host.GameApi;
import com.fendaza.host.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The contest reminders: the phone's alarm that the joined contest arms, and what it shows. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsReminderTest extends AppTest {

	private static final String PHONE = "13800000032";
	private static final long HOUR = 3600000L;
	private static final long DAY = 24 * HOUR;

	private AppStore.User user;
	private Application app;

	@Before
	public void setUp() throws Exception {
		user = Session.register(server, PHONE, "Ann");
		app = RuntimeEnvironment.getApplication();
		// The phone's clock starts at the wall clock, which the app reads: the alarm service fires
		// an alarm when the phone's clock runs on to it.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		ShadowAlarmManager.setAutoSchedule(true);
		// A new process of the app.
		GameManager.setsGameManagerInstance(null);
	}

	@Test
	public void joinedContestRingsItsReminderAndArmsTheNextOne() throws Exception {
		// the stored choice that reminders ring (no screen of this version sets it)
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("alarm_bell", true).apply();
		GameApi.Contest contest = GameApi.of(server).sample(1, user);
		Intent main = WatchTests.started(Session.logIn(PHONE, "123456"));
		// an earlier run: the game tab keeps the contest in game.json, and its refresh a second
		// later brings the contest as it stands: its first reminder (21:00 of the day after the
		// start) is a few seconds away
		ActivityController<TabMainActivity> earlier = Robolectric.buildActivity(TabMainActivity.class, main).setup();
		earlier.get().getTabHost().setCurrentTabByTag("game");
		final File kept = new File(app.getFilesDir(), "game.json");
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return kept.exists();
			}
		});
		final long start = System.currentTimeMillis() + 15000 - DAY - 21 * HOUR;
		synchronized (server.store()) {
			contest.startTime = start;
		}
		WatchTests.later(1);
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return GameManager.getGame(app).getStartTime() == start;
			}
		});
		earlier.pause().stop().destroy();

		// the next start of the app arms the reminder
		GameManager.setsGameManagerInstance(null);
		TabMainActivity tabs = Robolectric.buildActivity(TabMainActivity.class, main).setup().get();
		assertEquals(GameManager.GAMEALARM_BEFORE_ELIMINATE_21_00, User.getGameAlarmStatus(app));
		ShadowAlarmManager alarms = alarms(tabs.getLocalActivityManager().getActivity("home"));
		assertEquals(start + DAY + 21 * HOUR, alarms.peekNextScheduledAlarm().getTriggerAtMs());

		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
				new ShadowMediaPlayer.MediaInfo(30000, 0));
		until(start + DAY + 21 * HOUR);
		Intent shown = Shadows.shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmDialogActivity.class.getName(), shown.getComponent().getClassName());
		ActivityController<AlarmDialogActivity> dialog = Robolectric.buildActivity(AlarmDialogActivity.class, shown).setup();
		assertTrue(WatchTests.text(dialog.get(), R.id.body).endsWith(" 明天有比赛哦，亲，请保持运动哦!"));
		// it rings while it shows
		Intent ring = Shadows.shadowOf(app).getNextStartedService();
		while (!TimerRingService.class.getName().equals(ring.getComponent().getClassName())) {
			ring = Shadows.shadowOf(app).getNextStartedService(); // the home screen's own services first
		}
		ServiceController<TimerRingService> ringing = Robolectric.buildService(TimerRingService.class, ring).create()
				.startCommand(0, 1);
		MediaPlayer player = ReflectionHelpers.getField(ringing.get(), "mPlayer");
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());

		// a few seconds later the next one: the elimination, 08:00 two days after the start
		WatchTests.later(7);
		assertEquals(GameManager.GAMEALARM_ELIMINATE_08_00, User.getGameAlarmStatus(app));
		assertEquals(start + 2 * DAY + 8 * HOUR, alarms.peekNextScheduledAlarm().getTriggerAtMs());

		dialog.get().findViewById(R.id.dialog_dismiss_button).performClick();
		assertTrue(dialog.get().isFinishing());
		dialog.pause().stop().destroy();
		assertEquals(TimerRingService.class.getName(),
				Shadows.shadowOf(app).getNextStoppedService().getComponent().getClassName());
		ringing.destroy();
		assertEquals(ShadowMediaPlayer.State.END, Shadows.shadowOf(player).getState());
	}

	@Test
	public void eliminationEveningBringsANotificationOpeningItsResults() throws Exception {
		GameApi.Contest contest = GameApi.of(server).sample(2, user);
		synchronized (server.store()) {
			contest.startTime = System.currentTimeMillis() + 1000 - 2 * DAY - 20 * HOUR - 20 * 60000;
		}
		keepContest();
		GameManager.getInstance(app).setGameAlarm(app);
		assertEquals(GameManager.GAMEALARM_ELIMINATE_20_20, User.getGameAlarmStatus(app));

		until(alarms(app).peekNextScheduledAlarm().getTriggerAtMs());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = Shadows.shadowOf(nm).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("查看淘汰赛结果，以及公布排位赛赛程", Shadows.shadowOf(posted.get(0)).getContentText());
		assertEquals(ViewEliminateActivity.class.getName(),
				Shadows.shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(null, Shadows.shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void contestNotJoinedArmsNothing() throws Exception {
		GameApi.Contest contest = GameApi.of(server).sample(1);
		synchronized (server.store()) {
			contest.startTime = System.currentTimeMillis() - DAY;
		}
		keepContest();
		GameManager.getInstance(app).setGameAlarm(app);
		assertTrue(alarms(app).getScheduledAlarms().isEmpty());
		assertEquals(0, User.getGameAlarmStatus(app));
	}

	/** The alarms set through this context (each context has its own alarm service object). */
	private static ShadowAlarmManager alarms(Context context) {
		return Shadows.shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
	}

	/** Keeps the server's contest in game.json, as the game tab does. */
	private void keepContest() throws Exception {
		InputStream in = new URL(server.url() + "/game.do?method=getactivegame&ffuserid=" + user.id).openStream();
		String answer = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "game.json"));
		out.write(new JSONObject(answer).getJSONArray("data").getJSONObject(0).toString().getBytes("UTF-8"));
		out.close();
	}

	/**
	 * Waits until the wall clock, which the app reads, reaches time (a few seconds at most), then
	 * runs the phone's clock on to it: the alarms due fire.
	 */
	private static void until(long time) throws InterruptedException {
		for (int i = 0; System.currentTimeMillis() < time; i++) {
			assertTrue("waited too long", i < 1000);
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper(Math.max(0, time - SystemClock.elapsedRealtime()), TimeUnit.MILLISECONDS);
	}
}

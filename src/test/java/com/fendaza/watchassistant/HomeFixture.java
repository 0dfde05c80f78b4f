package com.fendaza.watchassistant;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.fendaza.host.AppServer;
import com.fendaza.host.AppStore;
import com.fendaza.host.Session;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the home tests share: a user with a watch on the replacement server, signing in and opening
 * the home tab, day data uploaded as a phone uploads it, and waits that let the app's timers run.
 */
final class HomeFixture {

	static final String MAC = "A1B2C3D4E5F6";
	static final long HOUR = 3600000L;

	private HomeFixture() {
	}

	/** A user on the server, password "123456", with a watch of this model in use. */
	static AppStore.User user(AppServer server, String phone, String nickname, String model) {
		AppStore.User user = Session.register(server, phone, nickname);
		synchronized (server.store()) {
			AppStore.Device device = new AppStore.Device();
			device.deviceId = "1";
			device.mac = MAC;
			device.model = model;
			user.devices.add(device);
			user.currentMac = MAC;
		}
		return user;
	}

	/** Signs in and opens the main screen as the login does; returns its home tab. */
	static HomeActivity signInToHome(String phone) {
		Activity login = Session.logIn(phone, "123456");
		return openHome(Shadows.shadowOf(login).getNextStartedActivity());
	}

	/** Opens the main screen with this intent; returns its home tab. */
	static HomeActivity openHome(Intent main) {
		return (HomeActivity) openTab(main, "home");
	}

	/** Signs in, opens the main screen the login starts and turns to a tab; returns the tab's screen. */
	static Activity signInToTab(String phone, String tag) {
		return openTab(Shadows.shadowOf(Session.logIn(phone, "123456")).getNextStartedActivity(), tag);
	}

	/** Opens the main screen with this intent and turns to a tab; returns the tab's screen. */
	static Activity openTab(Intent main, String tag) {
		TabMainActivity tabs = Robolectric.buildActivity(TabMainActivity.class, main).setup().get();
		tabs.getTabHost().setCurrentTabByTag(tag);
		return tabs.getLocalActivityManager().getActivity(tag);
	}

	/** Runs the main looper in steps of 100 ms of its clock until the condition holds; fails after 10 s. */
	static void waitFor(Session.Condition condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.met()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	/** Local midnight, days ago. */
	static long midnight(int daysAgo) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -daysAgo);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	/** "M月D日", as the home title writes a day. */
	static String monthDay(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		return (cal.get(Calendar.MONTH) + 1) + "月" + cal.get(Calendar.DAY_OF_MONTH) + "日";
	}

	/** Posts rows to a summary.do submit method for the user, as the phone that synced does. */
	static void upload(AppServer server, AppStore.User user, String method, JSONObject... rows) throws Exception {
		JSONArray data = new JSONArray();
		for (JSONObject row : rows) {
			data.put(row);
		}
		HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/summary.do?method=" + method
				+ "&devicemac=" + MAC + "&ffuserid=" + user.id + "&platform=android").openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(new JSONObject().put("data", data).toString().getBytes("UTF-8"));
		out.close();
		if (c.getResponseCode() != 200) {
			throw new AssertionError("upload failed: " + c.getResponseCode());
		}
		c.getInputStream().close();
	}

	/**
	 * A day's summary as SubmitDaySportsDataTask posts it: walking only (0.8 m and 2 s a step),
	 * sleeping sleepHours from 22:00 the evening before, a quarter of it deep.
	 */
	static JSONObject day(long date, int steps, double sleepHours) throws Exception {
		return new JSONObject().put("summary_date", date).put("summary_date_str", "")
				.put("deep_sleep_duration", sleepHours / 4).put("walk_sleep_duration", sleepHours * 3 / 4)
				.put("sleep_duration", sleepHours).put("sleep_begin_time", date - 2 * HOUR)
				.put("sleep_end_time", date - 2 * HOUR + (long) (sleepHours * HOUR))
				.put("day_distance", steps / 1250.0).put("day_steps", steps).put("day_calorie", steps / 40)
				.put("walk_distance", steps / 1250.0).put("walk_duration", steps / 2).put("walk_calorie", steps / 40)
				.put("run_distance", 0).put("run_duration", 0).put("run_calorie", 0)
				.put("walk_steps", steps).put("run_steps", 0).put("last_week_avg_steps", 5000);
	}

	/** The home pager. */
	static ViewPager pager(HomeActivity home) {
		return (ViewPager) home.findViewById(R.id.viewflow);
	}

	/** A page of the home pager (only the current one and its neighbours exist). */
	static View page(HomeActivity home, int position) {
		return pager(home).findViewWithTag("viewpager" + position);
	}
}

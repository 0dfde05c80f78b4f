package com.fendaza.watchassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fendaza.host.AppServer;
import com.fendaza.host.AppStore;
import com.fendaza.host.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** What the tests share: a user holding watches the server knows, the signed-in app, moving between screens, waits. */
final class WatchTests {
	static final String MAC = "C8:0F:10:A1:B2:C3";
	/** The watch's mac as the server and the app keep it. */
	static final String MAC_KEY = "C80F10A1B2C3";

	private WatchTests() {
	}

	/** A watch the server knows, bound to the user; the first one is the one in use. */
	static AppStore.Device give(AppServer server, AppStore.User user, String mac, String model, String ver) {
		AppStore.Device watch = server.devices().addWatch(mac, "SN" + mac.substring(6), model);
		synchronized (server.store()) {
			watch.firmVer = ver;
			watch.battery = 80;
			user.devices.add(watch);
			if (user.currentMac.isEmpty()) {
				user.currentMac = watch.mac;
			}
		}
		return watch;
	}

	/** Logs the user in and runs the main screen that the login opens. */
	static TabMainActivity logIn(String phone) {
		Activity login = Session.logIn(phone, "123456");
		return Robolectric.buildActivity(TabMainActivity.class, started(login)).setup().get();
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T tab(TabMainActivity tabs, String tag) {
		tabs.getTabHost().setCurrentTabByTag(tag);
		return (T) tabs.getLocalActivityManager().getActivity(tag);
	}

	/** Waits for from to start an activity; returns its intent. */
	static Intent started(final Activity from) {
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return Shadows.shadowOf(from).peekNextStartedActivity() != null;
			}
		});
		return Shadows.shadowOf(from).getNextStartedActivity();
	}

	/** Waits for from to start an activity of type, and runs it with the intent it was given. */
	static <T extends Activity> T open(Activity from, Class<T> type) {
		Intent intent = started(from);
		assertNotNull(intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Taps the view, then runs the screen it opens. */
	static <T extends Activity> T tapOpen(Activity on, int viewId, Class<T> type) {
		on.findViewById(viewId).performClick();
		return open(on, type);
	}

	/** Waits until the screen finishes. */
	static void waitFinished(final Activity screen) {
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return screen.isFinishing();
			}
		});
	}

	/** Waits for screen, opened by from for a result, to finish, and hands its result to from. */
	static void back(Activity from, final Activity screen) {
		waitFinished(screen);
		Shadows.shadowOf(from).receiveResult(screen.getIntent(), Shadows.shadowOf(screen).getResultCode(),
				Shadows.shadowOf(screen).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	/** Waits until the screen shows this text. */
	static void waitForText(final Activity screen, final String text) {
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return texts(screen.getWindow().getDecorView()).contains(text);
			}
		});
	}

	static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view.isShown()) {
			if (view instanceof TextView) {
				texts.add(((TextView) view).getText().toString());
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
				}
			}
		}
		return texts;
	}

	/** Lets the phone's clock run on (delayed work of the app falls due). */
	static void later(long seconds) {
		ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
	}

	/** Waits until the view is shown. */
	static void shown(final View view) {
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return view.isShown();
			}
		});
	}

	/** Waits until the view shows this text. */
	static void waitForText(final Activity screen, final int id, final String expected) {
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return expected.equals(text(screen, id));
			}
		});
	}

	/** Waits until a toast with this text shows. */
	static void waitForToast(final String text) {
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}

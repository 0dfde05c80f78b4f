/*
 * Test glue (not part of the app): signs the app in the way a user does, through LoginActivity
 * against the replacement server, so that a test can start from the signed-in app.
 */
package com.fendaza.host;

import android.app.Activity;
import android.widget.EditText;

import com.fendaza.watchassistant.LoginActivity;
import com.fendaza.watchassistant.R;
import com.fendaza.watchassistant.User;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

public final class Session {

	private Session() {
	}

	/** A user registered on the server, with password "123456". */
	public static AppStore.User register(AppServer server, String phone, String nickname) {
		synchronized (server.store()) {
			return server.store().addUser(phone, "123456", nickname);
		}
	}

	/**
	 * Logs in through LoginActivity; returns once the app holds the user's id and its push client
	 * id has gone up (so that no task of the log-in runs on into the test).
	 */
	public static Activity logIn(String phone, String password) {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.userID)).setText(phone);
		((EditText) login.findViewById(R.id.passwd)).setText(password);
		login.findViewById(R.id.login).performClick();
		waitFor(new Condition() {
			@Override
			public boolean met() {
				return User.getBindFFUserId(RuntimeEnvironment.getApplication()) != 0
						&& User.getClientIdFlag(RuntimeEnvironment.getApplication());
			}
		});
		return login;
	}

	/** What a wait waits for. */
	public interface Condition {
		boolean met();
	}

	/** Runs the main looper in steps until the condition holds; fails after 10 seconds. */
	public static void waitFor(Condition condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.met()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		ShadowLooper.idleMainLooper();
	}
}

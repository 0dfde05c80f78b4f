/*
 * Drives the phone-and-password login through Robolectric activities against the shared `server`
 * from AppTest, then checks the started intent, which screens finish, what User stored, and the
 * local LitePal device rows. Each test first registers a user with Session.register and edits that
 * store user only while holding the store's lock. The UI tests use type() to fill and submit the
 * form, and the others log in through Session.logIn.
 */
package com.fendaza.watchassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.fendaza.host.AppStore;
import com.fendaza.host.AppTest;
import com.fendaza.host.Session;
import com.fendaza.model.FastFoxDevice;
import com.igexin.sdk.PushManager;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Logging in with phone and password, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest extends AppTest {

	@Before
	public void setUp() throws Exception {
		// activities get their own context, so that a receiver is handed the activity that registered it
		System.setProperty("robolectric.createActivityContexts", "true");
	}

	@After
	public void tearDown() {
		// System properties are JVM-wide, so clearing the property keeps it from reaching later
		// test classes run in the same JVM.
		System.clearProperty("robolectric.createActivityContexts");
	}

	@Test
	public void logInFromLauncherOpensMainScreen() {
		// The tests log in with 123456, which is the password this registered user accepts unless
		// a test sets another.
		final AppStore.User user = Session.register(server, "13900000011", "Bob");
		synchronized (server.store()) {
			// One bound watch that is also the current one, so the login answer carries its mac,
			// model and the 8000-step target checked below.
			AppStore.Device watch = new AppStore.Device();
			watch.deviceId = "77";
			watch.mac = "C0FFEE000011";
			watch.model = "KW2";
			user.devices.add(watch);
			user.currentMac = watch.mac;
			user.stepsTarget = 8000;
		}
		// setup() takes the launcher through create, start and resume, so its button views exist
		// and can be clicked.
		Activity first = Robolectric.buildActivity(LoginFirstActivity.class).setup().get();
		first.findViewById(R.id.login_btn).performClick();
		final Activity login = WatchTests.open(first, LoginActivity.class);
		type(login, "13900000011", "123456");
		// The intent login started after the form was sent. The main screen receives the current
		// watch's mac as extra "mac".
		Intent main = WatchTests.started(login);

		assertEquals(TabMainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("C0FFEE000011", main.getStringExtra("mac"));
		assertTrue(first.isFinishing());
		assertTrue(login.isFinishing());
		assertEquals(user.id, User.getBindFFUserId(login));
		assertEquals(8000, User.getStepTarget(login));
		assertEquals("C0FFEE000011", User.getBindMac(login));
		// The device row is saved locally, and the store's model value comes back as its device
		// type.
		List<FastFoxDevice> devices = DataSupport.findAll(FastFoxDevice.class);
		assertEquals(1, devices.size());
		assertEquals("C0FFEE000011", devices.get(0).getMac());
		assertEquals("KW2", devices.get(0).getDeviceType());

		// the push client id goes up; the watch in use stays the current one
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				// The client-id flag is set once the push client id has been sent, so the checks
				// below run after the upload.
				return User.getClientIdFlag(login);
			}
		});
		synchronized (server.store()) {
			assertEquals(PushManager.getInstance().getClientid(login), user.clientId);
			assertEquals("C0FFEE000011", user.currentMac);
		}
	}

	/**
	 * The user has no devices, so a current mac of C0FFEE000099 points at no bound watch.
	 */
	@Test
	public void currentMacOfNoBoundWatchIsCleared() {
		final AppStore.User user = Session.register(server, "13900000012", "Cat");
		synchronized (server.store()) {
			user.currentMac = "C0FFEE000099";
		}
		Session.logIn("13900000012", "123456");
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				synchronized (server.store()) {
					// This is cleared to "" rather than null, which is why isEmpty() can be called
					// here.
					return user.currentMac.isEmpty();
				}
			}
		});
		assertEquals("", User.getBindMac(RuntimeEnvironment.getApplication()));
	}

	/**
	 * &, + and space are special in URL-encoded forms, so a successful login shows the password
	 * reached the server unchanged.
	 */
	@Test
	public void passwordWithAmpersandPlusAndSpaceLogsIn() {
		AppStore.User user = Session.register(server, "13900000014", "Eve");
		synchronized (server.store()) {
			user.password = "a&b+c d";
		}
		Session.logIn("13900000014", "a&b+c d");
		assertEquals(user.id, User.getBindFFUserId(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void emptyFieldOrWrongPasswordShowsToast() {
		Session.register(server, "13900000013", "Dan");
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, "13900000013", "");
		// The empty password is rejected before any request, so the toast is already shown and no
		// wait is needed.
		assertEquals(login.getString(R.string.login_no_user_psword), ShadowToast.getTextOfLatestToast());

		type(login, "13900000013", "654321");
		final String failed = login.getString(R.string.fastfox_login_error);
		// A wrong password is refused only by the server, so the failure toast comes later.
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return failed.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertFalse(login.isFinishing());
		// 0 means no user is bound.
		assertEquals(0, User.getBindFFUserId(login));
	}

	private static void type(Activity login, String phone, String password) {
		((EditText) login.findViewById(R.id.userID)).setText(phone);
		((EditText) login.findViewById(R.id.passwd)).setText(password);
		login.findViewById(R.id.login).performClick();
	}
}

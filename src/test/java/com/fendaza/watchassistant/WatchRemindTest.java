package com.fendaza.watchassistant;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import com.fendaza.host.AppStore;
import com.fendaza.host.AppTest;
import com.fendaza.host.Session;
import com.fendaza.host.WatchStandIn;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;

/** Calls, SMS and WeChat/QQ messages shown on the watch. */
@RunWith(RobolectricTestRunner.class)
public class WatchRemindTest extends AppTest {

	/**
	 * Records every command the app writes; the waits compare only against its last entry.
	 */
	private WatchStandIn watch;
	private Application app;

	@Before
	public void setUp() throws Exception {
		watch = WatchStandIn.start(WatchTests.MAC);
		AppStore.User user = Session.register(server, "13800000001", "Ann");
		WatchTests.give(server, user, WatchTests.MAC_KEY, "KW9", "45");
		Session.logIn("13800000001", "123456");
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void callAndSmsReachTheWatch() {
		User.setPhoneRemindFlag(app, true);
		User.setSMSRemindFlag(app, true);
		// The permission is granted and the shadow's call state set before each phone broadcast,
		// so the state matches the event.
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		ShadowTelephonyManager phone = Shadows.shadowOf(app.getSystemService(TelephonyManager.class));

		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra("incoming_number", "13912345678"));
		// The bytes after the first three are the caller's number, one character per byte.
		waitForCommand(new byte[] { 0, 25, 2, '1', '3', '9', '1', '2', '3', '4', '5', '6', '7', '8' });

		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
		// This can only match a newly sent command, because the last one before it ended with the
		// number.
		waitForCommand(new byte[] { 0, 25, 4 });

		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
		waitForCommand(new byte[] { 0, 25, 3 });

		// a time request for the off-hook reminder is answered, not dropped on a null service
		app.sendBroadcast(new Intent("com.fendaza.watchassistant.DEVICE_REQUEST_TIME").putExtra("offhook", true));
		// Same bytes as the idle reminder; it still proves a new command, because the last one
		// before it was the SMS command.
		waitForCommand(new byte[] { 0, 25, 4 });
	}

	@Test
	public void weChatAndQqMessagesReachTheWatch() {
		User.setWechatRemindFlag(app, true);
		User.setQQRemindFlag(app, true);
		// Robolectric creates the service, and its callback is called directly.
		NotificationMonitor monitor = Robolectric.buildService(NotificationMonitor.class).create().get();

		monitor.onNotificationPosted(posted("com.tencent.mm"));
		waitForCommand(new byte[] { 0, 25, 1 });
		monitor.onNotificationPosted(posted("com.tencent.mobileqq"));
		waitForCommand(new byte[] { 0, 25, 5 });
		// other apps' notifications are not passed on
		int sent = watch.commands().size();
		monitor.onNotificationPosted(posted("com.example.news"));
		// Runs pending main-looper work, so any command queued there would already show in the
		// count.
		ShadowLooper.idleMainLooper();
		assertEquals(sent, watch.commands().size());
	}

	/**
	 * Builds a bare notification posted by pkg (also used as the op package), with id 1 and an
	 * empty Notification; the tests vary only the package.
	 */
	private static StatusBarNotification posted(String pkg) {
		return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, new Notification(), Process.myUserHandle(), null,
				System.currentTimeMillis());
	}

	/**
	 * Waits until the newest command equals command byte for byte; older ones are ignored, so each
	 * expectation must differ from the command before it to show a new one was sent.
	 */
	private void waitForCommand(final byte[] command) {
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				List<byte[]> commands = watch.commands();
				return !commands.isEmpty() && Arrays.equals(command, commands.get(commands.size() - 1));
			}
		});
	}
}

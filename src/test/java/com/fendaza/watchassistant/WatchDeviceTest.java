package com.fendaza.watchassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.fendaza.host.AppStore;
import com.fendaza.host.AppTest;
import com.fendaza.host.HomeApi;
import com.fendaza.host.Session;
import com.fendaza.host.WatchStandIn;
import com.fendaza.watchassistant.task.PostDataToTencentThread;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Adding a watch, the My device screen with the device list, and QQ health. */
@RunWith(RobolectricTestRunner.class)
public class WatchDeviceTest extends AppTest {
	/**
	 * Differs from WatchTests.MAC_KEY only in its last character; used as the second watch a user
	 * holds.
	 */
	private static final String OTHER_MAC = "C80F10A1B2C4";

	/**
	 * Started at WatchTests.MAC before each test, so a scan has a watch to find.
	 */
	private WatchStandIn watch;
	/**
	 * Ann, registered anew in setUp; tests read her devices and currentMac to check the server
	 * side of each action.
	 */
	private AppStore.User user;

	@Before
	public void setUp() throws Exception {
		watch = WatchStandIn.start(WatchTests.MAC);
		user = Session.register(server, "13800000001", "Ann");
	}

	@Test
	public void addWatchFromDeviceList() {
		// The server knows this watch (serial SN0001, model KW9), but nobody has it bound, so the
		// scan can offer it to Ann.
		server.devices().addWatch(WatchTests.MAC_KEY, "SN0001", "KW9");
		Session.logIn("13800000001", "123456");
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		list.findViewById(R.id.add_new).performClick();
		DeviceScanActivity scan = WatchTests.open(list, DeviceScanActivity.class);
		WatchTests.waitForText(scan, WatchTests.MAC);
		// the scan ends; the server names the serial of what it found
		WatchTests.later(10);
		WatchTests.waitForText(scan, "SN0001");
		// The model shows beside the serial in the row; texts collects only shown TextViews, so a
		// hidden label would not count.
		assertTrue(WatchTests.texts(scan.getWindow().getDecorView()).contains("KW9"));

		// Row 0 is the single scanned watch; tapping it binds it and finishes the scan screen,
		// which back waits for.
		pick(scan, R.id.device_scan_list, 0);
		WatchTests.back(list, scan);
		// The bind is confirmed both by the toast and by User's bind mac, stored in the key form
		// without colons.
		assertEquals(scan.getString(R.string.device_bind_success), ShadowToast.getTextOfLatestToast());
		assertEquals(WatchTests.MAC_KEY, User.getBindMac(list));
		ListView rows = (ListView) list.findViewById(R.id.device_list);
		assertEquals(1, rows.getCount());
		// is_selected marks the watch in use; with one bound watch it must be on that row.
		assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.is_selected).getVisibility());
		// A KW9 is labelled with the fastfox_didi string.
		assertEquals(list.getString(R.string.fastfox_didi), WatchTests.text(rows.getChildAt(0), R.id.device_type));
		synchronized (server.store()) {
			assertEquals(1, user.devices.size());
			assertEquals(WatchTests.MAC_KEY, user.currentMac);
		}
	}

	@Test
	public void watchOfAnotherUserIsNotBound() {
		AppStore.User other = Session.register(server, "13800000002", "Bob");
		// Bob already holds the watch, so the server must refuse Ann's bind.
		WatchTests.give(server, other, WatchTests.MAC_KEY, "KW9", "45");
		Session.logIn("13800000001", "123456");
		DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
		WatchTests.waitForText(scan, WatchTests.MAC);
		// Picking the only row asks the server to bind; the refusal comes back later as a toast,
		// hence the wait.
		pick(scan, R.id.device_scan_list, 0);
		final String refused = scan.getString(R.string.device_bind_by_other);
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return refused.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// A refused bind leaves the scan screen open and stores no bind mac (the empty string, not
		// null).
		assertFalse(scan.isFinishing());
		assertEquals("", User.getBindMac(scan));
		synchronized (server.store()) {
			assertTrue(user.devices.isEmpty());
		}
	}

	@Test
	public void myDeviceShowsTheWatchSwitchesAndUnbinds() {
		// The first watch given becomes currentMac (see WatchTests.give), and give sets the
		// battery to 80 for both watches.
		WatchTests.give(server, user, WatchTests.MAC_KEY, "KW9", "45");
		WatchTests.give(server, user, OTHER_MAC, "KW2", "30");
		// tab switches the signed-in main screen to its me tab and returns that tab's activity.
		MySettingActivity me = WatchTests.tab(WatchTests.logIn("13800000001"), "me");
		me.findViewById(R.id.my_info).performClick();
		MyDeviceSettingActivity device = WatchTests.open(me, MyDeviceSettingActivity.class);
		assertEquals("敏狐滴滴手环", WatchTests.text(device, R.id.device_name));
		assertEquals(WatchTests.MAC_KEY, WatchTests.text(device, R.id.device_id));
		// power_high follows from the battery of 80 set by give; 45 is the firmware version given
		// above.
		assertEquals(device.getString(R.string.power_high), WatchTests.text(device, R.id.device_power));
		assertEquals("45", WatchTests.text(device, R.id.device_version));

		// switch to the other watch
		device.findViewById(R.id.change_device).performClick();
		DeviceListActivity list = WatchTests.open(device, DeviceListActivity.class);
		// Row 1 is expected to hold OTHER_MAC, the KW2 watch.
		pick(list, R.id.device_list, 1);
		WatchTests.back(device, list);
		assertEquals(OTHER_MAC, WatchTests.text(device, R.id.device_id));
		assertEquals("敏狐智能手表", WatchTests.text(device, R.id.device_name));
		assertEquals("30", WatchTests.text(device, R.id.device_version));
		assertEquals(OTHER_MAC, User.getBindMac(device));
		// The screen shows the switch at once, but the server's currentMac changes later, so it is
		// polled.
		waitForCurrentMac(OTHER_MAC);

		// unbind the first one, not in use any more
		device.findViewById(R.id.change_device).performClick();
		list = WatchTests.open(device, DeviceListActivity.class);
		// Row 0 is now the MAC_KEY watch, which is no longer in use after the switch; the unbind
		// goes through the confirm dialog.
		unbindRow(list, 0);
		// The success toast is the unbind_success string followed directly by the unbound mac.
		final String unbound = list.getString(R.string.unbind_success) + WatchTests.MAC_KEY;
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return unbound.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// The list drops the row, and the bind mac stays on the watch in use.
		assertEquals(1, ((ListView) list.findViewById(R.id.device_list)).getCount());
		assertEquals(OTHER_MAC, User.getBindMac(list));
		synchronized (server.store()) {
			assertEquals(1, user.devices.size());
			assertEquals(OTHER_MAC, user.devices.get(0).mac);
		}
	}

	@Test
	public void unbindingAWatchNotInUseLeavesTheOneInUse() {
		WatchTests.give(server, user, WatchTests.MAC_KEY, "KW9", "45");
		WatchTests.give(server, user, OTHER_MAC, "KW2", "30");
		Session.logIn("13800000001", "123456");
		// steps of the watch in use not uploaded yet stay its own
		StepFacade.addStep(RuntimeEnvironment.getApplication(), WatchTests.MAC_KEY, 1000L, 61000L, 10, 50);
		// Built directly after logIn, without going through My device.
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		// Row 1 is OTHER_MAC, the watch not in use.
		unbindRow(list, 1);
		// Ends once the server has removed one of Ann's two watches.
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				synchronized (server.store()) {
					return user.devices.size() == 1;
				}
			}
		});
		synchronized (server.store()) {
			assertEquals(WatchTests.MAC_KEY, user.devices.get(0).mac);
			// The in-use watch keeps its place both on the server and in the app.
			assertEquals(WatchTests.MAC_KEY, user.currentMac);
		}
		assertEquals(WatchTests.MAC_KEY, User.getBindMac(list));
		// None of the locally added steps were filed on the server under the unbound watch.
		assertTrue(HomeApi.of(server).steps(OTHER_MAC).isEmpty());
	}

	@Test
	public void qqHealthLoginAndStepReport() throws Exception {
		WatchTests.give(server, user, WatchTests.MAC_KEY, "KW9", "45");
		MySettingActivity me = WatchTests.tab(WatchTests.logIn("13800000001"), "me");
		me.findViewById(R.id.my_info).performClick();
		MyDeviceSettingActivity device = WatchTests.open(me, MyDeviceSettingActivity.class);
		// QQ sign-in through the QQ stand-in turns QQ health on and keeps the session
		ImageView qqSwitch = (ImageView) device.findViewById(R.id.sync_qqhealthy);
		device.findViewById(R.id.tencent_qqlogin).performClick();
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertTrue(User.getSyncQQHealthyFlag(device));
		// The switch image is identified by the resource its drawable was created from.
		assertEquals(R.drawable.call_on, Shadows.shadowOf(qqSwitch.getDrawable()).getCreatedFromResId());
		String token = User.getBindTencentToken(device);
		String openId = User.getBindTencentOpenId(device);
		assertFalse(token.isEmpty());
		assertFalse(openId.isEmpty());
		// mTencent is static on MyDeviceSettingActivity, so its session outlives this screen
		// instance.
		assertTrue(MyDeviceSettingActivity.mTencent.isSessionValid());

		// Values to report; server.devices().reports() records each posted form as a name-to-value
		// map.
		TencentSteps steps = new TencentSteps();
		steps.steps = 1200;
		steps.distance = 900;
		steps.duration = 1200;
		steps.calories = 61;
		steps.time = 1700000000;
		// The post runs on its own thread and is given a handler bound to the main looper.
		new PostDataToTencentThread(device, "https://openmobile.qq.com/v3/health/report_steps", steps,
				new Handler(Looper.getMainLooper())).start();
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return server.devices().reports().size() == 1;
			}
		});
		Map<String, String> report = server.devices().reports().get(0);
		// The report carries the token and openid stored at sign-in, plus the steps and calories
		// set above, sent as strings.
		assertEquals(token, report.get("access_token"));
		assertEquals(openId, report.get("openid"));
		assertEquals("1200", report.get("steps"));
		assertEquals("61", report.get("calories"));

		// tapping again turns it off and clears the session
		device.findViewById(R.id.tencent_qqlogin).performClick();
		assertFalse(User.getSyncQQHealthyFlag(device));
		assertEquals(R.drawable.call_off, Shadows.shadowOf(qqSwitch.getDrawable()).getCreatedFromResId());
		// The cleared token is the empty string, not null.
		assertEquals("", User.getBindTencentToken(device));
		assertFalse(MyDeviceSettingActivity.mTencent.isSessionValid());
	}

	/**
	 * Polls the server's currentMac under the store lock until it equals mac; needed where the
	 * server is updated after the screen already shows the change.
	 */
	private void waitForCurrentMac(final String mac) {
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				synchronized (server.store()) {
					return mac.equals(user.currentMac);
				}
			}
		});
	}

	/**
	 * Clicks the row through the ListView, the same path a tap takes; getChildAt counts from the
	 * first visible row, so position matches only while the list starts at row 0.
	 */
	private static void pick(Activity screen, int listId, int position) {
		ListView rows = (ListView) screen.findViewById(listId);
		rows.performItemClick(rows.getChildAt(position), position, rows.getItemIdAtPosition(position));
	}

	/**
	 * Taps the row's remove button and then unblind_devices in the dialog it opens;
	 * getLatestDialog assumes the confirm dialog is the one most recently shown.
	 */
	private static void unbindRow(DeviceListActivity list, int position) {
		ListView rows = (ListView) list.findViewById(R.id.device_list);
		rows.getChildAt(position).findViewById(R.id.remove_btn).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.unblind_devices).performClick();
	}
}

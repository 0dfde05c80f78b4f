package com.fendaza.watchassistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.ProgressBar;

import com.fendaza.host.AppStore;
import com.fendaza.host.AppTest;
import com.fendaza.host.Session;
import com.fendaza.host.WatchStandIn;
import com.fendaza.model.FastFoxDevice;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Syncing with the watch from the home tab, and its firmware update. */
@RunWith(RobolectricTestRunner.class)
public class WatchSyncTest extends AppTest {

	private WatchStandIn watch;
	/**
	 * The server's record of the watch, kept so its firmVer can be checked after a sync.
	 */
	private AppStore.Device known;

	@Before
	public void setUp() throws Exception {
		watch = WatchStandIn.start(WatchTests.MAC);
		// Static flag, reset before every test so a value left by an earlier test cannot carry
		// over.
		Contant.isSureUpdateRom = false;
		AppStore.User user = Session.register(server, "13800000001", "Ann");
		known = WatchTests.give(server, user, WatchTests.MAC_KEY, "KW9", "40");
	}

	@Test
	public void syncFromHomeTabBringsStepsSleepBatteryAndVersion() {
		// a night's sleep, then a walk and a run today
		long now = System.currentTimeMillis() / 1000;
		Calendar midnight = Calendar.getInstance();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		// The walk starts 1200 s (20 minutes) before now, but never before today's midnight, so
		// every step record falls on today.
		long walk = Math.max(midnight.getTimeInMillis() / 1000, now - 1200);
		// recordsStart sets where the first record begins, and each addRecord closes an interval,
		// as expected shows: six hours of type 2 with 0 steps, then two halves of the walk with
		// 500 and 700 steps.
		watch.recordsStart(walk - 6 * 3600);
		watch.addRecord(walk, 0, 2);
		watch.addRecord(walk + (now - walk) / 2, 500, 10);
		watch.addRecord(now - 1, 700, 11);
		// Both values differ from the server's (battery 80, version 40), so the checks below show
		// they came from the watch.
		watch.battery = 77;
		watch.version = 45;

		final Activity home = WatchTests.tab(WatchTests.logIn("13800000001"), "home");
		home.findViewById(R.id.sync).performClick();
		// 500 + 700 steps appear as 01200 once the sync has landed.
		WatchTests.waitForText(home, "01200");

		// Three local records in order, each checked as start and end seconds, type and steps.
		List<Steps> steps = StepFacade.getAllStepsListAlone(home);
		assertEquals(3, steps.size());
		long[][] expected = { { walk - 6 * 3600, walk, 2, 0 }, { walk, walk + (now - walk) / 2, 10, 500 },
				{ walk + (now - walk) / 2, now - 1, 11, 700 } };
		for (int i = 0; i < 3; i++) {
			Steps s = steps.get(i);
			assertArrayEquals(expected[i], new long[] { s.getStartTime() / 1000, s.getEndTime() / 1000, s.getStepType(), s.getSteps() });
		}
		// The first stored device row now holds the watch's version and battery.
		FastFoxDevice device = DataSupport.findAll(FastFoxDevice.class).get(0);
		assertEquals("45", device.getVer());
		assertEquals(77, device.getBattery());
		assertTrue(User.getSyncTime(home) > 0);
		// The sync also set the watch clock to within a minute of the phone's.
		assertTrue(Math.abs(watch.time() - now) < 60);
		// the firmware query told the server the watch's model and version
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				synchronized (server.store()) {
					return "45".equals(known.firmVer);
				}
			}
		});
		// a KW9 keeps the link for the next job
		assertTrue(watch.isConnected());
	}

	@Test
	public void checkFirmwareScreenFindsANewerRelease() throws Exception {
		// Release 46 for KW9 with a 100-byte image, newer than the 40 on record.
		server.devices().addRom("KW9", 46, "更稳定", new byte[100]);
		// No watch is reachable, so the check screen works from stored data and the server alone.
		watch.advertising = false;
		Session.logIn("13800000001", "123456");
		CheckDeviceRomActivity check = Robolectric.buildActivity(CheckDeviceRomActivity.class).setup().get();
		// Before the button is pressed, the screen reports version 40 as current.
		assertEquals("您当前的设备固件已更新到最新，版本：40", WatchTests.text(check, R.id.rom_vertion));
		check.findViewById(R.id.update_rom_bt).performClick();
		WatchTests.waitForText(check, "检测到新的设备固件，版本：46");
		assertEquals("升级固件", WatchTests.text(check, R.id.update_rom_bt));
		assertEquals("更稳定", WatchTests.text(check, R.id.rom_descr));
	}

	@Test
	public void newerFirmwareIsOfferedThenSentInChunks() throws Exception {
		// A fixed seed gives the same 3000 bytes on every run.
		byte[] image = new byte[3000];
		new Random(7).nextBytes(image);
		server.devices().addRom("KW9", 46, "更稳定", image);
		final Activity home = WatchTests.tab(WatchTests.logIn("13800000001"), "home");

		// the first sync finds the release and fetches the file for the next one
		home.findViewById(R.id.sync).performClick();
		// The download is saved as model_version.bin in the files dir; the wait needs all 3000
		// bytes there and server version 46 stored.
		final File file = new File(home.getFilesDir(), "KW9_46.bin");
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return file.length() == 3000 && User.getDeviceServerVersion(home) == 46;
			}
		});
		// the next one offers it; the user takes it, and the sync after sends it
		home.findViewById(R.id.sync).performClick();
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				// getLatestAlertDialog is null until a dialog has been shown, hence the null
				// check.
				return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
			}
		});
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("更稳定", WatchTests.text(offer.getWindow().getDecorView(), R.id.update_rom_detail));
		offer.findViewById(R.id.update_rom_bt).performClick();
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				return watch.rom() != null;
			}
		});
		assertArrayEquals(image, watch.rom());
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// The progress bar counts bytes, so its max equals the image length of 3000.
		assertEquals(3000, ((ProgressBar) progress.findViewById(R.id.progress)).getMax());
		// Runs the clock on 2 s so the app's delayed finish falls due: the toast, the closed
		// dialog and the dropped link.
		WatchTests.later(2);
		assertEquals(home.getString(R.string.send_rom_ok), ShadowToast.getTextOfLatestToast());
		assertTrue(!progress.isShowing());
		assertTrue(!watch.isConnected());
	}
}

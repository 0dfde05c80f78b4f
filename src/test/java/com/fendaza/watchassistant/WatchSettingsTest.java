package com.fendaza.watchassistant;

import static com.fendaza.watchassistant.WatchTests.waitForToast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.fendaza.host.AppStore;
import com.fendaza.host.AppTest;
import com.fendaza.host.Session;
import com.fendaza.host.WatchStandIn;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** The device settings that the watch confirms, and the DIY splash picture. */
@RunWith(RobolectricTestRunner.class)
public class WatchSettingsTest extends AppTest {

	private WatchStandIn watch;

	@Before
	public void setUp() throws Exception {
		watch = WatchStandIn.start(WatchTests.MAC);
		AppStore.User user = Session.register(server, "13800000001", "Ann");
		// No sign-in here: settings() signs in, so each test gets a new chain of screens.
		WatchTests.give(server, user, WatchTests.MAC_KEY, "KW9", "45");
	}

	@Test
	public void screenAndSeatRemindSwitchesAreConfirmedByTheWatch() {
		final DeviceSettingActivity settings = settings();
		settings.findViewById(R.id.open_screen).performClick();
		waitForToast("打开抬手亮屏成功");
		assertTrue(User.getOpenScreen(settings));
		// The most recent command is compared whole, byte for byte.
		assertArrayEquals(new byte[] { 0, 30, 4, 1 }, last(watch.commands()));

		settings.findViewById(R.id.seat_remind).performClick();
		waitForToast("保存成功");
		assertTrue(User.getOpenSeatRemind(settings));
		assertArrayEquals(new byte[] { 0, 30, 10, 1 }, last(watch.commands()));

		// Both seat-remind toasts have the same text, so the old one is cleared; otherwise
		// waitForToast would pass at once.
		ShadowToast.reset();
		settings.findViewById(R.id.seat_remind).performClick();
		waitForToast("保存成功");
		assertFalse(User.getOpenSeatRemind(settings));
		// The second tap turns the setting back off, and the final byte follows it from 1 to 0.
		assertArrayEquals(new byte[] { 0, 30, 10, 0 }, last(watch.commands()));
	}

	@Test
	public void watchOutOfRangeEndsTheWaitWithAMessage() {
		watch.advertising = false;
		DeviceSettingActivity settings = settings();
		settings.findViewById(R.id.seat_remind).performClick();
		// Runs the clock on 15 seconds so the app's delayed not-found handling falls due.
		WatchTests.later(15);
		assertEquals("未搜索到嘀嘀手环", ShadowToast.getTextOfLatestToast());
		assertFalse(User.getOpenSeatRemind(settings));
		assertTrue(watch.commands().isEmpty());
	}

	@Test
	public void ownPictureIsSentInPiecesAndConfirmed() throws Exception {
		DeviceSettingActivity settings = settings();
		settings.findViewById(R.id.diy_ll).performClick();
		DIYSettingActivity diy = WatchTests.open(settings, DIYSettingActivity.class);
		diy.findViewById(R.id.select_diy_image).performClick();
		DIYImageSelectActivity select = WatchTests.open(diy, DIYImageSelectActivity.class);
		// The select screen asks for a picture with ACTION_PICK; the result is fed back below in
		// place of a gallery.
		Intent pick = Shadows.shadowOf(select).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		// a 64x48 picture, dark in its top-left 8x8 corner
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 48; y++) {
				image.setRGB(x, y, x < 8 && y < 8 ? Color.BLACK.getRGB() : Color.WHITE.getRGB());
			}
		}
		// The PNG is written to the select screen's cache dir and returned as a file Uri in the
		// pick result.
		File file = new File(select.getCacheDir(), "splash.png");
		ImageIO.write(image, "png", file);
		Shadows.shadowOf(select).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		WatchTests.back(diy, select);

		diy.findViewById(R.id.set_diy_image).performClick();
		waitForToast("设置成功");
		assertTrue(User.getSelfPicOpen(diy));
		// 384 bytes is 64 × 48 pixels at one bit each; the dark 8×8 corner maps to exactly the
		// first 8 bytes, set to 0xFF, and every other byte stays 0.
		byte[] expected = new byte[384];
		for (int i = 0; i < 8; i++) {
			expected[i] = (byte) 0xFF;
		}
		assertArrayEquals(expected, watch.picture());
		assertEquals(1 + 8, watch.commands().size());

		diy.findViewById(R.id.self_pic).performClick();
		waitForToast("清除成功");
		assertFalse(User.getSelfPicOpen(diy));
		assertNull(watch.picture());
	}

	/** My device → device settings, after signing in. */
	private DeviceSettingActivity settings() {
		// Each call signs in again and builds new screens, following every started intent with
		// WatchTests.open.
		MySettingActivity me = WatchTests.tab(WatchTests.logIn("13800000001"), "me");
		me.findViewById(R.id.my_info).performClick();
		MyDeviceSettingActivity device = WatchTests.open(me, MyDeviceSettingActivity.class);
		device.findViewById(R.id.setting_device).performClick();
		return WatchTests.open(device, DeviceSettingActivity.class);
	}

	/**
	 * Most recent command; an empty list throws IndexOutOfBoundsException rather than failing an
	 * assertion.
	 */
	private static byte[] last(List<byte[]> commands) {
		return commands.get(commands.size() - 1);
	}
}

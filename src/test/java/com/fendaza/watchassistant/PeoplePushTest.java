/*
 * Hands push payloads directly to MyPushReceiver.onReceive, in the bundle layout the push extras
 * use, and checks what the app does for two payload codes. Code 1 must start RelatvieNewsActivity
 * as a new task. Code 9999 with Day 2 must upload to the server's file store the log files of
 * today and yesterday only. setUp registers Ann and marks external storage as mounted, and each
 * test signs Ann in before it pushes.
 */
package com.fendaza.watchassistant;

import static com.fendaza.watchassistant.PeopleScreens.otherPhone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;

import com.fendaza.host.AppStore;
import com.fendaza.host.AppTest;
import com.fendaza.host.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

/** Push messages (as the Getui service hands them to the app's receiver): relatives' news, log upload. */
@RunWith(RobolectricTestRunner.class)
public class PeoplePushTest extends AppTest {

	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000.
	 */
	private static final long DAY = 86400000L;

	private AppStore.User ann;

	@Before
	public void setUp() throws Exception {
		ann = Session.register(server, "13900006001", "Ann");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void code1OpensRelativesNews() throws Exception {
		AppStore.User bob = Session.register(server, "13900006002", "Bob");
		// Bob's phone sends a relative request made from Ann's code, so Ann has news waiting.
		otherPhone(server, "/relative.do?method=addrelative&ffuserid=" + bob.id, "{\"signtext\":\"1\",\"uid\":" + ann.id + "}");
		Session.logIn("13900006001", "123456");
		push("{\"Code\":1}");
		// The receiver starts the screen from the application context, so the shadow application
		// records it.
		Intent news = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(RelatvieNewsActivity.class.getName(), news.getComponent().getClassName());
		// Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
		assertTrue((news.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		RelatvieNewsActivity screen = Robolectric.buildActivity(RelatvieNewsActivity.class, news).setup().get();
		WatchTests.shown(screen.findViewById(R.id.relatvie_list));
	}

	@Test
	public void code9999UploadsTheLogFilesOfTheLastDays() throws Exception {
		Session.logIn("13900006001", "123456");
		long now = System.currentTimeMillis();
		// The "fastfox" folder on external storage, where log writes the day files.
		File logs = new File(Environment.getExternalStorageDirectory(), "fastfox");
		logs.mkdirs();
		// Files for today, yesterday and two days ago: with Day 2, only the first two are expected
		// on the server.
		String today = log(logs, now, "today's line");
		String yesterday = log(logs, now - DAY, "yesterday's line");
		String older = log(logs, now - 2 * DAY, "older line");
		push("{\"Code\":9999,\"Day\":2}");
		Session.waitFor(new Session.Condition() {
			@Override
			public boolean met() {
				synchronized (server.store()) {
					// Waits for exactly two stored files; a third upload would already be visible
					// here.
					return server.store().files.size() == 2;
				}
			}
		});
		synchronized (server.store()) {
			Map<String, AppStore.StoredFile> files = server.store().files;
			// Stored files are keyed as userId_android_fileName.
			assertTrue(text(files.get(ann.id + "_android_" + today)).contains("today's line"));
			assertTrue(text(files.get(ann.id + "_android_" + yesterday)).contains("yesterday's line"));
			assertNull(files.get(ann.id + "_android_" + older));
			// The upload's x:ffuserid parameter carries Ann's id.
			assertEquals(String.valueOf(ann.id), files.get(ann.id + "_android_" + today).params.get("x:ffuserid"));
		}
	}

	/** A Getui payload message handed to the app's push receiver. */
	private static void push(String payload) {
		Bundle extras = new Bundle();
		extras.putInt("action", 10001);
		// The payload travels as UTF-8 bytes.
		extras.putByteArray("payload", payload.getBytes(StandardCharsets.UTF_8));
		extras.putString("taskid", "task1");
		extras.putString("messageid", "message1");
		Intent intent = new Intent();
		intent.putExtras(extras);
		// Called directly on the test thread with the application as context.
		new MyPushReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
	}

	/** Appends a line to the day's log file (yyyyMMdd.txt, as LogUtil names it); the file's name. */
	private static String log(File logs, long time, String line) throws Exception {
		String name = DateFormat.format("yyyyMMdd", time) + ".txt";
		// Opened in append mode, so calling log twice for one day adds a line instead of replacing
		// the file.
		FileOutputStream out = new FileOutputStream(new File(logs, name), true);
		out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		out.close();
		return name;
	}

	private static String text(AppStore.StoredFile file) {
		return new String(file.data, StandardCharsets.UTF_8);
	}
}

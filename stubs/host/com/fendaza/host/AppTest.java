/*
 * Test glue (not part of the app): the base of the app's tests. Robolectric gives each test a new
 * application in the same process, where a phone gives each start of the app a new process: the
 * app's classes keep their static fields from one test to the next, and threads a test started
 * may still run after it and post to the main looper of the next one. So each test ends as the
 * app's process ends: its threads done, and the app's process-wide objects gone. Each test has
 * its own replacement app server, which the app is pointed at.
 */
package com.fendaza.host;

import com.fendaza.model.DaySportsData;
import com.fendaza.watchassistant.BluetoothLeManager;
import com.fendaza.watchassistant.Contant;
import com.fendaza.watchassistant.GameManager;
import com.fendaza.watchassistant.Global;
import com.fendaza.watchassistant.TrafficManager;
import com.fendaza.watchassistant.fudan.ApduExternalHandlerImp;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/** Code that, on a thread's stack, shows the thread still doing the app's work. */
	private static final String[] APP_CODE = { "com.fendaza.", "cn.com.", "com.bluefay.", "com.qiniu.",
			"com.nostra13.", "android.os.AsyncTask" };

	/** The replacement app server of this test, started before the test's own @Before. */
	protected AppServer server;

	@Before
	public final void startServer() throws Exception {
		server = AppServer.startForApp();
	}

	/**
	 * Runs after the test's own @After: stops the test's server, waits up to 10 s for the threads
	 * that run the app's code to end (none for 50 ms: a thread just started does not show its code
	 * at once), so that what they post to the main looper is dropped with it; then drops the app's
	 * process-wide objects, made for this test's application.
	 */
	@After
	public final void endApp() throws InterruptedException {
		server.stop();
		int quiet = 0;
		for (long end = System.currentTimeMillis() + 10000; quiet < 5 && System.currentTimeMillis() < end; Thread.sleep(10)) {
			quiet = appThreadsRunning() ? 0 : quiet + 1;
		}
		newProcess();
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
		System.clearProperty(AppServer.SETTING);
	}

	/** The app's process-wide objects and flags, as a new process of the app starts without them. */
	public static void newProcess() {
		ReflectionHelpers.setStaticField(BluetoothLeManager.class, "sInstance", null);
		// the card channel is made once per process, over the Bluetooth manager of its time
		ReflectionHelpers.setStaticField(TrafficManager.class, "sIntance", null);
		ReflectionHelpers.setStaticField(ApduExternalHandlerImp.class, "instance", null);
		GameManager.setsGameManagerInstance(null);
		Global.setStepRecordCount(-1);
		Contant.mDaysportsdatalist = new ArrayList<DaySportsData>();
		Contant.isSyncData = true;
		Contant.isSureUpdateRom = false;
	}

	private static boolean appThreadsRunning() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			if (thread.getKey() == Thread.currentThread()) {
				continue;
			}
			for (StackTraceElement frame : thread.getValue()) {
				for (String code : APP_CODE) {
					if (frame.getClassName().startsWith(code)) {
						return true;
					}
				}
			}
		}
		return false;
	}
}

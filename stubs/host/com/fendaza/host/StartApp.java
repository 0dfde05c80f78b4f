/*
 * The start launcher (host glue, not part of the app): runs the app the way the phone would, under
 * Robolectric: launches the manifest's launcher activity, prints the texts on screen and saves a
 * screenshot under target/screenshots/ where native graphics is available.
 * Run with: mvn -q test -Dtest=StartApp
 */
package com.fendaza.host;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(StartApp.Runner.class)
public class StartApp {

	/** Native graphics (for the screenshot) where Robolectric ships it: Linux on x86-64. */
	public static class Runner extends RobolectricTestRunner {
		static {
			String arch = System.getProperty("os.arch");
			if (arch.equals("amd64") || arch.equals("x86_64")) {
				System.setProperty("robolectric.graphicsMode", "NATIVE");
			}
		}

		public Runner(Class<?> testClass) throws org.junit.runners.model.InitializationError {
			super(testClass);
		}
	}

	@Test
	public void start() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		Class<?> launcher = Class.forName(found.get(0).activityInfo.name);
		AppServer server = AppServer.startForApp();
		GameApi.of(server).sample(1);
		// a watch in range, with a night's sleep and a morning's walk and run not synced yet
		WatchStandIn watch = WatchStandIn.start("C8:0F:10:A1:B2:C3");
		watch.setApduResponder(new TransitCard("1122334455667788", 5000, "31041234567890123456"));
		long now = System.currentTimeMillis() / 1000;
		watch.recordsStart(now - 10 * 3600);
		watch.addRecord(now - 3 * 3600, 0, 2);
		watch.addRecord(now - 2 * 3600, 2400, 10);
		watch.addRecord(now - 3600, 1800, 11);
		Activity activity = Robolectric.buildActivity(launcher.asSubclass(Activity.class)).setup().get();
		ShadowLooper.idleMainLooper();
		System.out.println("== " + activity.getClass().getSimpleName());
		printTexts(activity.getWindow().getDecorView());
		screenshot(activity);
		server.stop();
	}

	public static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}

	static void screenshot(Activity activity) {
		try {
			View root = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
			root.draw(new android.graphics.Canvas(bitmap));
			File dir = new File("target/screenshots");
			dir.mkdirs();
			File file = new File(dir, activity.getClass().getSimpleName() + ".png");
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("screenshot: " + file);
		} catch (Throwable e) {
			System.out.println("no screenshot: " + e);
		}
	}
}

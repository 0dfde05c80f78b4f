/*
 * Replacement of the LitePal library's org.litepal.LitePalApplication: only what this app uses.
 * The app's Application extends it; it keeps the application context that DataSupport opens the
 * database with.
 */
package org.litepal;

import android.app.Application;
import android.content.Context;

public class LitePalApplication extends Application {
	private static Context sContext;

	public LitePalApplication() {
		sContext = this;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sContext = this;
	}

	public static Context getContext() {
		return sContext;
	}
}

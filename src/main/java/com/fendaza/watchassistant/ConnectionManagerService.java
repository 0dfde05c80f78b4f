/*
 * A bare Android service whose onBind returns null, so nothing can bind to it.
 */
package com.fendaza.watchassistant;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ConnectionManagerService extends Service {

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
}

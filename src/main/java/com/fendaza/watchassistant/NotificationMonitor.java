/*
 * Listens to system notifications and turns chat notifications into watch reminders. Each posted
 * notification is logged, then the two reminder flags are read from User. If the posting package
 * matches an app whose flag is set, the BluetoothLeManager singleton is asked to connect with that
 * app's reason code. onCreate registers a receiver for a confirm action that only logs. onDestroy
 * unregisters it and starts the service again.
 */
package com.fendaza.watchassistant;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.fendaza.until.LogUtil;

public class NotificationMonitor extends NotificationListenerService {
	BluetoothLeManager leManager;
	private static final String TAG = "NotificationMonitor";

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		String pkgname = sbn.getPackageName();
		int describeflag = sbn.describeContents();
		int id = sbn.getId();
		Notification notification = sbn.getNotification();
		long posttime = sbn.getPostTime();
		String tag = sbn.getTag();
		int usrid = sbn.getUserId();

		LogUtil.logsync("describeContents:" + describeflag + "  id:" + id
				+ "  Notification:" + notification + "  getPostTime:"
				+ posttime + "  getTag:" + tag + "  getUserId:" + usrid);
		// Both flags are read on every notification, so a changed setting takes effect without
		// restarting the service.
		Boolean wechat_flag = User.getWechatRemindFlag(this);
		Boolean qq_flag = User.getQQRemindFlag(this);
		Log.d(TAG, "add pkgname:" + pkgname);
		LogUtil.logsync("add pkgname:" + pkgname);
		// The two checks are separate ifs, but the package names differ, so one notification
		// triggers at most one reminder.
		if (wechat_flag && (pkgname.equals("com.tencent.mm"))) {
			// The manager is fetched only when a reminder is due, and the application context is
			// passed instead of the service.
			leManager = BluetoothLeManager.getInstance(getApplicationContext());
			Log.d(TAG, "before send weixin tip");
			LogUtil.logsync("before send weixin tip");
			// 105: WeChat reminder reason
			leManager.connectWithReason(105, "");
			Log.d(TAG, "after send weixin tip");
		} 
		
		if (qq_flag && (pkgname.equals("com.tencent.mobileqq"))) {
			leManager = BluetoothLeManager.getInstance(getApplicationContext());
			Log.d(TAG, "before send qq tip");
			LogUtil.logsync("before send qq tip");
			// 112: QQ reminder reason
			leManager.connectWithReason(112, "");
			Log.d(TAG, "after send qq tip");
		}
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		// Removals are only logged and send nothing to the watch.
		String pkgname = sbn.getPackageName();

		Log.d(TAG, "remove pkgname:" + pkgname);
		LogUtil.logsync("remove pkgname:" + pkgname);
	}

	/**
	 * The filter matches a single action, the same one the receiver below tests for.
	 */
	private static IntentFilter makeLocalIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.fendaza.watchassistant.WEIXIN_REMIND_CONFIRM");
		return intentFilter;
	}

	private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// The action is only logged here; no reply is sent to the watch.
			if (action.equals("com.fendaza.watchassistant.WEIXIN_REMIND_CONFIRM")) {
				Log.d(TAG, "WEIXIN_REMIND_CONFIRM got in service");
			}
		}
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		LogUtil.logsync("=== NotificationMonitor onCreate ===");
		// Registered here and paired with unregisterReceiver in onDestroy, so the receiver lives
		// exactly as long as the service instance.
		registerReceiver(mLocalReceiver, makeLocalIntentFilter());
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		LogUtil.logsync("noti: === intent ===" + intent + " startId:" + startId);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "=== onDestroy ===");
		LogUtil.logsync("=== onDestroy ===");
		super.onDestroy();
		unregisterReceiver(mLocalReceiver);
		// restart the service so notifications keep being monitored
		Intent sevice = new Intent(this, NotificationMonitor.class);
		startService(sevice);
	}
}

/*
 * Handles the ALARM_ALERT broadcasts that Alarm schedules. Id 3 is the game alarm: the receiver
 * reads its text from GameManager, clears the has-set flag, shows a dialog or notification chosen
 * by User.getGameAlarmStatus, and then holds the broadcast open with goAsync until the delayed
 * handler message asks GameManager to schedule the next game alarm. Any other id opens
 * AlarmDialogActivity with the generic alarm_body text at the current time. Notifications share
 * the fixed id 1, so each one replaces the previous one and cancelNotification removes it.
 */
package com.fendaza.alarm;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bluefay.core.BLLog;
import com.fendaza.watchassistant.GameManager;
import com.fendaza.watchassistant.R;
import com.fendaza.watchassistant.User;
import com.fendaza.watchassistant.ViewEliminateActivity;
import com.fendaza.watchassistant.ViewGameAwardActivity;
import com.fendaza.watchassistant.ViewGameFinalActivity;
import com.fendaza.watchassistant.ViewPkScoreActivity;

@SuppressLint("HandlerLeak")
public class AlarmReceiver extends BroadcastReceiver {

	/**
	 * Runs on the looper of the thread that created the receiver. Message 100 carries the Context
	 * in obj, and a null one is ignored; it then finishes the broadcast that goAsync held open.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 100:
				Context c = (Context) msg.obj;
				if ( c != null )
	            {
					GameManager gamemanager = GameManager.getInstance(c);
	                gamemanager.setGameAlarm(c);
	            }
				mPendingResult.finish();
			    break;
			}
		};
	};

	/** Keeps the process alive from the game alarm until message 100 has re-armed it. */
	private PendingResult mPendingResult;

	@Override
	public void onReceive(Context context, Intent intent) {
		BLLog.d("AlarmReceiver:" + intent.getAction());
		Log.d("alarm", " action " + intent.getAction());
		// A missing id reads as 0 and takes the generic branch below.
		int id = intent.getIntExtra("id", 0);

		if (Alarm.ALARM_ALERT_ACTION.equals(intent.getAction())) {
			if (id == 3) {
				context.getString(R.string.alarm_body);
				Alarm alarm = GameManager.getInstance(context).getById(id);
				// The flag is cleared before the delayed setGameAlarm call at message 100.
				GameManager.getInstance(context).setHassetalarm(false);
				String text = alarm.getText();
				Log.d("alarm", " alarm status "+ User.getGameAlarmStatus(context));
				// Ring is always true and vibration false here, so a notification posted for this
				// alarm plays the default sound only.
				updateNotification(context, context.getString(R.string.app_name),
						text, true, false, User.getGameAlarmStatus(context));
				
				// re-arm the next game alarm after a short delay
				mPendingResult = goAsync();
				Message m;
				m = mHandler.obtainMessage(100, context);
				// The 7000 ms delay means the broadcast stays unfinished for 7 seconds;
				// mPendingResult.finish in the handler ends it.
				mHandler.sendMessageDelayed(m, 7000);
			} else {
				Intent it = AlarmDialogActivity.createIntent(context,
						System.currentTimeMillis(),
						context.getString(R.string.alarm_body));
				context.startActivity(it);
			}
		}
	}

	/**
	 * Id 1 matches the id that buildnotification posts with.
	 */
	public static void cancelNotification(Context c) {
		NotificationManager nm = (NotificationManager) c
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(1);
	}

	/**
	 * Routes on alarmstatus: 1, 2, 4, 9 and 10 open AlarmDialogActivity with a fixed message, 3,
	 * 5, 6, 7 and 11 post a notification that opens the matching screen, and any other value does
	 * nothing. Starting an activity from a plain Context works because createIntent adds
	 * FLAG_ACTIVITY_NEW_TASK.
	 */
	public static void updateNotification(Context c, String title,
			String contentText, boolean ring, boolean virbation,int alarmstatus) {
		Notification.Builder builder = new Notification.Builder(c);
		builder.setContentTitle(title);
		builder.setSmallIcon(R.drawable.notify_large_icon);
		builder.setAutoCancel(true);
		builder.setWhen(System.currentTimeMillis());
		// Flags are OR-ed together: ring alone gives DEFAULT_SOUND, vibration alone
		// DEFAULT_VIBRATE, both give the two bits and neither gives 0.
		int defaults = 0;
		if (ring)
			defaults |= Notification.DEFAULT_SOUND;
		if (virbation)
			defaults |= Notification.DEFAULT_VIBRATE;
		builder.setDefaults(defaults);

		switch (alarmstatus) {
		case 1:
			Intent alarm_game_ready = AlarmDialogActivity.createIntent(c,
					System.currentTimeMillis(), "明天有比赛哦，亲，请保持运动哦!");
			c.startActivity(alarm_game_ready);
			break;
		case 2:
			Intent alarm_game_now = AlarmDialogActivity.createIntent(c,
					System.currentTimeMillis(), "亲，今天有比赛哦，加油运动啊!");
			c.startActivity(alarm_game_now);
			break;
		case 3:
			buildnotification(c, "查看淘汰赛结果，以及公布排位赛赛程",
					ViewEliminateActivity.class, ring, virbation);
			break;
		case 4:
			Intent alarm_game_briefing = AlarmDialogActivity
					.createIntent(c, System.currentTimeMillis(),
							"现在九点五十了，赶快同步数据，十点排名!");
			c.startActivity(alarm_game_briefing);
			break;
		case 5:
			buildnotification(c, "点开查看您的当前积分",
					ViewPkScoreActivity.class, ring, virbation);
			break;
		case 6:

			buildnotification(c, "点开查看您的当前积分",
					ViewPkScoreActivity.class, ring, virbation);
			break;
		case 7:
			buildnotification(c, "查看您的总积分，决赛名单",
					ViewGameFinalActivity.class, ring, virbation);
			break;
		case 9:
			Intent alarm_game_start_first = AlarmDialogActivity
					.createIntent(c, System.currentTimeMillis(),
							"请您赶快打开app同步，决赛第一轮");
			c.startActivity(alarm_game_start_first);
			break;
		case 10:
			Intent alarm_game_start_second = AlarmDialogActivity
					.createIntent(c, System.currentTimeMillis(),
							"请您赶快打开app同步，决赛第二轮");
			c.startActivity(alarm_game_start_second);
			break;
		case 11:
			buildnotification(c, "点击查看决赛成绩，冠军，亚军，季军!",
					ViewGameAwardActivity.class, ring, virbation);
			break;
		default:
			break;
		}
	}

	/**
	 * Builds a notification whose tap opens clazz in a new task and posts it under id 1;
	 * FLAG_UPDATE_CURRENT reuses an existing PendingIntent for the same target and replaces its
	 * extras, and auto-cancel removes the notification once tapped.
	 */
	private static void buildnotification(Context c, String pushtext,
			Class<?> clazz, boolean ring, boolean virbation) {

		Intent intent = new Intent(c, clazz);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(c, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationManager nm = (NotificationManager) c
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification.Builder builder = new Notification.Builder(c);
		builder.setContentTitle("云雀");
		builder.setContentText(pushtext);
		builder.setContentIntent(contentIntent);
		builder.setSmallIcon(R.drawable.notify_large_icon);
		builder.setAutoCancel(true);
		builder.setWhen(System.currentTimeMillis());
		int defaults = 0;
		if (ring)
			defaults |= Notification.DEFAULT_SOUND;
		if (virbation)
			defaults |= Notification.DEFAULT_VIBRATE;
		builder.setDefaults(defaults);
		Notification notification = builder.build();
		nm.notify(1, notification);
	}
}

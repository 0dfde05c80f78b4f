/*
 * Wraps one broadcast PendingIntent per id, carrying ALARM_ALERT_ACTION and the id as an extra,
 * and schedules or cancels it through AlarmManager with RTC_WAKEUP, so trigger times are
 * wall-clock epoch milliseconds that wake the device. setOnce and setRepeat both treat a trigger
 * time of 0 as a request to cancel. The text field is a label that AlarmReceiver reads when the
 * alert fires.
 */
package com.fendaza.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class Alarm {
    private String text = "";
    private final Context mContext;
    private final PendingIntent mPendingInent;
    public final static String ALARM_ALERT_ACTION = "com.fendaza.alarm.ALARM_ALERT";

    public Alarm(Context context, int id) {
        mContext = context;
        Intent intent = new Intent(ALARM_ALERT_ACTION);
        intent.putExtra("id", id);
        // The id is also the request code, so each id gets its own PendingIntent;
        // FLAG_CANCEL_CURRENT cancels any existing one for that id, so an older Alarm built for
        // the same id stops firing.
        mPendingInent = PendingIntent.getBroadcast(mContext, id, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public void cancel() {
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        am.cancel(mPendingInent);
    }

    public void setOnce(long triggerAtTime) {
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Log.d("alarm", " triggerMillis " + triggerAtTime);
        if (triggerAtTime == 0) {
            am.cancel(mPendingInent);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, triggerAtTime, mPendingInent);
        }
    }

    public void setRepeat(long triggerAtTime, long interval) {
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (triggerAtTime == 0) {
            am.cancel(mPendingInent);
        } else {
            // interval is the gap in milliseconds between repeats after the first trigger.
            am.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtTime, interval,
                    mPendingInent);
        }
    }

    public String getText() {
        return text;
    }

    public void setText(String t) {
        this.text = t;
    }
}

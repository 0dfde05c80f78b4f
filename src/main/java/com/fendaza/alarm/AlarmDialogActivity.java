/*
 * Shows a reminder dialog that can appear over the lock screen and turn the screen on.
 * DialogActivity.onCreate calls setupDialogView, which inflates the layout into root(), fills the
 * title and body from the launching intent, and starts a ringtone service and a vibration pattern
 * according to saved preferences. onDestroy stops whichever of the two was started. createIntent
 * builds the launching intent, and because of FLAG_ACTIVITY_SINGLE_TOP a second alert while the
 * dialog is on top comes through onNewIntent and refreshes the text instead of stacking another
 * dialog.
 */
package com.fendaza.alarm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.bluefay.android.BLUtils;
import com.bluefay.core.BLLog;
import com.fendaza.watchassistant.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class AlarmDialogActivity extends DialogActivity {

    private TextView mTitleView;
    private TextView mBodyView;
    private TextView mDismissBtn;

    public static final String EXTRA_ALARM_ID = "_id";
    public static final String EXTRA_ALARM_TIME = "time";
    public static final String EXTRA_ALARM_CONTENT = "content";
    public static final String EXTRA_ALARM_REPEAT = "repeat";
    private int mId;
    private boolean mRing;
    private boolean mVirbate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window flags are added after the base onCreate has already set the content view; they
        // keep the screen lit and let the dialog show without unlocking.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    @Override
    protected void setWindowBackground(Window window) {
    }

    @Override
    protected void setupDialogView() {
        // Touches outside are ignored, so the dismiss button is the only way to close the dialog
        // and so reach onDestroy, which stops the ring and vibration.
        setFinishOnTouchOutside(false);

        // Inflating with root() as parent attaches the layout to it and returns root() itself, so
        // the findViewById calls below search the whole dialog.
        View rel = LayoutInflater.from(this)
                .inflate(R.layout.alarm_dialog, root());

        mTitleView = (TextView) rel.findViewById(R.id.title_text);
        mBodyView = (TextView) rel.findViewById(R.id.body);
        mDismissBtn = (TextView) rel.findViewById(R.id.dialog_dismiss_button);

        mDismissBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // This has to run after the three views are looked up, because display writes into them.
        addReminderFromIntent(getIntent());

        // Both preferences are read once and kept in fields, so onDestroy stops exactly what was
        // started here even if the settings change while the dialog is open.
        mRing = BLUtils.getBooleanValue(AlarmDialogActivity.this, "alarm_bell", false);
        mVirbate = BLUtils.getBooleanValue(AlarmDialogActivity.this, "alarm_vibration", false);
        BLLog.d("mRing:" + mRing + " mRing:" + mVirbate);
        if (mRing) {
            Intent myIntent = new Intent(this, TimerRingService.class);
            startService(myIntent);
        }
        if (mVirbate) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // The first value is the delay before vibrating, then off and on alternate: 10 pairs
            // of 500 ms off and 1500 ms on last 20 seconds in total, and a repeat index of -1
            // plays the pattern once.
            long[] pattern = {500, 1500, 500, 1500, 500, 1500, 500, 1500, 500, 1500, 500, 1500, 500, 1500, 500, 1500, 500,
                    1500, 500, 1500};
            vibrator.vibrate(pattern, -1);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent is not called, so getIntent still returns the first intent; only the displayed
        // text is refreshed.
        addReminderFromIntent(intent);
    }

    @Override
    protected void onDestroy() {
        BLLog.d("onDestroy");
        if (mRing) {
            Intent myIntent = new Intent(this, TimerRingService.class);
            stopService(myIntent);
        }
        if (mVirbate) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.cancel();
        }
        super.onDestroy();
    }

    private void addReminderFromIntent(Intent intent) {
        // Both time and content must be present or nothing is shown; repeat is optional and
        // defaults to 0, and createIntent never sets it.
        if (intent != null && intent.hasExtra(EXTRA_ALARM_TIME)
                && intent.hasExtra(EXTRA_ALARM_CONTENT)) {
            long time = intent.getLongExtra(EXTRA_ALARM_TIME, System.currentTimeMillis());
            String content = intent.getStringExtra(EXTRA_ALARM_CONTENT);
            int repeat = intent.getIntExtra(EXTRA_ALARM_REPEAT, 0);
            display(mId, time, content, repeat);
        }
    }

    /**
     * The title shows the month and day from the date_format_month_day pattern; the body starts
     * with the time formatted by the date_format_hour_min_am pattern in an English locale,
     * followed by the body text.
     */
    public void display(int id, long milliseconds, String body, int repeat) {
        mId = id;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliseconds);
        SimpleDateFormat mFormat = new SimpleDateFormat(
                getString(R.string.date_format_month_day), new Locale("zh-cn"));
        String monthAndDay = mFormat.format(calendar.getTime());
        mTitleView.setText(monthAndDay + " 云雀运动提醒您");

        SimpleDateFormat mTimeFormat = new SimpleDateFormat(
                getString(R.string.date_format_hour_min_am), new Locale("en"));
        String am_pm = mTimeFormat.format(calendar.getTime());
        mBodyView.setText(am_pm + " " + body);
    }

    public static Intent createIntent(Context context, long time, String content) {
        Intent it = new Intent(context, AlarmDialogActivity.class);
        it.putExtra(AlarmDialogActivity.EXTRA_ALARM_TIME, time);
        it.putExtra(AlarmDialogActivity.EXTRA_ALARM_CONTENT,
                content);
        // FLAG_ACTIVITY_NEW_TASK is required because AlarmReceiver starts this from a non-Activity
        // context.
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return it;
    }
}

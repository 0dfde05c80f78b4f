/*
 * Shows and edits a bound watch's settings: reminder toggles kept only through User, plus alarm,
 * raise-to-wake and seat reminder requests sent to the device through the BluetoothLeManager
 * singleton. onCreate reads the bound MAC from User and finds the matching FastFoxDevice row
 * through LitePal. It then uses that row's type and version to choose which rows are visible and
 * which alarm screen opens. Each device request shows the shared mProgressDialog and calls
 * leManager. Replies arrive as broadcasts to mLocalReceiver, which either updates views itself or
 * posts to mHandler; both paths dismiss and null the dialog. The receiver is registered at the end
 * of onCreate and unregistered in onDestroy.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fendaza.model.FastFoxDevice;
import com.fendaza.myview.TranslucentBarsMethod;

import java.util.List;

import org.litepal.crud.DataSupport;

public class DeviceSettingActivity extends Activity {

	private static final String TAG = "DeviceSettingActivity";

	/**
	 * Message codes posted to mHandler by mLocalReceiver. The alarm screen uses request code 1003
	 * instead, which is separate from these.
	 */
	private static final int SETTING_ALARM_SUCCESS = 1001;
	private static final int SEARCH_DEVICE_TIMEOUT = 1002;

	private ImageView device_setting_reback;
	private ImageView incoming;

	/**
	 * Alarm values returned by AlarmActivity in onActivityResult; they are mirrored into User and
	 * passed to connectforAlarm.
	 */
	private int mSelectHour = 0;
	private int mSelectMinute = 0;
	private boolean mAlarmIsOpen = false;
	private boolean mAlarmWeekendOpen = false;
	private Context mContext;

	private LinearLayout diy_ll;
	/**
	 * Row from the LitePal FastFoxDevice table whose MAC matches User.getBindMac, or null when
	 * none matches. When it is null, the DIY and alarm rows show a toast instead of opening a
	 * screen.
	 */
	private FastFoxDevice mCurrentDevice;

	// BLE
	private ProgressDialog mProgressDialog = null;
	private BluetoothLeManager leManager;
	/**
	 * Disconnected and unbound by closebleservice when it is non-null.
	 */
	private BluetoothLeService mBluetoothLeService;
	private ServiceConnection mServiceConnection;
	private LinearLayout device_setting;

	private ImageView sms_remind;
	private TextView alarm_time;
	/**
	 * Cached copies of the User reminder flags, loaded in onCreate. Each click handler flips its
	 * flag, swaps the icon and writes the flag back to User.
	 */
	private boolean call_flag;
	private ImageView qq_remind;
	private boolean qq_remind_flag;
	private ImageView wechat_remind;
	private boolean wechat_remind_flag;
	private ImageView open_screen;
	private ImageView seat_remind;

	private LinearLayout qq_remind_container;
	private LinearLayout wechat_remind_container;
	private LinearLayout sms_remind_container;
	private LinearLayout open_screen_container;
	private LinearLayout open_seatremind_container;

	private boolean sms_flag;

	/**
	 * Raise-to-wake state loaded from User in onCreate. It changes only when OPEN_SCREEN_INTENT or
	 * CLOSE_SCREEN_INTENT arrives, not on click.
	 */
	private boolean opens;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles the reply from AlarmActivity, which the alarm row starts with code 1003 when the
		// version is 33 or lower. A result without data is ignored.
		if (1003 == requestCode && data != null) {
			mAlarmIsOpen = data.getBooleanExtra("alarmisopen", false);
			mAlarmWeekendOpen = data.getBooleanExtra("alarmweekenopen", false);
			Log.d(TAG, "RET, mAlarmIsOpen:" + mAlarmIsOpen);
			if (mAlarmIsOpen) {
				// The hour and minute come back as strings and are parsed to ints. They are read
				// only when the alarm is on, so a disabled alarm keeps the previous mSelectHour
				// and mSelectMinute, and those are still sent below.
				mSelectHour = Integer.valueOf(data.getStringExtra("selectHour"));
				mSelectMinute = Integer.valueOf(data.getStringExtra("selectMinute"));
				User.setAlarmHour(mContext, mSelectHour);
				User.setAlarmMinute(mContext, mSelectMinute);
				alarm_time.setText(User.getAlarmHour(mContext) + ":" + User.getAlarmMinute(mContext));
			} else {
				alarm_time.setText("未开启");
			}

			// Value sent to the device and stored with setAlarmDetail: 1 when the weekend option
			// is on, 7 when it is off, and 0 when the alarm is disabled.
			int weekdetail = 0;

			if (mAlarmIsOpen) {
				if (mAlarmWeekendOpen) {
					weekdetail = 1;
					User.setAlarmDetail(mContext, 1);
				} else {
					weekdetail = 7;
					User.setAlarmDetail(mContext, 7);
				}
			} else {
				weekdetail = 0;
				User.setAlarmDetail(mContext, 0);
			}

			User.setAlarmIsOpen(mContext, mAlarmIsOpen);

			// The dialog stays up until ALARM_REMIND_CONFIRM or SEARCH_DEVICE_TIMEOUT reaches the
			// receiver and mHandler dismisses it.
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setMessage("正在设置闹钟");
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.show();

			leManager.connectforAlarm(weekdetail, mSelectHour, mSelectMinute);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "=== onResume ===");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mLocalReceiver);
	}

	/**
	 * Actions from the device layer that mLocalReceiver listens for; registered in onCreate.
	 */
	private static IntentFilter makeLocalIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.fendaza.watchassistant.ALARM_REMIND_CONFIRM");
		intentFilter.addAction("com.fendaza.watchassistant.SEARCH_DEVICE_TIMEOUT");
		// lead open screen
		intentFilter.addAction("com.fendaza.watchassistant.CLOSE_SCREEN_INTENT");
		intentFilter.addAction("com.fendaza.watchassistant.OPEN_SCREEN_INTENT");
		// lead seat remind
		intentFilter.addAction("com.fendaza.watchassistant.OPEN_SEAT_REMIND_SUCESS");
		intentFilter.addAction("com.fendaza.watchassistant.CLOSE_SEAT_REMIND_SUCESS");
		intentFilter.addAction("clear_pic_ok");
		intentFilter.addAction("set_pic_ok");

		return intentFilter;
	}

	/**
	 * Alarm confirmation and search timeout are forwarded to mHandler. The screen and seat replies
	 * update views and User directly on the receiver's thread.
	 */
	private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (action.equals("com.fendaza.watchassistant.ALARM_REMIND_CONFIRM")) {
					Log.d(TAG, "ALARM_REMIND_CONFIRM got in service");
					// Posts success first, then closes the BLE service; the dialog is dismissed
					// later when the handler runs.
					mHandler.sendEmptyMessage(SETTING_ALARM_SUCCESS);
					closebleservice();
				} else if (action.equals("com.fendaza.watchassistant.SEARCH_DEVICE_TIMEOUT")) {
					mHandler.sendEmptyMessage(SEARCH_DEVICE_TIMEOUT);
				} else if (action.equals("com.fendaza.watchassistant.OPEN_SCREEN_INTENT")) {
					// The flag comes from the action itself, so the icon, the stored setting and
					// the next click's request all follow the device's confirmation.
					opens = true;
					User.setOpenScreen(DeviceSettingActivity.this, opens);
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}

					if (opens) {
						open_screen.setImageResource(R.drawable.call_on);
					} else {
						open_screen.setImageResource(R.drawable.call_off);
					}

					Toast.makeText(mContext, "打开抬手亮屏成功", Toast.LENGTH_SHORT).show();

				} else if (action.equals("com.fendaza.watchassistant.CLOSE_SCREEN_INTENT")) {
					opens = false;
					if (opens) {
						open_screen.setImageResource(R.drawable.call_on);
					} else {
						open_screen.setImageResource(R.drawable.call_off);
					}

					User.setOpenScreen(DeviceSettingActivity.this, opens);

					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}

					Toast.makeText(mContext, "关闭抬手亮屏成功", Toast.LENGTH_SHORT).show();

				} else if (action.equals("com.fendaza.watchassistant.OPEN_SEAT_REMIND_SUCESS") || action.equals("com.fendaza.watchassistant.CLOSE_SEAT_REMIND_SUCESS")) {
					// Both seat actions are handled alike: the stored flag is read, the icon is
					// set to the opposite state and the negated flag is saved. For example, a
					// stored true gives the off icon and saves false, whichever action arrived.
					boolean is_open = User.getOpenSeatRemind(mContext);

					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}

					if (is_open) {
						seat_remind.setImageResource(R.drawable.call_off);
						is_open = !is_open;
					} else {
						seat_remind.setImageResource(R.drawable.call_on);
						is_open = !is_open;
					}

					User.setOpenSeatRemind(DeviceSettingActivity.this, is_open);

					Toast.makeText(mContext, "保存成功", Toast.LENGTH_SHORT).show();

					closebleservice();
				}

			}
		}
	};

	/**
	 * Created in a field initializer, so it is bound to the looper of the thread that builds the
	 * activity. Both cases dismiss the shared dialog if it is still present, then show a toast.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);

			switch (msg.what) {
			case SETTING_ALARM_SUCCESS:
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				Toast.makeText(mContext, "设置闹钟成功", Toast.LENGTH_SHORT).show();
				break;
			case SEARCH_DEVICE_TIMEOUT:
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				Toast.makeText(mContext, "未搜索到嘀嘀手环", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_setting);
		mContext = this;
		// Every device request on this screen goes through this manager.
		leManager = BluetoothLeManager.getInstance();
		device_setting = (LinearLayout) findViewById(R.id.device_setting);
		TranslucentBarsMethod.initSystemBar(this, device_setting, R.color.titlebgcolor);

		device_setting_reback = (ImageView) findViewById(R.id.device_setting_reback);
		device_setting_reback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});

		incoming = (ImageView) findViewById(R.id.incoming_remind);
		alarm_time = (TextView) findViewById(R.id.alarm_time);
		qq_remind_container = (LinearLayout) findViewById(R.id.qq_remind_container);
		wechat_remind_container = (LinearLayout) findViewById(R.id.wechat_remind_container);
		sms_remind_container = (LinearLayout) findViewById(R.id.sms_remind_container);
		qq_remind = (ImageView) findViewById(R.id.qq_remind);
		wechat_remind = (ImageView) findViewById(R.id.wechat_remind);
		sms_remind = (ImageView) findViewById(R.id.sms_remind);

		diy_ll = (LinearLayout) findViewById(R.id.diy_ll);

		open_screen_container = (LinearLayout) findViewById(R.id.open_screen_container);
		open_seatremind_container = (LinearLayout) findViewById(R.id.open_seatremind_container);

		open_screen = (ImageView) findViewById(R.id.open_screen);
		seat_remind = (ImageView) findViewById(R.id.seat_remind);
		// Reminder flags are read once here; the icons below are set from these cached values.
		call_flag = User.getPhoneRemindFlag(this);
		qq_remind_flag = User.getQQRemindFlag(mContext);
		wechat_remind_flag = User.getWechatRemindFlag(mContext);
		sms_flag = User.getSMSRemindFlag(mContext);

		diy_ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mCurrentDevice != null) {
					Intent intent = new Intent();
					intent.putExtra("ver", mCurrentDevice.getVer());
					intent.setClass(mContext, DIYSettingActivity.class);
					startActivity(intent);
				} else {
					Toast.makeText(mContext, "请绑定设备", Toast.LENGTH_SHORT).show();
				}

			}
		});

		// Requests the opposite of the current opens value; opens itself changes only when a
		// screen broadcast confirms it.
		open_screen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mProgressDialog = new ProgressDialog(mContext);
				mProgressDialog.setMessage("正在设置亮屏");
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.show();
				if (opens) {
					leManager.connectforOpenScreen(false);
				} else {
					leManager.connectforOpenScreen(true);
				}
			}
		});

		// Decides from the stored User flag rather than from a field, so the request asks for the
		// opposite of what is saved.
		seat_remind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mProgressDialog = new ProgressDialog(mContext);
				mProgressDialog.setMessage("正在设置久坐提醒");
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.show();

				if (User.getOpenSeatRemind(mContext)) {
					leManager.connectforOpenSeatRemind(false);
				} else {
					leManager.connectforOpenSeatRemind(true);
				}
			}
		});

		if (qq_remind_flag) {
			qq_remind.setImageResource(R.drawable.call_on);
		} else {
			qq_remind.setImageResource(R.drawable.call_off);
		}
		qq_remind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.d("remind", "qq_remind clicked " + qq_remind);
				// The permission dialog appears when this package is not an enabled notification
				// listener. The toggle still flips and is saved either way.
				if (!isNotificationEnabled()) {
					showConfirmDialog();
				}
				if (qq_remind_flag) {
					qq_remind.setImageResource(R.drawable.call_off);
					qq_remind_flag = false;
				} else {
					qq_remind.setImageResource(R.drawable.call_on);
					qq_remind_flag = true;
				}

				User.setQQRemindFlag(DeviceSettingActivity.this, qq_remind_flag);
			}
		});

		if (wechat_remind_flag) {
			wechat_remind.setImageResource(R.drawable.call_on);
		} else {
			wechat_remind.setImageResource(R.drawable.call_off);
		}
		wechat_remind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.d("remind", "call wechat_remind " + wechat_remind_flag);
				if (!isNotificationEnabled()) {
					showConfirmDialog();
				}
				if (wechat_remind_flag) {
					wechat_remind.setImageResource(R.drawable.call_off);
					wechat_remind_flag = false;
				} else {
					wechat_remind.setImageResource(R.drawable.call_on);
					wechat_remind_flag = true;
				}

				User.setWechatRemindFlag(DeviceSettingActivity.this, wechat_remind_flag);
			}
		});

		Log.d(TAG, "call_flag:" + call_flag);
		if (call_flag) {
			incoming.setImageResource(R.drawable.call_on);
		} else {
			incoming.setImageResource(R.drawable.call_off);
		}
		opens = User.getOpenScreen(this);

		LinearLayout callcontainer = (LinearLayout) findViewById(R.id.call_container);

		// Unlike the qq and wechat toggles, the call and SMS toggles do not check
		// notification-listener access.
		incoming.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.d("remind", "call clicked " + call_flag);
				if (call_flag) {
					incoming.setImageResource(R.drawable.call_off);
					call_flag = false;
				} else {
					incoming.setImageResource(R.drawable.call_on);
					call_flag = true;
				}

				User.setPhoneRemindFlag(DeviceSettingActivity.this, call_flag);
			}
		});
		Log.d(TAG, "sms_flag:" + sms_flag);

		if (sms_flag) {
			sms_remind.setImageResource(R.drawable.call_on);
		} else {
			sms_remind.setImageResource(R.drawable.call_off);
		}
		sms_remind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.d("remind", "sms_remind clicked " + sms_flag);
				if (sms_flag) {
					sms_remind.setImageResource(R.drawable.call_off);
					sms_flag = false;
				} else {
					sms_remind.setImageResource(R.drawable.call_on);
					sms_flag = true;
				}

				User.setSMSRemindFlag(DeviceSettingActivity.this, sms_flag);
			}
		});

		LinearLayout alarmcontainer = (LinearLayout) findViewById(R.id.alarm_container);

		alarmcontainer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				if (mCurrentDevice != null) {
					// getVer is parsed as a decimal int on each click. Above 33 it opens
					// AlarmListActivity; otherwise it starts AlarmActivity for result 1003, which
					// onActivityResult handles. The same test recurs below to pick the visible
					// rows.
					int ver = Integer.parseInt(mCurrentDevice.getVer());
					Log.d("alarm", "current ver:" + ver);
					if (ver > 33) {

						Intent intent = new Intent();
						intent.setClass(DeviceSettingActivity.this, AlarmListActivity.class);
						startActivity(intent);

					} else {
						Intent intent = new Intent();
						intent.setClass(DeviceSettingActivity.this, AlarmActivity.class);
						startActivityForResult(intent, 1003);
					}
				} else {
					Toast.makeText(DeviceSettingActivity.this, "未设置当前设备", Toast.LENGTH_LONG).show();
				}

			}
		});

		// Linear scan over all stored devices, comparing MACs without regard to case; the first
		// match wins.
		String mac = User.getBindMac(this);

		List<FastFoxDevice> fastfoxDevicesList = DataSupport.findAll(FastFoxDevice.class);
		for (int i = 0; i < fastfoxDevicesList.size(); i++) {
			FastFoxDevice fastfoxDeviceItemt = fastfoxDevicesList.get(i);

			if (mac.equalsIgnoreCase(fastfoxDeviceItemt.getMac())) {
				mCurrentDevice = fastfoxDeviceItemt;
				break;
			}
		}

		// Device type picks the rows. The call container is shown for some types and hidden for
		// others. Only the two-type branch also shows the three message reminder rows and the DIY
		// row. Any other type hides both DIY and the call container, and a null type hides only
		// the call container.
		if (mCurrentDevice != null) {
			String type = mCurrentDevice.getDeviceType();
			if (type != null) {

				if (type.equals("KS2")) {// KS2
											// advanced
											// setting
					callcontainer.setVisibility(View.VISIBLE);
				} else if (type.equals("KS0")) {// KS0
												// hide
												// advanced
												// setting
					callcontainer.setVisibility(View.GONE);
				} else if (type.equals("KW2")) {
					callcontainer.setVisibility(View.VISIBLE);
				} else if (type.equals("KW9") || type.equals("KWA")) {// KW9/KWA show all reminders and DIY

					callcontainer.setVisibility(View.VISIBLE);
					qq_remind_container.setVisibility(View.VISIBLE);
					wechat_remind_container.setVisibility(View.VISIBLE);
					sms_remind_container.setVisibility(View.VISIBLE);

					diy_ll.setVisibility(View.VISIBLE);
				} else {
					diy_ll.setVisibility(View.GONE);
					callcontainer.setVisibility(View.GONE);
				}
			} else {
				callcontainer.setVisibility(View.GONE);
			}

		}

		// A version above 33 hides the alarm time label and shows the screen and seat rows with
		// their stored states. Otherwise, or with no bound device, the label shows the stored
		// alarm time or the fixed off text.
		if (mCurrentDevice != null) {
			int ver = Integer.parseInt(mCurrentDevice.getVer());
			Log.d("alarm", "current ver:" + ver);
			if (ver > 33) {// support one more alarm and remind or lead to set
				alarm_time.setVisibility(View.GONE);
				open_screen_container.setVisibility(View.VISIBLE);
				open_seatremind_container.setVisibility(View.VISIBLE);

				if (User.getOpenSeatRemind(mContext)) {
					seat_remind.setImageResource(R.drawable.call_on);
				} else {
					seat_remind.setImageResource(R.drawable.call_off);
				}

				if (opens) {
					open_screen.setImageResource(R.drawable.call_on);
				} else {
					open_screen.setImageResource(R.drawable.call_off);
				}
			} else {
				if (User.getAlarmIsOpen(mContext)) {
					alarm_time.setText(User.getAlarmHour(mContext) + ":" + User.getAlarmMinute(mContext));
				} else {
					alarm_time.setText("未开启");
				}
			}
		} else {
			if (User.getAlarmIsOpen(mContext)) {
				alarm_time.setText(User.getAlarmHour(mContext) + ":" + User.getAlarmMinute(mContext));
			} else {
				alarm_time.setText("未开启");
			}
		}

		// Registered last, after every view the receiver touches has been looked up.
		registerReceiver(mLocalReceiver, makeLocalIntentFilter());
	}

	/**
	 * Disconnects when a service reference exists. When a connection is also set, it unbinds and
	 * nulls the reference, so a repeated call skips the work.
	 */
	private void closebleservice() {
		Log.d(TAG, "=== closebleservice ===");
		if (mBluetoothLeService != null) {
			mBluetoothLeService.disconnect();
			if (mServiceConnection != null) {
				unbindService(mServiceConnection);
				mBluetoothLeService = null;
			}
		}
	}

	/**
	 * Offers to open the notification listener settings; cancel only closes the dialog.
	 */
	private void showConfirmDialog() {
		new AlertDialog.Builder(this).setMessage("手环“提醒功能”需要您打开通知栏权限读取").setTitle("请打开通知栏权限读取")
				.setIconAttribute(android.R.attr.alertDialogIcon).setCancelable(true)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						openNotificationAccess();
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// User clicked Cancel
					}
				}).create().show();
	}

	private void openNotificationAccess() {
		startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
	}

	/**
	 * Reads the secure setting that lists enabled notification listeners as colon-separated
	 * flattened component names. Returns true if any entry's package equals this app's, so
	 * "a/.S:b/.T" checks a, then b. An empty or missing value returns false, and entries that fail
	 * to unflatten are skipped.
	 */
	private boolean isNotificationEnabled() {
		String pkgName = getPackageName();
		final String flat = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
		if (!TextUtils.isEmpty(flat)) {
			final String[] names = flat.split(":");
			for (int i = 0; i < names.length; i++) {
				ComponentName cn = ComponentName.unflattenFromString(names[i]);
				if (cn != null) {
					if (TextUtils.equals(pkgName, cn.getPackageName())) {
						return true;
					}
				}
			}
		}
		return false;
	}
}

/*
 * Drives the main screen: a ViewPager of pull-to-refresh pages, one per stored day summary (at
 * least one), with the newest day on the last page. A sync starts through BluetoothLeManager or a
 * bound BluetoothLeService, and a 15-second BEGIN_SYNC_TIMER ends it if nothing else cancels that
 * message first. Broadcasts from the sync side arrive in mSyncReceiver; its SYNC_OK path runs
 * parseCacheData on a worker thread, which turns raw Steps records into day, segment, hour and
 * sleep rows stored with LitePal and then uploads them. Most UI work passes through handler, and
 * refreshData reloads the shared Contant.mDaysportsdatalist before newrefresh rebinds the pages
 * from it.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bluefay.android.BLUtils;
import com.fendaza.animation.widget.ShapeLoadingDialog;
import com.fendaza.model.DaySportsData;
import com.fendaza.model.Daysleepdata;
import com.fendaza.model.Detaildata;
import com.fendaza.model.FastFoxDevice;
import com.fendaza.model.Hourdata;
import com.fendaza.myview.TranslucentBarsMethod;
import com.fendaza.until.LogUtil;
import com.fendaza.until.Picture;
import com.fendaza.until.TestListItemAdapter;
import com.fendaza.until.Utils;
import com.fendaza.watchassistant.adapter.HomeListViewPagerAdapter;
import com.fendaza.watchassistant.chart.LineColumnDependencyActivity;
import com.fendaza.watchassistant.task.DownloadDaySummaryDataTask;
import com.fendaza.watchassistant.task.DownloadDaySummaryMoreTask;
import com.fendaza.watchassistant.task.PushSubmitClientIdTask;
import com.fendaza.watchassistant.task.SubmitDaySportsDataTask;
import com.fendaza.watchassistant.task.SubmitDetailDataTask;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.igexin.sdk.PushManager;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressBarUtils;
import fr.castorflex.android.smoothprogressbar.SmoothProgressDrawable;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * Holds one screen session's state: the bound device address, the page view currently tracked with
 * its progress widgets, the sync flags and the two history-download flags. sync_completed and
 * Contant.isSyncData are set together and decide whether a new sync may start.
 */
public class HomeNew2Activity extends Activity {
	private final static String TAG = "HomeNew2Activity";
	private LinearLayout whole;
	/**
	 * Pads step totals to five digits, so 1234 shows as 01234; refreshview writes the same 00000
	 * text directly when the total is zero.
	 */
	private DecimalFormat stepdecimalFomat = new DecimalFormat("00000");
	private SimpleDateFormat bartDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Message codes switched on in handleMessage; the timer codes are also passed to
	 * removeMessages to cancel a pending timeout, so each code must stay distinct from the other
	 * values handled there.
	 */
	public static final int BEGIN_SYNC_TIMER = 1000;
	public static final int SYNC_OK = 1001;
	public static final int NEW_REFRESH = 1013;// 刷新页面
	private BluetoothLeService mBluetoothLeService;
	private BluetoothAdapter mBluetoothAdapter;
	public static final int GET_CURRENT_VIEW = 1010;// 获取当前页
	public static final int REFRESH_VIEW = 1011;// 结束下拉刷新
	private String mDeviceAddress;
	private ViewPager flow;
	private PullToRefreshListView mCurrentView;
	/** 是否由点击同步按钮引起 */
	private boolean causedByClick = false;
	private TextView title;
	/**
	 * True when no device sync is running and always written together with Contant.isSyncData;
	 * syncData and the fling gesture refuse to start a sync while it is false, and the timeout,
	 * success, failure and disconnect paths set it back to true.
	 */
	private boolean sync_completed = true;
	BluetoothLeManager leManager;
	private ServiceConnection mServiceConnection;
	public static final int VIEWPAGE_TOTAL = 90;
	/**
	 * Passed to BluetoothLeService.connectWithScan when the service connects; onCreate sets it
	 * true only when a device is bound and the login flag is off.
	 */
	private boolean mJustDoneScan = false;// 是否刚做完扫描。
	private ShapeLoadingDialog shapeLoadingDialog = null;
	private ArrayList<Picture> mStepPicList;
	private String timeSpan = "day";
	private String picpath = "";
	private boolean picchanged = false;
	/**
	 * Kept only for uploads of more than 200 step records, which report progress;
	 * SubmitStepProcess clears it when progress reaches 100.
	 */
	private SubmitDataTask mSubmitStepTask = null;
	private ProgressDialog mProgressDialog = null;
	private HomeListViewPagerAdapter mDayPagerAdapter;
	private boolean isToday = false;
	private CustomProgressDialog mDialog;
	private Context mContext;
	/**
	 * Step total of the page last bound by refreshview; the chart button sends it as today's
	 * steps, so it follows whichever page refreshed most recently.
	 */
	private int mTotal = 0;
	/**
	 * Remembers that phone reminders were switched off for a firmware transfer, so
	 * SEND_DEVICES_ROM_OK can switch them back on.
	 */
	private boolean changePhoneRemindFlag = false;
	/**
	 * 重新连接，同步数据
	 */
	public final static int BEGIN_RESYNC_TIMER = 1002;
	/**
	 * A night for sleep parsing runs from SLEEP_START_HOUR on the previous day to SLEEP_END_HOUR
	 * on the given day; records that end between these two hours of a day are skipped.
	 */
	public static final int SLEEP_START_HOUR = 20;
	public static final int SLEEP_END_HOUR = 11;
	private SmoothProgressBar mPocketBar;
	private TextView mSyncText;
	public static final int SYNC = 1015;
	public static final int REFRESH_DATA = 1016;
	private ProgressBar loadromprogress;// 发送ROM进度条
	private Dialog mLoadRomDialog;
	public static final int SUGGEST = 1006;
	public static final int DEVICE_VERSION_UPDATE = 1003;// 固件升级
	public static final int DISCONNECT = 1009;
	public static final int SYNC_FAILED = 1008;
	public static final int DISSCONNECT_GATT = 1007;
	public static final int SEND_DEVICES_ROM_OK = 1005;
	public static final int SEND_DEVICES_ROM = 1004;
	public static final int REFRESHCOMPLETE = 1012;
	public static final int HANDLER_SURE_UPDATE_ROM = 1014;
	public static final int CHANGE_NAME_SUCESS = 100;
	public static final int CHANGE_NAME_FAILED = 101;
	public static final int SHOW_PROGRESS_DIALOG = 102;
	/**
	 * Weekly average computed once in onCreate and copied into every DaySportsData row saved while
	 * this activity lives.
	 */
	private int mWeekStepsAvg = 0;

	/**
	 * Reads this package's versionCode through PackageManager; any failure is printed and -1 is
	 * returned.
	 */
	public int getVersion() {
		int version = -1;
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			version = info.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order below matters: legacy devices are migrated first, the address is resolved
		// before the layout and pager exist, the first newrefresh needs flow to be set, and the
		// receiver is registered last.
		super.onCreate(savedInstanceState);
		Log.d(TAG, "=== onCreate ===");
		LogUtil.logsync(
				"=========== HomeNew2Activity onCreate ==============");
		mContext = this;
		// One-time migration: each legacy Device row is copied into a LitePal FastFoxDevice with
		// sync time 0, then the flag is cleared so later launches skip it; handler code 200003
		// performs the same copy.
		boolean copydate = User.getCopyDeviceDataFlag(mContext);
		Log.d("HomeNew2Activity", "CopyDeviceDataFlag:" + copydate);
		if (copydate) {
			ArrayList<Device> deviceList = DeviceFacade
					.getDeviceList(HomeNew2Activity.this);
			Log.d("HomeNew2Activity", "deviceList size:" + deviceList.size());
			for (int i = 0; i < deviceList.size(); i++) {
				Device device = deviceList.get(i);
				FastFoxDevice fastfoxdevice = new FastFoxDevice();
				fastfoxdevice.setBattery(device.battery);
				fastfoxdevice.setCreate_time(device.create_time);
				fastfoxdevice.setDeviceGroup(device.deviceGroup);
				fastfoxdevice.setDeviceId(device.deviceId);
				fastfoxdevice.setDeviceType(device.deviceType);
				fastfoxdevice.setMac(device.mac);
				fastfoxdevice.setSyncTime(0);
				fastfoxdevice.setVer(device.ver);
				fastfoxdevice.save();
				Log.d("HomeNew2Activity", " FastFoxDevice save ");
			}
			User.setCopyDeviceDataFlag(mContext, false);
		}
		// The stored bound address is read first; initmaccreate may then replace it with a mac
		// passed in the launching Intent.
		mDeviceAddress = User.getBindMac(mContext);
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		initmaccreate();
		setContentView(R.layout.home);
		whole = (LinearLayout) findViewById(R.id.whole);
		TranslucentBarsMethod.initSystemBar(HomeNew2Activity.this, whole,
				R.color.titlebgcolor);
		flow = (ViewPager) findViewById(R.id.viewflow);
		flow.setOnPageChangeListener(pageListener);

		// With a bound device the pages are built at once from cached data; right after login the
		// history is also downloaded through code 200002, otherwise GET_CURRENT_VIEW polls until
		// the current page exists.
		if (mDeviceAddress != null && !mDeviceAddress.isEmpty()) {
			boolean fastfox_isLogin = User.getFastfoxLoginFlag(mContext);
			Log.d(TAG, "fastfox_isLogin:" + fastfox_isLogin);
			LogUtil.logsync("fastfox_isLogin:" + fastfox_isLogin);
			cacheTodayTime = User.getCacheTodayTime(mContext);
			if (fastfox_isLogin) {
				mJustDoneScan = false;
				sync_completed = true;
				Contant.isSyncData = true;
				newrefresh(cacheTodayTime, false);
				// 下载历史数据
				handler.sendEmptyMessage(200002);
			} else {
				newrefresh(cacheTodayTime, false);
				if (mDeviceAddress != null && !mDeviceAddress.isEmpty()) {
					handler.sendEmptyMessageDelayed(GET_CURRENT_VIEW, 100);
				}
				mJustDoneScan = true;
			}
		} else {
			// Without a bound device only the current-page poll runs; GET_CURRENT_VIEW keeps
			// reposting itself every 100 ms until the pager has built that page.
			Log.d(TAG, "mServiceConnection " + mServiceConnection);
			handler.sendEmptyMessageDelayed(GET_CURRENT_VIEW, 100);
		}
		Log.d(TAG, "isToday:" + isToday);
		// Forced true because the first newrefresh moves the pager to its last page, which is
		// today's.
		isToday = true;
		leManager = BluetoothLeManager.getInstance(HomeNew2Activity.this);
		// When the manager reports a bound device and Bluetooth is on, a connection starts right
		// away and BEGIN_SYNC_TIMER is armed for 15 seconds unless SYNC_OK, SYNCING, a disconnect
		// or a ROM transfer removes it first.
		if (leManager.isBinded()) {
			if (mBluetoothAdapter.isEnabled()) {
				sync_completed = false;
				Contant.isSyncData = false;
				leManager.connectWithReason(100, "");
				handler.sendEmptyMessageDelayed(BEGIN_SYNC_TIMER, 15000);
			}
		}
		mWeekStepsAvg = calculateWeekAvg((new Date()).getTime());
		// The push client id is submitted once: the callback sets the flag only on success, so
		// later launches skip this block; a null or empty id skips the submission for this launch.
		if (!User.getClientIdFlag(this)) {
			String getui_clientId = PushManager.getInstance().getClientid(this);
			if (getui_clientId != null && !getui_clientId.isEmpty() && getui_clientId != "") {
				String mUrl = "http://sync.example/push.do?method=submitclientid";
				PushSubmitClientIdTask task = new PushSubmitClientIdTask(this, mUrl,
						User.getBindFFUserId(this), getui_clientId, this.mPushSubmitClientIdTaskCallback);
				task.execute();
			}
		}
		TextView share = (TextView) findViewById(R.id.data);
		share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sharePicture();
			}
		});
		TextView syncView = (TextView) findViewById(R.id.sync);
		syncView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				syncData();
			}

		});
		// Detects flings on the pager pages, which reach it through mOnTouchListener handed to the
		// page adapter; a long downward drag is the pull-to-sync gesture.
		gestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				Log.d(TAG, "GestureDetector onFling sync_completed:" + sync_completed);
				// Only a fling whose end is more than 500 px below its start counts; e.g. from
				// y=100 to y=700 gives 600 and starts a sync, while a 300 px pull does nothing.
				if ((e2.getY() - e1.getY()) > 500) {
					if (!sync_completed) {
						Toast.makeText(HomeNew2Activity.this, getString(R.string.syncing), Toast.LENGTH_LONG).show();
					} else {
						if (mBluetoothAdapter != null) {
							if (mBluetoothAdapter.isEnabled()) {
								// A false result from connectWithReason shows a retry toast and
								// leaves the sync flags and timers unchanged.
								if (leManager != null && leManager.connectWithReason(100, "")) {
									if (mCurrentView != null && isToday) {
										mPocketBar = (SmoothProgressBar) mCurrentView.findViewById(R.id.pocket);
										mPocketBar.setSmoothProgressDrawableBackgroundDrawable(
												SmoothProgressBarUtils.generateDrawableWithColors(
														getResources().getIntArray(R.array.pocket_background_colors),
														((SmoothProgressDrawable) mPocketBar.getIndeterminateDrawable())
																.getStrokeWidth()));
										mPocketBar.progressiveStart();
										mPocketBar.setVisibility(View.VISIBLE);
										mSyncText = (TextView) mCurrentView.findViewById(R.id.sync_text);
										mSyncText.setVisibility(View.VISIBLE);
										mSyncText.setText(getString(R.string.connecting_devices));
									}
									initmac();
									sync_completed = false;
									Contant.isSyncData = false;
									// The old timeout is removed before re-arming so only one
									// 15-second BEGIN_SYNC_TIMER is pending.
									handler.removeMessages(BEGIN_SYNC_TIMER);
									handler.sendEmptyMessageDelayed(BEGIN_SYNC_TIMER, 15000);
								} else {
									Toast.makeText(HomeNew2Activity.this, "请稍候再试", Toast.LENGTH_LONG).show();
								}
							} else {
								sync_completed = true;
								Contant.isSyncData = true;
								Toast.makeText(HomeNew2Activity.this, getString(R.string.bluetooth_not_open), Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(HomeNew2Activity.this, getString(R.string.systime_error), Toast.LENGTH_LONG).show();
						}
					}
				}
				// Returning false leaves the touch unconsumed, so the page's own scrolling and
				// pull-to-refresh still receive it.
				return false;
			}

			@Override
			public boolean onDown(MotionEvent arg0) {
				return false;
			}

			@Override
			public void onLongPress(MotionEvent arg0) {}

			@Override
			public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent arg0) {}

			@Override
			public boolean onSingleTapUp(MotionEvent arg0) {
				return false;
			}
		});
		Intent sevice = new Intent(this, NotificationMonitor.class);
		this.startService(sevice);
		IntentFilter their_filter = new IntentFilter();
		their_filter.addAction("com.fendaza.watchassistant.SYNC_OK");
		their_filter.addAction("com.fendaza.watchassistant.WEIXIN");
		their_filter.addAction("com.fendaza.watchassistant.WEIXIN_FRIENDS");
		their_filter.addAction("com.fendaza.watchassistant.PHOTOS");
		their_filter.addAction("com.fendaza.watchassistant.SEND_DEVICES_ROM");
		their_filter.addAction("com.fendaza.watchassistant.SEND_DEVICES_ROM_OK");
		their_filter.addAction("com.fendaza.watchassistant.SENDROM_PACKAGE");
		their_filter.addAction("com.fendaza.watchassistant.SYNC_PROGRESS");
		their_filter.addAction("com.fendaza.watchassistant.DOWNLOAD_OK_INTENT");
		their_filter.addAction("com.fendaza.watchassistant.CHANGE_DEVICE_INTENT");
		their_filter.addAction("com.fendaza.watchassistant.STATE_CONNECTED");
		their_filter.addAction("com.fendaza.watchassistant.DISCONNECT_GATT");
		their_filter.addAction("com.fendaza.watchassistant.SYNCING");
		their_filter.addAction("com.fendaza.watchassistant.CLEAR_CURRENT_DEVICE");
		their_filter.addAction("com.fendaza.watchassistant.SURE_UPDATE_ROM");
		their_filter.addAction("com.fendaza.watchassistant.HAVE_ROM_UPDATE");
		// Registered with the BROADCAST permission, so only senders holding it reach
		// mSyncReceiver; onDestroy unregisters it, and actions with no branch in onReceive are
		// received but do nothing.
		registerReceiver(mSyncReceiver, their_filter, Manifest.permission.BROADCAST, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, " onResume ");
		LogUtil.logsync(" HomeNew2Activity onResume ");
		mDeviceAddress = User.getBindMac(mContext);
		// Without a bound device the pages are rebuilt from cache on every resume; with one,
		// updates arrive through the sync broadcasts instead.
		if (mDeviceAddress == null || mDeviceAddress.isEmpty() || (mDeviceAddress == "")) {
			newrefresh(cacheTodayTime, false);
		}
		// The firmware prompt's no-remind flag holds only on the calendar day it was ticked; on
		// any later day it is cleared here.
		if (Utils.isSameDay(User.getRomNoRemindTime(mContext), (new Date()).getTime())) {
			User.setIsSureUpdateRomTodayNoRemidFlag(mContext, true);
		} else {
			User.setIsSureUpdateRomTodayNoRemidFlag(mContext, false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, " onDestroy ");
		LogUtil.logsync(" HomeNew2Activity onDestroy ");
		// Pairs with the registration at the end of onCreate.
		unregisterReceiver(mSyncReceiver);
	}

	/**
	 * Date of the pager's last page; page p shows cacheTodayTime minus (count - 1 - p) days.
	 * refreshData and NEW_REFRESH reload it from User.getCacheTodayTime, and newrefresh assigns
	 * it.
	 */
	private long cacheTodayTime;

	/**
	 * 
	 * @param value
	 *            ：上次同步设备数据的时间
	 */
	private void parseCacheData(long value) {
		// Turns raw Steps records into saved day, segment, hour and sleep rows on a background
		// thread, one calendar day at a time from value's day through today, then uploads them,
		// posts REFRESH_DATA and uploads the raw step records.
		Log.d(TAG, " === parseCacheData === time:" + value);
		LogUtil.logsync(" === parseCacheData === time:" + value);
		long cachetime = value;
		Thread praseDataThread = new Thread(new Runnable() {

			@Override
			public void run() {
				Calendar cal = Calendar.getInstance();
				long now = (new Date()).getTime();
				cal.setTimeInMillis(now);
				// Both times are moved to 00:00:00 of their day, so totalCache counts calendar
				// days rather than elapsed 24-hour periods; Calendar.set leaves the millisecond
				// field from the earlier time in place.
				cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
				long nowm = cal.getTimeInMillis();
				String deviceAddress = User.getBindMac(mContext);
				cal.setTimeInMillis(cachetime);
				cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
				long cachem = cal.getTimeInMillis();
				Log.d(TAG, "parseData cachem:" + cachem + "  nowm:" + nowm);
				LogUtil.logsync("parseData cachem:" + cachem + "  nowm:" + nowm);
				long span = nowm - cachem;
				// Example: last sync on the 3rd at 15:00 and now the 5th at 09:00; the two
				// midnights are two days apart, so totalCache is 2 and the loop below handles the
				// 3rd, 4th and 5th.
				int totalCache = (int) (span / (24 * 60 * 60 * 1000));
				Log.d(TAG, "totalCache:" + totalCache);
				LogUtil.logsync("totalCache:" + totalCache);
				long endtime;
				long starttime;
				LiveData livedata;
				ArrayList<LiveData> livedatalist = new ArrayList<LiveData>();
				// Same day as the last sync: only today from 00:00 to now is parsed, and sleep is
				// parsed for the night ending this morning unless the bound device's type is KS0.
				if (totalCache == 0) {
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis((new Date()).getTime());
					calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
					long daytime = calendar.getTimeInMillis();
					starttime = daytime;
					endtime = (new Date()).getTime();
					if (starttime != 0 || endtime != 0) {
						Log.d(TAG, "parseSteps starttime:" + starttime + "  endtime:" + endtime);
						LogUtil.logsync("parseSteps starttime:" + starttime + "  endtime:" + endtime);
						livedata = parseSteps(starttime, endtime);
						if (livedata != null) {
							Log.d(TAG, "liveDataList size:" + livedatalist.size());
							LogUtil.logsync("liveDataList size:" + livedatalist.size());
							livedatalist.add(livedata);
						}
						// Device rows are matched by comparing Utils.removemao of the bound
						// address with the stored mac, ignoring case; the first match wins and no
						// match skips sleep parsing.
						FastFoxDevice mCurrentDevice = null;
						deviceAddress = User.getBindMac(mContext);
						if (deviceAddress != null && !deviceAddress.isEmpty()) {
							mCurrentDevice = null;
							List<FastFoxDevice> fastfoxdevicelist = DataSupport.findAll(FastFoxDevice.class);
							for (int i = 0; i < fastfoxdevicelist.size(); i++) {
								FastFoxDevice fastfoxdeviceItem = fastfoxdevicelist.get(i);
								String remove = Utils.removemao(deviceAddress);
								if (remove.equalsIgnoreCase(fastfoxdeviceItem.getMac())) {
									mCurrentDevice = fastfoxdeviceItem;
									break;
								}
							}
							if (mCurrentDevice != null) {
								LogUtil.logsync("FastFoxDevice getDeviceByMac  mCurrentDevice.deviceType:" + mCurrentDevice.getDeviceType());
								Log.d(TAG, "mCurrentDevice:" + mCurrentDevice + "  mCurrentDevice.deviceType:" + mCurrentDevice.getDeviceType());
								if (!mCurrentDevice.getDeviceType().equals("KS0")) {
									// 解析睡眠数据
									parseforsleepdata(daytime);// ks0无睡眠数据
								}
							}
						}
					}
				} else if (totalCache > 0) {
					// Runs totalCache + 1 times, once per calendar day; every day but the last is
					// parsed from 00:00:00 to 23:59:59, and the last one stops at the present
					// moment.
					for (int i = 0; i <= totalCache; i++) {
						// calTime steps in whole 24-hour amounts from the original sync time, not
						// from its midnight; each value is then moved to its own day's start
						// below.
						long calTime = cachetime + i * 24L * 60 * 60 * 1000;
						if (i == totalCache) {
							cal.setTimeInMillis(calTime);
							cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
							starttime = cal.getTimeInMillis();
							endtime = (new Date()).getTime();
						} else {
							cal.setTimeInMillis(calTime);
							cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
							starttime = cal.getTimeInMillis();
							cal.setTimeInMillis(calTime);
							cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
							endtime = cal.getTimeInMillis();
						}
						if (starttime != 0 || endtime != 0) {
							Log.d(TAG, "parseSteps cache:" + calTime);
							LogUtil.logsync("parseSteps cache:" + calTime);
							livedata = parseSteps(starttime, endtime);
							deviceAddress = User.getBindMac(mContext);
							if (deviceAddress != null && !deviceAddress.isEmpty()) {
								FastFoxDevice mCurrentDevice = null;
								List<FastFoxDevice> fastfoxdevicelist = DataSupport.findAll(FastFoxDevice.class);
								for (int j = 0; j < fastfoxdevicelist.size(); j++) {
									FastFoxDevice fastfoxdeviceItem = fastfoxdevicelist.get(j);
									if (Utils.removemao(deviceAddress).equalsIgnoreCase(fastfoxdeviceItem.getMac())) {
										mCurrentDevice = fastfoxdeviceItem;
										break;
									}
								}
								if (mCurrentDevice != null) {
									LogUtil.logsync("FastFoxDevice getDeviceByMac  mCurrentDevice.deviceType:" + mCurrentDevice.getDeviceType());
									Log.d(TAG, "mCurrentDevice:" + mCurrentDevice + "  mCurrentDevice.deviceType:" + mCurrentDevice.getDeviceType());
									if (!mCurrentDevice.getDeviceType().equals("KS0")) {
										parseforsleepdata(calTime);// 解析睡眠数据
									}
								}
							}
							// Sleep for a day is parsed even when that day had no step result,
							// since parseforsleepdata queries its own night window; only non-null
							// step results are collected.
							if (livedata != null) {
								livedatalist.add(livedata);
							}
						}
					}
				}
				// Everything is saved before the upload because UploadParseData reads its rows
				// back from LitePal; the upload starts from the stored device sync time.
				if (livedatalist != null) {
					Log.d(TAG, "liveDataList size:" + livedatalist.size());
					LogUtil.logsync("liveDataList size:" + livedatalist.size());
					if (livedatalist.size() > 0) {
						saveLiveData(livedatalist);
						long uploaddata_time = User.getSyncDevicesDataTime(HomeNew2Activity.this.mContext);
						UploadParseData(uploaddata_time);
					}
				}
				// Posted even when nothing was parsed, so the pages reload after every SYNC_OK.
				handler.sendEmptyMessage(REFRESH_DATA);
				// Raw step records are uploaded in a separate request after the summaries; more
				// than 200 records use SubmitStepProcess for percentage progress and are kept in
				// mSubmitStepTask, smaller batches run without progress.
				ArrayList<Steps> steplist = StepFacade.getAllStepsListAlone(HomeNew2Activity.this);
				if (steplist != null && steplist.size() > 0) {
					Log.d(TAG, "parseCacheData praseDataThread steplist size:" + steplist.size());
					LogUtil.logsync("parseCacheData praseDataThread steplist size:" + steplist.size());
					SubmitStepDataCallback submitStepDataCallback = new SubmitStepDataCallback();
					SubmitStepProcess submitStepProcess = new SubmitStepProcess();
					String mUrlStepData = "http://sync.example/appsubmit.do?method=submitstep&devicemac="
							+ Utils.removemao(deviceAddress.toUpperCase());
					if (steplist.size() > 200) {
						mSubmitStepTask = new SubmitDataTask(HomeNew2Activity.this, steplist, mUrlStepData,
								submitStepDataCallback, submitStepProcess);
						mSubmitStepTask.execute();
					} else {
						SubmitDataTask submitStepTask = new SubmitDataTask(HomeNew2Activity.this, steplist, mUrlStepData,
								submitStepDataCallback, null);
						submitStepTask.execute();
					}
				}
			}
		});
		praseDataThread.start();
	}

	/**
	 * Runs on the main thread; progress and status actions update the text on today's page, while
	 * DOWNLOAD_OK, SYNC_OK, CLEAR_CURRENT_DEVICE and CHANGE_DEVICE lead to reloads or downloads
	 * through handler.
	 */
	private final BroadcastReceiver mSyncReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.fendaza.watchassistant.DOWNLOAD_OK_INTENT".equalsIgnoreCase(action)) {
				Log.d(TAG, "---mSyncReceiver DOWNLOAD_OK_INTENT---");
				handler.sendEmptyMessage(REFRESH_DATA);
			} else if ("com.fendaza.watchassistant.SYNC_PROGRESS".equals(action)) {
				Log.d(TAG, "---mSyncReceiver SYNC_PROGRESS---");
				// Percent is current * 100 / whole in integer maths; e.g. block 3 of 12 gives 25%.
				// The whole defaults to 1 when the extra is missing.
				short currentblock = intent.getShortExtra("PROGRESS_CURRENT", (short) 0);
				short wholeblock = intent.getShortExtra("PROGRESS_WHOLE", (short) 1);
				LogUtil.logsync("SYNC_PROGRESS currentblock:" + currentblock + " wholeblock:" + wholeblock);
				Log.d(TAG, "isToday:" + isToday);
				if (isToday) {
					if (flow != null && mDayPagerAdapter != null) {
						// Progress is always shown on the last page, which is today's; pages are
						// looked up by a view id equal to their page index.
						mCurrentView = (PullToRefreshListView) flow.findViewById(mDayPagerAdapter.getCount() - 1);
					}
					if (mCurrentView != null) {
						Log.d(TAG, "percent:" + currentblock * 100 / wholeblock + "%");
						mSyncText = (TextView) mCurrentView.findViewById(R.id.sync_text);
						mSyncText.setVisibility(View.VISIBLE);
						mSyncText.setText(getString(R.string.sync_devices_data) + "(" + (currentblock * 100 / wholeblock) + "%" + ")");
					}
				}
			} else if ("com.fendaza.watchassistant.SYNC_OK".equalsIgnoreCase(action)) {
				Log.d(TAG, "---mSyncReceiver SYNC_OK_INTENT---");
				LogUtil.logsync("SYNC_OK_INTENT intent");
				Contant.isSyncData = true;
				// The stored device sync time is read and parsing starts from it; SYNC_OK on the
				// handler then cancels the timeouts and hides the progress UI while parsing
				// continues on its thread.
				cacheTodayTime = User.getCacheTodayTime(HomeNew2Activity.this.mContext);
				long deviceCacheTime = User.getSyncDevicesDataTime(HomeNew2Activity.this.mContext);
				Log.d(TAG, "deviceCacheTime:" + deviceCacheTime);
				LogUtil.logsync("deviceCacheTime:" + deviceCacheTime);
				parseCacheData(deviceCacheTime);
				if (flow != null && mDayPagerAdapter != null) {
					mCurrentView = (PullToRefreshListView) flow.findViewById(mDayPagerAdapter.getCount() - 1);
				}
				handler.sendEmptyMessage(SYNC_OK);
			} else if ("com.fendaza.watchassistant.DISCONNECT_GATT".equals(action)) {
				// A disconnect cancels both timeouts and marks the sync finished at once; the
				// on-screen reset is posted 1.5 seconds later as DISSCONNECT_GATT.
				handler.removeMessages(BEGIN_SYNC_TIMER);
				handler.removeMessages(BEGIN_RESYNC_TIMER);
				handler.sendEmptyMessageDelayed(DISSCONNECT_GATT, 1500);
				sync_completed = true;
				Contant.isSyncData = true;
			} else if ("com.fendaza.watchassistant.SYNCING".equals(action)) {
				Log.d(TAG, "---mSyncReceiver SYNCING---");
				// Cancels both pending timeouts without touching the sync flags, so the sync stays
				// marked running until SYNC_OK or a disconnect.
				handler.removeMessages(BEGIN_SYNC_TIMER);
				handler.removeMessages(BEGIN_RESYNC_TIMER);
				LogUtil.logsync("SYNCING");
			} else if ("com.fendaza.watchassistant.SEND_DEVICES_ROM".equals(action)) {
				Log.d(TAG, "---mSyncReceiver SEND_DEVICES_ROM---");
				// Opens the firmware transfer dialog through SEND_DEVICES_ROM and cancels both
				// sync timeouts.
				handler.sendEmptyMessage(SEND_DEVICES_ROM);
				handler.removeMessages(BEGIN_SYNC_TIMER);
				handler.removeMessages(BEGIN_RESYNC_TIMER);
			} else if ("com.fendaza.watchassistant.SENDROM_PACKAGE".equals(action)) {
				// Each package broadcast moves the ROM progress bar: fsize becomes the maximum and
				// offset the position; with no dialog open the update is dropped.
				long fsize = intent.getLongExtra("fsize", 100);
				int offset = intent.getIntExtra("offset", 0);
				if (loadromprogress != null) {
					loadromprogress.setMax((int) fsize);
					loadromprogress.setProgress(offset);
				}
			} else if ("com.fendaza.watchassistant.CHANGE_DEVICE_INTENT".equals(action)) {
				Log.d(TAG, "---mSyncReceiver CHANGE_DEVICE_INTENT---");
				String mac = intent.getExtras().getString("mac");
				// Switching devices stores the new address, turns phone reminders off and
				// downloads that device's history through code 200002.
				mDeviceAddress = Utils.addmao(mac);
				Log.d(TAG, "mDeviceAddress:" + mDeviceAddress);
				LogUtil.logsync("=========== CHANGE_DEVICE_INTENT ==============");
				LogUtil.logsync("mDeviceAddress:" + mDeviceAddress);
				User.setPhoneRemindFlag(mContext, false);
				// 下载历史数据
				handler.sendEmptyMessage(200002);
			} else if ("com.fendaza.watchassistant.SEND_DEVICES_ROM_OK".equalsIgnoreCase(action)) {
				Log.d(TAG, "--- mSyncReceiver SEND_DEVICES_ROM_OK ---");
				handler.sendEmptyMessage(SEND_DEVICES_ROM_OK);
			} else if ("com.fendaza.watchassistant.STATE_CONNECTED".equals(action)) {
				if (mCurrentView != null) {
					mSyncText = (TextView) mCurrentView.findViewById(R.id.sync_text);
					mSyncText.setVisibility(View.VISIBLE);
					mSyncText.setText(getString(R.string.connect_devices_success));
				}
			} else if ("com.fendaza.watchassistant.CLEAR_CURRENT_DEVICE".equals(action)) {
				Log.d(TAG, " mSyncReceiver CLEAR_CURRENT_DEVICE ");
				// After the current device is cleared the address is re-read and the pages reload
				// through REFRESH_DATA.
				mDeviceAddress = User.getBindMac(mContext);
				handler.sendEmptyMessage(REFRESH_DATA);
			} else if ("com.fendaza.watchassistant.SURE_UPDATE_ROM".equals(action)) {
				Log.d(TAG, " mSyncReceiver SURE_UPDATE_ROM ");
				handler.sendEmptyMessage(HANDLER_SURE_UPDATE_ROM);
			}
		}
	};

	/**
	 * Both helpers act only on the CustomProgressDialog made by showProgressDialog and do nothing
	 * before it exists.
	 */
	private void changeProgressDialogText(String txt) {
		if (mDialog != null) {
			mDialog.setMessage(txt);
		}
	}

	private void dismissProgressDialog() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	/**
	 * Sums the full-day steps of DaySportsData rows whose daydate falls in a seven-day window and
	 * divides by 7 in integer maths, however many days have rows.
	 */
	private int calculateWeekAvg(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		int day = cal.get(Calendar.DAY_OF_WEEK);
		Log.d("week", "week:" + day);
		// DAY_OF_WEEK counts Sunday as 1, so subtracting day - 1 lands on this week's Sunday; e.g.
		// Wednesday the 10th (day 4) gives the 7th at 00:00 as the window end. A day-of-month
		// below 1 rolls back into the previous month.
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH) - day + 1, 0, 0, 0);
		long week_endtime = (cal.getTimeInMillis() / 1000) * 1000;
		// Six days earlier gives the start, the 1st at 00:00 in the example above; both ends are
		// cut to whole seconds because Calendar.set keeps the old milliseconds.
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH) - 6, 0, 0, 0);
		long week_startteim = (cal.getTimeInMillis() / 1000) * 1000;
		Log.d("week", "week_startteim:" + week_startteim + "  week_endtime:" + week_endtime);
		List<DaySportsData> weekdaysportsdatalist = DataSupport.where("daydate >= ? and daydate <= ?", String.valueOf(week_startteim),
				String.valueOf(week_endtime)).find(DaySportsData.class);
		if (weekdaysportsdatalist != null) {
			Log.d("week", "weekDaySportsData size:" + weekdaysportsdatalist.size());
			for (int i = 0; i < weekdaysportsdatalist.size(); i++) {
				DaySportsData daysportsdata = weekdaysportsdatalist.get(i);
				Log.d("week", "weekDaySportsData datetime:" + daysportsdata.getDaydate() + "  steps:" + daysportsdata.getFullday_steps());
			}
		}
		int weekAvg = 0;
		int totalsteps = 0;
		for (int i = 0; i < weekdaysportsdatalist.size(); i++) {
			DaySportsData daysportsdataItem = weekdaysportsdatalist.get(i);
			totalsteps += daysportsdataItem.getFullday_steps();
		}
		// Example: rows holding 6000, 8000 and 7000 steps give 21000 / 7 = 3000.
		weekAvg = totalsteps / 7;
		return weekAvg;
	}

	/**
	 * Writes one day's summary row from a LiveData: the row for the same calendar day is
	 * overwritten by id if it exists, otherwise a new one is inserted. The old_* starting values
	 * are zero, so the stored totals equal this LiveData's totals.
	 */
	private void saveDaySportsData(LiveData liveData) {
		boolean save_flag = false;
		Log.d(TAG, "=== saveDaySportsData ===");
		LogUtil.logsync("=== saveDaySportsData ===");
		SimpleDateFormat bartDateFormat2 = new SimpleDateFormat("yyyy-MM-dd");
		// The day key is the LiveData end time cut to whole seconds; e.g. 1,700,000,123,456 ms
		// becomes 1,700,000,123,000.
		long daydate = (liveData.getEndTime() / 1000) * 1000;
		Log.d(TAG, "daydate:" + bartDateFormat2.format(daydate));
		LogUtil.logsync("daydate:" + bartDateFormat2.format(daydate));
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		int weekStepsAvg = mWeekStepsAvg;
		// All summary rows are scanned, and the first one on the same day by Utils.isSameDay
		// supplies the id to update.
		List<DaySportsData> daysportsdatalist = DataSupport.findAll(DaySportsData.class);
		Log.d("litepal", "daysportsdatalist size:" + daysportsdatalist.size());
		cal.setTime(new Date());
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		String nowdate = bartDateFormat2.format(cal.getTimeInMillis());
		Log.d("litepal", "nowdate:" + nowdate);
		boolean found = false;
		long daydataid = -1;
		double old_walk_mileage = 0;
		double old_run_mileage = 0;
		int old_steps_total = 0;
		double old_gonglishu = 0;
		double old_day_carlorie = 0;
		int old_walk_steps = 0;
		int old_run_steps = 0;
		for (int j = 0; j < daysportsdatalist.size(); j++) {
			DaySportsData daysportsdataItem = daysportsdatalist.get(j);
			long dayDate_itme = daysportsdataItem.getDaydate();
			if (Utils.isSameDay(dayDate_itme, daydate)) {
				found = true;
				daydataid = daysportsdataItem.getId();
				break;
			}
		}
		// Distances arrive in metres and are stored in kilometres rounded half-up to two places;
		// e.g. a 3456 m walk becomes 3.456 and then 3.46.
		double walk_mileage = (float) liveData.getWalkDistance() / 1000;
		double run_mileage = (float) liveData.getRunDistance() / 1000;
		int total = liveData.getWalkSteps() + liveData.getRunSteps();
		double day_carlorie = liveData.getRunKiloCalorie() + liveData.getWalkKiloCalorie();
		// Total kilometres come from the unrounded walk plus run metres and are rounded on their
		// own, so they can differ by 0.01 from the sum of the rounded parts.
		double gonglishu = ((double) liveData.getWalkDistance() + liveData.getRunDistance()) / 1000;
		int walk_steps = liveData.getWalkSteps();
		int run_steps = liveData.getRunSteps();
		walk_mileage += old_walk_mileage;
		run_mileage += old_run_mileage;
		total += old_steps_total;
		gonglishu += old_gonglishu;
		day_carlorie += old_day_carlorie;
		walk_steps += old_walk_steps;
		run_steps += old_run_steps;
		Log.d(TAG, "saveDaySportsData total:" + total);
		LogUtil.logsync("saveDaySportsData total:" + total);
		BigDecimal walkMileageDecimal = new BigDecimal(walk_mileage);
		BigDecimal runMileageDecimal = new BigDecimal(run_mileage);
		BigDecimal gonglishuDecimal = new BigDecimal(gonglishu);
		double walk_mileageformat = walkMileageDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
		double run_mileageformat = runMileageDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
		double gongliformat = gonglishuDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
		DaySportsData daysportsdata = new DaySportsData();
		daysportsdata.setFfuser_id(User.getBindFFUserId(mContext));
		daysportsdata.setDevices_mac(User.getBindMac(mContext));
		daysportsdata.setDaydate_str(bartDateFormat.format(daydate));
		Calendar cal1 = Calendar.getInstance();
		cal1.setTimeInMillis(daydate);
		cal1.set(cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH), cal1.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		// summary_date is the same day's 00:00:00 in whole seconds, while daydate keeps the end
		// time; the queries in this class filter on daydate.
		daysportsdata.setSummary_date((cal1.getTimeInMillis() / 1000) * 1000);
		daysportsdata.setDaydate(daydate);
		Log.d(TAG, "saveDaySportsdata setDaydate:" + daydate);
		LogUtil.logsync("saveDaySportsdata setDaydate:" + daydate);
		daysportsdata.setFullday_mileage(gongliformat);
		daysportsdata.setFullday_steps(total);
		daysportsdata.setDay_consumption(day_carlorie);
		daysportsdata.setWalk_mileage(walk_mileageformat);
		daysportsdata.setWalk_time(liveData.getWalkSeconds());
		daysportsdata.setWalk_consumption(liveData.getWalkKiloCalorie());
		daysportsdata.setRun_mileage(run_mileageformat);
		daysportsdata.setRun_time(liveData.getRunSeconds());
		daysportsdata.setRun_consumption(liveData.getRunKiloCalorie());
		// LitePal skips default-valued fields when updating, so a zero average is written through
		// setToDefault to make the update set that column.
		if (weekStepsAvg == 0) {
			daysportsdata.setToDefault("weekStepsAvg");
		} else {
			daysportsdata.setWeekStepsAvg(weekStepsAvg);
		}
		daysportsdata.setWalkSteps(walk_steps);
		daysportsdata.setRunSteps(run_steps);
		Log.d(TAG, " weekStepsAvg:" + weekStepsAvg);
		LogUtil.logsync(" weekStepsAvg:" + weekStepsAvg);
		// The download marker moves to this day only when the row was stored: always after an
		// update, and after an insert only if save returned true.
		if (found) {
			Log.d("litepal", "found:" + found + " DaySportsData update id:" + daydataid);
			LogUtil.logsync("found:" + found + " DaySportsData update id :" + daydataid);
			int res = daysportsdata.update(daydataid);
			Log.d("litepal", "res:" + res);
			User.setDownloadDaySportsDataTime(mContext, daydate);
		} else {
			Log.d("litepal", "found:" + found + " DaySportsData save");
			LogUtil.logsync("found:" + found + " DaySportsData save");
			save_flag = daysportsdata.save();
			if (save_flag) {
				User.setDownloadDaySportsDataTime(mContext, daydate);
			}
		}
	}

	/**
	 * Stores each activity segment of a LiveData as a Detaildata row with derived calories,
	 * distance, speed and pace; a row with the same day and start time is updated in place, so
	 * parsing a day again does not duplicate segments.
	 */
	private void saveDetaildata(LiveData liveData) {
		Log.d(TAG, " === saveDetaildata === ");
		LogUtil.logsync(" === saveDetaildata === ");
		List<LiveDetailData> detaildatalist = liveData.getDetailData();
		Log.d("HomeNew2Activity", " detaildatalist size:" + detaildatalist.size());
		LogUtil.logsync(" detaildatalist size:" + detaildatalist.size());
		for (int i = 0; i < detaildatalist.size(); i++) {
			Detaildata detaildata = new Detaildata();
			LiveDetailData livedetaildata = detaildatalist.get(i);
			long duration = 0;
			// duration is just this segment's wholeTime in milliseconds; it is stored as an int.
			duration += detaildatalist.get(i).getWholeTime();
			long start = livedetaildata.getStartTime();
			long end = livedetaildata.getEndTime();
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(end);
			// The segment's day is 00:00:00 of its end time, so a segment crossing midnight
			// belongs to the later day.
			cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
			long daydate = cal.getTimeInMillis();
			Log.d(TAG, " detail daydate:" + daydate + "  end:" + end);
			LogUtil.logsync(" detail daydate:" + daydate + "  end:" + end);
			int detailSteps = livedetaildata.getSteps();
			int cc = 0;
			if (livedetaildata.getLiveType().equalsIgnoreCase("walk")) {
				// Calories use integer maths with the user's weight; e.g. 3000 walking steps at
				// weight 60 give 3000 * 60 * 30 / 61200 = 88 after truncation, running triples the
				// factor to 90, and other types get 0.
				cc = livedetaildata.getSteps() * User.getWeight(mContext) * 30 / 61200;
			} else if (livedetaildata.getLiveType().equalsIgnoreCase("run")) {
				cc = livedetaildata.getSteps() * User.getWeight(mContext) * 90 / 61200;
			}
			// Distance: steps * 65 * height / 17000 in integer metres, then / 1000 for km; e.g.
			// 3000 steps at height 170 give 1950 m, so 1.95.
			float gongli = ((float) (livedetaildata.getSteps() * 65 * User.getHeight(mContext) / 17000) / 1000);
			long time = livedetaildata.getWholeTime();
			float time_d = time;
			// Speed in km/h is km over the segment time in hours; e.g. 1.95 km over 1,200,000 ms
			// (20 minutes) gives 5.85.
			float speed = (gongli * 60 * 60 * 1000) / time_d;
			detaildata.setFfuser_id(User.getBindFFUserAdmin(mContext));
			detaildata.setDevices_mac(User.getBindMac(mContext));
			detaildata.setDaydate(daydate);
			detaildata.setStarttime(start);
			detaildata.setEndtime(end);
			detaildata.setSteptype(livedetaildata.getLiveType());
			detaildata.setDuringtime((int) duration);
			detaildata.setSteps(detailSteps);
			detaildata.setCalorie(cc);
			BigDecimal gongliDecimal = new BigDecimal(gongli);
			BigDecimal speedDecimal = new BigDecimal(speed);
			double gongli_mileageformat = gongliDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
			double speed_mileageformat = speedDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
			detaildata.setDistance(gongli_mileageformat);
			detaildata.setSpeed(speed_mileageformat);
			Log.d("litepal", " speed:" + speed_mileageformat + "  gongli:" + gongli_mileageformat);
			// Pace is milliseconds per km, cast to int before the integer division, so it is
			// stored as seconds per km; the same segment gives 1,200,000 / 1.95 = 615,384 ms,
			// stored as 615.
			double peisu = (double) (end - start) / gongli;
			detaildata.setPace((int) peisu / 1000);
			// Only rows from this day onward are fetched, and a match needs the exact same day
			// value and start time.
			List<Detaildata> daydetaildatalistsave = DataSupport.where("daydate >= ?", String.valueOf(daydate)).order("starttime desc")
					.find(Detaildata.class);
			int size = daydetaildatalistsave.size();
			Log.d("litepal", "daydetaildatalistsave size:" + size);
			LogUtil.logsync("daydetaildatalistsave size:" + size);
			if (size > 0) {
				boolean founddetaildata = false;
				long founddetaildataId = -1;
				for (int j = 0; j < size; j++) {
					Detaildata detaildataitem = daydetaildatalistsave.get(j);
					if (detaildataitem.getDaydate() == daydate && detaildataitem.getStarttime() == start) {
						founddetaildata = true;
						founddetaildataId = detaildataitem.getId();
						break;
					}
				}
				if (founddetaildata) {
					Log.d("litepal", "found detaildata,do not save");
					LogUtil.logsync("found detaildata,do not save");
					detaildata.update(founddetaildataId);
				} else {
					Log.d("litepal", "not found detaildata");
					Log.d("litepal", "detaildata save");
					LogUtil.logsync("detaildata save");
					detaildata.save();
				}
			} else {
				detaildata.save();
				Log.d("litepal", "have no data,just save");
			}
		}
	}

	/**
	 * Upserts one Hourdata row per hour bucket of a LiveData, keyed by day and hour index; nothing
	 * is stored when the LiveData has no time-data list.
	 */
	private void saveHourdata(LiveData liveData) {
		Log.d(TAG, "==== saveHourdata ====");
		List<LiveTimeData> liveTimeDataList = liveData.getTimeData();
		if (liveTimeDataList == null) {
			return;
		}
		int liveTimeDataListSize = liveTimeDataList.size();
		Log.d(TAG, "liveTimeDataList size:" + liveTimeDataListSize);
		long daydate = liveData.getEndTime();
		Calendar dayCal = Calendar.getInstance();
		dayCal.setTimeInMillis(daydate);
		dayCal.set(dayCal.get(Calendar.YEAR), dayCal.get(Calendar.MONTH), dayCal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		daydate = dayCal.getTimeInMillis();
		// Existing rows are read once before the loop, so matching only sees rows stored before
		// this call; the day key is 00:00:00 of the LiveData end time.
		List<Hourdata> hourdatasavelist = DataSupport.where("daydate >= ?", String.valueOf((daydate / 1000) * 1000)).order("hour asc").find(Hourdata.class);
		for (int k = 0; k < liveTimeDataListSize; k++) {
			LiveTimeData liveTimeData = liveTimeDataList.get(k);
			Hourdata hourdata = new Hourdata();
			hourdata.setFfuser_id(User.getBindFFUserAdmin(mContext));
			hourdata.setDevices_mac(User.getBindMac(mContext));
			hourdata.setDaydate(daydate);
			hourdata.setHour(liveTimeData.getTimeIndex());
			hourdata.setSteps(liveTimeData.getSteps());
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(daydate);
			cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
			daydate = cal.getTimeInMillis();
			if (hourdatasavelist != null) {
				Log.d(TAG, " hourdatasavelist size:" + hourdatasavelist.size());
				int hourDataSaveSize = hourdatasavelist.size();
				if (hourDataSaveSize > 0) {
					boolean foundhourdata = false;
					long hourdataid = 0;
					for (int m = 0; m < hourDataSaveSize; m++) {
						Hourdata hourdataitem = hourdatasavelist.get(m);
						// A bucket matches a stored row with the same hour index on the same
						// calendar day; that row is overwritten, otherwise a new row is inserted.
						if (hourdataitem.getHour() == liveTimeData.getTimeIndex() && Utils.isSameDay(hourdataitem.getDaydate(), daydate)) {
							foundhourdata = true;
							hourdataid = hourdataitem.getId();
							break;
						}
					}
					if (foundhourdata) {
						Log.d("litepal", "found hourdata,just update");
						hourdata.update(hourdataid);
					} else {
						Log.d("litepal", "not found hourdata,just save");
						hourdata.save();
					}
				} else {
					Log.d(TAG, " localnative have no hourdata,just save ");
					hourdata.save();
				}
			}
		}
	}

	/**
	 * Each day's LiveData is saved as summary, then segments, then hour buckets; null entries are
	 * skipped.
	 */
	private void saveLiveData(ArrayList<LiveData> liveDataList) {
		Log.d(TAG, " === saveLiveData ===");
		LogUtil.logsync(" === saveLiveData ===");
		for (int i = 0; i < liveDataList.size(); i++) {
			LiveData liveData = liveDataList.get(i);
			if (liveData != null) {
				saveDaySportsData(liveData);
				Log.d(TAG, " ==== saveDaySportsData end====");
				saveDetaildata(liveData);
				Log.d(TAG, " ==== saveDetaildata end====");
				saveHourdata(liveData);
				Log.d(TAG, " ==== saveHourdata end====");
			}
		}
	}

	/**
	 * Uploads rows newer than uploadtime: day summaries with a later daydate, the sleep row for
	 * uploadtime's own day, and segments starting at or after uploadtime. Each list goes through
	 * its own task, which starts only when the list has rows.
	 */
	public void UploadParseData(long uploadtime) {
		Log.d(TAG, " === UploadParseData === ");
		LogUtil.logsync(" === UploadParseData ===");
		long uploaddaysportsdatatime = uploadtime;
		Log.d(TAG, "uploaddaysportsdatatime:" + uploaddaysportsdatatime);
		LogUtil.logsync("uploaddaysportsdatatime:" + uploaddaysportsdatatime);
		List<DaySportsData> daysportsdatalist = DataSupport.where("daydate > ?", String.valueOf(uploaddaysportsdatatime)).order("daydate desc")
				.find(DaySportsData.class);
		List<Daysleepdata> daysleepdatalist;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(uploaddaysportsdatatime);
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		long daysleepdata_uploadtime = cal.getTimeInMillis();
		Log.d(TAG, " daysleepdata_uploadtime:" + daysleepdata_uploadtime);
		LogUtil.logsync(" daysleepdata_uploadtime:" + daysleepdata_uploadtime);
		// The sleep query matches only uploadtime's own day at 00:00:00 in whole seconds, so sleep
		// rows of other days are not part of this batch.
		daysleepdatalist = DataSupport.where("sleepDataDate == ?", String.valueOf((daysleepdata_uploadtime / 1000) * 1000)).order("sleepDataDate desc")
				.find(Daysleepdata.class);
		List<Detaildata> detaildatalist = DataSupport.where("starttime >= ?", String.valueOf((uploaddaysportsdatatime / 1000) * 1000)).order("daydate desc")
				.find(Detaildata.class);
		Log.d(TAG, "daysportsdatalist size:" + daysportsdatalist.size() + "  detaildatalist size:" + detaildatalist.size());
		LogUtil.logsync("daysportsdatalist size:" + daysportsdatalist.size() + "  detaildatalist size:" + detaildatalist.size());
		if (daysportsdatalist != null && daysportsdatalist.size() > 0) {
			Log.d(TAG, " === new SubmitDaySportsDataTask === ");
			LogUtil.logsync(" === new SubmitDaySportsDataTask === ");
			SubmitDaySportsDataTask task = new SubmitDaySportsDataTask(HomeNew2Activity.this, mSubmitDaySportsDataTaskCallback, daysportsdatalist,
					daysleepdatalist);
			task.execute();
		}
		if (detaildatalist != null && detaildatalist.size() > 0) {
			Log.d(TAG, " === new SubmitDetailDataTask === ");
			LogUtil.logsync(" === new SubmitDetailDataTask === ");
			SubmitDetailDataTask task = new SubmitDetailDataTask(mContext, mSubmitDetailDataTaskCallback, detaildatalist);
			task.execute();
		}
	}

	/**
	 * Downloads the bound device's data: raw steps for the window since the device's last sync
	 * time, then, when online, 90 days of day summaries and segment details, deleting the local
	 * summary, sleep and detail tables before those downloads.
	 */
	private void downloadhistorydata() {
		Log.d(TAG, " === downloadhistorydata === ");
		LogUtil.logsync(" === downloadhistorydata === ");
		mDeviceAddress = User.getBindMac(mContext);
		if (mDeviceAddress != null && !mDeviceAddress.isEmpty()) {
			String down_steps_url = "http://sync.example/app.do?method=downloadstep&devicemac="
					+ Utils.removemao(mDeviceAddress.toUpperCase());
			DownloadStepCallback callback = new DownloadStepCallback();
			Log.d(TAG, "new DownloadStepTask");
			LogUtil.logsync("new DownloadStepTask");
			if (mCurrentView != null) {
				mSyncText = (TextView) mCurrentView.findViewById(R.id.sync_text);
				mSyncText.setText(getString(R.string.sync_data_cloud) + "...");
			}
			FastFoxDevice mCurrentDevice = null;
			List<FastFoxDevice> fastfoxdevicelist = DataSupport.findAll(FastFoxDevice.class);
			for (int i = 0; i < fastfoxdevicelist.size(); i++) {
				FastFoxDevice fastfoxdeviceItem = fastfoxdevicelist.get(i);
				if (Utils.removemao(mDeviceAddress).equalsIgnoreCase(fastfoxdeviceItem.getMac())) {
					mCurrentDevice = fastfoxdeviceItem;
					break;
				}
			}
			// With no stored sync time the step window is the last seven days ending now;
			// otherwise it runs from 00:00 of the sync day up to the sync time itself.
			long now_time = 0;
			if (mCurrentDevice != null) {
				now_time = mCurrentDevice.getSyncTime();
				Log.d(TAG, "CurrentDevice getSyncTime:" + now_time);
			}
			long end_time = now_time;
			if (now_time == 0) {
				end_time = (new Date()).getTime();
				now_time = end_time - 7L * 24 * 60 * 60 * 1000;
			}
			long lastdownload_time = now_time;
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(lastdownload_time);
			calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
			long lastdownload_time1 = calendar.getTimeInMillis();
			// StepFacade.deleteAll runs before DownloadStepTask starts; the step task runs whether
			// or not the network check below passes.
			StepFacade.deleteAll(HomeNew2Activity.this);
			DownloadStepTask downloadsteptask = new DownloadStepTask(HomeNew2Activity.this, Utils.removemao(mDeviceAddress.toUpperCase()),
					down_steps_url, lastdownload_time1, end_time, 3000, callback);
			downloadsteptask.execute();
			// The summary window ends at yesterday 23:59:59 and starts 90 days before that; both
			// ends are sent one second later, landing on the next day's 00:00:00 give or take the
			// milliseconds the Calendar keeps from now, e.g. about today's midnight for the end.
			if (BLUtils.isNetworkConnected(this)) {
				Calendar cal = Calendar.getInstance();
				long now = (new Date()).getTime();
				cal.setTimeInMillis(now);
				cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH) - 1, 23, 59, 59);
				long download_histroydata_cachetime = cal.getTimeInMillis() - 90L * 24 * 60 * 60 * 1000;
				long starttime = download_histroydata_cachetime;
				long endtime = cal.getTimeInMillis();
				Log.d(TAG, " download_histroydata_cachetime " + download_histroydata_cachetime);
				LogUtil.logsync(" download_histroydata_cachetime " + download_histroydata_cachetime);
				Log.d(TAG, " now " + now);
				if (mCurrentView != null) {
					mSyncText = (TextView) mCurrentView.findViewById(R.id.sync_text);
					mSyncText.setText(getString(R.string.sync_data_cloud) + "...");
				}
				String downloadday_url = "http://sync.example/summary.do?method=downloaddaysummary&devicemac="
						+ Utils.removemao(mDeviceAddress.toUpperCase());
				Log.d(TAG, "new DownloadDaySummaryDataTask");
				LogUtil.logsync("new DownloadDaySummaryDataTask");
				// Local summary and sleep rows are cleared before the summary download, and detail
				// rows before the detail download; the pages refresh only after both callbacks
				// report.
				DataSupport.deleteAll(DaySportsData.class);
				DataSupport.deleteAll(Daysleepdata.class);
				DownloadDaySummaryDataTask task2 = new DownloadDaySummaryDataTask(this, User.getBindFFUserId(HomeNew2Activity.this.mContext),
						Utils.removemao(mDeviceAddress.toUpperCase()), downloadday_url, starttime + 1000, endtime + 1000, 3000,
						mDownloadDaySummaryDataTaskCallback);
				task2.execute();
				String url = "http://sync.example/summary.do?method=downloaddaysammarymoreres&devicemac="
						+ Utils.removemao(mDeviceAddress.toUpperCase());
				Log.d(TAG, "new DownloadDaySummaryMoreTask");
				LogUtil.logsync("new DownloadDaySummaryMoreTask");
				DataSupport.deleteAll(Detaildata.class);
				DownloadDaySummaryMoreTask task3 = new DownloadDaySummaryMoreTask(this, User.getBindFFUserId(HomeNew2Activity.this.mContext),
						Utils.removemao(mDeviceAddress.toUpperCase()), url, starttime + 1000, endtime + 1000, 3000,
						mDownloadDaySummaryMoreTaskCallback);
				task3.execute();
			} else {
				// Offline: no summary download is tried; the pull-to-refresh completes after a
				// second, the dialog opened by code 200002 is closed, the sync flags are reset and
				// an error toast is shown.
				handler.sendEmptyMessageDelayed(REFRESHCOMPLETE, 1000);
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				sync_completed = true;
				Contant.isSyncData = true;
				Toast.makeText(HomeNew2Activity.this, getString(R.string.sync_data_cloud_error), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Loads every DaySportsData newest first into the shared Contant.mDaysportsdatalist on a
	 * worker thread, then posts NEW_REFRESH so newrefresh rebuilds the pages on the main thread
	 * from that list.
	 */
	private void refreshData() {
		Log.d(TAG, "==== refreshData ====");
		new Thread(new Runnable() {

			@Override
			public void run() {
				Contant.mDaysportsdatalist = DataSupport.order("daydate desc").find(DaySportsData.class);
				if (Contant.mDaysportsdatalist.size() > 0) {
					Log.d(TAG, " daysportsdatalist size:" + Contant.mDaysportsdatalist.size());
				}
				cacheTodayTime = User.getCacheTodayTime(mContext);
				Log.d(TAG, " cacheTodayTime:" + cacheTodayTime);
				handler.sendEmptyMessageDelayed(NEW_REFRESH, 100);
			}
		}).start();
	}

	/**
	 * Makes the pager match Contant.mDaysportsdatalist, one page per row: with an unchanged page
	 * count and hidebottom false only the current page is rebound; otherwise the adapter is
	 * created or reset and the pager jumps to the last page. Always returns 0.
	 */
	private long newrefresh(long refreshStartTime, boolean hidebottom) {
		Log.d(TAG, " === newrefresh ===");
		LogUtil.logsync(" === newrefresh ===");
		cacheTodayTime = refreshStartTime;
		title = (TextView) findViewById(R.id.title);
		// With no list loaded yet, or an empty one, a single page is shown.
		int total = 1;
		if (Contant.mDaysportsdatalist != null) {
			total = Contant.mDaysportsdatalist.size();
		}
		Log.d(TAG, " totalday " + total);
		if (total == 0) {
			total = 1;
			Log.d(TAG, " totalday " + total);
		}
		if (mDayPagerAdapter != null && total == mDayPagerAdapter.getCount() && !hidebottom) {
			Log.d(TAG, "flow getCurrentItem:" + flow.getCurrentItem());
			mCurrentView = (PullToRefreshListView) flow.findViewById(flow.getCurrentItem());
			Log.d(TAG, "mCurrentView:" + mCurrentView);
			if (mCurrentView != null) {
				if (Contant.mDaysportsdatalist != null) {
					int position = (Integer) mCurrentView.getTag();
					// The list is newest first while the last page is today, so page p maps to
					// list index count - 1 - p and to cacheTodayTime minus that many days; e.g.
					// with 5 pages, page 2 is index 2, two days before cacheTodayTime.
					long calTime = cacheTodayTime - (mDayPagerAdapter.getCount() - 1 - position) * 24L * 60 * 60 * 1000;
					Log.d(TAG, "mDayPagerAdapter.getCount():" + mDayPagerAdapter.getCount() + "  position:" + position);
					Log.d(TAG, " refreshview calTime:" + calTime);
					LogUtil.logsync(" refreshview calTime:" + calTime);
					Log.d(TAG, "mCurrentView:" + mCurrentView);
					refreshview(mCurrentView, Contant.mDaysportsdatalist, mDayPagerAdapter.getCount() - 1 - position, calTime,
							flow.getCurrentItem() == mDayPagerAdapter.getCount() - 1 ? true : false);
				}
			}
		} else {
			if (mDayPagerAdapter == null) {
				// The adapter is created once with mOnTouchListener so pages forward touches to
				// the fling detector; later changes reuse it through setTotal.
				mDayPagerAdapter = new HomeListViewPagerAdapter(HomeNew2Activity.this, total, cacheTodayTime, Contant.mDaysportsdatalist, mOnTouchListener);
				LogUtil.logsync("HomeListViewPagerAdapter total");
				Log.d(TAG, " new HomeListViewPagerAdapter  mDayPagerAdapter == null");
				flow.setAdapter(mDayPagerAdapter);
			} else {
				Log.d(TAG, "HomeListViewPagerAdapter  notifyDataSetChanged mDayPagerAdapter != null");
				LogUtil.logsync("mDayPagerAdapter == null" + " total:" + total);
				Log.d(TAG, " total:" + total);
				mDayPagerAdapter.setTotal(total, Contant.mDaysportsdatalist, cacheTodayTime);
				mDayPagerAdapter.notifyDataSetChanged();
			}
			// Jumping to the last page after a rebuild is what keeps isToday true in onCreate and
			// after reloads.
			flow.setCurrentItem(total - 1);
		}
		return 0;
	}

	/**
	 * 
	 * @param view
	 *            当前页
	 * @param daysportsdatalist
	 *            daysportsdatalist
	 * @param position
	 *            在 daysportsdatalist 中的下标
	 * @param caltime
	 *            时间
	 */
	private void refreshview(PullToRefreshListView view, List<DaySportsData> daysportsdatalist, int position, long caltime, boolean currentday) {
		// Binds one page: sleep figures for the same index (hidden for KS0 devices), step,
		// weekly-average, distance and calorie figures from the row at position, and the segment
		// list for that row's day; position counts from the newest row.
		Log.d(TAG, " === refreshview === position:" + position + "  today:" + currentday + "  caltime:" + caltime);
		LogUtil.logsync(" === refreshview === ");
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(caltime);
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		LinearLayout sleepcontainer = ((LinearLayout) view.findViewById(R.id.sleep_container));
		View sleep_extand = view.findViewById(R.id.sleep_extend);
		Log.d(TAG, " mCurrentDevice:" + mDeviceAddress);
		// The bound address is re-read on each bind; with none a reconnect toast is shown and the
		// sleep section is left as it was.
		mDeviceAddress = User.getBindMac(mContext);
		if (mDeviceAddress != null && !mDeviceAddress.isEmpty()) {
			FastFoxDevice mCurrentDevice = null;
			List<FastFoxDevice> fastfoxdevicelist = DataSupport.findAll(FastFoxDevice.class);
			for (int i = 0; i < fastfoxdevicelist.size(); i++) {
				FastFoxDevice fastfoxdeviceItem = fastfoxdevicelist.get(i);
				if (Utils.removemao(mDeviceAddress).equalsIgnoreCase(fastfoxdeviceItem.getMac())) {
					mCurrentDevice = fastfoxdeviceItem;
					break;
				}
			}
			LogUtil.logsync("FastFoxDevice getDeviceByMac mCurrentDevice:" + mCurrentDevice + "  mDeviceAddress:" + mDeviceAddress);
			Log.d(TAG, "FastFoxDevice getDeviceByMac mCurrentDevice:" + mCurrentDevice + "  mDeviceAddress:" + mDeviceAddress);
			if (mCurrentDevice != null) {
				LogUtil.logsync("FastFoxDevice getDeviceByMac  mCurrentDevice.deviceType:" + mCurrentDevice.getDeviceType());
				Log.d(TAG, "mCurrentDevice:" + mCurrentDevice + "  mCurrentDevice.deviceType:" + mCurrentDevice.getDeviceType());
				if (mCurrentDevice.getDeviceType().equals("KS0")) {
					sleepcontainer.setVisibility(View.GONE);
					sleep_extand.setVisibility(View.GONE);
				} else {
					sleepcontainer.setVisibility(View.VISIBLE);
					sleep_extand.setVisibility(View.VISIBLE);
					// Sleep rows are read newest first and picked at the same position as the
					// summary row; a position outside the list, or no rows at all, shows 0.00
					// hours.
					List<Daysleepdata> daysleepdatalist = DataSupport.order("sleepDataDate desc").find(Daysleepdata.class);
					if (daysleepdatalist != null && daysleepdatalist.size() > 0) {
						int sleepdata_position = position;
						Log.d(TAG, " daysleepdatalist size:" + daysleepdatalist.size() + "  sleepdata_position:" + sleepdata_position);
						if (sleepdata_position > -1 && sleepdata_position < daysleepdatalist.size()) {
							Daysleepdata daysleepdata = daysleepdatalist.get(sleepdata_position);
							Log.d(TAG, " daysleepdata position:" + position + "   sleepdata datetime:" + daysleepdata.getSleepDataDate());
							DecimalFormat df = new DecimalFormat("0.00");
							String wholesleep = df.format(daysleepdata.getDaywholesleep());
							String deepsleep = df.format(daysleepdata.getDaydeepsleep());
							TextView totalview = ((TextView) view.findViewById(R.id.sleep_text));
							totalview.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/numberttf.ttf"));
							TextView deepsleepview = ((TextView) view.findViewById(R.id.deep_sleep));
							totalview.setText(wholesleep);
							deepsleepview.setText(getString(R.string.deepsleep) + deepsleep + getString(R.string.hour));
						} else {
							DecimalFormat df = new DecimalFormat("0.00");
							String wholesleep = df.format(0);
							String deepsleep = df.format(0);
							TextView totalview = ((TextView) view.findViewById(R.id.sleep_text));
							totalview.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/numberttf.ttf"));
							TextView deepsleepview = ((TextView) view.findViewById(R.id.deep_sleep));
							totalview.setText(wholesleep);
							deepsleepview.setText(getString(R.string.deepsleep) + deepsleep + getString(R.string.hour));
						}
					} else {
						DecimalFormat df = new DecimalFormat("0.00");
						String wholesleep = df.format(0);
						String deepsleep = df.format(0);
						TextView totalview = ((TextView) view.findViewById(R.id.sleep_text));
						totalview.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/numberttf.ttf"));
						TextView deepsleepview = ((TextView) view.findViewById(R.id.deep_sleep));
						totalview.setText(wholesleep);
						deepsleepview.setText(getString(R.string.deepsleep) + deepsleep + getString(R.string.hour));
					}
				}
			}
		} else {
			Toast.makeText(mContext, getString(R.string.devces_connect_again), Toast.LENGTH_SHORT).show();
		}
		int total = 0;
		int weekstepsavg = 0;
		double gonglishu = 0;
		double kiloria = 0;
		long datetime = 0;
		// With no rows every figure stays zero.
		if (daysportsdatalist != null && daysportsdatalist.size() > 0) {
			Log.d(TAG, "daysportsdatalist size:" + daysportsdatalist.size());
			DaySportsData todaySportsData = new DaySportsData();
			todaySportsData = daysportsdatalist.get(position);
			total = todaySportsData.getFullday_steps();
			this.mTotal = total;
			weekstepsavg = todaySportsData.getWeekStepsAvg();
			gonglishu = todaySportsData.getFullday_mileage();
			kiloria = todaySportsData.getDay_consumption();
			datetime = todaySportsData.getDaydate();
			Log.d(TAG, "todaySportsData daydate:" + todaySportsData.getDaydate() + " weekstepsavg:" + weekstepsavg + "  daydate str:" + todaySportsData.getDaydate_str());
		}
		Log.d(TAG, " datetime:" + datetime);
		cal.setTimeInMillis(datetime);
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		long daydate = cal.getTimeInMillis();
		Log.d(TAG, " daydate:" + daydate);
		// Segments are matched by exact day value and listed latest first.
		List<Detaildata> detailData = DataSupport.where("daydate == ?", String.valueOf(daydate)).order("starttime desc").find(Detaildata.class);
		Log.d(TAG, "detailData:" + detailData);
		if (detailData != null && detailData.size() > 0) {
			Log.d(TAG, "detailData size:" + detailData.size());
			// Once the list has an adapter it returns it wrapped in a HeaderViewListAdapter, so
			// the inner TestListItemAdapter is unwrapped and given the new rows; only the first
			// bind creates an adapter, with the currentday value it was built with.
			HeaderViewListAdapter ha = (HeaderViewListAdapter) view.getRefreshableView().getAdapter();
			if (ha != null) {
				TestListItemAdapter adapter = (TestListItemAdapter) ha.getWrappedAdapter();
				adapter.setDetailData(detailData);
				Log.d(TAG, " TestListItemAdapter notifyDataSetChanged ");
				adapter.notifyDataSetChanged();
			} else {
				Log.d(TAG, " new TestListItemAdapter ");
				TestListItemAdapter adapter = new TestListItemAdapter(mContext, detailData, currentday);
				view.setAdapter(adapter);
			}
		} else {
			HeaderViewListAdapter ha = (HeaderViewListAdapter) view.getRefreshableView().getAdapter();
			if (ha != null) {
				TestListItemAdapter adapter = (TestListItemAdapter) ha.getWrappedAdapter();
				adapter.setDetailData(null);
				Log.d(TAG, " TestListItemAdapter notifyDataSetChanged ");
				adapter.notifyDataSetChanged();
			} else {
				Log.d(TAG, " new TestListItemAdapter ");
				TestListItemAdapter adapter = new TestListItemAdapter(mContext, null, currentday);
				view.setAdapter(adapter);
			}
		}
		Log.d(TAG, "refreshview total:" + total);
		TextView stepsdata = ((TextView) view.findViewById(R.id.steps_data));
		stepsdata.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/numberttf.ttf"));
		if (total == 0) {
			stepsdata.setText("00000");
		} else {
			String totalfomat = stepdecimalFomat.format(total);
			stepsdata.setText(totalfomat);
		}
		TextView text = ((TextView) view.findViewById(R.id.average_run_text));
		text.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/numberttf.ttf"));
		text.setText(weekstepsavg + "");
		TextView textmile = ((TextView) view.findViewById(R.id.distance_text));
		TextView textca = ((TextView) view.findViewById(R.id.ca_text));
		textmile.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/numberttf.ttf"));
		textca.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/numberttf.ttf"));
		textmile.setText(gonglishu + "");
		textca.setText(kiloria + "");
		// 打开步数图表
		Button data_chart_button = (Button) view.findViewById(R.id.data_chart_button);
		// The listener captures this page's caltime, so the chart opens on the page's date, while
		// todaySteps comes from mTotal at click time.
		data_chart_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Relative relative = new Relative();
				relative.headImagUrl = User.getHeadImgUrl(mContext);
				relative.nickName = User.getBindNickname(mContext);
				relative.updateTime = User.getSyncTime(mContext);
				relative.todaySteps = mTotal;
				relative.userId = User.getBindFFUserId(mContext);
				Intent intent = new Intent();
				intent.putExtra("relative", relative);
				intent.putExtra("datatype", "me");
				intent.putExtra("caltime", caltime);
				intent.setClass(mContext, LineColumnDependencyActivity.class);
				mContext.startActivity(intent);
			}
		});
	}

	/**
	 * 初始化蓝牙服务
	 */
	private void initforbleservice() {
		// Builds the ServiceConnection for BluetoothLeService; the binding itself happens in
		// recreatebleservice.
		Log.d(TAG, "initforbleservice");
		LogUtil.logsync("initforbleservice");
		mServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName componentName, IBinder service) {
				mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
				Log.d(TAG, "onServiceConnected ");
				// The activity finishes when the service cannot initialise.
				if (!mBluetoothLeService.initialize()) {
					finish();
				}
				Log.d(TAG, "sport: mac " + mDeviceAddress);
				mDeviceAddress = User.getBindMac(mContext);
				// With a bound device the step record count is reset, a fresh 15-second timeout is
				// armed, the flags are set to syncing and a scan-based connect starts.
				if (mDeviceAddress != null && !mDeviceAddress.isEmpty()) {
					Global.setStepRecordCount(0);
					handler.removeMessages(BEGIN_SYNC_TIMER);
					handler.sendEmptyMessageDelayed(BEGIN_SYNC_TIMER, 15000);
					sync_completed = false;
					Contant.isSyncData = false;
					LogUtil.logsync("call connect with scan");
					mBluetoothLeService.connectWithScan(mDeviceAddress, mJustDoneScan);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName componentName) {
				Log.d(TAG, "before assign null");
				mBluetoothLeService = null;
				Log.d(TAG, "after assign null");
			}
		};
	}

	/**
	 * Resolves the address at creation: a mac extra in the launching Intent wins unless it is
	 * empty or starts with FFFF, otherwise the bound mac is used. A value without ':' goes through
	 * Utils.addmao, one containing ':' is kept; with no usable mac mDeviceAddress stays unchanged.
	 */
	private void initmaccreate() {
		String mac = "";
		String passmac = getIntent().getStringExtra("mac");
		if (passmac != null && !passmac.isEmpty() && !passmac.startsWith("FFFF")) {
			mac = passmac;
			mDeviceAddress = mac;
			mDeviceAddress = Utils.addmao(mDeviceAddress);
		} else {
			mac = User.getBindMac(this);
		}
		Log.d(TAG, "mac:" + mac);
		if (mac != null && !mac.isEmpty()) {
			if (!mac.contains(":")) {
				mDeviceAddress = Utils.addmao(mac);
			} else {
				mDeviceAddress = mac;
			}
			Log.d(TAG, "mac:" + mac + " mDeviceAddress " + mDeviceAddress);
		}
	}

	/**
	 * Same address handling as initmaccreate but from the bound mac only; called just before each
	 * manual sync starts.
	 */
	private void initmac() {
		String mac = User.getBindMac(this);
		Log.d(TAG, "initmac");
		LogUtil.logsync("initmac:" + mac);
		Log.d(TAG, "mac:" + mac);
		if (mac != null && !mac.isEmpty()) {
			if (!mac.contains(":")) {
				mDeviceAddress = Utils.addmao(mac);
			} else {
				mDeviceAddress = mac;
			}
			Log.d(TAG, "mac:" + mac + " mDeviceAddress " + mDeviceAddress);
		} else {
			Log.d(TAG, "mac isEmpty");
		}
	}

	/**
	 * Starts a connection through BluetoothLeService: when no service is held it binds, creating
	 * the ServiceConnection first if needed, and onServiceConnected connects; when one is held it
	 * connects at once with the scan flag false. Binding uses the application context, so
	 * closebleservice unbinds from that same context.
	 */
	private void recreatebleservice() {
		Log.d(TAG, " recreatebleservice mBluetoothLeService:" + mBluetoothLeService);
		LogUtil.logsync("==========recreatebleservice==============");
		LogUtil.logsync(" recreatebleservice mBluetoothLeService:" + mBluetoothLeService);
		if (mBluetoothLeService == null) {
			if (mServiceConnection != null) {
				Log.d(TAG, " recreatebleservice mServiceConnection:" + mServiceConnection);
				Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
				getApplicationContext().bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
			} else {
				Log.d(TAG, " recreatebleservice mServiceConnection:" + mServiceConnection);
				initforbleservice();
				Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
				getApplicationContext().bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
			}
		} else {
			Global.setStepRecordCount(0);
			mBluetoothLeService.connectWithScan(mDeviceAddress, false);
		}
	}

	private void closebleservice() {
		Log.d(TAG, " Homenew2Activity:  closebleservice");
		LogUtil.logsync(" Homenew2Activity:  closebleservice");
		// Unbinds only while a service reference is held; mBluetoothLeService itself is cleared in
		// onServiceDisconnected, not here.
		if (mBluetoothLeService != null) {
			Log.d(TAG, "before unbindService");
			getApplicationContext().unbindService(mServiceConnection);
			Log.d(TAG, "after unbindService");
		}
	}

	/**
	 * Summarises raw Steps records between starttime and endtime into a LiveData: walk, run and
	 * wheel totals, hourly buckets, activity segments, and distance and calorie estimates from the
	 * user's height and weight. Returns null when there are no records.
	 */
	private LiveData parseSteps(long starttime, long endtime) {
		Log.d(TAG, "=== parseSteps ===");
		LogUtil.logsync("=== parseSteps ===");
		// Hour buckets run up to hour 23, or up to the current hour when the window ends in the
		// future, as for today's partial day.
		int maxTimeIndex = 23;
		long startTime = starttime;
		long endTime = endtime;
		Date now = new Date();
		if (endTime > now.getTime()) {
			maxTimeIndex = now.getHours();
		}
		int totalDays = 1;

		Log.d(TAG, "Time span is " + timeSpan + ", startTime is " + startTime + ", endTime is " + endTime);
		LiveData liveData = new LiveData();
		ArrayList<Steps> stepList = StepFacade.getStepsList(HomeNew2Activity.this, User.getBindMac(this), startTime, endTime);
		if (stepList != null && stepList.size() > 0) {
			Log.d(TAG, "parseSteps stepList size:" + stepList.size());
			mStepPicList = StepFacade.getStepPictureList(HomeNew2Activity.this, User.getBindMac(this));
			Log.d(TAG, " parseSteps mStepPicList Size:" + mStepPicList.size());
			int totalWalkSteps = 0;
			int totalWalkSeconds = 0;
			int totalRunSteps = 0;
			int totalRunSeconds = 0;
			int totalTarget = totalDays * User.getStepTarget(this);
			int totalWheelSteps = 0;
			int totalWheelSeconds = 0;
			int currentSectionIndex = 0;
			LiveTimeData ltd = new LiveTimeData();
			boolean useHour = true;
			ltd.init(useHour ? "hour" : "min");
			liveData.setDataType("live");
			liveData.setStartTime(startTime);
			liveData.setEndTime(endTime);
			liveData.setTimeSpan(timeSpan);
			if (now.getTime() >= startTime && now.getTime() <= endTime) {
				liveData.setNow(true);
			} else {
				liveData.setNow(false);
			}
			// pre_step_* describe the last segment opened; -1 means none has started yet.
			int pre_step_types = -1;
			long pre_step_start_time = 0;
			long pre_step_end_time = 0;
			for (int i = 0; i < stepList.size(); i++) {
				Steps s = stepList.get(i);
				Log.d("steps", "type " + s.getStepType() + " steps " + s.getSteps() + "  time:" + bartDateFormat.format(new Date(s.getStartTime())));
				// 2、9 为睡眠数据
				if (s.getStepType() == 2 || s.getStepType() == 9)
					continue;
				// Types 2 and 9 were skipped above; 11 counts as run, 1 and 10 as walk, 12 as
				// wheel. A record of any other type adds to no total but still enters the hour
				// buckets and the segments, labelled walk.
				boolean run = false;
				if (s.getStepType() == 11) {
					run = true;
				} else if (s.getStepType() == 10) {
					run = false;
				}
				// Seconds are added only for records whose end is after their start.
				if (run) {
					totalRunSteps += s.getSteps();
					if (s.getEndTime() > s.getStartTime())
						totalRunSeconds += (s.getEndTime() - s.getStartTime()) / 1000;
				} else if ((s.getStepType() == 1) || (s.getStepType() == 10)) {
					totalWalkSteps += s.getSteps();
					if (s.getEndTime() > s.getStartTime())
						totalWalkSeconds += (s.getEndTime() - s.getStartTime()) / 1000;
				} else if (s.getStepType() == 12) {
					// Wheel records only add to the wheel totals and skip the hour buckets and
					// segments.
					totalWheelSteps += s.getSteps();
					totalWheelSeconds += (s.getEndTime() - s.getStartTime()) / 1000;
					continue;
				}
				Log.d("steps", "type " + s.getStepType() + " steps " + s.getSteps());
				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date(s.getEndTime()));
				int idx = cal.get(Calendar.HOUR_OF_DAY);
				// Buckets are keyed by the hour of a record's end and only move forward: a later
				// hour closes the current bucket and opens a new one, the same or an earlier hour
				// adds to the current one. E.g. records ending 07:10 (100), 07:40 (50) and 09:05
				// (300) give 7 = 150 and 9 = 300, after the initial empty bucket.
				if (idx > currentSectionIndex) {
					// 跳到下一段时间
					liveData.getTimeData().add(ltd);
					ltd = new LiveTimeData();
					ltd.setSteps(s.getSteps());
					ltd.setTimeIndex(idx);
					ltd.setTimeUint("hour");
				} else {
					ltd.setSteps(ltd.getSteps() + s.getSteps());
				}
				currentSectionIndex = idx;
				// Only records with steps form segments; zero-step records affect the hour buckets
				// alone.
				if (s.getSteps() > 0) {
					if (pre_step_types == -1) {
						LiveDetailData ldd = new LiveDetailData();
						ldd.setStartTime(s.getStartTime());
						ldd.setEndTime(s.getEndTime());
						ldd.setWholeTime(s.getEndTime() - s.getStartTime());
						ldd.setLiveType(run ? "run" : "walk");
						ldd.setSteps(s.getSteps());
						liveData.getDetailData().add(ldd);
						pre_step_types = s.getStepType();
						pre_step_start_time = s.getStartTime();
						pre_step_end_time = s.getEndTime();
					} else {
						Log.d("setting", " pre_step_types " + pre_step_types + " pre_step_start_time " + pre_step_start_time + "type  " + s.getStepType() + " end " + s.getEndTime());
						// A record joins the previous segment when it has the same type and starts
						// after that segment's end by less than two minutes; e.g. end 10:00:00 and
						// next start 10:01:30 leave a 90 s gap and merge. Types 1 and 10 both read
						// as walk but never merge with each other.
						if (pre_step_types == s.getStepType() && (s.getStartTime() > pre_step_end_time) && (s.getStartTime() - pre_step_end_time) < 2 * 60 * 1000) {
							// 需要合并
							List<LiveDetailData> detailData = liveData.getDetailData();
							LiveDetailData detail = detailData.get(detailData.size() - 1);
							detail.setEndTime(s.getEndTime());
							detail.setSteps(s.getSteps() + detail.getSteps());
							detail.setWholeTime(detail.getWholeTime() + (s.getEndTime() - s.getStartTime()));
							pre_step_end_time = s.getEndTime();
						} else {
							// Before a new segment opens, the previous one is dropped if it holds
							// fewer than 200 steps.
							if (liveData.getDetailData() != null && liveData.getDetailData().size() > 0) {
								LiveDetailData ldd = liveData.getDetailData().get(liveData.getDetailData().size() - 1);
								if (ldd.getSteps() < 200) {
									liveData.getDetailData().remove(liveData.getDetailData().size() - 1);
								}
							}
							LiveDetailData ldd = new LiveDetailData();
							ldd.setStartTime(s.getStartTime());
							ldd.setEndTime(s.getEndTime());
							ldd.setLiveType(run ? "run" : "walk");
							ldd.setSteps(s.getSteps());
							ldd.setWholeTime(s.getEndTime() - s.getStartTime());
							liveData.getDetailData().add(ldd);
							pre_step_types = s.getStepType();
							pre_step_start_time = s.getStartTime();
							pre_step_end_time = s.getEndTime();
						}
					}
				}
			}
			// The last segment gets the same under-200-step check after the loop.
			if (liveData.getDetailData() != null && liveData.getDetailData().size() > 0) {
				LiveDetailData ldd = liveData.getDetailData().get(liveData.getDetailData().size() - 1);
				if (ldd.getSteps() < 200) {
					liveData.getDetailData().remove(liveData.getDetailData().size() - 1);
				}
			}
			// The open bucket is added here, then fixTimeData receives maxTimeIndex.
			liveData.getTimeData().add(ltd);
			liveData.fixTimeData(maxTimeIndex);
			// Integer estimates in metres: 86 for run and 65 for walk, times steps times height,
			// over 17000; e.g. 10000 walking steps at height 170 give 6500 m.
			int totalRunDistance = 86 * totalRunSteps * User.getHeight(this) / 17000;
			int totalWalkDistance = 65 * totalWalkSteps * User.getHeight(this) / 17000;
			// Calories from weight times steps: run times 90 over 97200, walk times 30 over 61200;
			// e.g. weight 60 and 10000 walking steps give 294.
			int totalRunKiloCalorie = User.getWeight(this) * totalRunSteps * 90 / 97200;
			int totalWalkKiloCalorie = User.getWeight(this) * totalWalkSteps * 30 / 61200;
			liveData.setRunSteps(totalRunSteps);
			liveData.setRunDistance(totalRunDistance);
			liveData.setRunKiloCalorie(totalRunKiloCalorie);
			liveData.setWalkSteps(totalWalkSteps);
			liveData.setWalkDistance(totalWalkDistance);
			liveData.setWalkKiloCalorie(totalWalkKiloCalorie);
			liveData.setTotalTarget(totalTarget);
			liveData.setWalkSeconds(totalWalkSeconds);
			liveData.setRunSeconds(totalRunSeconds);
			liveData.setWheelSteps(totalWheelSteps);
			liveData.setWheelSeconds(totalWheelSeconds);
			return liveData;
		} else {
			return null;
		}

	}

	/**
	 * Finds the main sleep span of the night ending on caltime's day from raw Steps records and
	 * stores its whole and deep hours as that day's Daysleepdata row. It walks the records in
	 * order through the states asleep, possibly awake, continued sleep and confirmed getting up.
	 */
	private Daysleepdata parseforsleepdata(long caltime) {
		Log.d(TAG, "=== parseforsleepdata ===");
		LogUtil.logsync("=== parseforsleepdata ===");
		Log.d(TAG, "caltime:" + caltime);
		Daysleepdata daysleepdata = new Daysleepdata();
		int maxTimeIndex = 23;
		Calendar cal = Calendar.getInstance();
		Date now = new Date();
		cal.setTime(new Date(caltime));
		// The window runs from the previous day at SLEEP_START_HOUR to caltime's day at
		// SLEEP_END_HOUR; e.g. for the 5th, the 4th at 20:00 to the 5th at 11:00. The query widens
		// it by one second on each side.
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH) - 1, SLEEP_START_HOUR, 0, 0);
		long startTime = cal.getTimeInMillis();
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH) + 1, SLEEP_END_HOUR, 0, 0);
		long endTime = cal.getTimeInMillis();
		// maxTimeIndex is the current hour while the window has not ended, else 23.
		if (endTime > now.getTime()) {
			maxTimeIndex = now.getHours();
		}
		int totalDays = 1;
		List<Steps> stepList = StepFacade.getStepsList(this, User.getBindMac(this), startTime - 1000, endTime + 1000);
		mStepPicList = StepFacade.getStepPictureList(this, User.getBindMac(this));
		SleepData sleepData = new SleepData();
		int totalTarget = totalDays * User.getSleepTarget(this);
		boolean useHour = true;
		// 是否在睡眠中
		boolean sleepStarted = false;
		// 是否已确认醒来
		boolean sleepReallyEnd = false;
		// 醒来但是继续睡眠了
		boolean sleepContinue = false;
		// 醒来时标注个结束时间
		boolean sleepEnd = false;
		// 睡眠开始时间
		long sleepStartTime = 0;
		// 睡眠结束时间
		long sleepEndTime = 0;
		// 深度睡眠分钟数
		int deepSleepMinutes = 0;
		// 运动分钟数
		int walkMinutes = 0;
		// 移动数据条数
		int wakeupDataCnt = 0;
		// 深度睡眠数组，仅用于去重叠
		List<SleepDetailData> deepSleepArray = new ArrayList<SleepDetailData>();
		// 醒来后的临时数据，连续睡眠时使用
		List<SleepDetailData> tmpSleepArray = new ArrayList<SleepDetailData>();
		// The tmp values hold what happens after a possible wake, so they are added on if sleep
		// continues and dropped if it does not.
		int tmpDeepSleepMinutes = 0;
		int tmpWalkMinutes = 0;
		long tmpSleepEndTime = 0;
		int currentSectionIndex = 0;
		sleepData.setDataType("sleep");
		sleepData.setStartTime(startTime);
		sleepData.setEndTime(endTime);
		sleepData.setTimeSpan(timeSpan);
		sleepData.setTargetMinutes(totalTarget);
		if (now.getTime() >= startTime && now.getTime() <= endTime) {
			sleepData.setNow(true);
		} else {
			sleepData.setNow(false);
		}
		for (Steps s : stepList) {
			cal.setTime(new Date(s.getEndTime()));
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			// Records ending from 11:00 to 19:59 are ignored; one ending at 11:30 is skipped, one
			// ending at 10:59 is kept.
			if ((hour < SLEEP_START_HOUR) && (hour >= SLEEP_END_HOUR)) {
				// 排除11点到20点的数据
				continue;
			}
			// idx groups a night: day of month minus one, plus one from 20:00 on, so 22:00 on the
			// 4th and 03:00 on the 5th both give 4. It is then capped at maxTimeIndex.
			int idx = cal.get(Calendar.DAY_OF_MONTH) - 1;
			if (hour >= SLEEP_START_HOUR) {
				idx++;
			}
			if (idx > maxTimeIndex) {
				idx = maxTimeIndex;
			}
			// Not yet asleep: records are ignored while a wake period is active for the same
			// index, otherwise a record passing checkSleepStart opens a new span and resets every
			// counter.
			if (!sleepStarted) {
				if (sleepEnd && (idx == currentSectionIndex)) {
					// 排除已醒来时段中的数据
				} else if (checkSleepStart(s)) {
					// 分析开始时间
					sleepStarted = true;
					sleepReallyEnd = false;
					sleepContinue = false;
					sleepStartTime = s.getStartTime();
					sleepEndTime = s.getEndTime();
					deepSleepMinutes = 0;
					walkMinutes = 0;
					currentSectionIndex = idx;
					sleepEnd = false;
					wakeupDataCnt = 0;
					tmpSleepArray.clear();
					tmpDeepSleepMinutes = 0;
					tmpWalkMinutes = 0;
					tmpSleepEndTime = 0;
				}
			} else {
				// A record with a later idx closes the open span: its totals are written to
				// sleepData and all state is reset, without examining that record further.
				if (idx > currentSectionIndex) {
					// 分析结束时间，切换时段了
					if (useHour) {
						// 精确小时的情况
						sleepData.setStartTime(sleepStartTime);
						// Sleep minutes round up, (ms + 59,999) / 60,000; e.g. 27,000,500 ms gives
						// 451. After continued sleep the end time and totals include the tmp
						// values.
						if (sleepContinue) {
							sleepData.setEndTime(tmpSleepEndTime);
							sleepData.setDeepMinutes(deepSleepMinutes + tmpDeepSleepMinutes);
							sleepData.setWalkMinutes(walkMinutes + tmpWalkMinutes);
							sleepData.setSleepMinutes((int) (((tmpSleepEndTime - sleepStartTime) + 60 * 1000 - 1) / (60 * 1000)));
							sleepData.getDetailData().addAll(tmpSleepArray);
						} else {
							sleepData.setEndTime(sleepEndTime);
							sleepData.setDeepMinutes(deepSleepMinutes);
							sleepData.setWalkMinutes(walkMinutes);
							sleepData.setSleepMinutes((int) (((sleepEndTime - sleepStartTime) + 60 * 1000 - 1) / (60 * 1000)));
						}
					} else {
						SleepTimeData std = new SleepTimeData();
						std.setTimeIndex(currentSectionIndex);
						if (sleepContinue) {
							std.setSleepMinutes((int) (((tmpSleepEndTime - sleepStartTime) + 60 * 1000 - 1) / (60 * 1000)) - walkMinutes - tmpWalkMinutes);
							std.setDeepSleepMinutes(deepSleepMinutes + tmpDeepSleepMinutes);
						} else {
							std.setSleepMinutes((int) (((sleepEndTime - sleepStartTime) + 60 * 1000 - 1) / (60 * 1000)) - walkMinutes);
							std.setDeepSleepMinutes(deepSleepMinutes);
						}
						sleepData.getTimeData().add(std);
						sleepData.setSleepMinutes(sleepData.getSleepMinutes() + std.getSleepMinutes());
						sleepData.setDeepMinutes(sleepData.getDeepMinutes() + std.getDeepSleepMinutes());
						sleepData.setWalkMinutes(sleepData.getWalkMinutes() + walkMinutes);
					}
					sleepStarted = false;
					sleepReallyEnd = false;
					sleepContinue = false;
					sleepStartTime = 0;
					sleepEndTime = 0;
					deepSleepMinutes = 0;
					walkMinutes = 0;
					sleepEnd = false;
					wakeupDataCnt = 0;
					tmpSleepArray.clear();
					tmpDeepSleepMinutes = 0;
					tmpWalkMinutes = 0;
					tmpSleepEndTime = 0;
				} else {
					// 时间没切换的，检查是否继续睡眠
					if (sleepEnd && !sleepReallyEnd && !sleepContinue && checkSleepStart(s)) {
						// A sleep-start record after a possible wake turns it into continued
						// sleep; from then on the end time follows tmpSleepEndTime.
						sleepContinue = true;
						sleepEnd = false;
					}
					// 查一下，是否要作为结束
					if ((((s.getStepType() != 2) && (s.getStepType() != 9)) && (s.getEndTime() - s.getStartTime() > (40 * 1000)))
							|| (((s.getStepType() == 2) || (s.getStepType() == 9)) && (s.getEndTime() - s.getStartTime() > (10 * 60 * 1000))
									&& (s.getSteps()) * (60 * 1000) / (s.getEndTime() - s.getStartTime()) > 2) || (wakeupDataCnt >= 5)) {
						// 检测到睡眠结束数据
						if (((hour <= SLEEP_END_HOUR + 12) && (hour >= SLEEP_START_HOUR)) || hour < 1) {
							// 晚上8点到凌晨1点之间检测到结束，视为直接放弃之前的所有记录
							sleepStarted = false;
							// Reached on a wake signal: a non-sleep record over 40 s, a sleep
							// record over 10 minutes with more than 2 movements a minute, or 5
							// wake indications in a row. Between 20:00 and 00:59 (SLEEP_END_HOUR +
							// 12 is 23) the whole span is thrown away.
							sleepReallyEnd = false;
							sleepContinue = false;
							sleepStartTime = 0;
							sleepEndTime = 0;
							deepSleepMinutes = 0;
							walkMinutes = 0;
							sleepEnd = false;
							wakeupDataCnt = 0;
							tmpSleepArray.clear();
							tmpDeepSleepMinutes = 0;
							tmpWalkMinutes = 0;
							tmpSleepEndTime = 0;
						} else if (((hour >= 8) && hour <= 11)
								|| (((s.getStepType() != 2) && (s.getStepType() != 9)) && (s.getSteps() > 200) && (hour > 4))) {
							// 8点到11点之间，或4点后超过200步的走动，视为起床
							if (sleepContinue) {
								// 连续睡眠的情况，这里记录
								tmpSleepEndTime = s.getStartTime();
							} else {
								if (!sleepEnd) {
									// 没有上次结束时间的情况，应该当作睡眠结束时间
									sleepEndTime = s.getStartTime();
								}
							}
							// Getting up: a wake in hours 8 to 11 (hour 11 was already filtered
							// above, so in practice 08:00 to 10:59), or a non-sleep record over
							// 200 steps from 05:00 on. The end is this record's start unless an
							// earlier possible-wake end was kept, and the totals are written.
							if (useHour) {
								// 精确小时的情况
								sleepData.setStartTime(sleepStartTime);
								if (sleepContinue) {
									sleepData.setEndTime(tmpSleepEndTime);
									sleepData.setDeepMinutes(deepSleepMinutes + tmpDeepSleepMinutes);
									sleepData.setWalkMinutes(walkMinutes + tmpWalkMinutes);
									sleepData.setSleepMinutes((int) (((tmpSleepEndTime - sleepStartTime) + 60 * 1000 - 1) / (60 * 1000)));
									sleepData.getDetailData().addAll(tmpSleepArray);
								} else {
									sleepData.setEndTime(sleepEndTime);
									sleepData.setDeepMinutes(deepSleepMinutes);
									sleepData.setWalkMinutes(walkMinutes);
									sleepData.setSleepMinutes((int) (((sleepEndTime - sleepStartTime) + 60 * 1000 - 1) / (60 * 1000)));
								}
							} else {
								SleepTimeData std = new SleepTimeData();
								std.setTimeIndex(currentSectionIndex);
								if (sleepContinue) {
									std.setSleepMinutes((int) (((tmpSleepEndTime - sleepStartTime) + 60 * 1000 - 1) / (60 * 1000)) - walkMinutes - tmpWalkMinutes);
									std.setDeepSleepMinutes(deepSleepMinutes + tmpDeepSleepMinutes);
								} else {
									std.setSleepMinutes((int) (((sleepEndTime - sleepStartTime) + 60 * 1000 - 1) / (60 * 1000)) - walkMinutes);
									std.setDeepSleepMinutes(deepSleepMinutes);
								}
								sleepData.getTimeData().add(std);
								sleepData.setSleepMinutes(sleepData.getSleepMinutes() + std.getSleepMinutes());
								sleepData.setDeepMinutes(sleepData.getDeepMinutes() + std.getDeepSleepMinutes());
								sleepData.setWalkMinutes(sleepData.getWalkMinutes() + walkMinutes);
							}
							sleepStarted = false;
							// sleepReallyEnd and sleepEnd stay true and currentSectionIndex is
							// kept, so the remaining records of this night are ignored.
							sleepReallyEnd = true;
							sleepContinue = false;
							sleepStartTime = 0;
							sleepEndTime = 0;
							deepSleepMinutes = 0;
							walkMinutes = 0;
							sleepEnd = true;
							wakeupDataCnt = 0;
							tmpSleepArray.clear();
							tmpDeepSleepMinutes = 0;
							tmpWalkMinutes = 0;
							tmpSleepEndTime = 0;
						} else {
							// 走动需特殊处理，先当作没有睡眠
							if (!sleepEnd) {
								// 第一次走动，需要记录上次可能是个结束时间
								sleepEndTime = s.getStartTime();
								// Any other wake is only a possible end: the first one keeps its
								// start as the end for both the plain and continued cases, the
								// walk goes into the cleared tmp list, and sleep may still resume.
								tmpSleepEndTime = sleepEndTime;
							}
							tmpSleepArray.clear();
							tmpDeepSleepMinutes = 0;
							tmpWalkMinutes = 0;
							if ((s.getStepType() != 2) && (s.getStepType() != 9)) {
								SleepDetailData sdd = new SleepDetailData();
								sdd.setStartTime(s.getStartTime());
								sdd.setEndTime(s.getEndTime());
								sdd.setSleepType("walk");
								tmpSleepArray.add(sdd);
								tmpWalkMinutes += (int) (((s.getEndTime() - s.getStartTime()) + 60 * 1000 - 1) / (60 * 1000));
							}
							sleepReallyEnd = false;
							sleepContinue = false;
							sleepEnd = true;
							wakeupDataCnt = 0;
						}
						continue;
					}
					// After a confirmed getting-up, the rest of the same night is skipped.
					if (sleepEnd && sleepReallyEnd && currentSectionIndex == idx) {
						// 排除已醒来时段中的数据
						continue;
					}
					// 监测是否醒着
					if (!(((s.getStepType() == 2) || (s.getStepType() == 9)))) {
						// 走路一律算醒着
						wakeupDataCnt++;
						// Any non-sleep record counts as awake and is logged as a walk detail,
						// into the tmp list after a possible wake, otherwise into the span.
						SleepDetailData sdd = new SleepDetailData();
						sdd.setStartTime(s.getStartTime());
						sdd.setEndTime(s.getEndTime());
						sdd.setSleepType("walk");
						if (sleepEnd) {
							tmpSleepArray.add(sdd);
							tmpWalkMinutes += (int) (((s.getEndTime() - s.getStartTime()) + 60 * 1000 - 1) / (60 * 1000));
						} else {
							sleepData.getDetailData().add(sdd);
							walkMinutes += (int) (((s.getEndTime() - s.getStartTime()) + 60 * 1000 - 1) / (60 * 1000));
						}
					} else {
						if (((s.getEndTime() - s.getStartTime()) > (5 * 1000))
								&& (((s.getSteps()) * (60 * 1000) / (s.getEndTime() - s.getStartTime())) > 1)) {
							// 5秒以上且每分钟一次以上的移动，记录为醒着
							wakeupDataCnt++;
						} else {
							// 否则直接当作正常睡眠数据
							if ((s.getSteps()) == 0) {
								// A sleep record also counts as awake when it lasts over 5 s with
								// more than one movement a minute, or when it has no steps at all.
								wakeupDataCnt++;
							} else if (((s.getEndTime() - s.getStartTime()) > (20 * 60 * 1000))
									&& (((s.getSteps()) * (25 * (60 * 1000)) / (s.getEndTime() - s.getStartTime())) <= 2)) {
								// 深度睡眠，20分钟+，且<=2次可判断为深度
								wakeupDataCnt = 0;
								// Deep sleep: over 20 minutes with at most 2 movements per 25
								// minutes; e.g. 30 minutes with 2 steps gives 2 * 1,500,000 /
								// 1,800,000 = 1. Its minutes exclude overlap with earlier deep
								// records and the wake count resets.
								SleepDetailData sdd = new SleepDetailData();
								sdd.setStartTime(s.getStartTime());
								sdd.setEndTime(s.getEndTime());
								sdd.setSleepType("deep");
								if (sleepEnd) {
									tmpSleepArray.add(sdd);
									tmpDeepSleepMinutes += getDeepSleepMinutes(deepSleepArray, sdd);
								} else {
									sleepData.getDetailData().add(sdd);
									deepSleepMinutes += getDeepSleepMinutes(deepSleepArray, sdd);
								}
								deepSleepArray.add(sdd);
							} else {
								// Other light-sleep records only reset the wake count.
								wakeupDataCnt = 0;
							}
						}
					}
					// 表示没结束，可视为继续睡眠，设置结束时间
					if (!sleepEnd && !sleepContinue) {
						// The last record's end becomes the span's end, or the tmp end after a
						// possible wake or during continued sleep.
						sleepEndTime = s.getEndTime();
					} else {
						tmpSleepEndTime = s.getEndTime();
					}
				}
			}
		}
		// A span still open after the last record is written as it stands, so tonight's sleep
		// shows before any getting-up is seen.
		if (sleepStarted) {
			// 小时的情况还是要做记录的
			if (useHour) {
				// 精确小时的情况
				if (sleepContinue) {
					sleepData.setStartTime(sleepStartTime);
					sleepData.setEndTime(tmpSleepEndTime);
					sleepData.setDeepMinutes(deepSleepMinutes + tmpDeepSleepMinutes);
					sleepData.setWalkMinutes(walkMinutes + tmpWalkMinutes);
					sleepData.setSleepMinutes((int) (((tmpSleepEndTime - sleepStartTime) + 60 * 1000 - 1) / (60 * 1000)));
					sleepData.getDetailData().addAll(tmpSleepArray);
				} else {
					sleepData.setStartTime(sleepStartTime);
					sleepData.setEndTime(sleepEndTime);
					sleepData.setDeepMinutes(deepSleepMinutes);
					sleepData.setWalkMinutes(walkMinutes);
					sleepData.setSleepMinutes((int) (((sleepEndTime - sleepStartTime) + 60 * 1000 - 1) / (60 * 1000)));
				}
			} else {
				SleepTimeData std = new SleepTimeData();
				std.setTimeIndex(currentSectionIndex);
				if (sleepContinue) {
					std.setSleepMinutes((int) (((tmpSleepEndTime - sleepStartTime) + 60 * 1000 - 1) / (60 * 1000)) - walkMinutes - tmpWalkMinutes);
					std.setDeepSleepMinutes(deepSleepMinutes + tmpDeepSleepMinutes);
				} else {
					std.setSleepMinutes((int) (((sleepEndTime - sleepStartTime) + 60 * 1000 - 1) / (60 * 1000)) - walkMinutes);
					std.setDeepSleepMinutes(deepSleepMinutes);
				}
				sleepData.getTimeData().add(std);
				sleepData.setSleepMinutes(sleepData.getSleepMinutes() + std.getSleepMinutes());
				sleepData.setDeepMinutes(sleepData.getDeepMinutes() + std.getDeepSleepMinutes());
				sleepData.setWalkMinutes(sleepData.getWalkMinutes() + walkMinutes);
			}
		}

		if (!useHour) {
			sleepData.fixTimeData(maxTimeIndex);
		}

		cal.setTime(new Date(caltime));
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		long sleepdatadate = cal.getTimeInMillis();
		daysleepdata.setSleepDataDate(sleepdatadate);
		List<Daysleepdata> daysleepdatalist = DataSupport.findAll(Daysleepdata.class);
		boolean sleepdatafound = false;
		// Whole sleep in hours excludes walk minutes, and both figures are rounded half-up to two
		// places; e.g. 451 minutes with 31 walking gives 420 / 60 = 7.00.
		double wholesleep = (double) (sleepData.getSleepMinutes() - sleepData.getWalkMinutes()) / 60;
		int sleepdataId = -1;
		if (daysleepdatalist != null) {
			for (int i = 0; i < daysleepdatalist.size(); i++) {
				Daysleepdata daysleepdataItem = daysleepdatalist.get(i);
				// The row for the same calendar day is updated by id, otherwise a new row is
				// inserted, so parsing a night again updates rather than adds.
				if (Utils.isSameDay(sleepdatadate, daysleepdataItem.getSleepDataDate())) {
					sleepdatafound = true;
					sleepdataId = daysleepdataItem.getId();
					break;
				}
			}
		}
		double deepsleep = (double) sleepData.getDeepMinutes() / 60;
		BigDecimal deepsleepDecimal = new BigDecimal(deepsleep);
		BigDecimal wholesleepDecimal = new BigDecimal(wholesleep);
		double deepsleep_mileageformat = deepsleepDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
		double wholesleep_mileageformat = wholesleepDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
		daysleepdata.setDaydeepsleep(deepsleep_mileageformat);
		daysleepdata.setDaywholesleep(wholesleep_mileageformat);
		daysleepdata.setSleepStartTime(sleepData.getStartTime());
		daysleepdata.setSleepEndTime(sleepData.getEndTime());
		if (sleepdatafound) {
			Log.d(TAG, " found sleep data, to update ");
			daysleepdata.update(sleepdataId);
		} else {
			Log.d(TAG, " not found sleep data, to save ");
			daysleepdata.save();
		}
		return daysleepdata;
	}

	/**
	 * A sleep-type record (2 or 9) opens a span when it lasts from 10 minutes to under 2 hours,
	 * has at least one movement and fewer than 5 movements per 10 minutes; e.g. 30 minutes with 12
	 * steps gives 12 * 600,000 / 1,800,000 = 4 and passes, 15 steps gives 5 and fails.
	 */
	private boolean checkSleepStart(Steps s) {
		return (s.getStepType() == 2 || s.getStepType() == 9) && (s.getEndTime() - s.getStartTime() >= 10 * 60 * 1000) && s.getSteps() != 0
				&& (s.getSteps()) * 10L * 60 * 1000 / (s.getEndTime() - s.getStartTime()) < 5 && ((s.getEndTime() - s.getStartTime()) / (60 * 60 * 1000)) < 2;
	}

	/**
	 * Returns the minutes of sdd not already covered by earlier deep records, using the first
	 * earlier record that overlaps it in one of four ways; with no overlap the full length counts.
	 * E.g. an earlier 01:00-01:40 and a new 01:30-02:00 leave 20 minutes.
	 */
	private int getDeepSleepMinutes(List<SleepDetailData> dsa, SleepDetailData sdd) {
		long ts;
		if (dsa == null || dsa.size() == 0) {
			ts = sdd.getEndTime() - sdd.getStartTime();
		} else {
			boolean found = false;
			ts = 0;
			for (SleepDetailData i : dsa) {
				if (i.getStartTime() <= sdd.getStartTime() && i.getEndTime() >= sdd.getEndTime()) {
					// 完全被前面的覆盖住，不计时间
					ts = 0;
					found = true;
					break;
				} else if (i.getStartTime() >= sdd.getStartTime() && i.getEndTime() <= sdd.getEndTime()) {
					// 把前面的覆盖掉了一部分，能用的时间是两段
					ts = (i.getStartTime() - sdd.getStartTime()) + (sdd.getEndTime() - i.getEndTime());
					found = true;
					break;
				} else if (i.getStartTime() <= sdd.getStartTime() && i.getEndTime() >= sdd.getStartTime() && i.getEndTime() <= sdd.getEndTime()) {
					// 前面的段落和本次数据的开始时间重叠了
					ts = sdd.getEndTime() - i.getEndTime();
					found = true;
					break;
				} else if (i.getStartTime() >= sdd.getStartTime() && i.getStartTime() <= sdd.getEndTime() && i.getEndTime() >= sdd.getEndTime()) {
					// 前面的段落和本次数据的结束时间重叠了
					ts = i.getStartTime() - sdd.getStartTime();
					found = true;
					break;
				}
			}
			if (!found) {
				ts = sdd.getEndTime() - sdd.getStartTime();
			}
		}
		// Negative results become 0, the rest is cut to whole minutes.
		return ts < 0 ? 0 : (int) (ts / (60 * 1000));
	}

	/**
	 * Main-thread dispatcher for UI and sync state; threads, receivers and callbacks post codes
	 * here, and the timer codes are removed again to cancel pending timeouts.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Code 0 carries a JSON response in msg.obj and shows its nickname when present.
				case 0:
					JSONObject response = (JSONObject) msg.obj;
					Log.d(TAG, "tencent qqlogin response:" + response);
					if (response.has("nickname")) {
						try {
							String nickname = response.getString("nickname");
							Toast.makeText(HomeNew2Activity.this, "nickname:" + nickname, Toast.LENGTH_SHORT).show();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
				// The 15-second timeout: today's page shows the connect-error text, and if a sync
				// is still marked running its progress bar is stopped and the flags reset.
				case BEGIN_SYNC_TIMER:
					Log.d(TAG, "BEGIN_SYNC_TIMER, sync_completed:" + sync_completed);
					if (flow != null && mDayPagerAdapter != null) {
						mCurrentView = (PullToRefreshListView) flow.findViewById(mDayPagerAdapter.getCount() - 1);
					}
					if (mCurrentView != null) {
						mSyncText = (TextView) mCurrentView.findViewById(R.id.sync_text);
						mSyncText.setVisibility(View.VISIBLE);
						mSyncText.setText(getString(R.string.connect_devices_error));
					}
					if (!sync_completed) {
						if (mCurrentView != null) {
							Log.d(TAG, "onRefreshComplete:2");
							if (isToday) {
								mPocketBar = (SmoothProgressBar) mCurrentView.findViewById(R.id.pocket);
								mPocketBar.progressiveStop();
								mPocketBar.setVisibility(View.GONE);
								mSyncText.setVisibility(View.GONE);
							}
						}
						sync_completed = true;
						Contant.isSyncData = true;
					}
					break;
				// Sync finished: both timeouts are cancelled, dialogs closed and today's progress
				// UI hidden; parsing continues on its own thread.
				case SYNC_OK:
					Log.d(TAG, "BEGIN_SYNC_TIMER removed in handler");
					handler.removeMessages(BEGIN_SYNC_TIMER);
					handler.removeMessages(BEGIN_RESYNC_TIMER);
					sync_completed = true;
					Contant.isSyncData = true;
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
					if (shapeLoadingDialog != null) {
						shapeLoadingDialog.dismiss();
						shapeLoadingDialog = null;
					}
					if (mCurrentView != null && isToday) {
						mSyncText = (TextView) mCurrentView.findViewById(R.id.sync_text);
						mSyncText.setVisibility(View.GONE);
						mPocketBar = (SmoothProgressBar) mCurrentView.findViewById(R.id.pocket);
						mPocketBar.progressiveStop();
						mPocketBar.setVisibility(View.GONE);
					}
					break;
				// Polls every 100 ms until the pager has built the current page and it is on
				// screen, then reloads the data and, on today's page with Bluetooth on and a bound
				// device, shows the connecting progress.
				case GET_CURRENT_VIEW:
					Log.d(TAG, "GET_CURRENT_VIEW");
					int index = flow.getCurrentItem();
					mCurrentView = (PullToRefreshListView) flow.findViewById(index);
					Log.d(TAG, "mCurrentView " + mCurrentView + " index " + index);
					if (mCurrentView != null && mCurrentView.isShown()) {
						Log.d(TAG, "mCurrentView  newrefresh");
						handler.sendEmptyMessage(REFRESH_DATA);
						if (isToday) {
							if (mBluetoothAdapter.isEnabled()) {
								if (User.getBindMac(mContext) != "" && !User.getBindMac(mContext).isEmpty()) {
									mPocketBar = (SmoothProgressBar) mCurrentView.findViewById(R.id.pocket);
									mPocketBar.setSmoothProgressDrawableBackgroundDrawable(
											SmoothProgressBarUtils.generateDrawableWithColors(
													getResources().getIntArray(R.array.pocket_background_colors),
													((SmoothProgressDrawable) mPocketBar.getIndeterminateDrawable())
															.getStrokeWidth()));
									mPocketBar.progressiveStart();
									mPocketBar.setVisibility(View.VISIBLE);
									mSyncText = (TextView) mCurrentView.findViewById(R.id.sync_text);
									mSyncText.setVisibility(View.VISIBLE);
									mSyncText.setText(getString(R.string.connecting_devices));
								}
							} else {
								Toast.makeText(HomeNew2Activity.this, getResources().getString(R.string.bluetooth_not_open), Toast.LENGTH_SHORT).show();
							}
						}
					} else {
						Log.d(TAG, "sendEmptyMessageDelayed  GET_CURRENT_VIEW");
						handler.sendEmptyMessageDelayed(GET_CURRENT_VIEW, 100);
					}
					break;
				// msg.obj must be the PullToRefreshListView to complete.
				case REFRESH_VIEW:
					Log.d(TAG, "REFRESH_VIEW");
					PullToRefreshListView view = (PullToRefreshListView) msg.obj;
					view.onRefreshComplete();
					break;
				// Rank result in msg.obj; it is stored only when res and total are not -1, and
				// each field equal to -1 is skipped.
				case 130:
					Log.d("rank", "HomeActivity GETTODAYRANK_SUCCESS");
					if (msg.obj != null) {
						UserRankResult mUserRankResult = (UserRankResult) msg.obj;
						Log.d("rank", "rank:" + mUserRankResult.rank + "  total:" + mUserRankResult.total);
						if (mUserRankResult.res != -1 && mUserRankResult.total != -1) {
							long now = (new Date()).getTime();
							User.setRankTime(HomeNew2Activity.this, now);
							if (mUserRankResult.rank != -1) {
								User.setRankStep(HomeNew2Activity.this, mUserRankResult.rank);
							}
							if (mUserRankResult.missedsteps != -1) {
								User.setRankMiss(HomeNew2Activity.this, mUserRankResult.missedsteps);
							}
							if (mUserRankResult.total != -1) {
								User.setRankTotal(HomeNew2Activity.this, mUserRankResult.total);
							}
						}
					}
					break;
				// Code 200001 completes the current pull-to-refresh and clears the syncing state.
				case 200001:
					Log.d(TAG, "COMMONSERVER_OK");
					if (mCurrentView != null) {
						Log.d("init ", "onRefreshComplete:2");
						mCurrentView.onRefreshComplete();
					}
					sync_completed = true;
					Contant.isSyncData = true;
					break;
				// Same legacy device copy as in onCreate, without touching the copy flag.
				case 200003:
					Log.d(TAG, " handler COPY_DEVICE_DATA_CODE");
					ArrayList<Device> deviceList = DeviceFacade.getDeviceList(HomeNew2Activity.this);
					Log.d(TAG, "deviceList size:" + deviceList.size());
					for (int i = 0; i < deviceList.size(); i++) {
						Device device = deviceList.get(i);
						FastFoxDevice fastfoxdevice = new FastFoxDevice();
						fastfoxdevice.setBattery(device.battery);
						fastfoxdevice.setCreate_time(device.create_time);
						fastfoxdevice.setDeviceGroup(device.deviceGroup);
						fastfoxdevice.setDeviceId(device.deviceId);
						fastfoxdevice.setDeviceType(device.deviceType);
						fastfoxdevice.setMac(device.mac);
						fastfoxdevice.setSyncTime(0);
						fastfoxdevice.setVer(device.ver);
						fastfoxdevice.save();
						Log.d(TAG, " FastFoxDevice save ");
					}
					break;
				// Ends the pull-to-refresh animation on the page currently tracked.
				case REFRESHCOMPLETE:
					Log.d(TAG, "REFRESHCOMPLETE");
					if (mCurrentView != null) {
						Log.d(TAG, "mCurrentView onRefreshComplete");
						mCurrentView.onRefreshComplete();
					}
					break;
				// Posted by refreshData once the shared list is loaded; reloads cacheTodayTime and
				// rebuilds the pages.
				case NEW_REFRESH:
					cacheTodayTime = User.getCacheTodayTime(mContext);
					newrefresh(cacheTodayTime, false);
					break;
				// Failure shows the error on today's page, resets the syncing state and unbinds
				// the service.
				case SYNC_FAILED:
					Log.d(TAG, "SYNC_FAILED");
					mCurrentView = (PullToRefreshListView) flow.findViewById(mDayPagerAdapter.getCount() - 1);
					if (mCurrentView != null) {
						mSyncText = (TextView) mCurrentView.findViewById(R.id.sync_text);
						mSyncText.setVisibility(View.VISIBLE);
						mSyncText.setText(getString(R.string.connect_devices_error));
					}
					if (!sync_completed) {
						Log.d("init ", "onRefreshComplete:3");
						if (isToday) {
							mPocketBar = (SmoothProgressBar) mCurrentView.findViewById(R.id.pocket);
							mPocketBar.progressiveStop();
							mPocketBar.setVisibility(View.GONE);
							mSyncText.setVisibility(View.GONE);
						}
						sync_completed = true;
						Contant.isSyncData = true;
					}
					closebleservice();
					break;
				// Posted 1.5 seconds after a disconnect broadcast; blanks today's sync text.
				case DISSCONNECT_GATT:
					Log.d(TAG, "DISSCONNECT_GATT");
					Log.d(TAG, "BEGIN_SYNC_TIMER");
					if (mDayPagerAdapter != null) {
						mCurrentView = (PullToRefreshListView) flow.findViewById(mDayPagerAdapter.getCount() - 1);
					}
					if (mCurrentView != null) {
						mSyncText = (TextView) mCurrentView.findViewById(R.id.sync_text);
						mSyncText.setVisibility(View.VISIBLE);
						mSyncText.setText("");
					}
					if (!sync_completed) {
						if (mCurrentView != null) {
							Log.d("init ", "onRefreshComplete:2");
							if (isToday) {
								mPocketBar = (SmoothProgressBar) mCurrentView.findViewById(R.id.pocket);
								mPocketBar.progressiveStop();
								mPocketBar.setVisibility(View.GONE);
								mSyncText.setVisibility(View.GONE);
							}
						}
						sync_completed = true;
						Contant.isSyncData = true;
					}
					break;
				// Firmware sent: closes the transfer dialog, restores phone reminders if
				// SEND_DEVICES_ROM turned them off, and stores the update-confirmed flag.
				case SEND_DEVICES_ROM_OK:
					Log.d(TAG, "SEND_DEVICES_ROM_OK");
					if (mLoadRomDialog != null) {
						mLoadRomDialog.dismiss();
						mLoadRomDialog = null;
					}
					if (changePhoneRemindFlag) {
						changePhoneRemindFlag = false;
						User.setPhoneRemindFlag(mContext, true);
					}
					User.setIsSureUpdateRomFlag(mContext, true);
					sync_completed = true;
					Contant.isSyncData = true;
					break;
				case SEND_DEVICES_ROM:
					Log.d(TAG, "SEND_DEVICES_ROM");
					// Phone reminders are switched off for the transfer and remembered in
					// changePhoneRemindFlag.
					if (User.getPhoneRemindFlag(mContext)) {
						changePhoneRemindFlag = true;
						User.setPhoneRemindFlag(mContext, false);
					}
					if (mCurrentView != null && isToday) {
						mPocketBar = (SmoothProgressBar) mCurrentView.findViewById(R.id.pocket);
						mPocketBar.progressiveStop();
						mPocketBar.setVisibility(View.GONE);
						mSyncText.setVisibility(View.GONE);
					}
					mLoadRomDialog = showLoadingDialog2(HomeNew2Activity.this, getResources().getString(R.string.progress_rom_text), handler);
					// Dialog.setOnKeyListener holds one listener, so this replaces the one
					// createLoadingDialog2 set; every key is consumed and the dialog stays until
					// SEND_DEVICES_ROM_OK.
					mLoadRomDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							return true;
						}
					});
					loadromprogress = (ProgressBar) mLoadRomDialog.findViewById(R.id.progress);
					// Adding the negative of the current progress brings the bar back to 0 for the
					// new transfer.
					loadromprogress.incrementProgressBy(-loadromprogress.getProgress());
					Toast.makeText(HomeNew2Activity.this, getResources().getString(R.string.send_rom), Toast.LENGTH_SHORT).show();
					break;
				case SHOW_PROGRESS_DIALOG:
					showProgressDialog(getString(R.string.uploading_data));
					break;
				case REFRESH_DATA:
					refreshData();
					break;
				// The content view is set on the window after show(), and its widgets are looked
				// up through that window.
				case HANDLER_SURE_UPDATE_ROM:
					final AlertDialog sureUpdateRomDialog = new AlertDialog.Builder(mContext).create();
					sureUpdateRomDialog.show();
					Window window = sureUpdateRomDialog.getWindow();
					window.setContentView(R.layout.sure_update_rom_view);
					final CheckBox update_rom_not_remind = (CheckBox) window.findViewById(R.id.update_rom_not_remind);
					final TextView update_rom_title = (TextView) window.findViewById(R.id.update_rom_title);
					int romVersion = User.getDeviceServerVersion(mContext);
					update_rom_title.setText("敏狐嘀嘀手环固件升级【版本" + romVersion + "】");
					final TextView update_rom_detail = ((TextView) window.findViewById(R.id.update_rom_detail));
					String romdDesc = User.getRomDesc(mContext);
					if (romdDesc != null) {
						update_rom_detail.setText(romdDesc);
					} else {
						update_rom_detail.setText("");
					}
					// Ticking no-remind stores the current time; onResume clears the today flag
					// again on a later day.
					update_rom_not_remind.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							User.setRomNoRemindTime(mContext, (new Date()).getTime());
							User.setIsSureUpdateRomFlag(mContext, false);
							User.setIsSureUpdateRomTodayNoRemidFlag(mContext, true);
						}
					});
					Button cancle_update_rom_bt = (Button) window.findViewById(R.id.cancle_update_rom_bt);
					cancle_update_rom_bt.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							sureUpdateRomDialog.dismiss();
						}
					});
					Button update_rom_bt = (Button) window.findViewById(R.id.update_rom_bt);
					// Confirming sets Contant.isSureUpdateRom before starting a normal sync.
					update_rom_bt.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							sureUpdateRomDialog.dismiss();
							Contant.isSureUpdateRom = true;
							syncData();
						}
					});
					break;
				case SYNC:
					Log.d(TAG, "SYNC");
					syncData();
					break;
				case 200002:
					// 下载历史数据
					mProgressDialog = new ProgressDialog(mContext);
					// Modal dialog for the history download; either download callback closes it,
					// or downloadhistorydata itself when offline.
					mProgressDialog.setTitle("加载数据");
					mProgressDialog.setMessage("正在下载历史数据，请稍等……");
					mProgressDialog.setCanceledOnTouchOutside(false);
					mProgressDialog.setCancelable(false);
					mProgressDialog.show();
					downloadhistorydata();
					break;
				default:
					break;
			}
		}

	};
	/**
	 * Keeps the title, isToday and mCurrentView in step with the selected page; the last page is
	 * titled today only while cacheTodayTime is today.
	 */
	private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			Log.d(TAG, "onPageSelected position:" + position);
			// Same mapping as newrefresh: with 10 pages, page 7 shows cacheTodayTime minus 2 days.
			long calTime = cacheTodayTime - (mDayPagerAdapter.getCount() - 1 - position) * 24L * 60 * 60 * 1000;
			Log.d("show", "OnPageChangeListener position " + position + "  mDayPagerAdapter.getCount():" + mDayPagerAdapter.getCount() + " calTime " + calTime + "  cacheTodayTime:" + cacheTodayTime);
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(calTime);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			int month = cal.get(Calendar.MONTH) + 1;
			Log.d("show", "OnPageChangeListener: day " + day + " month " + month);
			mCurrentView = (PullToRefreshListView) flow.findViewById(position);
			Log.d(TAG, "flow:" + position);
			Log.d(TAG, " Today setDaySportsDataList size:" + Contant.mDaysportsdatalist.size());
			if (position == mDayPagerAdapter.getCount() - 1) {
				if (Utils.isSameDay((new Date()).getTime(), cacheTodayTime)) {
					title.setText(getString(R.string.today));
				} else {
					title.setText(month + getString(R.string.month) + day + getString(R.string.day));
				}
				// Returning to the last page resets the adapter with the current shared list and
				// notifies it.
				mDayPagerAdapter.setTotal(mDayPagerAdapter.getCount(), Contant.mDaysportsdatalist, cacheTodayTime);
				mDayPagerAdapter.notifyDataSetChanged();
				isToday = true;
				Log.d(TAG, "isToday:" + isToday);
			} else {
				title.setText(month + getString(R.string.month) + day + getString(R.string.day));
				isToday = false;
				Log.d(TAG, "is not Today:" + isToday);
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {}

		@Override
		public void onPageScrollStateChanged(int arg0) {}
	};
	/**
	 * Given to the page adapter so touches on pages reach the fling detector created in onCreate.
	 */
	private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return gestureDetector.onTouchEvent(event);
		}
	};

	/**
	 * Creates the CustomProgressDialog once and reuses it; each call resets its text and shows it.
	 */
	private void showProgressDialog(String str) {
		if (mDialog == null) {
			mDialog = new CustomProgressDialog(this);
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					Log.d(TAG, "upload dialog onDismiss ");
				}
			});
		}
		mDialog.showProgressbar();
		mDialog.setMessage(str);
		mDialog.show();
	}

	/**
	 * The size is set after show(), stretching the dialog to the display's full width and height.
	 */
	public Dialog showLoadingDialog2(Context context, String msg, Handler handler) {
		Dialog LoadingDialog = createLoadingDialog2(context, msg, handler);
		LoadingDialog.show();
		Display display = this.getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams lp = LoadingDialog.getWindow().getAttributes();
		lp.width = display.getWidth();
		lp.height = display.getHeight();
		LoadingDialog.getWindow().setAttributes(lp);
		return LoadingDialog;
	}

	/**
	 * Builds the full-screen loading dialog. A key press cancels a running sync: the service is
	 * unbound, today's progress UI hidden, flags reset and both timeouts removed; returning false
	 * lets the key continue to normal handling.
	 */
	public Dialog createLoadingDialog2(final Context context, String msg, final Handler handler) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View loading_dialog = inflater.inflate(R.layout.loading_dialog2, null);
		LinearLayout layout = (LinearLayout) loading_dialog.findViewById(R.id.dialog_view2);
		TextView tipTextView2 = (TextView) loading_dialog.findViewById(R.id.tipTextView2);
		tipTextView2.setText(msg);
		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog2);
		loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				closebleservice();
				if (!sync_completed) {
					Log.d("init ", "onRefreshComplete:1");
					if (mCurrentView != null && isToday) {
						mPocketBar = (SmoothProgressBar) mCurrentView.findViewById(R.id.pocket);
						mPocketBar.progressiveStop();
						mPocketBar.setVisibility(View.GONE);
						mSyncText.setVisibility(View.GONE);
					}
					sync_completed = true;
					Contant.isSyncData = true;
				}
				Toast.makeText(context, context.getResources().getString(R.string.sync_cancel), Toast.LENGTH_SHORT).show();
				handler.removeMessages(BEGIN_SYNC_TIMER);
				handler.removeMessages(BEGIN_RESYNC_TIMER);
				return false;
			}
		});
		loadingDialog.setCancelable(false);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));// 设置布局
		return loadingDialog;
	}

	/**
	 * Opens ShareActivity for the page shown with its date, steps and calories from the matching
	 * list row, plus a win percentage.
	 */
	private void sharePicture() {
		Intent intent = new Intent(this, ShareActivity.class);
		int index = flow.getCurrentItem();
		long calTime = cacheTodayTime - (mDayPagerAdapter.getCount() - 1 - index) * 24L * 60 * 60 * 1000;
		intent.putExtra("time", calTime);
		int steps = 0;
		double calorie = 0;
		int position = mDayPagerAdapter.getCount() - 1 - index;
		DaySportsData currentDaySportData;
		if (Contant.mDaysportsdatalist != null && Contant.mDaysportsdatalist.size() > 0) {
			currentDaySportData = Contant.mDaysportsdatalist.get(position);
			steps = currentDaySportData.getFullday_steps();
			calorie = currentDaySportData.getDay_consumption();
			Log.d(TAG, "mDaysportsdatalist size:" + Contant.mDaysportsdatalist.size() + "  steps:" + steps + "  calorie:" + calorie + "  time:" + currentDaySportData.getDaydate());
		}
		intent.putExtra("steps", steps);
		intent.putExtra("ca", calorie);
		long now = (new Date()).getTime();
		if (Utils.isSameDay(now, calTime)) {
			int rank = User.getRankStep(this);
			long total = User.getRankTotal(this);
			if (total != 0) {
				// Win percentage is the share ranked below: (total - rank) * 100 / total; e.g.
				// rank 30 of 200 gives 85. Past days use the first stored day rank in that day's
				// window, and 0 is sent when no total is known.
				int winpercent = (int) (((total - rank) * 100) / total);
				intent.putExtra("win", winpercent);
			} else {
				intent.putExtra("win", 0);
			}
		} else {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Date(calTime));
			calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
			long begin = calendar.getTimeInMillis();
			calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
			long end = calendar.getTimeInMillis();
			ArrayList<UserDayRank> userranklist = StepFacade.getUserDayRankList(this, end, begin);
			if (userranklist != null && userranklist.size() > 0) {
				UserDayRank userday = userranklist.get(0);
				long total = userday.getTotal();
				if (total != 0) {
					int winpercent = (int) (((total - userday.getRank()) * 100) / userday.getTotal());
					intent.putExtra("win", winpercent);
				} else {
					intent.putExtra("win", 0);
				}
			} else {
				intent.putExtra("win", 0);
			}
		}
		startActivity(intent);
	}

	/**
	 * Starts a manual sync for today only, and needs a bound mac, Bluetooth on and no sync
	 * running. When another page is shown it just moves the pager to today, and a second press
	 * starts the sync.
	 */
	private void syncData() {
		Log.d(TAG, "=== syncData ===");
		if (isToday) {
			String mac = User.getBindMac(mContext);
			Log.d(TAG, "mac:" + mac);
			if (mac != null && !mac.isEmpty()) {
				if (mBluetoothAdapter.isEnabled()) {
					if (sync_completed) {
						int index = flow.getCurrentItem();
						if (index == mDayPagerAdapter.getCount() - 1) {
							if (mCurrentView != null) {
								mCurrentView = (PullToRefreshListView) flow.findViewById(index);
								mCurrentView.onRefreshComplete();
							}
							if (mBluetoothAdapter != null) {
								if (mBluetoothAdapter.isEnabled()) {
									Log.d(TAG, "=== mBluetoothAdapter  isEnabled true===");
									Log.d(TAG, "mCurrentView:" + mCurrentView);
									if (mCurrentView != null) {
										Log.d(TAG, "isToday:" + isToday);
										if (isToday) {
											mPocketBar = (SmoothProgressBar) mCurrentView.findViewById(R.id.pocket);
											mPocketBar.setSmoothProgressDrawableBackgroundDrawable(
													SmoothProgressBarUtils.generateDrawableWithColors(
															getResources().getIntArray(R.array.pocket_background_colors),
															((SmoothProgressDrawable) mPocketBar.getIndeterminateDrawable())
																	.getStrokeWidth()));
											mPocketBar.progressiveStart();
											mPocketBar.setVisibility(View.VISIBLE);
											mSyncText = (TextView) mCurrentView.findViewById(R.id.sync_text);
											mSyncText.setVisibility(View.VISIBLE);
											mSyncText.setText(getString(R.string.connecting_devices));
										}
									}
									// The address is re-read, the syncing state set and a single
									// 15-second timeout armed before the connect starts.
									initmac();
									sync_completed = false;
									Contant.isSyncData = false;
									handler.removeMessages(BEGIN_SYNC_TIMER);
									handler.sendEmptyMessageDelayed(BEGIN_SYNC_TIMER, 15000);
									leManager.connectWithReason(100, "");
								} else {
									Log.d(TAG, "=== mBluetoothAdapter  isEnabled false===");
									sync_completed = true;
									Contant.isSyncData = true;
									Toast.makeText(HomeNew2Activity.this, getString(R.string.bluetooth_not_open), Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(HomeNew2Activity.this, getString(R.string.systime_error), Toast.LENGTH_LONG).show();
							}
						} else {
							causedByClick = true;
							flow.setCurrentItem(mDayPagerAdapter.getCount() - 1);
						}
					} else {
						Toast.makeText(HomeNew2Activity.this, getString(R.string.progress_text3), Toast.LENGTH_LONG).show();
					}
				} else {
					sync_completed = true;
					Contant.isSyncData = true;
					Toast.makeText(HomeNew2Activity.this, getString(R.string.bluetooth_not_open), Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(mContext, "您当前没有绑定设备", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Returns picture-change data to the caller; the extras are added only when picchanged is set.
	 */
	@Override
	public void onBackPressed() {
		Intent intent1 = new Intent();
		if (picchanged) {
			intent1.putExtra("picchanged", picchanged);
			intent1.putExtra("picpath", picpath);
		}
		setResult(RESULT_OK, intent1);
		finish();
	}

	private GestureDetector gestureDetector;// 滑动,监听onTouch和onTouchEvent

	/**
	 * Progress for large step uploads: below 100 it updates the dialog and today's sync text; at
	 * 100 it clears mSubmitStepTask and closes the dialog.
	 */
	class SubmitStepProcess implements SubmitDataTask.SubmitDataProcess {
		@Override
		public void progress(int progress) {
			if (progress < 100) {
				changeProgressDialogText(getResources().getString(R.string.uploading) + progress + "%");
				if (mCurrentView != null) {
					mSyncText = (TextView) mCurrentView.findViewById(R.id.sync_text);
					mSyncText.setText(getString(R.string.sync_data_cloud) + "(" + progress + "%" + ")");
				}
			} else {
				mSubmitStepTask = null;
				dismissProgressDialog();
				Toast.makeText(HomeNew2Activity.this, getResources().getString(R.string.upload_data_success), Toast.LENGTH_LONG).show();
			}
		}
	}

	class SubmitStepDataCallback implements SubmitDataTask.SubmitDataCallback {
		@Override
		public void run(ArrayList<Steps> stepList) {}

	}

	/**
	 * Records whether the client id was accepted; only success stops later launches from
	 * submitting it again.
	 */
	private PushSubmitClientIdTask.PushSubmitClientIdTaskCallback mPushSubmitClientIdTaskCallback = new PushSubmitClientIdTask.PushSubmitClientIdTaskCallback() {
		@Override
		public void run(boolean sucess, int totalrecords) {
			if (sucess) {
				User.setClientIdFlag(HomeNew2Activity.this, true);
			} else {
				User.setClientIdFlag(HomeNew2Activity.this, false);
				Toast.makeText(HomeNew2Activity.this, getString(R.string.getui_bind_error), Toast.LENGTH_SHORT).show();
			}
		}
	};

	private class DownloadStepCallback implements DownloadStepTask.DownloadCallback {
		@Override
		public void run(boolean sucess, int records, long nowtime) {
			Log.d(TAG, " DownloadStepCallback " + sucess + "  syncTime:" + nowtime);
			LogUtil.logsync(" DownloadStepCallback " + sucess + "  syncTime:" + nowtime);
		}
	}

	/**
	 * Both history flags start false and are only ever set true; whichever callback finds both
	 * true stores its syncTime as the cache-today time, clears the login flag and posts
	 * REFRESH_DATA.
	 */
	private boolean mDownloadDaySummaryDataFlag = false;
	private DownloadDaySummaryDataTask.DownloadDaySummaryDataTaskCallback mDownloadDaySummaryDataTaskCallback = new DownloadDaySummaryDataTask.DownloadDaySummaryDataTaskCallback() {

		@Override
		public void run(boolean sucess, int totalrecords, long syncTime, List<DaySportsData> daySportsDataList) {
			Log.d(TAG, " DownloadDaySummaryDataTaskCallback ");
			LogUtil.logsync("DownloadDaySummaryDataTaskCallback");
			Log.d(TAG, "syncTime:" + syncTime);
			mDownloadDaySummaryDataFlag = true;
			if (mDownloadDaySummaryDataFlag && mDownloadDaySummaryMoreDataFlag) {
				// 两项历史数据都下载完成后刷新
				User.setCacheTodayTime(HomeNew2Activity.this.mContext, syncTime);
				User.setFastfoxLoginFlag(HomeNew2Activity.this.mContext, false);
				handler.sendEmptyMessage(REFRESH_DATA);
			}
			// The history dialog closes when the first callback arrives, even if the other
			// download is still running.
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			if (shapeLoadingDialog != null) {
				shapeLoadingDialog.dismiss();
				shapeLoadingDialog = null;
			}
		}

	};
	private boolean mDownloadDaySummaryMoreDataFlag = false;
	private DownloadDaySummaryMoreTask.DownloadDaySummaryMoreTaskCallback mDownloadDaySummaryMoreTaskCallback = new DownloadDaySummaryMoreTask.DownloadDaySummaryMoreTaskCallback() {

		@Override
		public void run(boolean sucess, int totalrecords, long syncTime, List<Detaildata> detailDataList) {
			Log.d(TAG, " DownloadDaySummaryMoreTaskCallback ");
			LogUtil.logsync("DownloadDaySummaryMoreTaskCallback");
			Log.d(TAG, "syncTime:" + syncTime);

			mDownloadDaySummaryMoreDataFlag = true;
			if (mDownloadDaySummaryDataFlag && mDownloadDaySummaryMoreDataFlag) {
				// 两项历史数据都下载完成后刷新
				User.setCacheTodayTime(HomeNew2Activity.this.mContext, syncTime);
				User.setFastfoxLoginFlag(HomeNew2Activity.this.mContext, false);
				handler.sendEmptyMessage(REFRESH_DATA);
			}
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			if (shapeLoadingDialog != null) {
				shapeLoadingDialog.dismiss();
				shapeLoadingDialog = null;
			}
		}

	};
	/**
	 * Both upload callbacks take no action on the result.
	 */
	private SubmitDetailDataTask.SubmitDetailDataTaskCallback mSubmitDetailDataTaskCallback = new SubmitDetailDataTask.SubmitDetailDataTaskCallback() {

		@Override
		public void run(boolean sucess, List<Detaildata> detaildatalist) {
		}

	};
	private SubmitDaySportsDataTask.SubmitDaySportsDataTaskCallback mSubmitDaySportsDataTaskCallback = new SubmitDaySportsDataTask.SubmitDaySportsDataTaskCallback() {

		@Override
		public void run(boolean sucess, List<DaySportsData> daysportsdatalist) {
		}
	};
}

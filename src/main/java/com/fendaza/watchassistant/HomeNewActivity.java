/*
 * Shows the watch's activity history as a pager of per-day pages, with today as the last page.
 * Each page is a list whose header holds step, distance, calorie, seven-day-average and sleep
 * figures, and whose rows are the day's activity segments, all read from LitePal tables. Raw step
 * records are turned into per-day LiveData by parseSteps and saved as day, detail and hour rows;
 * newrefresh then rebuilds or redraws the pages, and background tasks upload the results. A bound
 * Bluetooth LE service runs device syncs and reports through broadcasts to mSyncReceiver, while
 * worker threads and timers hand view changes to the main-thread handler. The sync_completed flag
 * blocks a second sync while one runs, and a 15-second BEGIN_SYNC_TIMER message ends a sync that
 * reports neither SYNCING nor a firmware transfer within that time.
 */
package com.fendaza.watchassistant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.bluefay.android.BLUtils;
import com.fendaza.animation.widget.ShapeLoadingDialog;
import com.fendaza.model.DaySportsData;
import com.fendaza.model.Daysleepdata;
import com.fendaza.model.Detaildata;
import com.fendaza.model.Hourdata;
import com.fendaza.myview.TranslucentBarsMethod;
import com.fendaza.until.LogUtil;
import com.fendaza.until.Picture;
import com.fendaza.until.ScreenShot;
import com.fendaza.until.TestListItemAdapter;
import com.fendaza.until.Utils;
import com.fendaza.watchassistant.chart.LineColumnDependencyActivity;
import com.fendaza.watchassistant.task.DownloadAllStepTask;
import com.fendaza.watchassistant.task.DownloadDaySummaryDataTask;
import com.fendaza.watchassistant.task.DownloadDaySummaryMoreTask;
import com.fendaza.watchassistant.task.PostDataToTencentThread;
import com.fendaza.watchassistant.task.PushSubmitClientIdTask;
import com.fendaza.watchassistant.task.SubmitDaySportsDataTask;
import com.fendaza.watchassistant.task.SubmitDetailDataTask;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.igexin.sdk.PushManager;
import com.king.photo.util.Bimp;
import com.king.photo.util.ImageItem;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressBarUtils;
import fr.castorflex.android.smoothprogressbar.SmoothProgressDrawable;

import java.io.File;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;
import org.taptwo.android.widget.ViewFlow;

/**
 * The activity is also ShareSDK's share listener, the Handler.Callback that receives forwarded
 * share results, and the touch listener of every day list, which feeds touches to the fling
 * detector.
 */
@SuppressLint({ "SimpleDateFormat", "SdCardPath", "HandlerLeak", "DefaultLocale" })
public class HomeNewActivity extends Activity implements PlatformActionListener,
		Handler.Callback, View.OnTouchListener {

	// A RESULT_OK result with this code reloads the step picture list and redraws the list adapter
	// of the page in mCurrentView, which must be non-null at that point.
	private static final int REQUEST_CODE_CAMERA = 10001;

	// Non-null only between onServiceConnected and closebleservice or onServiceDisconnected.
	// recreatebleservice binds while it is null and reconnects directly otherwise, and
	// closebleservice does nothing while it is null.
	private BluetoothLeService mBluetoothLeService;
	// Address of the watch in use. Utils.addmao is applied whenever the stored value has no colon,
	// and Utils.removemao is applied before the value goes into server URLs or DeviceFacade
	// lookups.
	private String mDeviceAddress;
	// onActivityResult reads a share target string from the "selectpopupwindow" extra of the
	// result that carries this code.
	private static final int SelectPopupWindow_RequestCode = 1;
	private static final String TAG = "HomeNewActivity";

	// The day page that the handler and callbacks act on, reassigned from flow.findViewById in
	// many places. The pager builds pages lazily, so the lookup can return null, and most uses
	// check for that first.
	private PullToRefreshListView mCurrentView;
	private TextView mSyncText;
	private SmoothProgressBar mPocketBar;
	// Created once by showProgressDialog and reused. Its dismiss listener cancels mSubmitStepTask,
	// so dismissing it while a large upload runs stops that upload.
	private CustomProgressDialog mDialog;

	// Static so that the static initOpenidAndToken and the task callbacks can reach preference
	// storage; it holds the most recently created instance of this activity.
	private static Context mContext;
	private DayDataAdapter adapter;
	SelectPicPopupWindow menuWindow;

	private Dialog mLoadingDialog;
	// Full-screen dialog shown during a firmware transfer. Its key listener consumes every key,
	// and SEND_DEVICES_ROM_OK dismisses it.
	private Dialog mLoadRomDialog;

	private BluetoothAdapter mBluetoothAdapter;

	private ServiceConnection mServiceConnection;

	private GestureDetector gestureDetector;

	TextView mNewSteps;

	ImageView mFirstNum;
	ImageView mSecondNum;
	ImageView mThirdNum;
	ImageView mFourthNum;
	ImageView mFifthNum;

	// handler message codes
	public static final int BEGIN_SYNC_TIMER = 1000;
	public static final int BEGIN_RESYNC_TIMER = 1002;

	public static final int SYNC_OK = 1001;
	public static final int DEVICE_VERSION_UPDATE = 1003;
	public static final int SEND_DEVICES_ROM = 1004;
	public static final int SEND_DEVICES_ROM_OK = 1005;
	public static final int SUGGEST = 1006;
	public static final int DISSCONNECT_GATT = 1007;
	public static final int SYNC_FAILED = 1008;
	public static final int DISCONNECT = 1009;
	public static final int GET_CURRENT_VIEW = 1010;
	public static final int REFRESH_VIEW = 1011;
	public static final int REFRESHCOMPLETE = 1012;
	public static final int NEW_REFRESH = 1013;

	// Sleep parsing skips any record whose end hour is from SLEEP_END_HOUR up to, but not
	// including, SLEEP_START_HOUR, so only records ending between 20:00 and 10:59 count.
	public static final int SLEEP_START_HOUR = 20;
	public static final int SLEEP_END_HOUR = 11;

	public static final int SHOW_PROGRESS_DIALOG = 102;

	public static final int VIEWPAGE_TOTAL = 60;

	public static final int CHANGE_NAME_SUCESS = 100;
	public static final int CHANGE_NAME_FAILED = 101;

	private ViewPager flow;
	private TextView title;
	
	private LinearLayout whole;
	
	// Bar inside mLoadRomDialog. Each SENDROM_PACKAGE broadcast sets its maximum to the fsize
	// extra and its progress to the offset extra.
	private ProgressBar loadromprogress;
	
	// Reloaded from the whole DaySportsData table on each showforconvertview call.
	List<DaySportsData> mDaysportsdatalist;
	
	// Pads step counts to five digits, so 734 shows as 00734; counts of six or more digits print
	// in full.
	DecimalFormat stepdecimalFomat = new DecimalFormat("00000");
	DecimalFormat decimalFomat = new DecimalFormat("0.00");
	
	private File mAmmdir;
	private File mTempdir;

	private ListViewPagerAdapter mDayPagerAdapter;

	// Reset to the current time by every newrefresh. Each page's date is this value minus one
	// whole day per page between it and the last page; with 5 pages, page 2 shows the day two days
	// before today.
	private long cacheTodayTime;

	// Copied into each LiveData and SleepData built here; nothing in this class changes it from
	// "day".
	private String timeSpan = "day";

	int maxstep = 0;
	int pjvalue = 0;

	// Filled from the today page by refreshview and showforconvertview, and from segment durations
	// by saveDetaildata. SubmitStepDataCallback posts it to the QQ health report endpoint when its
	// step count is above zero.
	private TencentSteps mTencentsteps;

	// Rebuilt from StepFacade by newrefresh, parseSteps, parseforsleepdata and after a camera
	// result, and handed to the pager adapter when the adapter is first created.
	private ArrayList<Picture> mStepPicList;

	private UserInfo mInfo;

	public static String mAppid;
	// Created lazily in onCreate once a stored QQ token has expired, and shared with the static
	// initOpenidAndToken, which installs new tokens on it.
	public static Tencent mTencent;
	
	private String picpath = "";
	// Returned to the caller by onBackPressed, together with picpath, only when true.
	private boolean picchanged = false;

	// Records in preferences whether the push client id reached the server; a false flag makes the
	// next onCreate submit the id again.
	private PushSubmitClientIdTask.PushSubmitClientIdTaskCallback mPushSubmitClientIdTaskCallback = new PushSubmitClientIdTask.PushSubmitClientIdTaskCallback() {
		@Override
		public void run(boolean sucess, int retcode) {
			if (sucess) {
				User.setClientIdFlag(HomeNewActivity.this, true);
			} else {
				User.setClientIdFlag(HomeNewActivity.this, false);
				Toast.makeText(HomeNewActivity.this, HomeNewActivity.this.getString(R.string.getui_bind_error), Toast.LENGTH_SHORT).show();
			}
		}
    };

	private SubmitDetailDataTask.SubmitDetailDataTaskCallback mSubmitDetailDataTaskCallback = new SubmitDetailDataTask.SubmitDetailDataTaskCallback() {
		@Override
		public void run(boolean sucess, List<Detaildata> detaildatalist) {
			
		}
    };

	private SubmitDaySportsDataTask.SubmitDaySportsDataTaskCallback mSubmitDaySportsDataTaskCallback = new SubmitDaySportsDataTask.SubmitDaySportsDataTaskCallback() {
		@Override
		public void run(boolean sucess, List<DaySportsData> daysportsdatalist) {
			if (sucess) {
          	  long now = (new Date()).getTime();
          	  User.setUploadDaySportsDataTime(mContext, now);
			}
		}
    };

	// Sets the history-downloaded flag whether or not the download succeeded, so onCreate runs
	// downloadhistorydata only until this callback has fired once.
	private DownloadDaySummaryMoreTask.DownloadDaySummaryMoreTaskCallback mDownloadDaySummaryMoreTaskCallback = new DownloadDaySummaryMoreTask.DownloadDaySummaryMoreTaskCallback() {
		@Override
		public void run(boolean sucess, int records, long syncTime, List<Detaildata> detailDataList) {
			User.setFastfoxLoginFlag(mContext, true);
		}
	};

	private DownloadDaySummaryDataTask.DownloadDaySummaryDataTaskCallback mDownloadDaySummaryDataTaskCallback = new DownloadDaySummaryDataTask.DownloadDaySummaryDataTaskCallback() {
		@Override
		public void run(boolean sucess, int records, long syncTime, List<DaySportsData> daySportsDataList) {
		}
	};

	private DownloadAllStepTask.DownloadAllStepTaskCallback mDownloadAllStepTaskCallback = new DownloadAllStepTask.DownloadAllStepTaskCallback() {
		@Override
		public void run(boolean sucess, int records, long syncTime) {
			User.setParseDataFlag(mContext, true);
			final long time = (new Date()).getTime();
			final ArrayList<Steps> allStepsList = StepFacade.getAllStepsList(mContext);
			Log.d(TAG, "allStepsList size:" + allStepsList.size());
			Thread praseDataThread = new Thread(new Runnable() {
				@Override
				public void run() {
					ArrayList<LiveData> liveDataList = new ArrayList<LiveData>();
					long firstTime = time;
					for (int j = 0; j < allStepsList.size(); j++) {
						if (allStepsList.get(j).getStartTime() < firstTime) {
							firstTime = allStepsList.get(j).getStartTime();
						}
					}
					Calendar firstDay = Calendar.getInstance();
					firstDay.setTimeInMillis(firstTime);
					firstDay.set(firstDay.get(Calendar.YEAR), firstDay.get(Calendar.MONTH), firstDay.get(Calendar.DATE), 0, 0, 0);
					firstTime = firstDay.getTimeInMillis();
					int totalDays = (int) ((time - firstTime) / (24 * 3600 * 1000L));
					for (int i = 0; i <= totalDays; i++) {
						long cache = time - i * (24 * 3600 * 1000L);
						LiveData l = parseSteps(cache);
						liveDataList.add(l);
					}
					Log.d(TAG, "liveDataList size:" + liveDataList.size());

					saveLiveData(liveDataList);

					Log.d(TAG, " === DownloadAllStepTaskCallback UploadParseData === ");
					UploadParseData(0);

					handler.sendEmptyMessageDelayed(NEW_REFRESH, 100);
					if (mDeviceAddress != null && !mDeviceAddress.isEmpty()) {
						handler.sendEmptyMessageDelayed(GET_CURRENT_VIEW, 100);
					}
					initforbleservice();
					Log.d(TAG, "mServiceConnection " + mServiceConnection);
					if (mServiceConnection != null) {
						Intent gattServiceIntent = new Intent(HomeNewActivity.this,
								BluetoothLeService.class);
						boolean res = getApplicationContext().bindService(
								gattServiceIntent, mServiceConnection,
								Context.BIND_AUTO_CREATE);
						Log.d(TAG, "bind service " + res);
					}
				}
			});
			Log.d(TAG, " === parseDataThread start === ");
			praseDataThread.start();
		}
	};

	// Receives sync and firmware broadcasts while the activity is resumed. SYNC_PROGRESS and
	// SYNC_OK draw on the last page (today) whichever page is showing, while STATE_CONNECTED uses
	// mCurrentView.
	private final BroadcastReceiver mSyncReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.d(TAG, " meet Contant.DOWNLOAD_OK_INTENT");
			// A download finished: rebuild the pages from the database without forcing a new
			// adapter.
			if ("com.fendaza.watchassistant.DOWNLOAD_OK_INTENT".equalsIgnoreCase(action)) {
				Log.d(TAG, "---BroadcastReceiver DOWNLOAD_OK_INTENT---");
				newrefresh(false);
			} else if ("com.fendaza.watchassistant.SYNC_PROGRESS".equals(action)) {
				Log.d(TAG, "---BroadcastReceiver SYNC_PROGRESS---");
				// Missing extras default to 0 of 1, so the percentage stays defined; for example,
				// 3 blocks of 12 shows 3 * 100 / 12 = 25%.
				short currentblock = intent.getShortExtra("PROGRESS_CURRENT", (short) 0);
				short wholeblock = intent.getShortExtra("PROGRESS_WHOLE", (short) 1);
				LogUtil.logsync("SYNC_PROGRESS currentblock:" + currentblock + " wholeblock:" + wholeblock);
				mCurrentView = (PullToRefreshListView) flow.findViewById(mDayPagerAdapter.getCount() - 1);
				if (mCurrentView != null) {
					Log.d(TAG, "percent:" + currentblock * 100 / wholeblock + "%");
					mSyncText = (TextView) mCurrentView.findViewById(R.id.sync_text);
					mSyncText.setVisibility(View.VISIBLE);
					mSyncText.setText(getString(R.string.sync_devices_data) + "(" + (currentblock * 100 / wholeblock) + "%" + ")");
				}
			} else if ("com.fendaza.watchassistant.SYNC_OK".equalsIgnoreCase(action)) {
				Log.d(TAG, "---BroadcastReceiver SYNC_OK_INTENT---");
				LogUtil.logsync("SYNC_OK_INTENT intent");
				// Called with the saved device-sync time itself, so parseCacheData's day span is
				// zero and it parses and stores that one day before starting the uploads.
				long deviceCacheTime = User.getSyncDevicesDataTime(mContext);
				parseCacheData(deviceCacheTime);
				mCurrentView = (PullToRefreshListView) flow.findViewById(mDayPagerAdapter.getCount() - 1);
				if (mCurrentView != null) {
					mSyncText = (TextView) mCurrentView.findViewById(R.id.sync_text);
					mSyncText.setVisibility(View.GONE);
					mPocketBar = (SmoothProgressBar) mCurrentView.findViewById(R.id.pocket);
					mPocketBar.progressiveStop();
					mPocketBar.setVisibility(View.GONE);
				}
				// The watchdog is no longer needed. The GATT link is dropped unless the service's
				// isUpdateRom() is true, in which case the connection is left open.
				handler.removeMessages(BEGIN_RESYNC_TIMER);
				if (mBluetoothLeService != null && !mBluetoothLeService.isUpdateRom()) {
					handler.sendEmptyMessage(DISSCONNECT_GATT);
				}
			} else if (!"com.fendaza.watchassistant.DISCONNECT_GATT".equals(action)) {
				if ("com.fendaza.watchassistant.SYNCING".equals(action)) {
					Log.d(TAG, "---BroadcastReceiver SYNCING---");
					// The device answered, so both timers are cancelled and BEGIN_SYNC_TIMER can
					// no longer tear the connection down.
					handler.removeMessages(BEGIN_SYNC_TIMER);
					handler.removeMessages(BEGIN_RESYNC_TIMER);
					LogUtil.logsync("SYNCING");
				} else if ("com.fendaza.watchassistant.SEND_DEVICES_ROM".equals(action)) {
					Log.d(TAG, "---BroadcastReceiver SEND_DEVICES_ROM---");
					// Removing the timers keeps BEGIN_SYNC_TIMER from calling closebleservice
					// while firmware is being sent.
					handler.sendEmptyMessage(SEND_DEVICES_ROM);
					handler.removeMessages(BEGIN_SYNC_TIMER);
					handler.removeMessages(BEGIN_RESYNC_TIMER);
				} else if ("com.fendaza.watchassistant.SENDROM_PACKAGE".equals(action)) {
					// Defaults of 100 and 0 leave an empty bar when the extras are missing.
					long fsize = intent.getLongExtra("fsize", 100);
					int offset = intent.getIntExtra("offset", 0);
					if (loadromprogress != null) {
						loadromprogress.setMax((int) fsize);
						loadromprogress.setProgress(offset);
					}
				} else if ("com.fendaza.watchassistant.CHANGE_DEVICE_INTENT".equals(action)) {
					Log.d(TAG, "---BroadcastReceiver CHANGE_DEVICE_INTENT---");
					// Switching device makes newrefresh reload the adapter even when the day count
					// is unchanged.
					String mac = intent.getExtras().getString("mac");
					mDeviceAddress = Utils.addmao(mac);
					newrefresh(true);
				} else if ("com.fendaza.watchassistant.SEND_DEVICES_ROM_OK".equalsIgnoreCase(action)) {
					Log.d(TAG, "--- BroadcastReceiver SEND_DEVICES_ROM_OK ---");
					handler.sendEmptyMessage(SEND_DEVICES_ROM_OK);
				} else if ("com.fendaza.watchassistant.STATE_CONNECTED".equals(action) && mCurrentView != null) {
					mSyncText = (TextView) mCurrentView.findViewById(R.id.sync_text);
					mSyncText.setVisibility(View.VISIBLE);
					mSyncText.setText(getString(R.string.connect_devices_success));
				}
			}
		}
	};

	ImageView[] numimagesp = new ImageView[5];

	private ShapeLoadingDialog shapeLoadingDialog = null;
	
	ViewFlow.ViewSwitchListener listener = new ViewFlow.ViewSwitchListener() {
		@Override
		public void onSwitched(View v, int position) {
			long calTime = cacheTodayTime - (((adapter.getCount() - 1) - position) * 24L * 60 * 60 * 1000);
			Log.d("opt", "position " + position + " calTime " + calTime);
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(calTime);
			int day = cal.get(Calendar.DATE);
			int month = cal.get(Calendar.MONTH) + 1;

			Log.d("show", "ViewSwitchListener: day " + day + " month " + month);
			if (position == adapter.getCount() - 1) {
				title.setText(getString(R.string.today));
			} else {
				title.setText(month + getString(R.string.month) + day
						+ getString(R.string.day));
			}

			v.setScrollY(0);
		}
	};
	
	ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// Derives the page date the same way the adapter does, sets the title to "today" or to
			// month and day, and makes the selected page the one that later handler messages act
			// on.
			long calTime = cacheTodayTime - (((mDayPagerAdapter.getCount() - 1) - position) * 24L * 60 * 60 * 1000);
			Log.d("show", "OnPageChangeListener position " + position + "  mDayPagerAdapter.getCount():" + mDayPagerAdapter.getCount() + " calTime " + calTime +
					"  cacheTodayTime:" + cacheTodayTime);
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(calTime);
			int day = cal.get(Calendar.DATE);
			int month = cal.get(Calendar.MONTH) + 1;

			Log.d("show", "OnPageChangeListener: day " + day + " month " + month);
			
			// Each page carries its position as its view id, set in instantiateItem, so
			// findViewById(position) finds the selected page once it is built.
			mCurrentView = (PullToRefreshListView) flow.findViewById(position);
			Log.d(TAG, "flow:" + position);
			
			if (position == mDayPagerAdapter.getCount() - 1) {
				title.setText(getString(R.string.today));
				
				// Clears the flag the sync button set when it jumped here; nothing else happens on
				// this path.
				if (causedByClick) {
					causedByClick = false;
					Log.d("refresh", "refresh for today " + mCurrentView);
				}
			} else {
				title.setText(month + getString(R.string.month) + day + getString(R.string.day));
			}
		}
		
	};
	
	// Set by the sync button when it moves the pager to today instead of syncing; onPageSelected
	// clears it on reaching the last page.
	private boolean causedByClick = false;

	// Full date-time format used for the daydate_str of saved day rows.
	SimpleDateFormat bartDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	// Created in a field initializer on the main thread, so it runs on the main looper; worker
	// threads and background tasks post here to touch views.
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// QQ profile JSON from updateUserInfo; a nickname, when present, is shown as a toast.
			case 0: {
				JSONObject response = (JSONObject) msg.obj;

				Log.d("HomeNewActivity", "tencent qqlogin response:" + response);

				if (response.has("nickname")) {
					try {
						String nickname = response.getString("nickname");
						Toast.makeText(HomeNewActivity.this,
								"nickname:" + nickname, Toast.LENGTH_SHORT)
								.show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
				break;
			case 1: {
				Bitmap bitmap = (Bitmap) msg.obj;
			}
				break;
			// Posted by parseCacheData's worker thread, because the dialog must be shown from the
			// main thread.
			case SHOW_PROGRESS_DIALOG:
				showProgressDialog(getString(R.string.uploading_data));
				break;
			case 130: {
				// today's rank query result
				Log.d("rank", "HomeActivity GETTODAYRANK_SUCCESS");
				if (msg.obj != null) {
					UserRankResult result = (UserRankResult) msg.obj;
					Log.d("rank", "rank:" + result.rank + "  total:"
							+ result.total);
					// Rank values are stored only when both res and total are valid, and the
					// stored time marks when they were fetched. A rank or missedsteps of -1 leaves
					// the earlier stored value in place.
					if ((result.res != -1) && (result.total != -1)) {
						long now = (new Date()).getTime();
						User.setRankTime(HomeNewActivity.this, now);
						if (result.rank != -1) {
							User.setRankStep(HomeNewActivity.this, result.rank);
						}
						if (result.missedsteps != -1) {
							User.setRankMiss(HomeNewActivity.this,
									result.missedsteps);
						}
						if (result.total != -1) {
							User.setRankTotal(HomeNewActivity.this,
									result.total);
						}
					}
				}
			}
				break;
			// Fires 15 seconds after a sync starts unless SYNCING or SEND_DEVICES_ROM removed it.
			// It shows the connect error on the today page, ends the refresh state and unbinds the
			// service.
			case BEGIN_SYNC_TIMER: {

				Log.d(TAG, "BEGIN_SYNC_TIMER");
				
				mCurrentView = (PullToRefreshListView) flow.findViewById(mDayPagerAdapter.getCount() - 1);
				if (mCurrentView != null) {
					mSyncText = (TextView) mCurrentView.findViewById(R.id.sync_text);
					mSyncText.setVisibility(View.VISIBLE);
					mSyncText.setText(getString(R.string.connect_devices_error));
				}
				
				// Only the first end of a sync resets the page; later messages find sync_completed
				// true and skip this part.
				if (!sync_completed) {
					if (mCurrentView != null) {
						Log.d("init ", "onRefreshComplete:2");
						mCurrentView.onRefreshComplete();
						mPocketBar = (SmoothProgressBar) mCurrentView
								.findViewById(R.id.pocket);
						mPocketBar.progressiveStop();
						mPocketBar.setVisibility(View.GONE);
						mSyncText.setVisibility(View.GONE);
					}
					sync_completed = true;
				}
				closebleservice();

			}
				break;
			// Firmware transfer begins: any loading dialog goes away, the page's progress bar
			// stops, and a full-screen progress dialog takes over until SEND_DEVICES_ROM_OK.
			case SEND_DEVICES_ROM: {
				Log.d(TAG, "SEND_DEVICES_ROM");
				if (mLoadingDialog != null) {
					mLoadingDialog.dismiss();
					mLoadingDialog = null;
				}
				if (mCurrentView != null) {
					mPocketBar = (SmoothProgressBar) mCurrentView
							.findViewById(R.id.pocket);
					mPocketBar.progressiveStop();
					mPocketBar.setVisibility(View.GONE);
					mSyncText.setVisibility(View.GONE);
				}
				mLoadRomDialog = showLoadingDialog2(
						HomeNewActivity.this,
						HomeNewActivity.this.getResources().getString(
								R.string.progress_rom_text), handler);
				// A Dialog holds one key listener, so this replaces the one createLoadingDialog2
				// installed. Returning true consumes every key, back included, so the transfer
				// dialog can neither be closed nor turned into a sync cancel.
				mLoadRomDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface arg0, int arg1,
							KeyEvent arg2) {
						return true;
					}
				});

				loadromprogress = (ProgressBar) mLoadRomDialog
						.findViewById(R.id.progress);
				// Subtracting the current progress sets the bar back to zero for the new transfer.
				loadromprogress.incrementProgressBy(-loadromprogress
						.getProgress());

				Toast.makeText(
						HomeNewActivity.this,
						HomeNewActivity.this.getResources().getString(
								R.string.send_rom), Toast.LENGTH_SHORT).show();
			}
				break;
			case SEND_DEVICES_ROM_OK: {
				Log.d(TAG, "SEND_DEVICES_ROM_OK");
				if (mLoadRomDialog != null) {
					mLoadRomDialog.dismiss();
					mLoadRomDialog = null;
				}
				sync_completed = true;
			}
				break;
			// Marks the sync done and unbinds the service, then reports how many records the sync
			// read.
			case DISSCONNECT_GATT: {
				Log.d(TAG, "DISSCONNECT_GATT");
				Log.d("sports", "Global.getStepRecordCount() == "
						+ Global.getStepRecordCount());
				if (!sync_completed) {
					Log.d("init ", "DISSCONNECT_GATT call onRefreshComplete");
					sync_completed = true;
				}
				
				closebleservice();

				// onServiceConnected and recreatebleservice set the count to 0 before connecting.
				// Here a count of 0 shows the failure toast and flips mJustDoneScan for the next
				// connectWithScan. A positive count other than 10000 and 10001 shows the success
				// toast. Both cases reset the count to -1, so the toast appears once.
				if (Global.getStepRecordCount() == 0) {
					Global.setStepRecordCount(-1);
					Toast.makeText(
							HomeNewActivity.this,
							HomeNewActivity.this.getResources().getString(
									R.string.sync_failed), Toast.LENGTH_SHORT)
							.show();
					mJustDoneScan = !mJustDoneScan;
				} else if (Global.getStepRecordCount() > 0
						&& Global.getStepRecordCount() != 10000
						&& Global.getStepRecordCount() != 10001) {
					String whole = getResources().getString(R.string.sync_success_res1) + " "
							+ Global.getStepRecordCount() + " " +  getResources().getString(R.string.sync_success_res2);
					Log.d("sports", "show success " + whole);
					Toast.makeText(getApplicationContext(), whole,
							Toast.LENGTH_LONG).show();
					Global.setStepRecordCount(-1);
				}
			}

				break;
			case SYNC_FAILED: {
				Log.d(TAG, "SYNC_FAILED");

				mCurrentView = (PullToRefreshListView) flow.findViewById(mDayPagerAdapter.getCount() - 1);
				if (mCurrentView != null) {
					mSyncText = (TextView) mCurrentView.findViewById(R.id.sync_text);
					mSyncText.setVisibility(View.VISIBLE);
					mSyncText.setText(getString(R.string.connect_devices_error));
				}

				if (!sync_completed) {
					Log.d("init ", "onRefreshComplete:3");
					if (mCurrentView != null) {
						mCurrentView.onRefreshComplete();
						mPocketBar = (SmoothProgressBar) mCurrentView
								.findViewById(R.id.pocket);
						mPocketBar.progressiveStop();
						mPocketBar.setVisibility(View.GONE);
						mSyncText.setVisibility(View.GONE);
					}
					sync_completed = true;
				}
				
				closebleservice();
			}

				break;
			// Polls every 100 ms until the page at the current item exists and is on screen, then
			// shows the connecting state on it. onCreate posts it before the pager has laid out
			// any page.
			case GET_CURRENT_VIEW: {
				Log.d(TAG, "GET_CURRENT_VIEW");
				int index = flow.getCurrentItem();
				
				mCurrentView = (PullToRefreshListView) flow.findViewById(index);
				Log.d(TAG, "mCurrentView " + mCurrentView + " index " + index);
				if (mCurrentView != null && mCurrentView.isShown()) {
					Log.d(TAG, "mCurrentView  setRefreshing");
					mCurrentView.onRefreshComplete();
					
					mPocketBar = (SmoothProgressBar) mCurrentView
							.findViewById(R.id.pocket);
					// Rebuilds the bar's background drawable from the pocket_background_colors
					// array, keeping the stroke width of its current indeterminate drawable.
					mPocketBar
							.setSmoothProgressDrawableBackgroundDrawable(SmoothProgressBarUtils
									.generateDrawableWithColors(
											getResources().getIntArray(
													R.array.pocket_background_colors),
											((SmoothProgressDrawable) mPocketBar
													.getIndeterminateDrawable())
													.getStrokeWidth()));
					mPocketBar.progressiveStart();
					mPocketBar.setVisibility(View.VISIBLE);
					mSyncText = (TextView) mCurrentView.findViewById(R.id.sync_text);
					mSyncText.setVisibility(View.VISIBLE);
					mSyncText.setText(getString(R.string.connecting_devices));
				} else {
					Log.d(TAG, "sendEmptyMessageDelayed  GET_CURRENT_VIEW");
					handler.sendEmptyMessageDelayed(GET_CURRENT_VIEW, 100);
				}
			}
				break;
			// msg.obj must be the PullToRefreshListView whose refresh state is to be ended.
			case REFRESH_VIEW: {
				Log.d(TAG, "REFRESH_VIEW");
				PullToRefreshListView view = (PullToRefreshListView) msg.obj;
				view.onRefreshComplete();
			}
				break;
			case REFRESHCOMPLETE: {
				Log.d(TAG, "REFRESHCOMPLETE");
				if (mCurrentView != null) { // Calls onRefreshComplete when the
											// list has been refreshed.
					Log.d(TAG, "mCurrentView onRefreshComplete");
					mCurrentView.onRefreshComplete();
				}
			}

				break;
			// Rebuilds the pages from the database; posted after parsing finishes so that the
			// views update on the main thread.
			case NEW_REFRESH: {
				newrefresh(false);

				if (shapeLoadingDialog != null) {
					shapeLoadingDialog.dismiss();
					shapeLoadingDialog = null;
				}
			}

				break;
			case 200001:
				// common server request finished
				Log.d(TAG, "COMMONSERVER_OK");

				if (mCurrentView != null) {
					Log.d("init ", "onRefreshComplete:2");
					mCurrentView.onRefreshComplete();
				}
				// Ends any sync wait once the server request reports back.
				sync_completed = true;

				break;
			}
		}
	};

	// True when no device sync is running; the sync button and the fling gesture refuse to start
	// another sync while it is false.
	private boolean sync_completed = true;
	// Passed to connectWithScan when the service binds. It is set true in onCreate and flipped
	// when a sync yields zero records.
	private boolean mJustDoneScan = false;

	// Holds only uploads of more than 200 records, so dismissing the progress dialog can cancel
	// them; SubmitStepProcess clears it at 100%.
	private SubmitDataTask mSubmitStepTask = null;

	// After a QQ login, stores the openid, token and expiry, then fetches the user profile.
	IUiListener loginListener = new BaseUiListener() {
		@Override
		protected void doComplete(JSONObject values) {
			Log.d("HomeNewActivity", "AuthorSwitch_SDK:"
					+ SystemClock.elapsedRealtime());
			initOpenidAndToken(values);
			updateUserInfo();
		}
	};
	
	// Rounds to the nearest pixel: at density 2.0, 10.3 dp gives 20.6 + 0.5 = 21.1, truncated to
	// 21.
	public int dip2px(Context context, float dipValue){ 
        final float scale = context.getResources().getDisplayMetrics().density; 
        return (int)(dipValue * scale + 0.5f); 
	}
	
	// Registration lasts only while the activity is resumed, so broadcasts sent while it is paused
	// never reach mSyncReceiver.
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("upload", "SportsActivity onResume");
		IntentFilter intent = new IntentFilter();
		intent.addAction("com.fendaza.watchassistant.SYNC_OK");
		intent.addAction("com.fendaza.watchassistant.WEIXIN");
		intent.addAction("com.fendaza.watchassistant.WEIXIN_FRIENDS");
		intent.addAction("com.fendaza.watchassistant.PHOTOS");
		intent.addAction("com.fendaza.watchassistant.SEND_DEVICES_ROM");
		intent.addAction("com.fendaza.watchassistant.SEND_DEVICES_ROM_OK");
		intent.addAction("com.fendaza.watchassistant.SENDROM_PACKAGE");
		intent.addAction("com.fendaza.watchassistant.SYNC_PROGRESS");
		intent.addAction("com.fendaza.watchassistant.DOWNLOAD_OK_INTENT");
		intent.addAction("com.fendaza.watchassistant.CHANGE_DEVICE_INTENT");
		intent.addAction("com.fendaza.watchassistant.STATE_CONNECTED");
		intent.addAction("com.fendaza.watchassistant.SYNCING");
		
		// Only senders holding Manifest.permission.BROADCAST can deliver these actions.
		registerReceiver(mSyncReceiver, intent, Manifest.permission.BROADCAST, null);
	}

	// Mirrors the registration in onResume; unregistering a receiver that is not registered
	// throws.
	@Override
	protected void onPause() {
		super.onPause();
		Log.d("upload", "SportsActivity onPause");
		unregisterReceiver(mSyncReceiver);
	}

    // Null entries are skipped. For each day, the day summary, the activity segments and the
    // hourly buckets are saved, in that order.
    private void saveLiveData(ArrayList<LiveData> liveDataList) {
    	Log.d(TAG, " === saveLiveData ===");
    	for (int i = 0; i < liveDataList.size(); i++) {
    		LiveData liveData = liveDataList.get(i);
    		if (liveData != null) {
    			saveDaySportsData(liveData);
    			saveDetaildata(liveData);
    			saveHourdata(liveData);
    		}
    	}
    }
    
    // Runs on a worker thread. It parses every day from the last device-sync day up to the day of
    // time, saves them, asks for a page refresh, then starts the uploads. mDeviceAddress must be
    // set, because the submit URL is built from it.
    private void parseCacheData(final long time) {
    	Log.d(TAG, " === parseCacheData === ");
    	Thread praseDataThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(time);
				cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
						cal.get(Calendar.DATE), 0, 0, 0);
				long nowm = cal.getTimeInMillis();

				long last_sync_devices_data_time = User.getSyncDevicesDataTime(mContext);
				cal.setTimeInMillis(last_sync_devices_data_time);
				cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
						cal.get(Calendar.DATE), 0, 0, 0);
				long uploadm = cal.getTimeInMillis();
				
				// The new sync day is stored before parsing, so the next call starts from this day
				// even if parsing later fails.
				User.setSyncDevicesDataTime(mContext, nowm);
				
				Log.d(TAG, "parseData cachem:" + uploadm + "  nowm:" + nowm);
				// Whole days between the two midnights. With the saved day three days before time,
				// totalCache is 3 and the loop parses 4 days: time and the three days before it.
				int totalCache = (int) ((nowm - uploadm) / (24 * 3600 * 1000L));
				
				Log.d(TAG, "totalCache:" + totalCache);
				
				ArrayList<LiveData> liveDataList = new ArrayList<LiveData>();
				for (int i = 0; i <= totalCache; i++) {
					long cache = time - i * (24 * 3600 * 1000L);
					Log.d(TAG, "parseSteps cache:" + cache);
					LiveData l = parseSteps(cache);
					liveDataList.add(l);
				}
				Log.d(TAG, "liveDataList size:" + liveDataList.size());
				
				saveLiveData(liveDataList);
				
				// The refresh is queued before the uploads start, so the pages show the new
				// numbers without waiting on the network.
				handler.sendEmptyMessage(NEW_REFRESH);
				
				long lastuploaddaysportsdatatime = User.getLastUploadDayDataTime(mContext);
				UploadParseData(lastuploaddaysportsdatatime);
				
				final ArrayList<Steps> steplist = StepFacade.getAllStepsListAlone(HomeNewActivity.this);
				Log.d(TAG, "parseCacheData praseDataThread steplist size:" + steplist.size());
				SubmitStepDataCallback callback = new SubmitStepDataCallback();
				SubmitStepProcess progress = new SubmitStepProcess();
				String url = "http://wx.watchvendor.example/appsubmit.do?method=submitstep&devicemac=" + Utils.removemao(mDeviceAddress.toUpperCase());
				// More than 200 records get a tracked task with progress reporting and a dialog
				// that can cancel it; smaller batches are started and left to finish on their own.
				if(steplist.size() > 200) {
					mSubmitStepTask = new SubmitDataTask(HomeNewActivity.this, steplist, url, callback, progress);
					mSubmitStepTask.execute();
					
					handler.sendEmptyMessage(SHOW_PROGRESS_DIALOG);
				} else {
					SubmitDataTask task = new SubmitDataTask(HomeNewActivity.this, steplist, url, callback, null);
					task.execute();
				}
			}
		});
    	praseDataThread.start();
    }
    
    // Parses and saves one day; showforconvertview uses it when no day row exists for the page
    // date.
    private void parseDayData(long time) {
       Log.d(TAG, " === parseDayData === ");
       Log.d(TAG, "parseDayData caltime:" + time);
       ArrayList<LiveData> liveDataList = new ArrayList<LiveData>();
       LiveData l = parseSteps(time);
       liveDataList.add(l);
       
       saveLiveData(liveDataList);
    }
    
    // Upserts one row per calendar day. An existing row whose daydate falls on the same day as
    // liveData's end time is updated by id; otherwise a new row is saved.
    private void saveDaySportsData(LiveData liveData) {
	    	int total = liveData.getWalkSteps() + liveData.getRunSteps();
			Log.d (TAG, "saveDaySportsData total:" + total);
			float gonglishu = ((float) liveData.getWalkDistance() + liveData.getRunDistance()) / 1000f;
			
		    SimpleDateFormat bartDateFormat2 = new SimpleDateFormat(
					"yyyy-MM-dd");
			// parseSteps sets the end time to 23:59:59 of the parsed day, so daydate stays within
			// that day.
			long daydate = liveData.getEndTime();
			Log.d(TAG, "daydate:" + bartDateFormat2.format(daydate));
			
			(new Date()).getTime();
			List<DaySportsData> daysportsdatalist = DataSupport.findAll(DaySportsData.class);
			Log.d("litepal", "daysportsdatalist size:" + daysportsdatalist.size());
			
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 0, 0, 0);
			String nowdate = bartDateFormat2.format(cal.getTimeInMillis());
			Log.d("litepal", "nowdate:" + nowdate);
			
			long daydataid = -1;
			boolean found = false;
			for (int j = 0; j < daysportsdatalist.size(); j++) {
				DaySportsData daydataitem = daysportsdatalist.get(j);
				long daydataitem_daydate = daydataitem.getDaydate();
				
				if (Utils.isSameDay(daydataitem_daydate, daydate)) {
					found = true;
					daydataid = daydataitem.getId();
					break;
				}
			}
			
			// Distances are divided by 1000 and rounded half-up to two places; a walk distance of
			// 6537 becomes 6.537 and is stored as 6.54.
			double walk_mileage = liveData.getWalkDistance() / 1000f;
			double run_mileage = liveData.getRunDistance() / 1000f;

			BigDecimal walkMileageBd = new BigDecimal(walk_mileage);
			BigDecimal runMileageBd = new BigDecimal(run_mileage);
			BigDecimal gongliBd = new BigDecimal(gonglishu);

			double walk_mileageformat = walkMileageBd.setScale(2,
					BigDecimal.ROUND_HALF_UP).doubleValue();
			double run_mileageformat = runMileageBd.setScale(2,
					BigDecimal.ROUND_HALF_UP).doubleValue();
			double gongliformat = gongliBd.setScale(2, BigDecimal.ROUND_HALF_UP)
					.doubleValue();

			DaySportsData daysportsdata = new DaySportsData();
			daysportsdata.setFfuser_id(User.getBindFFUserId(mContext));
			daysportsdata.setDevices_mac(User.getBindMac(mContext));
			daysportsdata.setDaydate_str(bartDateFormat.format(daydate));

			Calendar cal1 = Calendar.getInstance();
			cal1.setTimeInMillis(daydate);
			cal1.set(cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH),
					cal1.get(Calendar.DATE), 0, 0, 0);

			// Midnight of the day, truncated to whole seconds.
			daysportsdata.setSummary_date(cal1.getTimeInMillis() / 1000 * 1000);
			daysportsdata.setDaydate(daydate);
			Log.d(TAG, "saveDaySportsdata setDaydate:" + daydate);
			daysportsdata.setFullday_mileage(gongliformat);
			daysportsdata.setFullday_steps(total);
			daysportsdata.setDay_consumption(liveData.getWalkKiloCalorie() + liveData.getRunKiloCalorie());
			daysportsdata.setWalk_mileage(walk_mileageformat);
			daysportsdata.setWalk_time(liveData.getWalkSeconds());
			daysportsdata.setWalk_consumption(liveData.getWalkKiloCalorie());
			daysportsdata.setRun_mileage(run_mileageformat);
			daysportsdata.setRun_time(liveData.getRunSeconds());
			daysportsdata.setRun_consumption(liveData.getRunKiloCalorie());

			// The download time is recorded only when the row was updated or the save reported
			// success.
			if (found) {
				Log.d("litepal", "found:" + found + " DaySportsData update");
				daysportsdata.update(daydataid);

				User.setDownloadDaySportsDataTime(mContext, daydate);
			} else {
				Log.d("litepal", "found:" + found + " DaySportsData save");
				boolean save_flag = daysportsdata.save();
				if (save_flag) {
					User.setDownloadDaySportsDataTime(mContext, daydate);
				}
			}
   }
	
   // Saves each activity segment of the day as a detail row. A segment whose end time equals the
   // daydate of any stored row is skipped, and stored rows are never updated.
   private void saveDetaildata(LiveData liveData) {
 		Log.d(TAG, " === saveDetaildata === ");
 		List<LiveDetailData> detaildatalist = liveData.getDetailData();
 		Log.d(TAG, " detaildatalist size:" + detaildatalist.size());
 		for (int i = 0; i < detaildatalist.size(); i++) {
 			Detaildata detaildata = new Detaildata();
 			LiveDetailData livedetaildata = detaildatalist.get(i);
 			long duration = 0;
 			duration += detaildatalist.get(i).getWholeTime();
 			// Overwritten on each pass, so after the loop it holds the last segment's duration in
 			// seconds.
 			mTencentsteps.duration = (int) duration / 1000;
 			long start = livedetaildata.getStartTime();
 			long end = livedetaildata.getEndTime();
 			long daydate = livedetaildata.getEndTime();
 			detaildata.setFfuser_id(User.getBindFFUserAdmin(mContext));
 			detaildata.setDevices_mac(User.getBindMac(mContext));
 			detaildata.setDaydate(daydate);
 			detaildata.setStarttime(start);
 			detaildata.setEndtime(end);
 			detaildata.setSteptype(livedetaildata.getLiveType());
 			detaildata.setDuringtime((int) duration / 1000);
 			detaildata.setSteps(livedetaildata.getSteps());

 			// Integer arithmetic: 1200 steps at weight 60 give 1200 * 60 * 30 / 61200 = 35.
 			int cc = (livedetaildata.getSteps() * User.getWeight(mContext) * 30)
 					/ (100 * 6 * 6 * 17);
 			detaildata.setCalorie(cc);

 			// The product is divided with integer arithmetic before the float division by 1000:
 			// 1200 steps at height 170 give 1200 * 65 * 170 / 17000 = 780, stored as 0.78.
 			float gongli = livedetaildata.getSteps() * 65
 					* User.getHeight(mContext) / 17000;
 			gongli = (float) (gongli / 1000.00);
 			detaildata.setDistance(gongli);
 			long time = livedetaildata.getWholeTime();
 			float time_d = time;
 			// Distance per hour: 0.78 over a 600000 ms segment gives 0.78 * 3600000 / 600000 =
 			// 4.68.
 			float speed = (gongli * 60 * 60 * 1000 / time_d);
 			detaildata.setSpeed(speed);
 			Log.d("litepal", " speed:" + speed + "  duration:" + duration);
 			// The int cast applies before the division by 1000: 600000 ms over 0.78 gives 769230
 			// after the cast, and 769 is stored.
 			double peisu = (double) (end - start) / gongli;
 			detaildata.setPace((int) peisu / 1000);

 			// The whole table is reloaded for every segment, so rows saved earlier in this loop
 			// are seen and not saved twice.
 			List<Detaildata> daydetaildatalistsave = DataSupport
 					.findAll(Detaildata.class);
 			int size = daydetaildatalistsave.size();
 			Log.d("litepal", "daydetaildatalistsave size:" + size);
 			if (size > 0) {
 				boolean founddetaildata = false;
 				for (int j = 0; j < size; j++) {
 					Detaildata detaildataitem = daydetaildatalistsave.get(j);
 					if (detaildataitem.getDaydate() == daydate) {
 						founddetaildata = true;
 						break;
 					}
 				}

 				if (founddetaildata) {
 					Log.d("litepal", "found detaildata,do not save");
 				} else {
 					Log.d("litepal", "not found detaildata");
 					Log.d("litepal", "detaildata save");
 					detaildata.save();
 				}

 			} else {
 				detaildata.save();
 			}

 		}
   }
	
   // Upserts one row per hour of the day, matched on the hour index and on the same calendar day
   // as liveData's end time.
   private void saveHourdata(LiveData liveData) {
      List<LiveTimeData> liveTimeDataList = liveData.getTimeData();
      int liveTimeDataListSize = liveTimeDataList.size();
      for (int k = 0; k < liveTimeDataListSize; k++) {
			LiveTimeData liveTimeData = liveTimeDataList.get(k);
			Hourdata hourdata = new Hourdata();
			hourdata.setFfuser_id(User.getBindFFUserAdmin(mContext));
			hourdata.setDevices_mac(User.getBindMac(mContext));
			hourdata.setDaydate(liveData.getEndTime());
			hourdata.setHour(liveTimeData.getTimeIndex());
			hourdata.setSteps(liveTimeData.getSteps());
			List<Hourdata> hourdatasavelist = DataSupport
					.findAll(Hourdata.class);
			int hourDataSaveSize = hourdatasavelist.size();
			if (hourDataSaveSize > 0) {
				boolean foundhourdata = false;
				long hourdataid = 0;
				for (int l = 0; l < hourDataSaveSize; l++) {
					Hourdata hourdataitem = hourdatasavelist.get(l);
					if (hourdataitem.getHour() == liveTimeData.getTimeIndex()
							&& Utils.isSameDay(hourdataitem.getDaydate(), liveData.getEndTime())) {
						foundhourdata = true;
						hourdataid = hourdataitem.getId();
						break;
					}
				}

				if (foundhourdata) {
					hourdata.update(hourdataid);
				} else {
					hourdata.save();
				}
			} else {
				hourdata.save();
			}
		}
   }
	

	// Rebuilds the pager when the number of stored day rows changed or reinstance is true;
	// otherwise it redraws only the page on screen. The return value is always 0.
	private long newrefresh(boolean reinstance) {
		Log.d(TAG, " === newrefresh ===");
		cacheTodayTime = (new Date()).getTime();

		title = (TextView) findViewById(R.id.title);

		mStepPicList = StepFacade.getStepPictureList(this,
				User.getBindMac(this));
		
		// The page count follows the number of stored day rows, not the span of dates between
		// them.
		List<DaySportsData> daysportsdatalist = DataSupport.findAll(DaySportsData.class);
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(cacheTodayTime);
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DATE), 23, 59, 59);
		long nowtime = cal.getTimeInMillis();
		Log.d(TAG, " nowtime:"
				+ +nowtime);
		
		ArrayList<List<Detaildata>> alldetaildatalist = new ArrayList<List<Detaildata>>();
		for (int i = 0; i < daysportsdatalist.size(); i++) {
			// Window i ends at 23:59:59, i days before today. For i = 0 it holds detail rows with
			// daydate after 23:59:59 yesterday up to 23:59:59 today, newest start first.
			long dayEnd = nowtime - i*24L*60*60*1000;
			List<Detaildata> detaildatalist = DataSupport.where("daydate > ? and daydate <= ?", String.valueOf(dayEnd - 24L*60*60*1000), String.valueOf(dayEnd)).order("starttime desc").find(Detaildata.class);
			alldetaildatalist.add(detaildatalist);
			if (detaildatalist != null && detaildatalist.size() > 0) {
				Log.d(TAG, "detaildatalist daydate:" + detaildatalist.get(0).getDaydate());
			}
		}
		
		Log.d(TAG, "alldetaildatalist size:" + alldetaildatalist.size());
		
		int total = daysportsdatalist.size();
		Log.d(TAG, " totalday " + +total);
		// At least one page exists, so today has a page even when the table is empty.
		if (total == 0) {
			total = 1;
		}
		
		if (mDayPagerAdapter != null && total == mDayPagerAdapter.getCount() && !reinstance) {
			mCurrentView = (PullToRefreshListView) flow.findViewById(flow.getCurrentItem());
			if (mCurrentView != null) {
				if (daysportsdatalist != null && daysportsdatalist.size() > 0 && alldetaildatalist != null && alldetaildatalist.size() > 0) {
					// The tag set in instantiateItem is the page position. Row index count - 1 -
					// position follows from it, so the last page reads index 0.
					int position = (Integer) mCurrentView.getTag();
					long calTime = cacheTodayTime - (((mDayPagerAdapter.getCount() - 1) - position) * 24L * 60 * 60 * 1000);
					Log.d(TAG, "mDayPagerAdapter.getCount():" + mDayPagerAdapter.getCount() + "  position:" + position);
					Log.d(TAG, " newrefresh calTime:" + calTime);
					refreshview(mCurrentView, daysportsdatalist, alldetaildatalist, ((mDayPagerAdapter.getCount() - 1) - position), calTime, ((flow.getCurrentItem()) == (mDayPagerAdapter.getCount() - 1)));
				}
			}
		} else {
			if (mDayPagerAdapter == null) {
				mDayPagerAdapter = new ListViewPagerAdapter(this, total, daysportsdatalist, alldetaildatalist, mStepPicList);
				LogUtil.logsync("ListViewPagerAdapter total");
				flow.setAdapter(mDayPagerAdapter);
			} else {
				mDayPagerAdapter.setTotal(total);
				mDayPagerAdapter.setDaySportsDataList(daysportsdatalist);
				mDayPagerAdapter.setAllDetailDataList(alldetaildatalist);
				mDayPagerAdapter.notifyDataSetChanged();
			}
			// After a rebuild the pager shows the last page, today.
			flow.setCurrentItem(total - 1);
		}
		
		return 0;
	}

	// Chooses the device: a non-empty "mac" intent extra not starting with FFFF, else the stored
	// bind address. When neither exists, the first known device becomes the bound one and its
	// address is sent to the server on a CommonServerGetThread that reports to the handler.
	private void initmaccreate() {
		String passmac = this.getIntent().getStringExtra("mac");
		String mac;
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
		} else {
			ArrayList<String> deviceList = DeviceFacade.getDeviceMacList(this);
			if (deviceList != null && deviceList.size() > 0) {
				Log.d(TAG, "deviceList:" + deviceList.size());
				User.setBindMac(this, deviceList.get(0));
				mDeviceAddress = Utils.addmao(deviceList.get(0));
				String url = "http://wx.watchvendor.example/register.do?method=appsetcurrentmac&devicemac="
						+ deviceList.get(0)
						+ "&ffuserid="
						+ User.getBindFFUserId(this);
				CommonServerGetThread t = new CommonServerGetThread(url, handler);
				t.start();
				Log.d(TAG, "res mDeviceAddress:" + mDeviceAddress);
			}
		}
	}

	// Same choice as initmaccreate without the intent extra; it runs before each manual sync, so a
	// device bound in the meantime is used.
	private void initmac() {
		String mac = User.getBindMac(this);
		Log.d(TAG, "initmac");
		Log.d(TAG, "mac:" + mac);
		if (mac != null && !mac.isEmpty()) {
			if (!mac.contains(":")) {
				mDeviceAddress = Utils.addmao(mac);
			} else {
				mDeviceAddress = mac;
			}
			Log.d(TAG, "mac:" + mac + " mDeviceAddress " + mDeviceAddress);
		} else {
			ArrayList<String> deviceList = DeviceFacade.getDeviceMacList(this);
			if (deviceList != null && deviceList.size() > 0) {
				Log.d(TAG, "deviceList:" + deviceList.size());
				User.setBindMac(this, deviceList.get(0));
				mDeviceAddress = Utils.addmao(deviceList.get(0));
				String url = "http://wx.watchvendor.example/register.do?method=appsetcurrentmac&devicemac="
						+ deviceList.get(0)
						+ "&ffuserid="
						+ User.getBindFFUserId(this);
				CommonServerGetThread t = new CommonServerGetThread(url, handler);
				t.start();
				Log.d(TAG, "res mDeviceAddress:" + mDeviceAddress);
			}
		}

	}

	// Order matters: preferences and device state are read first, then the layout and pager are
	// set up, and newrefresh builds the first pages. Messages posted early run only after onCreate
	// returns, when the pager exists.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "======== HomeNewActivity onCreate ========");
		LogUtil.logsync("=========== HomeNewActivity onCreate ==============");
		mContext = this;
		mTencentsteps = new TencentSteps();
		
		mDaysportsdatalist = new ArrayList<DaySportsData>();

		// Raw stored value, possibly without colons; initmaccreate normalises it later in
		// onCreate.
		mDeviceAddress = User.getBindMac(mContext);
		
		long now = (new Date()).getTime();
		// Before the first parse, the service is bound here only when no address is stored;
		// onServiceConnected connects only when an address is known.
		boolean parsedataflag = User.getParseDataFlag(mContext);
		if (!parsedataflag) {
			if (mDeviceAddress == null || mDeviceAddress.isEmpty()) {
				initforbleservice();
				Log.d(TAG, "mServiceConnection " + mServiceConnection);
				if (mServiceConnection != null) {
					Intent gattServiceIntent = new Intent(this,
							BluetoothLeService.class);
					boolean res = getApplicationContext().bindService(
							gattServiceIntent, mServiceConnection,
							Context.BIND_AUTO_CREATE);
					Log.d(TAG, "bind service " + res);
				}
			}

			if (mDeviceAddress != null) {
				mDeviceAddress.isEmpty();
			}
		} else {
			// These run after onCreate returns, by which point flow and the adapter set up below
			// exist.
			handler.sendEmptyMessageDelayed(NEW_REFRESH, 100);
			if (mDeviceAddress != null && !mDeviceAddress.isEmpty()) {
				handler.sendEmptyMessageDelayed(GET_CURRENT_VIEW, 100);
			}
			// Creates mServiceConnection, which the bindService call right after needs.
			initforbleservice();
			Log.d(TAG, "mServiceConnection " + mServiceConnection);
			if (mServiceConnection != null) {
				Intent gattServiceIntent = new Intent(this,
						BluetoothLeService.class);
				boolean res = getApplicationContext().bindService(
						gattServiceIntent, mServiceConnection,
						Context.BIND_AUTO_CREATE);
				Log.d(TAG, "bind service " + res);
			}
		}
		
		// The 60-day history is fetched until the summary-more callback sets this flag.
		boolean fastfox_isLogin = User.getFastfoxLoginFlag(mContext);
		Log.d(TAG, "fastfox_isLogin:" + fastfox_isLogin);

		if (!fastfox_isLogin) {
			downloadhistorydata();
		}
		
		// Rank queries cover today and the seven days ending 23:59:59 yesterday.
		new QueryTodayRankThread(handler, this, User.getBindFFUserId(this)).start();
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(now);
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DATE), 0, 0, 0);
		long check = cal.getTimeInMillis();
		Log.d("rank1", " now: check " + check);
		// Midnight minus one minute lands on 23:59 yesterday, and the set below moves it to
		// 23:59:59 of that day.
		check = check - 1 * 60 * 1000;
		Log.d("rank1", " yestoday: check " + check);

		cal.setTimeInMillis(check);
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DATE), 23, 59, 59);
		check = cal.getTimeInMillis();
		Log.d("rank1", "yesterday last minute: check " + check);

		new QueryUserRankThread(handler, this, User.getBindFFUserId(this),
				(check - 7 * 24 * 60 * 60 * 1000L), check).start();
		
		// The push client id is submitted until the callback stores a success flag; an empty id
		// skips submission for this launch.
		boolean flag = User.getClientIdFlag(this);
		if (!flag) {
			String clinetId = PushManager.getInstance().getClientid(this);
			if (clinetId != null && !clinetId.isEmpty() && clinetId != "") {
				String url = "http://wx.watchvendor.example/push.do?method=submitclientid";
				new PushSubmitClientIdTask(this, url,
						User.getBindFFUserId(this), clinetId,
						mPushSubmitClientIdTaskCallback).execute();
			}
		}

		// 同步数据到腾讯状态初始化
		String bindFrom = User.getBindTencentFrom(mContext);
		// A QQ-health binding turns the sync flag on. In either branch, once the stored expiry
		// time (epoch milliseconds) has passed, a Tencent instance is created if needed and a
		// login starts unless its session is still valid.
		if (bindFrom.equalsIgnoreCase("qqhealth")) {
			User.setSyncQQHealthyFlag(mContext, true);
			Log.d(TAG, "sync data to QQ healthy is on");
			String expires = User.getBindTencentExpires(this);
			if (expires != null && expires != "" && !(expires.isEmpty())) {
				long expires_in = (Long.parseLong(expires) - System
						.currentTimeMillis()) / 1000;
				Log.d(TAG, "expires_in:" + expires_in);
				// expires_in is the number of seconds left; an expiry stored 10 seconds ago gives
				// -10 and triggers the session check.
				if (expires_in <= 0) {
					if (mTencent == null) {
						mAppid = "YOUR_QQ_APP_ID";
						mTencent = Tencent.createInstance(mAppid, this);
					}
					if (mTencent.isSessionValid()) {
						Log.d(TAG, "from qqhealth Tencent is Login");
					} else {
						onClickLogin();
					}
				}
			}
		} else {
			boolean tencent_sync_flag = User.getSyncQQHealthyFlag(mContext);
			if (tencent_sync_flag) {
				Log.d(TAG, "sync data to QQ healthy is on");
				String expires = User.getBindTencentExpires(this);
				if (expires != null && expires != "" && !(expires.isEmpty())) {
					long expires_in = (Long.parseLong(expires) - System
							.currentTimeMillis()) / 1000;
					Log.d(TAG, "expires_in:" + expires_in);
					if (expires_in <= 0) {
						if (mTencent == null) {
							mAppid = "YOUR_QQ_APP_ID";
							mTencent = Tencent.createInstance(mAppid, this);
						}
						if (mTencent.isSessionValid()) {
							Log.d(TAG, "not from qqhealth Tencent is Login");
						} else {
							onClickLogin();
						}
					}
				}
			} else {
				Log.d(TAG, "sync data to QQ healthy is off");
			}
		}
		
		// The adapter can be null on hardware without Bluetooth; the sync paths test for that
		// before use.
		BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		
		initmaccreate();

		// The first connect after launch passes true to connectWithScan.
		mJustDoneScan = true;
		
		setContentView(R.layout.home);
		whole = (LinearLayout) findViewById(R.id.whole);
		
	    TranslucentBarsMethod.initSystemBar(this, whole, R.color.titlebgcolor);
		
    	flow = (ViewPager) findViewById(R.id.viewflow);
    	// 监听ViewPager页面切换事件
    	flow.setOnPageChangeListener(pageListener);

		// Needs flow to be assigned; builds the first pages.
		newrefresh(false);

		Log.d(TAG, "init mCurrentView " + mCurrentView);

		// Share opens ShareActivity with the page's date, step and calorie totals and a "win"
		// percentage; nothing starts while the page has not been built.
		TextView share = (TextView) findViewById(R.id.data);
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(HomeNewActivity.this,
						ShareActivity.class);
				int index = flow.getCurrentItem();
				long calTime = cacheTodayTime - (((mDayPagerAdapter.getCount() - 1) - index) * 24L * 60 * 60 * 1000);
				intent.putExtra("time", calTime);
				PullToRefreshListView view = (PullToRefreshListView) flow.findViewById(index);
				if (view != null) {
					LinearLayout header = (LinearLayout) view.findViewById(R.id.home_header);
					// The header tag is read as parsed LiveData; when it is null, the day is
					// parsed again.
					LiveData data = (LiveData) header.getTag();
					if (data == null) {
						data = parseSteps(calTime);
					}
					intent.putExtra("steps", data.getRunSteps() + data.getWalkSteps());
					intent.putExtra("ca", data.getRunKiloCalorie() + data.getWalkKiloCalorie());
					long now = (new Date()).getTime();
					if (Utils.isSameDay(now, calTime)) {
						int rank = User.getRankStep(HomeNewActivity.this);
						long total = User.getRankTotal(HomeNewActivity.this);
						if (total != 0) {
							// Share of users behind this rank: rank 30 of 200 gives (200 - 30) *
							// 100 / 200 = 85; a total of 0 gives 0.
							int d = (int)((total - rank) * 100 / total);
							intent.putExtra("win", d);
						} else {
							intent.putExtra("win", 0);
						}
					} else {
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(new Date(calTime));
						calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0, 0);
						long begin = calendar.getTimeInMillis();
						calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 23, 59, 59);
						long end = calendar.getTimeInMillis();
						// For a past day, the first stored rank row between that day's 00:00:00
						// and 23:59:59 supplies the rank and total.
						ArrayList<UserDayRank> userranklist = StepFacade.getUserDayRankList(HomeNewActivity.this, end, begin);
						if ((userranklist != null) && (userranklist.size() > 0)) {
							UserDayRank one = userranklist.get(0);
							long total = one.getTotal();
							if (total != 0) {
								int d = (int)((total - one.getRank()) * 100 / one.getTotal());
								intent.putExtra("win", d);
							} else {
								intent.putExtra("win", 0);
							}
						} else {
							intent.putExtra("win", 0);
						}
					}
					startActivity(intent);
				}
			}
		});

		// The sync button refuses while a sync runs and jumps to today from any other page. On
		// today it checks Bluetooth, shows the connecting state, starts the 15-second watchdog and
		// connects.
		TextView syncView = (TextView) findViewById(R.id.sync);
		syncView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!sync_completed) {
					Toast.makeText(
							HomeNewActivity.this,
							HomeNewActivity.this
									.getString(R.string.progress_text3),
							Toast.LENGTH_LONG).show();
					return;
				}
				
				int index = flow.getCurrentItem();
				
				if (index == (mDayPagerAdapter.getCount() - 1)) {
					if (mCurrentView != null) {
						mCurrentView = (PullToRefreshListView) flow.findViewById(index);
						mCurrentView.onRefreshComplete();
					}
				
					if (mBluetoothAdapter != null) {
						if (!mBluetoothAdapter.isEnabled()) {
							Toast.makeText(
									HomeNewActivity.this,
									HomeNewActivity.this
											.getString(R.string.bluetooth_not_open),
									Toast.LENGTH_LONG).show();
						} else {
							if (mCurrentView != null) {
								mPocketBar = (SmoothProgressBar) mCurrentView
										.findViewById(R.id.pocket);
								mPocketBar
										.setSmoothProgressDrawableBackgroundDrawable(SmoothProgressBarUtils
												.generateDrawableWithColors(
														getResources()
																.getIntArray(
																		R.array.pocket_background_colors),
														((SmoothProgressDrawable) mPocketBar
																.getIndeterminateDrawable())
																.getStrokeWidth()));
								mPocketBar.progressiveStart();
								mPocketBar.setVisibility(View.VISIBLE);
								mSyncText = (TextView) mCurrentView.findViewById(R.id.sync_text);
								mSyncText.setVisibility(View.VISIBLE);
								mSyncText.setText(getString(R.string.connecting_devices));
							}
							// Re-reads the bound address so the service connects to the current
							// device.
							initmac();
							sync_completed = false;
							handler.removeMessages(BEGIN_SYNC_TIMER);
							// Any older watchdog is removed first, so only one is pending.
							handler.sendEmptyMessageDelayed(BEGIN_SYNC_TIMER, 15000);
							recreatebleservice();
						}
					} else {
						Toast.makeText(HomeNewActivity.this,
								HomeNewActivity.this
										.getString(R.string.systime_error),
								Toast.LENGTH_LONG).show();
					}
				} else {
					// No sync starts from a past page; the button moves to today, and the user
					// presses again.
					causedByClick = true;
					flow.setCurrentItem(mDayPagerAdapter.getCount() - 1);
				}
				
			}
		});
		
		
		GameManager gamemanager = GameManager.getInstance(this);
		gamemanager.setGameAlarm(this);
		
		Log.d("alarm", " set game alarm");
		
		// A downward fling over a day list starts a sync with the same steps as the sync button,
		// without checking which page is shown.
		gestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				Log.d("HomeNewActivity", "GestureDetector onFling sync_completed:" + sync_completed);
				// A downward drag of more than 500 pixels between the down and up events.
				if (e2.getY() - e1.getY() > 500) {
					if (!sync_completed) {
						Toast.makeText(HomeNewActivity.this, getString(R.string.syncing), Toast.LENGTH_LONG).show();
						return false;
					}
					if (mBluetoothAdapter != null) {
						if (!mBluetoothAdapter.isEnabled()) {
							Toast.makeText(
									HomeNewActivity.this,
									HomeNewActivity.this
											.getString(R.string.bluetooth_not_open),
									Toast.LENGTH_LONG).show();
						} else {
							if (mCurrentView != null) {
								mPocketBar = (SmoothProgressBar) mCurrentView
										.findViewById(R.id.pocket);
								mPocketBar
										.setSmoothProgressDrawableBackgroundDrawable(SmoothProgressBarUtils
												.generateDrawableWithColors(
														getResources()
																.getIntArray(
																		R.array.pocket_background_colors),
														((SmoothProgressDrawable) mPocketBar
																.getIndeterminateDrawable())
																.getStrokeWidth()));
								mPocketBar.progressiveStart();
								mPocketBar.setVisibility(View.VISIBLE);
								mSyncText = (TextView) mCurrentView.findViewById(R.id.sync_text);
								mSyncText.setVisibility(View.VISIBLE);
								mSyncText.setText(getString(R.string.connecting_devices));
							}
							initmac();
							sync_completed = false;
							handler.removeMessages(BEGIN_SYNC_TIMER);
							handler.sendEmptyMessageDelayed(BEGIN_SYNC_TIMER, 15000);
							recreatebleservice();
						}
					} else {
						Toast.makeText(HomeNewActivity.this,
								HomeNewActivity.this
										.getString(R.string.systime_error),
								Toast.LENGTH_LONG).show();
					}
				}
				
				// Returning false leaves the touch unconsumed, so the list keeps scrolling
				// normally.
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {

				return false;
			}

		});
		
		// Asks for notification access on each onCreate while this package is not among the
		// enabled listeners.
		if (!isNotificationEnabled()) { showConfirmDialog(); }
	}
	
	private void showConfirmDialog() {
		new AlertDialog.Builder(this)
				.setMessage("通知栏信息读取")
				.setTitle("请打开通知栏权限读取")
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setCancelable(true)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								openNotificationAccess();
							}
						})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				}).create().show();

	}

	// Opens the system screen where notification listeners are granted access.
	private void openNotificationAccess() {
		startActivity(new Intent(
				"android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
	}

	// The secure setting is a colon-separated list of flattened component names; access counts as
	// granted when any entry belongs to this package.
	private boolean isNotificationEnabled() {
		String pkgName = getPackageName();
		final String flat = Settings.Secure.getString(getContentResolver(),
				"enabled_notification_listeners");
		if (!TextUtils.isEmpty(flat)) {
			final String[] names = flat.split(":");
			for (int i = 0; i < names.length; i++) {
				final ComponentName cn = ComponentName
						.unflattenFromString(names[i]);
				if (cn != null) {
					if (TextUtils.equals(pkgName, cn.getPackageName())) {
						return true;
					}
				}
			}
		}
		
		return false;
	}

	protected void OnReceiveData(String data) {

	}

	// Builds one calendar day of LiveData from stored step records: walk, run and wheel totals,
	// hourly step buckets, and activity segments of more than 150 steps, with close segments of
	// the same type merged.
	private LiveData parseSteps(long inputtime) {
		Date now = new Date();
		Calendar cal = Calendar.getInstance();
		long searchTime = inputtime;
		cal.setTime(new Date(searchTime));
		int days = 0;
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DATE), 0, 0, 0);
		long startTime = cal.getTimeInMillis();

		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DATE), 23, 59, 59);
		long endTime = cal.getTimeInMillis();
		int maxTimeIndex = 23;

		// For today, the last bucket kept is the current hour; past days are kept up to hour 23.
		if (endTime > now.getTime()) {
			maxTimeIndex = now.getHours();
		} else {
			maxTimeIndex = 23;
		}

		days = 1;

		Log.d("debug1", "Time span is " + timeSpan + ", startTime is "
				+ startTime + ", endTime is " + endTime + ", searchTime is "
				+ searchTime);

		LiveData liveData = new LiveData();

		// The query range is widened by one second on each side of the day.
		ArrayList<Steps> stepList = StepFacade.getStepsList(this,
				User.getBindMac(this), startTime - 1000, endTime + 1000);
		mStepPicList = StepFacade.getStepPictureList(this,
				User.getBindMac(this));
		Log.d(TAG, "parseSteps stepList size:" + stepList.size());
		Log.d(TAG, " parseSteps mStepPicList Size:" + mStepPicList.size());
		int totalWalkSteps = 0;
		int totalWalkSeconds = 0;
		int totalRunSteps = 0;
		int totalRunSeconds = 0;
		int totalTarget = days * User.getStepTarget(this);
		int totalWheelSteps = 0;
		int totalWheelSeconds = 0;

		int currentSectionIndex = 0;
		int idx = 0;

		LiveTimeData ltd = new LiveTimeData();
		ltd.init("hour");

		liveData.setDataType("live");
		liveData.setStartTime(startTime);
		liveData.setEndTime(endTime);
		liveData.setTimeSpan(timeSpan);
		if (now.getTime() >= startTime && now.getTime() <= endTime) {
			liveData.setNow(true);
		} else {
			liveData.setNow(false);
		}

		int pre_step_types = -1;
		long pre_step_start_time = 0;
		long pre_step_end_time = 0;
		for (int i = 0; i < stepList.size(); i++) {
			Steps s = stepList.get(i);
			// Types 2 and 9 are skipped, type 11 is run, types 1 and 10 are walk, and type 12
			// feeds only the wheel totals. Any other type adds to no total but still fills the
			// hourly buckets and segments as walk.
			if ((s.getStepType() == 2) || (s.getStepType() == 9)) {
				continue;
			}

			boolean run = false;
			if ((s.getStepType() == 11)) {
				run = true;
			} else if ((s.getStepType() == 10)) {
				run = false;
			}

			if (run) {
				totalRunSteps += s.getSteps();
				if (s.getEndTime() > s.getStartTime())
					totalRunSeconds += (s.getEndTime() - s.getStartTime()) / 1000;
			} else if ((s.getStepType() == 1) || (s.getStepType() == 10)) {
				totalWalkSteps += s.getSteps();
				if (s.getEndTime() > s.getStartTime())
					totalWalkSeconds += (s.getEndTime() - s.getStartTime()) / 1000;
			} else if (s.getStepType() == 12) {
				// Wheel records skip the hourly buckets and the segments entirely.
				totalWheelSteps += s.getSteps();
				totalWheelSeconds += (s.getEndTime() - s.getStartTime()) / 1000;
				continue;
			}

			Log.d("steps", "type " + s.getStepType() + " steps " + s.getSteps());

			// Records are bucketed by the hour their end time falls in. A record whose hour is
			// past the current bucket starts a new bucket; any other hour adds to the current one,
			// so records are expected in time order. Records ending in hour 0 add to the bucket
			// created before the loop.
			cal.setTime(new Date(s.getEndTime()));
			idx = cal.get(Calendar.HOUR_OF_DAY);
			if (idx > currentSectionIndex) {
				liveData.getTimeData().add(ltd);
				ltd = new LiveTimeData();
				ltd.setSteps(s.getSteps());
				ltd.setTimeIndex(idx);
				ltd.setTimeUint("hour");
			} else {
				int steps = ltd.getSteps();
				ltd.setSteps(steps + s.getSteps());
			}
			currentSectionIndex = idx;

			// Only records over 150 steps form segments. A record of the same type that starts
			// less than 2 minutes after the previous segment ends extends that segment; walks at
			// 08:00-08:10 and 08:11-08:20 become one 08:00-08:20 segment with steps and whole time
			// summed.
			if (s.getSteps() > 150) {
				if (pre_step_types == -1) {
					LiveDetailData ldd = new LiveDetailData();
					ldd.setStartTime(s.getStartTime());
					ldd.setEndTime(s.getEndTime());
					ldd.setWholeTime(s.getEndTime() - s.getStartTime());
					if (run) {
						ldd.setLiveType("run");
					} else {
						ldd.setLiveType("walk");
					}

					ldd.setSteps(s.getSteps());

					liveData.getDetailData().add(ldd);
					pre_step_types = s.getStepType();
					pre_step_start_time = s.getStartTime();
					pre_step_end_time = s.getEndTime();

				} else {
					LiveDetailData ldd = null;
					Log.d("setting", " pre_step_types " + pre_step_types
							+ " pre_step_start_time " + pre_step_start_time
							+ "type  " + s.getStepType() + " end "
							+ s.getEndTime());
					// merge with the previous segment when of the same type and less than 2 minutes apart
					if (pre_step_types == s.getStepType()
							&& s.getStartTime() > pre_step_end_time
							&& (s.getStartTime() - pre_step_end_time) < 2 * 60 * 1000) {
						List<LiveDetailData> detailData = liveData
								.getDetailData();
						// Merges into the most recently added segment.
						ldd = detailData.get(detailData.size() - 1);

						ldd.setEndTime(s.getEndTime());
						ldd.setSteps(s.getSteps() + ldd.getSteps());
						ldd.setWholeTime(ldd.getWholeTime()
								+ (s.getEndTime() - s.getStartTime()));
						pre_step_end_time = s.getEndTime();
					} else {
						ldd = new LiveDetailData();
						ldd.setStartTime(s.getStartTime());
						ldd.setEndTime(s.getEndTime());

						if (run) {
							ldd.setLiveType("run");
						} else {
							ldd.setLiveType("walk");
						}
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

		// The bucket still open after the loop is added, then fixTimeData is given the last hour
		// to keep.
		liveData.getTimeData().add(ltd);
		liveData.fixTimeData(maxTimeIndex);
		// Integer arithmetic scaled by height: 10000 walk steps at height 170 give 10000 * 65 *
		// 170 / 17000 = 6500, and runs use 86 in place of 65.
		int totalRunDistance = (totalRunSteps * 86) * User.getHeight(this)
				/ 17000;
		int totalWalkDistance = (totalWalkSteps * 65) * User.getHeight(this)
				/ 17000;
		// Calories scale with weight: 10000 walk steps at weight 60 give 10000 * 60 * 30 / 61200 =
		// 294, and 10000 run steps give 10000 * 60 * 90 / 97200 = 555.
		int totalRunKiloCalorie = (totalRunSteps * User.getWeight(this) * 90)
				/ (100 * 6 * 6 * 27);
		int totalWalkKiloCalorie = (totalWalkSteps * User.getWeight(this) * 30)
				/ (100 * 6 * 6 * 17);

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
	}

	// Supplies one page per stored day row. Pages are built new on each instantiateItem and
	// dropped in destroyItem, and the setters replace the lists before notifyDataSetChanged.
	private class ListViewPagerAdapter extends PagerAdapter {
		private LayoutInflater mInflater;

		private int totalDays;
		
		private List<DaySportsData> daysportsdataList;

		private ArrayList<List<Detaildata>> alldetaildataList;

		private ArrayList<Picture> sportspictureList;

		public void setTotal(int total) {
			totalDays = total;
		}
		
		public void setDaySportsDataList(List<DaySportsData> daysportsdatalist) {
			daysportsdataList = daysportsdatalist;
		}
		
		public void setAllDetailDataList(ArrayList<List<Detaildata>> alldetaildatalist) {
			alldetaildataList = alldetaildatalist;
		}

		ListViewPagerAdapter(Context context, int total, List<DaySportsData> daysportsdatalist,
			ArrayList<List<Detaildata>> alldetaildatalist, ArrayList<Picture> sportspicturelist) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			totalDays = total;
			daysportsdataList = daysportsdatalist;
			alldetaildataList = alldetaildatalist;
			sportspictureList = sportspicturelist;
		}

		@Override
		public int getCount() {
			return totalDays;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself as the key.
			return arg0 == arg1;
		}
		
		@Override
        public View instantiateItem(ViewGroup container, final int position) {
			Log.d("view", "create view " + position + " container " + container);
            PullToRefreshListView home_pulltorefreshlistview = (PullToRefreshListView) 
            	    mInflater.inflate(R.layout.home_pulltorefreshlistview, container, false);
            
            // The header is added to the inner ListView, so its getAdapter later returns a
            // HeaderViewListAdapter wrapping the item adapter.
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            View header = getLayoutInflater().inflate(R.layout.home_header, home_pulltorefreshlistview, false);
            header.setLayoutParams(layoutParams);
        	ListView sv = home_pulltorefreshlistview.getRefreshableView();
        	sv.addHeaderView(header);
        	// Touches on the list feed the activity's fling detector.
        	sv.setOnTouchListener(HomeNewActivity.this);
        	// A long press on a row saves a screenshot of that row into a temp folder under
        	// external storage, queues it in Bimp.tempSelectBitmap when the capture succeeds, and
        	// opens WriteRecordActivity.
        	sv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					mAmmdir = new File(Environment.getExternalStorageDirectory(), "fendaza");
					if (!mAmmdir.exists()) {
						mAmmdir.mkdir();
					}
					mTempdir = new File(mAmmdir, "temp");

					if (!mTempdir.exists()) {
						mTempdir.mkdir();
					}

					
					long now = (new Date()).getTime();
					// The file name joins the user id, the current time and "_compress", so each
					// capture gets a new name.
					String mTempCapturePictureCompress = String.format("%s%s%s.jpg", mTempdir.getAbsolutePath(),
							File.separator, User.getBindFFUserId(HomeNewActivity.this) + "_" + now + "_compress");
					String fileName = User.getBindFFUserId(HomeNewActivity.this) + "_" + now + "_compress" + ".jpg";
					
					Log.d(TAG, "mTempCapturePictureCompress:" + mTempCapturePictureCompress + "  fileName:" + fileName + "  arg2:" + arg2);
					
					Bitmap screenshotBitmap = ScreenShot.getbBitmap(arg1, false, mTempCapturePictureCompress);

					if (screenshotBitmap != null) {
						ImageItem screenShot = new ImageItem();
						screenShot.setImagePath(mTempCapturePictureCompress.toString());
						screenShot.setImageName(fileName);
						screenShot.setImageIndex(1);
						screenShot.setBitmap(screenshotBitmap);
						Bimp.tempSelectBitmap.add(screenShot);

					}
					
					Intent intent = new Intent();
			    	intent.setClass(HomeNewActivity.this, WriteRecordActivity.class);
			    	startActivity(intent);
			    	
					return false;
				}
        		
        	});
        	// The library's own pull gesture is off; the refresh state is ended only by
        	// onRefreshComplete calls.
        	home_pulltorefreshlistview.setMode(PullToRefreshBase.Mode.DISABLED);
        	home_pulltorefreshlistview.setTag(position);
        	// The id equals the position, so flow.findViewById(position) finds this page; the tag
        	// holds the same number for newrefresh.
        	home_pulltorefreshlistview.setId(position);

    		long calTime = cacheTodayTime - (((getCount() - 1) - position) * 24L * 60 * 60 * 1000);
    		Log.d(TAG, "ListViewPagerAdapter refreshforitem cacheTodayTime:" + cacheTodayTime + "  getCount:" + getCount() + "  position:" + position);
    		
    		boolean today = position == (getCount() - 1);
    		Log.d(TAG, "ListViewPagerAdapter refreshforitem calTime:" + calTime + "  today:" + today);
    		
    		// Pages built while the tables are empty keep only the layout defaults.
    		if ((daysportsdataList != null) && (daysportsdataList.size() > 0) && (alldetaildataList !=null) && (alldetaildataList.size() > 0)) {
    			Log.d(TAG, "detaildataList size:" + alldetaildataList.size());
            	refreshview(home_pulltorefreshlistview, daysportsdataList, alldetaildataList, (getCount() - 1) - position, calTime, today);
            	// Because the list size equals the page count, the last page reads window 0, the
            	// one ending at 23:59:59 today.
            	TestListItemAdapter adapter = new TestListItemAdapter(HomeNewActivity.this, alldetaildataList.get((alldetaildataList.size() - 1) - position), today);
        		home_pulltorefreshlistview.setAdapter(adapter);
    		}
    		
    		Calendar cal = Calendar.getInstance();
    		cal.setTimeInMillis(calTime);
    		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
    				cal.get(Calendar.DATE), 59, 59, 59);
        	
        	container.addView(home_pulltorefreshlistview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return home_pulltorefreshlistview;
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page so the pager can build it again later.
            container.removeView((View) object);
        }
	}

	@Override
	public void onCancel(Platform arg0, int arg1) {
	}

	// 分享成功调用该方法
	@Override
	public void onComplete(Platform plat, int action,
			HashMap<String, Object> res) {
		// Share results are forwarded through ShareSDK's UIHandler to handleMessage, with arg1 set
		// to 1 for success and 2 for failure, and arg2 holding the action.
		Message msg = new Message();
		msg.arg1 = 1;
		msg.arg2 = action;
		msg.obj = plat;
		UIHandler.sendMessage(msg, this);
	}

	// 分享失败调用该方法
	@Override
	public void onError(Platform plat, int action, Throwable t) {
		Message msg = new Message();
		msg.arg1 = 2;
		msg.arg2 = action;
		msg.obj = t;
		UIHandler.sendMessage(msg, this);
	}

	// Picks a toast text for the forwarded share result: platform-specific texts for success and
	// cancel, a client-missing or general failure text for errors, and the action name otherwise.
	@Override
	public boolean handleMessage(Message arg0) {
		String text = actionToString(arg0.arg2);
		switch (arg0.arg1) {
		case 1: {
			// 成功
			Platform plat = (Platform) arg0.obj;
			
			if (plat.getName().equals("WechatMoments")) {
				text = getResources().getString(R.string.share_weixin_succeed);
			} else if (plat.getName().equals("Wechat")) {
				text = getResources().getString(R.string.share_friend_succeed);
			} else {
				text = getResources().getString(R.string.share_photos_succeed);
			}
		}
			break;
		case 2: {
			// 失败
			if (arg0.obj.getClass().getSimpleName()
					.equals("WechatClientNotExistException")) {
				// An exception whose class is named WechatClientNotExistException selects the
				// client-missing message.
				text = getResources().getString(R.string.wechat_notexist);
			}
			else
				text = getResources().getString(R.string.share_failed);
		}
			break;
		case 3: {
			// 取消
			Platform plat = (Platform) arg0.obj;
			if (plat.getName().equals("WechatMoments")) {
				text = plat.getName() + getResources().getString(R.string.share_weixin_cancel);
			} else if (plat.getName().equals("Wechat")) {
				text = plat.getName() + getResources().getString(R.string.share_friend_cancel);
			} else {
				text = plat.getName() + getResources().getString(R.string.share_photos_cancel);
			}
		}
			break;
		}
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();

		return false;
	}

	// Maps ShareSDK action codes to the names used as the default toast text; unlisted codes give
	// "UNKNOWN".
	public String actionToString(int action) {
		switch (action) {
		case 1:
			return "ACTION_AUTHORIZING";
		case 2:
			return "ACTION_GETTING_FRIEND_LIST";
		case 5:
			return "ACTION_SENDING_DIRECT_MESSAGE";
		case 6:
			return "ACTION_FOLLOWING_USER";
		case 7:
			return "ACTION_TIMELINE";
		case 8:
			return "ACTION_USER_INFOR";
		case 9:
			return "ACTION_SHARE";
		default:
			return "UNKNOWN";
		}
	}

	// A share-target result starts a ShareSDK share to WeChat Moments or WeChat with this activity
	// as listener, or opens the system chooser; the intent must be non-null for this request code.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case SelectPopupWindow_RequestCode: {
			String shareType = data.getStringExtra("selectpopupwindow");
			if (shareType.equalsIgnoreCase("weixin")) {
				// 分享朋友圈
				String fileName = "";
				Platform.ShareParams sp_weixin = new Platform.ShareParams();
				sp_weixin.setTitle(getString(R.string.share_friends_cicle));
				sp_weixin.setText(getString(R.string.app_name));
				sp_weixin.setImagePath("/sdcard/Boohee/" + fileName);
				sp_weixin.setUrl("http://watchvendor.example");
				sp_weixin.setShareType(2);
				Platform wechatmoments = ShareSDK.getPlatform(WechatMoments.NAME);
				wechatmoments.setPlatformActionListener(this); // 设置分享事件回调
				wechatmoments.share(sp_weixin);
			} else if (shareType.equalsIgnoreCase("weixin_friend")) {
				// 分享好友
				String fileName = "";
				Platform.ShareParams sp_friend = new Platform.ShareParams();
				sp_friend.setTitle(getString(R.string.share_friends));
				sp_friend.setText(getString(R.string.app_name));
				sp_friend.setImagePath("/sdcard/Boohee/" + fileName);
				sp_friend.setUrl("http://watchvendor.example");
				sp_friend.setShareType(2);
				Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
				wechat.setPlatformActionListener(this); // 设置分享事件回调
				wechat.share(sp_friend);
				Log.d("wei", " Enter call weixin function");
			} else if (shareType.equalsIgnoreCase("photos")) { // 分享相册
				Log.d("photos", " Enter call photos function");
			} else if (shareType.equalsIgnoreCase("sysshare")) { // 系统分享
				Intent shareIntent = new Intent();
				String fileName = "";
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent
						.putExtra(Intent.EXTRA_STREAM, "/sdcard/Boohee/" + fileName);
				shareIntent.setType("image/jpeg");
				startActivity(Intent.createChooser(shareIntent,
						getResources().getText(R.string.send_to)));
			}
		}
			break;
		}
		
		// A photo was taken: the picture list is reloaded and the current page's item adapter is
		// told to redraw.
		if (resultCode == RESULT_OK && REQUEST_CODE_CAMERA == requestCode) {
			mStepPicList = StepFacade.getStepPictureList(this,
					User.getBindMac(this));
			Log.d(TAG, "REQUEST_CODE_CAMERA setStepPicList notifyDataSetChanged");
			
			// The inner list has a header, so its adapter is the header wrapper, and the item
			// adapter sits inside it.
			HeaderViewListAdapter ha = (HeaderViewListAdapter) mCurrentView.getRefreshableView().getAdapter();
			TestListItemAdapter adapter = (TestListItemAdapter) ha.getWrappedAdapter();
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onBackPressed() {
		// Always finishes with RESULT_OK; the picture extras are added only when picchanged is
		// true.
		Intent intent = new Intent();
		if (picchanged) {
			intent.putExtra("picchanged", picchanged);
			intent.putExtra("picpath", picpath);
		}
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		Log.d(TAG, "=== onTouch ===");
		// Returns the detector's result, which is false from every callback shown, so the list
		// still handles the event.
		return gestureDetector.onTouchEvent(arg1);
	}
	
	// 自定义的加载提示框
	public Dialog createLoadingDialog2(final Context context, String msg, final Handler handler) {
		// 查找布局文件用LayoutInflater.inflate（） 实例化布局方法
		View loading_dialog = LayoutInflater.from(context).inflate(R.layout.loading_dialog2, null);
		// Builds a dialog from loading_dialog2 that shows msg. Any key event cancels the running
		// sync, and the dialog cannot be cancelled by back or by an outside touch.
		LinearLayout layout = (LinearLayout) loading_dialog.findViewById(R.id.dialog_view2);

		TextView tipTextView2 = (TextView) loading_dialog.findViewById(R.id.tipTextView2);
		tipTextView2.setText(msg);// 设置加载信息

		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog2);// 创建自定义样式dialog
		// Cancels the sync: unbinds the service, resets the page's refresh state once, shows a
		// toast and removes both timers. Returning false leaves the key to normal handling, which
		// with setCancelable(false) does not close the dialog.
		loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
				closebleservice();
				
				if (!sync_completed) {
					Log.d("init ", "onRefreshComplete:1");
					if (mCurrentView != null) {
						mCurrentView.onRefreshComplete();
						mPocketBar = (SmoothProgressBar) mCurrentView
								.findViewById(R.id.pocket);
						mPocketBar.progressiveStop();
						mPocketBar.setVisibility(View.GONE);
						mSyncText.setVisibility(View.GONE);
					}
					sync_completed = true;
				}
				
				Toast.makeText(context,
						context.getResources().getString(
								R.string.sync_cancel),
						Toast.LENGTH_SHORT).show();

				handler.removeMessages(BEGIN_SYNC_TIMER);
				handler.removeMessages(BEGIN_RESYNC_TIMER);
				return false;
			}
		});
		loadingDialog.setCancelable(false);// 不可以用“返回键”取消
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));// 设置布局
		return loadingDialog;

	}

	// Shows the dialog, then stretches its window to the display size; the window attributes are
	// set after show().
	public Dialog showLoadingDialog2(Context context, String text,
			Handler handler) {
		Dialog LoadingDialog = createLoadingDialog2(context, text, handler);
		LoadingDialog.show();
		Display display = getWindowManager().getDefaultDisplay();

		WindowManager.LayoutParams lp = LoadingDialog.getWindow().getAttributes(); // 获取窗口属性
		lp.width = display.getWidth();
		lp.height = display.getHeight();
		LoadingDialog.getWindow().setAttributes(lp);

		return LoadingDialog;
	}

	// Creates a new connection object on each call. onServiceConnected finishes the activity if
	// the service fails to initialize. With an address known, it resets the record count, starts
	// the 15-second watchdog, marks a sync as running and connects.
	private void initforbleservice() {
		Log.d(TAG, "initforbleservice");
		mServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName componentName,
					IBinder service) {
				mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
				Log.d(TAG, "onServiceConnected ");
				if (!mBluetoothLeService.initialize()) {
					finish();
				}
				Log.d(TAG, "sport: mac " + mDeviceAddress);
				if (mDeviceAddress != null && !mDeviceAddress.isEmpty()) {
					// Automatically connects to the device upon successful
					// start-up initialization.
					Global.setStepRecordCount(0);
					handler.removeMessages(BEGIN_SYNC_TIMER);
					handler.sendEmptyMessageDelayed(BEGIN_SYNC_TIMER, 15000);
					sync_completed = false;
					LogUtil.logsync("call connect with scan");
					mBluetoothLeService.connectWithScan(mDeviceAddress,
							mJustDoneScan);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName componentName) {
				mBluetoothLeService = null;
			}
		};
	}

	// Binds when the service is not bound, so that onServiceConnected does the connect; otherwise
	// it reconnects directly, passing false as the scan flag. mServiceConnection must already
	// exist from initforbleservice.
	private void recreatebleservice() {
		Log.d(TAG, " recreatebleservice mBluetoothLeService:"
				+ mBluetoothLeService);
		LogUtil.logsync("==========recreatebleservice==============");
		LogUtil.logsync(" recreatebleservice mBluetoothLeService:"
				+ mBluetoothLeService);
		if (mBluetoothLeService == null) {
			Intent gattServiceIntent = new Intent(this,
					BluetoothLeService.class);
			getApplicationContext().bindService(gattServiceIntent,
					mServiceConnection, Context.BIND_AUTO_CREATE);
		}

		else {
			Global.setStepRecordCount(0);
			mBluetoothLeService.connectWithScan(mDeviceAddress, false);
		}
	}

	// Disconnects and unbinds, then clears the reference. Unbinding does not call
	// onServiceDisconnected, so without the clear a later call would unbind again.
	private void closebleservice() {
		Log.d(TAG, " Sports activity:  closebleservice");
		if (mBluetoothLeService != null) {
			mBluetoothLeService.disconnect();
			getApplicationContext().unbindService(mServiceConnection);
			mBluetoothLeService = null;
		}
	}

	// Releases the link and the binding when the activity goes away.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		closebleservice();
	}

	private void changeProgressDialogText(String str) {
		if (mDialog != null)
			mDialog.setMessage(str);
	}
	
	private void dismissProgressDialog() {
		if (mDialog != null)
			mDialog.dismiss();
	}

	// Reuses one dialog; its dismiss listener cancels a tracked upload.
	private void showProgressDialog(String str) {
		if (mDialog == null) {
			mDialog = new CustomProgressDialog(this);
			mDialog.setCanceledOnTouchOutside(false);
			// Marks and cancels the running large upload; mSubmitStepTask is null once an upload
			// finishes, so a normal close cancels nothing.
			mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
					Log.d(TAG, "upload dialog onDismiss ");
					if (mSubmitStepTask != null) {
						mSubmitStepTask.setTerminated(true);
						mSubmitStepTask.cancel(true);
					}
				}
			});
		}

		mDialog.showProgressbar();
		mDialog.setMessage(str);
		mDialog.show();
	}
	
	 // Submits every detail row whose daydate is after uploadtime, newest first; an uploadtime of
	 // 0 selects all rows.
	 public void UploadParseData(long uploadtime) {
	    	Log.d(TAG, " === UploadParseData === ");
	    	
	    	long uploaddaysportsdatatime = uploadtime;
	    	
	    	List<DaySportsData> daysportsdatalist = DataSupport.where("daydate > ?", String.valueOf(uploaddaysportsdatatime)).order("daydate desc").find(DaySportsData.class);
			List<Detaildata> detaildatalist = DataSupport.where("daydate > ?", String.valueOf(uploaddaysportsdatatime)).order("daydate desc").find(Detaildata.class);
	    	Log.d(TAG, "daysportsdatalist size:" + daysportsdatalist.size() + "  detaildatalist size:" + detaildatalist.size());
			
			if (daysportsdatalist.size() > 0) {
		       Log.d(TAG, " === new SubmitDaySportsDataTask === ");
			}
	    	
	        if (detaildatalist.size() > 0) {
		       Log.d(TAG, " === new SubmitDetailDataTask === ");
		       new SubmitDetailDataTask(mContext, mSubmitDetailDataTaskCallback, detaildatalist).execute();
			}
	    }

	// With a device and a network, starts the two summary downloads covering the last 60 days up
	// to now. Offline, the refresh ends after one second and the failure is shown in a toast.
	private void downloadhistorydata() {
		Log.d(TAG, " === downloadhistorydata === ");
		if (mDeviceAddress != null && !mDeviceAddress.isEmpty()) {
			if (BLUtils.isNetworkConnected(this)) {
				long now = (new Date()).getTime();
				// history of the last 60 days
				long download_histroydata_cachetime = now - 60L * 24 * 60 * 60 * 1000;
				Log.d(TAG, " download_histroydata_cachetime " + download_histroydata_cachetime);
				Log.d(TAG, " now " + now);

				if (mCurrentView != null) {
					mSyncText = (TextView) mCurrentView.findViewById(R.id.sync_text);
					mSyncText.setText(getString(R.string.sync_data_cloud) + "...");
				}

				String downloadday_url = "http://wx.watchvendor.example/summary.do?method=downloaddaysummary&devicemac="
						+ Utils.removemao(mDeviceAddress.toUpperCase());
				Log.d(TAG, "new DownloadDaySummaryDataTask");
				new DownloadDaySummaryDataTask(this, User.getBindFFUserId(mContext),
						Utils.removemao(mDeviceAddress.toUpperCase()), downloadday_url,
						download_histroydata_cachetime, now, 3000,
						mDownloadDaySummaryDataTaskCallback).execute();

				String url = "http://wx.watchvendor.example/summary.do?method=downloaddaysammarymoreres&devicemac="
						+ Utils.removemao(mDeviceAddress.toUpperCase());
				Log.d(TAG, "new DownloadDaySummaryMoreTask");
				DownloadDaySummaryMoreTask task1 = new DownloadDaySummaryMoreTask(this, User.getBindFFUserId(mContext),
						Utils.removemao(mDeviceAddress.toUpperCase()), url,
						download_histroydata_cachetime, now, 3000,
						mDownloadDaySummaryMoreTaskCallback);
				task1.execute();
			} else {
				// Offline: the refresh state ends after one second, and sync_completed is set true
				// so a new sync can start.
				handler.sendEmptyMessageDelayed(REFRESHCOMPLETE, 1000);
				sync_completed = true;
				Toast.makeText(this, getString(R.string.sync_data_cloud_error), Toast.LENGTH_LONG).show();
			}
		}
	}

	private void downloadolddata() {
		Log.d(TAG, "downloadolddata");
		if (mDeviceAddress != null && !mDeviceAddress.isEmpty()) {
			if (BLUtils.isNetworkConnected(this)) {
				long lastdownload = User.getStepEndTime(this);
				Log.d(TAG, " lastdownload " + lastdownload);
				long now = 0;
				Log.d(TAG, " now " + now);
				String url = "http://wx.watchvendor.example/app.do?method=downloadstep&devicemac="
						+ Utils.removemao(mDeviceAddress.toUpperCase());
				DownloadStepCallback callback = new DownloadStepCallback();
				Log.d(TAG, "new DownloadStepTask");

				if (mCurrentView != null) {
					mSyncText = (TextView) mCurrentView.findViewById(R.id.sync_text);
					mSyncText.setText(getString(R.string.sync_data_cloud) + "...");
				}

				DownloadStepTask task = new DownloadStepTask(this, Utils.removemao(mDeviceAddress.toUpperCase()), url,
						lastdownload, now, 3000, callback);
				task.execute();
			} else {
				handler.sendEmptyMessageDelayed(REFRESHCOMPLETE, 1000);
				sync_completed = true;
				Toast.makeText(this, getString(R.string.sync_data_cloud_error), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private class DayDataAdapter extends BaseAdapter {
		private int totalDays;

		@Override
		public int getCount() {
			return totalDays;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return convertView;
		}
	}
	
	@SuppressLint("DefaultLocale")
	private class DownloadStepCallback implements DownloadStepTask.DownloadCallback {
      public DownloadStepCallback() {
    	  
      }
		
	  @SuppressLint("DefaultLocale")
	  @Override
	  public void run(boolean sucess, int records, long syncTime) {
		  Log.d(TAG, "DownloadStepCallback sucess:" + sucess + " records " + records);
		  if (sucess && (User.getBindFFUserId(HomeNewActivity.this) != 0)) {
			  User.setStepEndTime(HomeNewActivity.this, syncTime);
		  }
		  
		  mCurrentView = (PullToRefreshListView) flow.findViewById(flow.getCurrentItem());
		  Log.d(TAG, "flow getCurrentItem:" + flow.getCurrentItem());
		  handler.sendEmptyMessageDelayed(REFRESHCOMPLETE, 1000);
		  sync_completed = true;
		  if (records > 0) {
				Intent syncokIntent = new Intent("com.fendaza.watchassistant.DOWNLOAD_OK_INTENT");
				sendBroadcast(syncokIntent);
			}
		  
		  ArrayList<Steps> steplist = StepFacade.getAllStepsListAlone(HomeNewActivity.this);
		  
		  if (mCurrentView != null) {
			  HeaderViewListAdapter hadapter = (HeaderViewListAdapter)(mCurrentView.getRefreshableView().getAdapter());
			  TestListItemAdapter adapter = (TestListItemAdapter)hadapter.getWrappedAdapter();
			  adapter.notifyDataSetChanged();
			  
			  mPocketBar = (SmoothProgressBar) mCurrentView
						.findViewById(R.id.pocket);
				mPocketBar.progressiveStop();
				mPocketBar.setVisibility(View.GONE);
		  }
		  
		  Log.d("step", "steplist size " + steplist.size());
			SubmitStepDataCallback callback = new SubmitStepDataCallback();
			SubmitStepProcess progress = new SubmitStepProcess();
			String url = "http://wx.watchvendor.example/appsubmit.do?method=submitstep&devicemac=" + Utils.removemao(mDeviceAddress.toUpperCase());
			if(steplist.size() > 200) {
				mSubmitStepTask = new SubmitDataTask(HomeNewActivity.this, steplist, url, callback, progress);
				mSubmitStepTask.execute();
				
				showProgressDialog(getString(R.string.uploading_data));
			} else {
				SubmitDataTask task = new SubmitDataTask(HomeNewActivity.this, steplist, url, callback, null);
				task.execute();
			}
			
			long lastuploaddaysportsdatatime = User.getLastUploadDayDataTime(mContext);
			UploadParseData(lastuploaddaysportsdatatime);
	}
  }
	
	// Fills a page header from the day row at position and sets its seven-day average and sleep
	// figures. position must be within daysportsdatalist; callers meet this by passing count - 1 -
	// position while the list is non-empty.
	private void refreshview(PullToRefreshListView view, List<DaySportsData> daysportsdatalist, ArrayList<List<Detaildata>> alldetaildatalist, int position,
			final long caltime, boolean today) {
		Log.d(TAG, " === refreshview ===");
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(caltime);
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DATE), 0, 0, 0);
		// The average window ends at 23:59:59 on the day before caltime and starts seven days
		// earlier.
		long check = cal.getTimeInMillis();
		
		check = check - 1 * 60 * 1000;
		Log.d("rank", " check " + check);

		cal.setTimeInMillis(check);
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DATE), 23, 59, 59);
		check = cal.getTimeInMillis();

		ArrayList<UserDayRank> userranklist = StepFacade.getUserDayRankList(
				HomeNewActivity.this, check, (check - 7 * 24 * 60 * 60 * 1000L));
		
		TextView avergaeText = (TextView) view.findViewById(R.id.average_run_text);
		avergaeText.setTypeface(Typeface.createFromAsset(getAssets(),  "fonts/numberttf.ttf"));
		avergaeText.setText("0");
		// Integer mean of the daily steps: 8000, 6000 and 10000 give 8000; with no rows the text
		// stays 0.
		if (userranklist != null && userranklist.size() > 0) {
			int total = 0;
			for (int i = 0; i < userranklist.size(); i++) {
				UserDayRank rank = userranklist.get(i);
				total = (int) (total + rank.getSteps());
			}
			int av = total / userranklist.size();

			avergaeText.setText(String.valueOf(av));
		}
		
		LinearLayout sleepContainer = (LinearLayout) view.findViewById(R.id.sleep_container);
		View sleep_extand = view.findViewById(R.id.sleep_extend);
		
		if (mDeviceAddress != null && !mDeviceAddress.isEmpty()) {
			Device mCurrentDevice = DeviceFacade.getDeviceByMac(this,
					Utils.removemao(mDeviceAddress));

			LogUtil.logsync("DeviceFacade getDeviceByMac mCurrentDevice:"
					+ mCurrentDevice + "  mDeviceAddress:" + mDeviceAddress);

			if (mCurrentDevice != null) {
				LogUtil.logsync("DeviceFacade getDeviceByMac  mCurrentDevice.deviceType:"
						+ mCurrentDevice.deviceType);
				Log.d(TAG, "mCurrentDevice:" + mCurrentDevice
						+ "  mCurrentDevice.deviceType:"
						+ mCurrentDevice.deviceType);
				// Device type KS0 hides the sleep views; other types parse and show sleep for
				// caltime's night.
				if (mCurrentDevice.deviceType.equals("KS0")) {
					sleepContainer.setVisibility(View.GONE);
					sleep_extand.setVisibility(View.GONE);
				} else {
					sleepContainer.setVisibility(View.VISIBLE);
					sleep_extand.setVisibility(View.VISIBLE);
					
					Daysleepdata daysleepdata = parseforsleepdata(caltime);
					
					DecimalFormat df=   new DecimalFormat("0.00");
		            
				    String wholesleep = df.format(daysleepdata.getDaywholesleep());
		            String deepsleep = df.format(daysleepdata.getDaydeepsleep());
		            	
		            TextView totalview = (TextView) view.findViewById(R.id.sleep_text);
		            totalview.setTypeface(Typeface.createFromAsset(getAssets(),  "fonts/numberttf.ttf"));
		            TextView deepsleepview = (TextView) view.findViewById(R.id.deep_sleep);
		            totalview.setText(wholesleep);
		            deepsleepview.setText(getString(R.string.deepsleep) + deepsleep + getString(R.string.hour));
				}
			}
		} else {
			// Without a device address, a reconnect toast is shown and the sleep views are left as
			// they are.
			Toast.makeText(mContext, getString(R.string.devces_connect_again), Toast.LENGTH_SHORT).show();
		}
		
		Log.d(TAG, "daysportsdatalist size:" + daysportsdatalist.size());
		DaySportsData daydataitem = new DaySportsData();
        daydataitem = daysportsdatalist.get(position);
        
		int total = daydataitem.getFullday_steps();
		Log.d(TAG, "showforconvertview total:" + total);
		
		Log.d(TAG, "todaySportsData daydate:" + daydataitem.getDaydate() + "  daydate str:" + daydataitem.getDaydate_str());
		
		TextView stepsdata = (TextView) view.findViewById(R.id.steps_data);
		stepsdata.setTypeface(Typeface.createFromAsset(getAssets(),  "fonts/numberttf.ttf"));
		// Zero steps show as 00000, the same width the formatter gives.
		if (total == 0) {
			stepsdata.setText("00000");
		} else {
			String totalfomat = stepdecimalFomat.format(total);
			stepsdata.setText(totalfomat);
		}
		
		final int stepsfinal = total;
		
		Button data_chart_button = (Button) view.findViewById(R.id.data_chart_button);
		// Opens the chart activity for this day with the user's profile fields and the page's step
		// total.
		data_chart_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Relative relative = new Relative();
				relative.headImagUrl = User.getHeadImgUrl(mContext);
				relative.nickName = User.getBindNickname(mContext);
				relative.updateTime = User.getSyncTime(mContext);
				relative.todaySteps = stepsfinal;
				relative.userId = User.getBindFFUserId(mContext);
				Intent intent = new Intent();
				intent.putExtra("relative", relative);
				intent.putExtra("datatype", "me");
				intent.putExtra("caltime", caltime);
				intent.setClass(mContext, LineColumnDependencyActivity.class);
				startActivity(intent);
			}
		});
		
		TextView distance = (TextView) view.findViewById(R.id.distance_text);
		TextView kiloCalorie = (TextView) view.findViewById(R.id.ca_text);
		
		distance.setTypeface(Typeface.createFromAsset(getAssets(),  "fonts/numberttf.ttf"));
		kiloCalorie.setTypeface(Typeface.createFromAsset(getAssets(),  "fonts/numberttf.ttf"));
		
		double gonglishu = daydataitem.getFullday_mileage();
		distance.setText(String.valueOf(gonglishu));
		kiloCalorie.setText(String.valueOf(daydataitem.getDay_consumption()));
        // Only today's page feeds the QQ health report: the stored mileage times 1000 as an int,
        // and the time as epoch seconds.
        if (today) {
        	Log.d(TAG, " === is today === ");
	        mTencentsteps.steps = total;
			mTencentsteps.distance = (int) (gonglishu * 1000);
			mTencentsteps.calories = (int) daydataitem.getDay_consumption();
			mTencentsteps.time = (int) ((new Date()).getTime() / 1000);
			Log.d(TAG, "total steps:" + mTencentsteps.steps + " distance:" + mTencentsteps.distance + 
					"  calories:" + mTencentsteps.calories + "  time:" + mTencentsteps.time);
        }
		
		cal.setTimeInMillis(caltime);
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DATE), 0, 0, 0);
		
		Log.d(TAG, "alldetaildatalist size:" + alldetaildatalist.size());
	}
	
	private void refreshforitem(PullToRefreshListView convertView, long caltime, boolean today) {
		Log.d(TAG, " === refreshforitem ===");
	
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(caltime);
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DATE), 0, 0, 0);
		long check = cal.getTimeInMillis();
		
		check = check - 1 * 60 * 1000;
		Log.d("rank", " check " + check);

		cal.setTimeInMillis(check);
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DATE), 23, 59, 59);
		check = cal.getTimeInMillis();

		ArrayList<UserDayRank> userranklist = StepFacade.getUserDayRankList(this, check, (check - 7 * 24 * 60 * 60 * 1000L));
		
		TextView avergaeText = (TextView) convertView.findViewById(R.id.average_run_text);
		avergaeText.setTypeface(Typeface.createFromAsset(getAssets(),  "fonts/numberttf.ttf"));
		avergaeText.setText("0");
		if (userranklist != null && userranklist.size() > 0) {
			int total = 0;
			for (int i = 0; i < userranklist.size(); i++) {
				UserDayRank rank = userranklist.get(i);
				total = (int) (total + rank.getSteps());
			}
			int av = total / userranklist.size();

			avergaeText.setText(String.valueOf(av));
		}
			
		Log.d("opt", " after get step convertView " + convertView);
		
		showforconvertview(caltime, convertView, today);
	}
	
	// Estimates one night's sleep from step records between 20:00 of the previous day and 11:00 of
	// caltime's day. Records of types 2 and 9 are the quiet ones a session can open on. A small
	// state machine opens a session, grows it, and ends it tentatively or for good on activity;
	// the method returns total and deep sleep in hours.
	private Daysleepdata parseforsleepdata(long caltime) {
		Daysleepdata daysleepdata = new Daysleepdata();
		
		Calendar cal = Calendar.getInstance();
		Date now = new Date();
		cal.setTime(new Date(caltime));
		
		// sleep window: 20:00 of the previous day to 11:00 of the given day
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DATE) - 1, 20, 0, 0);
		long startTime = cal.getTimeInMillis();

		// cal already points at the previous day, so DATE + 1 lands back on caltime's day.
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DATE) + 1, 11, 0, 0);
		long endTime = cal.getTimeInMillis();
		// Caps the section index at the current hour while the window reaches into the future,
		// else at 23.
		int maxTimeIndex = 23;
		if (endTime > now.getTime()){
			maxTimeIndex = now.getHours();
		}
		else {
			maxTimeIndex = 23;
		}
		
		int days = 1;
		List<Steps> stepList = StepFacade.getStepsList(this,
				User.getBindMac(this), startTime - 1000, endTime + 1000);
		mStepPicList = StepFacade.getStepPictureList(this,
				User.getBindMac(this));
		
		SleepData sleepData = new SleepData();
		int totalTarget = days * User.getSleepTarget(this);
		// sleepStarted marks an open session, sleepEnd a tentative end after activity,
		// sleepReallyEnd an end that stands, and sleepContinue a session resumed after a tentative
		// end, whose figures go into the tmp variables.
		boolean sleepStarted = false;
		boolean sleepReallyEnd = false;
		boolean sleepContinue = false;
		boolean sleepEnd = false;
		long sleepStartTime = 0;
		long sleepEndTime = 0;
		int deepSleepMinutes = 0;
		int walkMinutes = 0;
		int currentSectionIndex = 0;
		int wakeupDataCnt = 0;
		
		// Every deep record seen in the scan; used to subtract overlap so that overlapping records
		// are not counted twice.
		List<SleepDetailData> deepSleepArray = new ArrayList<SleepDetailData>();
		
		List<SleepDetailData> tmpSleepArray = new ArrayList<SleepDetailData>();
		int tmpDeepSleepMinutes = 0;
		int tmpWalkMinutes = 0;
		long tmpSleepEndTime = 0;

		// Fixed true, so closing a session writes that session's start, end and minute totals into
		// sleepData's own fields, replacing any earlier values.
		boolean useHour = true;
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
			// Records ending from 11:00 to 19:59 are outside the window and skipped.
			if (hour >= SLEEP_END_HOUR && hour < SLEEP_START_HOUR) {
				continue;
			} else {
				// The index comes from the day of the month, one higher for evening hours, so one
				// night shares a value. For caltime on the 15th, 22:00 on the 14th and 03:00 on
				// the 15th both give 14. The index is then capped at maxTimeIndex.
				int idx = cal.get(Calendar.DATE) - 1;
				if (hour >= SLEEP_START_HOUR) {
					idx++;
				}
				if (idx > maxTimeIndex){
					idx = maxTimeIndex;
				}

				// After a final end, further records with the same index are skipped.
				if (!sleepStarted) {
					if (sleepEnd && idx == currentSectionIndex){
						continue;
					}
					
					// A session opens on a quiet type 2 or 9 record, and every counter is reset.
					if (checkSleepStart(s)) {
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
						continue;
					} else {
						continue;
					}
				} else {
					// A record with a later index closes the open session.
					if (idx > currentSectionIndex) {
						if (useHour) {
							sleepData.setStartTime(sleepStartTime);
							if (sleepContinue) {
								sleepData.setEndTime(tmpSleepEndTime);
								sleepData.setDeepMinutes(deepSleepMinutes + tmpDeepSleepMinutes);
								sleepData.setWalkMinutes(walkMinutes + tmpWalkMinutes);
								// Minutes round up: 27020000 ms gives (27020000 + 59999) / 60000 =
								// 451.
								sleepData.setSleepMinutes((int)(tmpSleepEndTime - sleepStartTime + 60000 - 1) / 60000);
								sleepData.getDetailData().addAll(tmpSleepArray);
							} else {
								sleepData.setEndTime(sleepEndTime);
								sleepData.setDeepMinutes(deepSleepMinutes);
								sleepData.setWalkMinutes(walkMinutes);
								sleepData.setSleepMinutes((int)(sleepEndTime - sleepStartTime + 60000 - 1) / 60000);
							}
						} else {
							SleepTimeData std = new SleepTimeData();
							
							std.setTimeIndex(currentSectionIndex);
							
							if (sleepContinue) {
								std.setSleepMinutes((int)(tmpSleepEndTime - sleepStartTime + 60000 - 1) / 60000
										- walkMinutes - tmpWalkMinutes);
								std.setDeepSleepMinutes(deepSleepMinutes + tmpDeepSleepMinutes);
							} else {
								std.setSleepMinutes((int)(sleepEndTime - sleepStartTime + 60000 - 1) / 60000 - walkMinutes);
								std.setDeepSleepMinutes(deepSleepMinutes);
							}
							
							sleepData.getTimeData().add(std);
							sleepData.setSleepMinutes(sleepData.getSleepMinutes() + 
									std.getSleepMinutes());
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
						continue;
					}
					
					// After a tentative end, a new quiet type 2 or 9 record resumes the session in
					// continue mode.
					if (sleepEnd && !sleepReallyEnd && !sleepContinue && checkSleepStart(s)) {
						sleepContinue = true;
						sleepEnd = false;
					}
					
					// Treated as waking: a record of any type but 2 or 9 lasting more than 40 s; a
					// type 2 or 9 record over 10 minutes averaging more than 2 steps a minute; or
					// at least five wake-like records counted since the last reset.
					if (((s.getStepType() != 2) && (s.getStepType() != 9) && ((s.getEndTime() - s.getStartTime()) > 40000))
							|| (((s.getStepType() == 2) || (s.getStepType() == 9)) && ((s.getEndTime() - s.getStartTime()) > 10 * 60 * 1000)
									&& (s.getSteps() * 60 * 1000 / (s.getEndTime() - s.getStartTime()) > 2))
									|| (wakeupDataCnt >= 5)) {
						
						// Activity from 20:00 to 00:59 means the user was not asleep yet, so the
						// session is dropped.
						if ((hour <= 23 && hour >= 20) || (hour < 1)) {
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
							continue;
						} else if (((hour >= 8 && hour <= 11)) || 
								((s.getStepType() != 2) && (s.getStepType() != 9) && (s.getSteps() > 200) && (hour > 4))) {
							// A waking record at hour 8 or later, or a record of another type with
							// more than 200 steps at hour 5 or later, ends the session for good
							// and writes its totals.
							if (sleepContinue) {
								tmpSleepEndTime = s.getStartTime();
							} else if (!sleepEnd){
								sleepEndTime = s.getStartTime();
							}
							
							if (useHour) {
								sleepData.setStartTime(sleepStartTime);
								if (sleepContinue) {
									sleepData.setEndTime(tmpSleepEndTime);
									sleepData.setDeepMinutes(deepSleepMinutes + tmpDeepSleepMinutes);
									sleepData.setWalkMinutes(walkMinutes + tmpWalkMinutes);
									sleepData.setSleepMinutes((int)(tmpSleepEndTime - sleepStartTime + 60000 - 1) / 60000);
									sleepData.getDetailData().addAll(tmpSleepArray);
								} else {
									sleepData.setEndTime(sleepEndTime);
									sleepData.setDeepMinutes(deepSleepMinutes);
									sleepData.setWalkMinutes(walkMinutes);
									sleepData.setSleepMinutes((int)(sleepEndTime - sleepStartTime + 60000 - 1) / 60000);
								}
							} else {
								SleepTimeData std = new SleepTimeData();
								std.setTimeIndex(currentSectionIndex);
								
								if (sleepContinue) {
									std.setSleepMinutes((int)(tmpSleepEndTime - sleepStartTime + 60000 - 1) / 60000
											- walkMinutes - tmpWalkMinutes);
									std.setDeepSleepMinutes(deepSleepMinutes + tmpDeepSleepMinutes);
								} else {
									std.setSleepMinutes((int)(sleepEndTime - sleepStartTime + 60000 - 1) / 60000 - walkMinutes);
									std.setDeepSleepMinutes(deepSleepMinutes);
								}
								
								sleepData.getTimeData().add(std);
								sleepData.setSleepMinutes(sleepData.getSleepMinutes() + 
										std.getSleepMinutes());
								sleepData.setDeepMinutes(sleepData.getDeepMinutes() + std.getDeepSleepMinutes());
								sleepData.setWalkMinutes(sleepData.getWalkMinutes() + walkMinutes);
							}
							
							sleepStarted = false;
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
						}
						else {
							// Any other waking record ends the session tentatively at its start
							// time, unless it had already ended tentatively. Walk minutes after
							// that point go to the tmp buffers in case sleep resumes.
							if (!sleepEnd) {
								sleepEndTime = s.getStartTime();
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
								tmpWalkMinutes = (int) (tmpWalkMinutes + 
										(s.getEndTime() - s.getStartTime() + 60000 - 1) / 60000);
							}
							
							sleepReallyEnd = false;
							sleepContinue = false;
							sleepEnd = true;
							wakeupDataCnt = 0;
						}
					} else {
						// After a final end, records of the same night are ignored.
						if (sleepEnd && sleepReallyEnd && currentSectionIndex == idx) {
							continue;
						}

						// Records of types other than 2 and 9 inside a session count as walk time
						// and as wake-like; minutes round up, so 61 s counts as 2.
						if ((s.getStepType() != 2) && (s.getStepType() != 9)) {
							wakeupDataCnt++;

							SleepDetailData sdd = new SleepDetailData();
							sdd.setStartTime(s.getStartTime());
							sdd.setEndTime(s.getEndTime());
							sdd.setSleepType("walk");
							if (sleepEnd) {
								tmpSleepArray.add(sdd);
								tmpWalkMinutes = (int) (tmpWalkMinutes + 
										(s.getEndTime() - s.getStartTime() + 60000 - 1) / 60000);
							} else {
								sleepData.getDetailData().add(sdd);
								walkMinutes = (int) (walkMinutes + 
										(s.getEndTime() - s.getStartTime() + 60000 - 1) / 60000);
							}
						} else if (((s.getEndTime() - s.getStartTime()) > 5 * 1 * 1000) &&
								s.getSteps() * 1 * 60 * 1000 / (s.getEndTime() - s.getStartTime()) > 1 ||
								s.getSteps() == 0) {
							// A type 2 or 9 record longer than 5 s averaging more than one step a
							// minute, or one with zero steps, counts as wake-like. This test comes
							// first, so a zero-step record never reaches the deep test.
							wakeupDataCnt++;
						} else if (((s.getEndTime() - s.getStartTime()) > 20 * 60 * 1000) &&
								s.getSteps() * 25 * 60 * 1000 / (s.getEndTime() - s.getStartTime()) <= 2) {
							// A type 2 or 9 record over 20 minutes with at most 2 steps per 25
							// minutes is deep sleep: 30 minutes with 1 step gives 1 * 1500000 /
							// 1800000 = 0. Its minutes count only where no earlier deep record
							// covers them.
							wakeupDataCnt = 0;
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
							wakeupDataCnt = 0;
						}

						// The session end moves to this record's end, in the main or the tmp
						// figures depending on the mode.
						if (!sleepEnd && !sleepContinue) {
							sleepEndTime = s.getEndTime();
						} else {
							tmpSleepEndTime = s.getEndTime();
						}
					}
				}
			}
		}
		
		// A session still open when the records run out is closed with its figures so far.
		if (sleepStarted) {
			if (useHour) {
				if (sleepContinue) {
					sleepData.setStartTime(sleepStartTime);
					sleepData.setEndTime(tmpSleepEndTime);
					sleepData.setDeepMinutes(deepSleepMinutes + tmpDeepSleepMinutes);
					sleepData.setWalkMinutes(walkMinutes + tmpWalkMinutes);
					sleepData.setSleepMinutes((int)(tmpSleepEndTime - sleepStartTime + 60000 - 1) / 60000);
					sleepData.getDetailData().addAll(tmpSleepArray);
				} else {
					sleepData.setStartTime(sleepStartTime);
					sleepData.setEndTime(sleepEndTime);
					sleepData.setDeepMinutes(deepSleepMinutes);
					sleepData.setWalkMinutes(walkMinutes);
					sleepData.setSleepMinutes((int)(sleepEndTime - sleepStartTime + 60000 - 1) / 60000);
				}
			} else {
				SleepTimeData std = new SleepTimeData();
				std.setTimeIndex(currentSectionIndex);
				
				if (sleepContinue) {
					std.setSleepMinutes((int)(tmpSleepEndTime - sleepStartTime + 60000 - 1) / 60000
							- walkMinutes - tmpWalkMinutes);
					std.setDeepSleepMinutes(deepSleepMinutes + tmpDeepSleepMinutes);
				} else {
					std.setSleepMinutes((int)(sleepEndTime - sleepStartTime + 60000 - 1) / 60000 - walkMinutes);
					std.setDeepSleepMinutes(deepSleepMinutes);
				}
				
				sleepData.getTimeData().add(std);
				sleepData.setSleepMinutes(sleepData.getSleepMinutes() + 
						std.getSleepMinutes());
				sleepData.setDeepMinutes(sleepData.getDeepMinutes() + std.getDeepSleepMinutes());
				sleepData.setWalkMinutes(sleepData.getWalkMinutes() + walkMinutes);
			}
		}
		
		if (!useHour) {
			sleepData.fixTimeData(maxTimeIndex);
		}
		
		// Total sleep is session minutes minus walk minutes, in hours: 480 and 30 give 7.5. Deep
		// sleep is deep minutes divided by 60.
		double wholesleep = (double)(sleepData.getSleepMinutes() - sleepData.getWalkMinutes()) / (double)60;
		daysleepdata.setDaydeepsleep(((double)sleepData.getDeepMinutes() / (double)60));
		daysleepdata.setDaywholesleep(wholesleep);
		
		return daysleepdata;
	}

	// minutes of sdd not already covered by an overlapping entry in dsa
	private int getDeepSleepMinutes(List<SleepDetailData> dsa, SleepDetailData sdd) {
		// Compares sdd with the first stored record that overlaps it in one of four ways and
		// returns the uncovered minutes; with no overlap, or with an empty list, the whole length
		// counts.
		long ts = 0;
		if (dsa != null && dsa.size() != 0) {
			boolean found = false;
			for (SleepDetailData d : dsa) {
				// Fully covered by d: nothing new.
				if (d.getStartTime() <= sdd.getStartTime() && d.getEndTime() >= sdd.getEndTime()) {
					ts = 0;
					found = true;
					break;
				}
				// d lies inside sdd: the parts before and after d count.
				if (d.getStartTime() >= sdd.getStartTime() && d.getEndTime() <= sdd.getEndTime()) {
					ts = d.getStartTime() - sdd.getStartTime() + sdd.getEndTime() - d.getEndTime();
					found = true;
					break;
				}
				// d covers the start of sdd: only the part after d's end counts. With d at
				// 01:00-02:00 and sdd at 01:30-03:00, that is 60 minutes.
				if (d.getStartTime() <= sdd.getStartTime() && d.getEndTime() >= sdd.getStartTime()
						&& d.getEndTime() <= sdd.getEndTime()) {
					ts = sdd.getEndTime() - d.getEndTime();
					found = true;
					break;
				}
				// d covers the end of sdd: only the part before d's start counts.
				if (d.getStartTime() >= sdd.getStartTime() && d.getStartTime() <= sdd.getEndTime()
						&& d.getEndTime() >= sdd.getEndTime()) {
					ts = d.getStartTime() - sdd.getStartTime();
					found = true;
					break;
				}
				// Reset on each pass, so after the loop found is true only when a break happened.
				found = false;
			}
			if (!found) {
				ts = sdd.getEndTime() - sdd.getStartTime();
			}
		} else {
			ts = sdd.getEndTime() - sdd.getStartTime();
		}
		// Whole minutes, rounded down; a negative span gives 0.
		return ts < 0 ? 0 : (int) (ts / 60000);
	}

	// a quiet sleep-type record of at least 10 minutes and under 2 hours
	private boolean checkSleepStart(Steps s) {
		// Worked values for a 30-minute type 2 record: 3 steps give 3 * 600000 / 1800000 = 1 and
		// qualify, 15 steps give 5 and do not, and 0 steps never qualify.
		return (s.getStepType() == 2 || s.getStepType() == 9)
				&& s.getEndTime() - s.getStartTime() >= 10 * 60 * 1000
				&& s.getSteps() != 0
				&& s.getSteps() * 10L * 60L * 1000L / (s.getEndTime() - s.getStartTime()) < 5
				&& (s.getEndTime() - s.getStartTime()) / (60 * 60 * 1000) < 2;
	}
	
	// Fills a page from the day row matching caltime, first parsing and saving the day when the
	// table has rows but none for that day. It then gives the page's item adapter that day's
	// detail rows.
	public void showforconvertview(final long caltime, PullToRefreshListView convertView, boolean today) {
		Log.d(TAG, " === showforconvertview ===");
		LinearLayout sleepContainer = (LinearLayout) convertView.findViewById(R.id.sleep_container);
		View sleep_extand = convertView.findViewById(R.id.sleep_extend);
		
		if (mDeviceAddress != null && !mDeviceAddress.isEmpty()) {
			Device mCurrentDevice = DeviceFacade.getDeviceByMac(this,
					Utils.removemao(mDeviceAddress));

			LogUtil.logsync("DeviceFacade getDeviceByMac mCurrentDevice:"
					+ mCurrentDevice + "  mDeviceAddress:" + mDeviceAddress);

			if (mCurrentDevice != null) {
				LogUtil.logsync("DeviceFacade getDeviceByMac  mCurrentDevice.deviceType:"
						+ mCurrentDevice.deviceType);
				Log.d(TAG, "mCurrentDevice:" + mCurrentDevice
						+ "  mCurrentDevice.deviceType:"
						+ mCurrentDevice.deviceType);
				if (mCurrentDevice.deviceType.equals("KS0")) {
					sleepContainer.setVisibility(View.GONE);
					sleep_extand.setVisibility(View.GONE);
				} else {
					sleepContainer.setVisibility(View.VISIBLE);
					sleep_extand.setVisibility(View.VISIBLE);
					
					Daysleepdata daysleepdata = parseforsleepdata(caltime);
					
					DecimalFormat df=   new DecimalFormat("0.00");
		            
				    String wholesleep = df.format(daysleepdata.getDaywholesleep());
		            String deepsleep = df.format(daysleepdata.getDaydeepsleep());
		            	
		            TextView totalview = (TextView) convertView.findViewById(R.id.sleep_text);
		            totalview.setTypeface(Typeface.createFromAsset(getAssets(),  "fonts/numberttf.ttf"));
		            TextView deepsleepview = (TextView) convertView.findViewById(R.id.deep_sleep);
		            totalview.setText(wholesleep);
		            deepsleepview.setText(getString(R.string.deepsleep) + deepsleep + getString(R.string.hour));
				}
			}
		} else {
			Toast.makeText(mContext, getString(R.string.devces_connect_again), Toast.LENGTH_SHORT).show();
		}
		
		Calendar cal = Calendar.getInstance();
		mDaysportsdatalist = DataSupport.findAll(DaySportsData.class);
		Log.d(TAG, "mDaysportsdatalist size:" + mDaysportsdatalist.size());
		DaySportsData todaySportsData = new DaySportsData();
		// With an empty table no parse runs, and the page shows the values of a freshly
		// constructed DaySportsData.
		if (mDaysportsdatalist != null && mDaysportsdatalist.size() > 0) {
			boolean founddaysportsdata = false;
			for (int i = 0; i < mDaysportsdatalist.size(); i++) {
				DaySportsData daydataitem = mDaysportsdatalist.get(i);
				long daydataitem_daydate = daydataitem.getDaydate();
				
				if (Utils.isSameDay(daydataitem_daydate, caltime)) {
					founddaysportsdata = true;
					todaySportsData = daydataitem;
					break;
				}
			}
			
			// The day is parsed and saved, then the table is read again to pick up the new row.
			if (!founddaysportsdata) {
				parseDayData(caltime);

				mDaysportsdatalist = DataSupport.findAll(DaySportsData.class);
				Log.d(TAG, "mDaysportsdatalist size:" + mDaysportsdatalist.size());
				for (int i = 0; i < mDaysportsdatalist.size(); i++) {
					DaySportsData daydataitem = mDaysportsdatalist.get(i);
					long daydataitem_daydate = daydataitem.getDaydate();
					
					if (Utils.isSameDay(daydataitem_daydate, caltime)) {
						Log.d(TAG, " found daysportsdata");
						todaySportsData = daydataitem;
						break;
					}
				}
			}
		}
		
		int total = todaySportsData.getFullday_steps();
		Log.d(TAG, "showforconvertview total:" + total);
		
		TextView stepsdata = (TextView) convertView.findViewById(R.id.steps_data);
		stepsdata.setTypeface(Typeface.createFromAsset(getAssets(),  "fonts/numberttf.ttf"));
		if (total == 0) {
			stepsdata.setText("00000");
		} else {
			String totalfomat = stepdecimalFomat.format(total);
			stepsdata.setText(totalfomat);
		}
		
		final int stepsfinal = total;
		
		Button data_chart_button = (Button) convertView.findViewById(R.id.data_chart_button);
		data_chart_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Relative relative = new Relative();
				relative.headImagUrl = User.getHeadImgUrl(mContext);
				relative.nickName = User.getBindNickname(mContext);
				relative.updateTime = User.getSyncTime(mContext);
				relative.todaySteps = stepsfinal;
				relative.userId = User.getBindFFUserId(mContext);
				Intent intent = new Intent();
				intent.putExtra("relative", relative);
				intent.putExtra("datatype", "me");
				intent.putExtra("caltime", caltime);
				intent.setClass(mContext, LineColumnDependencyActivity.class);
				startActivity(intent);
			}
		});
		
		TextView distance = (TextView) convertView.findViewById(R.id.distance_text);
		TextView kiloCalorie = (TextView) convertView.findViewById(R.id.ca_text);
		
		distance.setTypeface(Typeface.createFromAsset(getAssets(),  "fonts/numberttf.ttf"));
		kiloCalorie.setTypeface(Typeface.createFromAsset(getAssets(),  "fonts/numberttf.ttf"));
		
		double gonglishu = todaySportsData.getFullday_mileage();
		distance.setText(String.valueOf(gonglishu));
		kiloCalorie.setText(String.valueOf(todaySportsData.getDay_consumption()));
        if (today) {
        	Log.d(TAG, " === is today === ");
	        mTencentsteps.steps = total;
			mTencentsteps.distance = (int) (gonglishu * 1000);
			mTencentsteps.calories = (int) todaySportsData.getDay_consumption();
			mTencentsteps.time = (int) ((new Date()).getTime() / 1000);
			Log.d(TAG, "total steps:" + mTencentsteps.steps + " distance:" + mTencentsteps.distance + 
					"  calories:" + mTencentsteps.calories + "  time:" + mTencentsteps.time);
        }
		
		cal.setTimeInMillis(caltime);
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DATE), 0, 0, 0);
		
		// Scans every detail row and keeps those on caltime's day.
		List<Detaildata> alldetaildatalist = DataSupport.findAll(Detaildata.class);
		Log.d(TAG, "alldetaildatalist size:" + alldetaildatalist.size());
		List<Detaildata> mDetaildatalist = new ArrayList<Detaildata>();
		
		for (int i = 0; i < alldetaildatalist.size(); i++) {
			Detaildata detaildataitem = alldetaildatalist.get(i);
			long daydataitem_daydate = detaildataitem.getDaydate();

			if (Utils.isSameDay(daydataitem_daydate, caltime)) {
				Log.d(TAG, " found detaildata");
				// Inserting at the front reverses the order in which the table returned the rows.
				mDetaildatalist.add(0, detaildataitem);
			}
		}
		
		Log.d(TAG, "mDetaildatalist size:" + mDetaildatalist.size());
		
		// Null until the page has an adapter; instantiateItem sets one only when data exists.
		HeaderViewListAdapter hadapter = (HeaderViewListAdapter)(convertView.getRefreshableView().getAdapter());
		if (hadapter != null) {
			TestListItemAdapter adapter = (TestListItemAdapter)hadapter.getWrappedAdapter();
			adapter.setDetailData(mDetaildatalist);
			adapter.notifyDataSetChanged();
		}
		
	}

	// Shows an error dialog for a null or empty JSON reply; otherwise it shows a success dialog
	// with the raw reply and passes the reply to doComplete for the subclass.
	private class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(Object response) {
			if (null == response) {
				Utils.showResultDialog(
						mContext,
						getString(R.string.qqhealthy_return_null),
						getString(R.string.qqlogin_error));
				return;
			}
			JSONObject jsonResponse = (JSONObject) response;
			if (null != jsonResponse && jsonResponse.length() == 0) {
				Utils.showResultDialog(
						mContext,
						getString(R.string.qqhealthy_return_null),
						getString(R.string.qqlogin_error));
				return;
			}

			Utils.showResultDialog(mContext, response.toString(),
					getString(R.string.qqlogin_success));
			doComplete((JSONObject) response);
		}

		/**
		 * Hook for subclasses; loginListener overrides it.
		 */
		protected void doComplete(JSONObject values) {

		}

		@Override
		public void onError(UiError e) {
			Utils.toastMessage(HomeNewActivity.this, "onError: "
					+ e.errorDetail);
			Utils.dismissDialog();
		}

		@Override
		public void onCancel() {
			Utils.toastMessage(HomeNewActivity.this, "onCancel: ");
			Utils.dismissDialog();
		}
	}

	// mTencent must exist. A login starts only when there is no valid session, and loginListener
	// receives the result.
	private void onClickLogin() {
		if (!mTencent.isSessionValid()) {
			mTencent.login(this, "all", loginListener);
			Log.d("HomeNewActivity",
					"FirstLaunch_SDK:" + SystemClock.elapsedRealtime());
		}
	}

	// Requests the QQ profile. The reply goes to the handler as message 0, and a worker thread
	// downloads the avatar named by figureurl_qq_2 and posts the bitmap as message 1.
	private void updateUserInfo() {
		Log.d("HomeNewActivity", "updateUserInfo");
		if (mTencent != null && mTencent.isSessionValid()) {
			IUiListener listener = new IUiListener() {
				@Override
				public void onError(UiError e) {
					Log.d("HomeNewActivity", "onError:" + e.errorMessage);
				}

				@Override
				public void onComplete(final Object response) {
					Message msg = new Message();
					msg.obj = response;
					msg.what = 0;
					handler.sendMessage(msg);
					Log.d("HomeNewActivity", "updateUserInfo:" + response);
					
					// The avatar download runs off the main thread; a failed key read posts a null
					// bitmap.
					new Thread() {
						@Override
						public void run() {
							Bitmap bitmap = null;
							JSONObject json = (JSONObject) response;
							if (json.has("figureurl")) {
								try {
									Log.d("HomeNewActivity",
											"updateUserInfo has figureurl:"
													+ json.getString("figureurl_qq_2"));
									bitmap = Utils.getbitmap(json
											.getString("figureurl_qq_2"));
								} catch (JSONException e) {

								}
								Message msg = new Message();
								msg.obj = bitmap;
								msg.what = 1;
								handler.sendMessage(msg);
							}
						}
					}.start();
				}

				@Override
				public void onCancel() {

				}
			};
			mInfo = new UserInfo(this, mTencent.getQQToken());
			mInfo.getUserInfo(listener);
		}
	}

	// Reads the token, expiry and openid, and stores them in preferences and on mTencent. A
	// missing key stops before anything is stored; a non-numeric expiry stops after the openid and
	// token are stored.
	public static void initOpenidAndToken(JSONObject jsonObject) {
		try {
			String token = jsonObject.getString("access_token");
			String expires = jsonObject.getString("expires_in");
			String openId = jsonObject.getString("openid");
			Log.d("HomeNewActivity", "initOpenidAndToken expires:" + expires
					+ "  openId:" + openId);
			User.setBindTencentOpenId(mContext, openId);
			User.setBindTencentToken(mContext, token);

			// expires_in arrives as seconds from now and is stored as an epoch time in
			// milliseconds, which onCreate compares with the clock: 7776000 becomes now +
			// 7776000000.
			long expires_in = System.currentTimeMillis()
					+ (Long.parseLong(expires) * 1000);

			User.setBindTencentExpires(mContext, String.valueOf(expires_in));

			// mTencent receives the relative expiry string as given.
			if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
					&& !TextUtils.isEmpty(openId)) {
				mTencent.setAccessToken(token, expires);
				mTencent.setOpenId(openId);
			}
		} catch (Exception e) {
			Log.d("HomeNewActivity", "get Json error:" + e.getMessage());
		}
	}
	
	// After a step upload, hides the sync state on the current page. When QQ health sync is on and
	// today's steps are above zero, it posts mTencentsteps to the report endpoint on a separate
	// thread.
	class SubmitStepDataCallback implements SubmitDataTask.SubmitDataCallback {
		@Override
		public void run(ArrayList<Steps> stepList) {
			 if (mCurrentView != null) {
					mSyncText = (TextView) mCurrentView.findViewById(R.id.sync_text);
					mSyncText.setVisibility(View.GONE);
					mPocketBar = (SmoothProgressBar) mCurrentView.findViewById(R.id.pocket);
					mPocketBar.progressiveStop();
					mPocketBar.setVisibility(View.GONE);
			 }
			 
			 boolean enable = User.getSyncQQHealthyFlag(mContext);
				if (enable) {
					LogUtil.logsync("SubmitStepDataCallback sync data to QQ healthy is on");
					Log.d(TAG, "SubmitStepDataCallback sync data to QQ healthy is on");
					// mTencentsteps holds the figures from the last time the today page was
					// filled.
					if(mTencentsteps.steps > 0) {
						Log.d(TAG, "SubmitStepDataCallback post data to tencent healthy");	
						String url = "https://openmobile.qq.com/v3/health/report_steps";
						new PostDataToTencentThread(mContext, url, mTencentsteps, handler).start();
					}
				} else {
					LogUtil.logsync("SubmitStepDataCallback sync data to QQ healthy is off");
					Log.d(TAG, "SubmitStepDataCallback sync data to QQ healthy is off");
				}
		}
	}
	
	// Shows upload progress in the dialog and on the current page; at 100 it ends the upload.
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
				// Cleared before the dismiss, so the dismiss listener finds no task and does not
				// cancel the finished upload.
				mSubmitStepTask = null;
				dismissProgressDialog();
				Toast.makeText(HomeNewActivity.this, getResources().getString(R.string.upload_data_success), Toast.LENGTH_LONG).show();
			}
		}
	}
}

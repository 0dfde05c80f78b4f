/*
 * Shows the bound device's name, MAC, firmware version and battery level, plus the app version. It
 * also offers switching devices, device settings, unbinding, logging out and a toggle that syncs
 * health data through a QQ login. Device details come from the stored FastFoxDevice rows through
 * getDevice. They are refreshed in onResume, after a device-change result and on each SYNC_OK
 * broadcast. The QQ flow runs from the toggle through onClickLogin and loginListener into
 * initOpenidAndToken and updateUserInfo, and profile replies reach the UI thread through mHandler.
 */
package com.fendaza.watchassistant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bluefay.android.BLUtils;
import com.fendaza.model.DaySleepDetailData;
import com.fendaza.model.DaySportsData;
import com.fendaza.model.Daysleepdata;
import com.fendaza.model.Detaildata;
import com.fendaza.model.FastFoxDevice;
import com.fendaza.model.Hourdata;
import com.fendaza.myview.TranslucentBarsMethod;
import com.fendaza.until.Utils;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * Settings entry for the user's device (我的设备的设置入口).
 */
public class MyDeviceSettingActivity extends Activity {
	/**
	 * Request codes for the child screens. onActivityResult routes on them and hands every other
	 * code to the Tencent SDK.
	 */
	public static final int REQUEST_CHANGE_DEVICE = 1000;
	public static final int REQUEST_SETTING_DEVICE = 1001;
	public static final int REQUEST_SETTING_MYINFO = 1002;
	private TextView mDeviceIndicate, mPhoneRemindSelect, mSMSRemindSelect;
	private TextView mDevicePower, deviceType;
	private TextView mDeviceVersion;
	/**
	 * Snapshot of the bound device, taken in onResume and replaced by the receiver when a sync
	 * brings a new version or battery value. It is null when no stored row matches the bound MAC.
	 */
	private Device mCurrentDevice;
	/**
	 * Static so that the static initOpenidAndToken can write preferences; it holds the most
	 * recently created instance.
	 */
	private static Context mContext;
	private UserInfo mInfo;
	private Button logout_bt;
	private static final String TAG = "MyDeviceSettingActivity";
	/**
	 * Kept in a field so that both callbacks of the logout confirmation can dismiss it.
	 */
	private Dialog confirmDialog;
	private LinearLayout my_device_setting;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_device_setting);

		my_device_setting = (LinearLayout) findViewById(R.id.my_device_setting);
		TranslucentBarsMethod.initSystemBar(MyDeviceSettingActivity.this,
				my_device_setting, R.color.titlebgcolor);
		
		mContext = this;

		tencent_qqlogin = (LinearLayout)this.findViewById(R.id.tencent_qqlogin);
		sync_qqhealthy = (ImageView)this.findViewById(R.id.sync_qqhealthy);
		logout_bt = (Button) findViewById(R.id.logout_bt);
		// The toggle icon starts from the persisted flag. The flag only turns on after a
		// successful login in BaseUiListener.
		sync_qq_flag = User.getSyncQQHealthyFlag(mContext);
		if (sync_qq_flag) {
			sync_qqhealthy.setImageResource(R.drawable.call_on);
		}else{
			sync_qqhealthy.setImageResource(R.drawable.call_off);
		}

		tencent_qqlogin.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.d(TAG, "tencent_qqlogin setOnClickListener sync_qq_flag:"+sync_qq_flag);
					// Turning sync off signs out of the SDK and blanks the stored openid, token
					// and expiry, so turning it on again needs a full login.
					if(sync_qq_flag){
						User.setSyncQQHealthyFlag(mContext, false);
						sync_qq_flag = false;
						if(mTencent!=null){
							mTencent.logout(MyDeviceSettingActivity.this);
						}
						sync_qqhealthy.setImageResource(R.drawable.call_off);	
						User.setBindTencentOpenId(mContext, "");
						User.setBindTencentToken(mContext, "");
						User.setBindTencentExpires(mContext, "");
					}else{
						// The SDK instance is created once and kept in a static field, which the
						// static initOpenidAndToken also uses.
						if (mTencent == null) {
							mAppid = "YOUR_QQ_APP_ID";
							mTencent = Tencent.createInstance(mAppid, MyDeviceSettingActivity.this);	
						}
						// With a session that is still valid, only a log line is written and the
						// flag stays off, so onClickLogin is reached only when there is no valid
						// session.
						boolean isLogin = mTencent.isSessionValid();
						if(isLogin){
							Log.d(TAG, "Tencent isLogin");
						}else{
							onClickLogin();
						}
					}
				}
			});
		
		LinearLayout changedevice = (LinearLayout) findViewById(R.id.change_device);
		changedevice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MyDeviceSettingActivity.this, DeviceListActivity.class);
				// The chosen device comes back in onActivityResult under REQUEST_CHANGE_DEVICE,
				// with its MAC in the mac extra.
				startActivityForResult(intent, REQUEST_CHANGE_DEVICE);
			}
		});

		LinearLayout settingdevice = (LinearLayout) findViewById(R.id.setting_device);
		settingdevice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MyDeviceSettingActivity.this, DeviceSettingActivity.class);
				// This request code is outside the RESULT_OK check in onActivityResult, so its
				// result, whatever its code, falls through to the Tencent branch.
				startActivityForResult(intent, REQUEST_SETTING_DEVICE);
			}
		});

		mDevicePower = (TextView) findViewById(R.id.device_power);
		mDeviceVersion = (TextView) findViewById(R.id.device_version);
		mDeviceIndicate = (TextView) findViewById(R.id.device_id);


		logout_bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmDialog =     Helper.createConfirmDialog(MyDeviceSettingActivity.this, new Helper.HelperConfirmCallback() {
					   // Limits the upload to one run. The upload's callback calls clicked again
					   // on this same object, and the flag sends that second call straight to the
					   // local cleanup.
					   boolean stepsSent = false;
					   @Override
					   public void clicked() {
						   if (confirmDialog != null) {
							   confirmDialog.dismiss();
						   }
						// the cached steps go up first; logging out goes on when the upload ends
						ArrayList<Steps> steplist = StepFacade.getAllStepsListAlone(MyDeviceSettingActivity.this);
						if (!stepsSent && steplist.size() > 0) {
							stepsSent = true;
							final Helper.HelperConfirmCallback logout = this;
							// The upload address carries the bound MAC as the devicemac parameter.
							String url = "http://app.service.example/appsubmit.do?method=submitstep&devicemac=" + User.getBindMac(MyDeviceSettingActivity.this);
							new SubmitDataTask(MyDeviceSettingActivity.this, steplist, url, new SubmitDataTask.SubmitDataCallback() {
								@Override
								public void run(ArrayList<Steps> stepList) {
									logout.clicked();
								}
							}, null).execute();
							// Returns before anything is cleared; the cleanup below runs only on
							// the second entry or when no steps are cached.
							return;
						}
						Log.d("tt", "exitLogin");
						User.setStepEndTime(MyDeviceSettingActivity.this, 0L);
						Log.d("tt", "synctime:"+BLUtils.getLongValue(MyDeviceSettingActivity.this, "last_download_step_time", 0L));
						
						// Local state is removed in this order: user preferences, the step, device
						// and user stores, the LitePal tables for daily sports, details, hourly
						// data, sleep and devices, the in-memory daily list, and the cached group
						// file.
						User.clearUserData(MyDeviceSettingActivity.this);
						
									
						StepFacade.deleteAll(MyDeviceSettingActivity.this);
						DeviceFacade.deleteAll(MyDeviceSettingActivity.this);
						
						
						UserFacade.deleteAll(MyDeviceSettingActivity.this);
						DataSupport.deleteAll(DaySportsData.class);
						DataSupport.deleteAll(Detaildata.class);
						DataSupport.deleteAll(Hourdata.class);
						DataSupport.deleteAll(Daysleepdata.class);
						DataSupport.deleteAll(DaySleepDetailData.class);
						DataSupport.deleteAll(FastFoxDevice.class);
						Contant.mDaysportsdatalist.clear();
						new File(getFilesDir(), "group.json").delete();
						// Receivers of this action hear about the logout only after the local data
						// is already gone.
						sendBroadcast(new Intent("com.fendaza.watchassistant.LOGIN_OUT_INTENT"));
						
						
						User.setFastfoxLoginFlag(mContext, false);
						
						// Each game file is deleted only if it exists.
						File f = getFilesDir();
						String file = f.getAbsolutePath() + "/game.json";
						File fd = new File(file);
						if (fd.exists()) {
							fd.delete();
						}
						String fddfile = f.getAbsolutePath()+ "/game_award.json";
						File fddd = new File(fddfile);
						if (fddd.exists()) {
							fddd.delete();
						}
						
						
						// The login screen starts before this one finishes. The exit extra sent
						// with RESULT_OK tells the caller to close as well, and the static
						// MySettingActivity instance, when set, is finished directly.
						Intent intent = new Intent(MyDeviceSettingActivity.this, LoginFirstActivity.class);
						MyDeviceSettingActivity.this.startActivity(intent);
						Intent intent1 = new Intent();
				        intent1.putExtra("exit", true);
						MyDeviceSettingActivity.this.setResult(RESULT_OK,intent1);
						MyDeviceSettingActivity.this.finish();
						if (MySettingActivity.mysettingactivity != null) {
							MySettingActivity.mysettingactivity.finish();
						}

					   }
				   }, new Helper.HelperConfirmCallback() {
					   @Override
					   public void clicked() {
						   // Cancelling only closes the dialog and leaves all data in place.
						   confirmDialog.dismiss();
					   }
				   }, "您确定要注销登录?", "", "退出", "取消");
				confirmDialog.show();
			}
		});

		// Only senders holding the app's BROADCAST permission reach the receiver. It stays
		// registered from here until onDestroy.
		registerReceiver(mReceiver, makeFilter(), Manifest.permission.BROADCAST, null);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; this is the only place the receiver is removed.
		unregisterReceiver(mReceiver);
	}

	/**
	 * Only SYNC_OK is listened for.
	 */
	private static IntentFilter makeFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.fendaza.watchassistant.SYNC_OK");
		return intentFilter;
	}

	/**
	 * Builds a red/green picker for the phone reminder color when isPhone is true, or for the SMS
	 * reminder color otherwise. A stored value equal to REMIND_COLOR_RED in any letter case shows
	 * the first check icon, and a different value shows the second. A tap stores the new value,
	 * updates the matching label and icons, then dismisses. The caller must show the returned
	 * dialog.
	 */
	public Dialog createSelectColorDialog(final Context context,
			final boolean isPhone) {
		View v = LayoutInflater.from(context).inflate(R.layout.choose_two,null);
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.alter_usermale_view);
		LinearLayout select_first = (LinearLayout) v.findViewById(R.id.select_first);
		LinearLayout select_second = (LinearLayout) v.findViewById(R.id.select_second);
		final ImageView select_icon1 = (ImageView) v.findViewById(R.id.select_icon1);
		final ImageView select_icon2 = (ImageView) v.findViewById(R.id.select_icon2);
		TextView redView = (TextView) v.findViewById(R.id.first_text);
		TextView greenView = (TextView) v.findViewById(R.id.second_text);
		redView.setText(R.string.red_color);
		greenView.setText(R.string.green_color);
		if (isPhone) {
			if (User.getPhoneRemindColor(this).equalsIgnoreCase("REMIND_COLOR_RED")) {
				select_icon1.setVisibility(View.VISIBLE);
				select_icon2.setVisibility(View.GONE);
			} else {
				select_icon1.setVisibility(View.GONE);
				select_icon2.setVisibility(View.VISIBLE);
			}
		} else {
			String smscolor = User.getSMSRemindColor(this);
			if (smscolor.equalsIgnoreCase("REMIND_COLOR_RED")) {
				select_icon1.setVisibility(View.VISIBLE);
				select_icon2.setVisibility(View.GONE);
			} else {
				select_icon1.setVisibility(View.GONE);
				select_icon2.setVisibility(View.VISIBLE);
			}
		}
		TextView select_title = (TextView) v.findViewById(R.id.select_title);
		select_title.setText(R.string.color_select);
		final Dialog devicesgDialog = new Dialog(context, R.style.devices_dialog);
		devicesgDialog.setCancelable(true);

		// The dialog's content is the inner layout found in the inflated tree, not its root view.
		devicesgDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		select_first.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isPhone) {
					mPhoneRemindSelect.setText(R.string.red_color);
					User.setPhoneRemindColor(context,"REMIND_COLOR_RED");
				} else {
					mSMSRemindSelect.setText(R.string.red_color);
					User.setSMSRemindColor(context,"REMIND_COLOR_RED");
				}
				select_icon1.setVisibility(View.VISIBLE);
				select_icon2.setVisibility(View.GONE);
				devicesgDialog.dismiss();
			}
		});
		select_second.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isPhone) {
					mPhoneRemindSelect.setText(R.string.green_color);
					User.setPhoneRemindColor(context,"REMIND_COLOR_GREEN");
				} else {
					mSMSRemindSelect.setText(R.string.green_color);
					User.setSMSRemindColor(context,"REMIND_COLOR_GREEN");
				}
				select_icon1.setVisibility(View.GONE);
				select_icon2.setVisibility(View.VISIBLE);
				devicesgDialog.dismiss();
			}
		});
		return devicesgDialog;
	}

	/**
	 * Re-reads the bound device each time the screen comes back, so a change made on another
	 * screen shows up here.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("AboutActvity", "---onResume---");
		String mac = User.getBindMac(this);
		Log.d("power", "getBindMac:"+mac);
		mCurrentDevice = getDevice(mac);
		deviceType = (TextView) findViewById(R.id.device_name);
		// With no matching row, the name view keeps its earlier text. With a row but no type, it
		// shows a gray placeholder, and an unknown type gets a generic name.
		if(mCurrentDevice!=null){
			String type = mCurrentDevice.deviceType;
			if(type!=null){
				deviceType.setTextColor(getResources().getColor(R.color.titlebgcolor));
				if(type.equals("KS2")){
					deviceType.setText("敏狐智能手环");
				}else if(type.equals("KS0")){
					deviceType.setText("小T智能运动鞋");
				}else if(type.equals("KW2")){
					deviceType.setText("敏狐智能手表");
				}else if(type.equals("KW9")){
					deviceType.setText("敏狐滴滴手环");
				}else{
					deviceType.setText("敏狐智能设备");
				}
			}else{
				deviceType.setText("无");
				deviceType.setTextColor(Color.GRAY); 
			}

		}
		Log.d("about", " mac "+mac+" mDeviceIndicate "+mDeviceIndicate);
		if(mac!=null){
			mDeviceIndicate.setText(mac);
		}
		TextView appversion = (TextView) findViewById(R.id.app_version); 
		appversion.setText(BLUtils.getAppVersionName(this));
		// Power stays 0 when there is no device, which the ladder below shows as not synced.
		int power = 0;
		Log.d("power", "mCurrentDevice:"+mCurrentDevice);
		if (mCurrentDevice != null){
			power = mCurrentDevice.battery;
			Log.d("power", "power:"+power+"  versition:"+mCurrentDevice.ver);
		}
		// This battery ladder is repeated in onActivityResult and in the receiver. Values 1 to 9
		// show low in red, 10 and up show high in green, and 0 or below show not synced in gray.
		// For example, a battery of 7 reads low, 10 reads high and 0 reads not synced.
		if (power < 10 && power > 0) {
			mDevicePower.setText(R.string.power_low);
			mDevicePower.setTextColor(Color.RED);
		} else if (power >= 10) {
			mDevicePower.setText(R.string.power_high);
			mDevicePower.setTextColor(Color.GREEN);
		} else if (power <= 0) {
			mDevicePower.setText("未同步");
			mDevicePower.setTextColor(Color.GRAY);
		}
		// The version label keeps its old text when the device or its version is missing.
		if (mCurrentDevice != null && mCurrentDevice.ver != null){
			Log.d("power", "power:"+power+"  versition:"+mCurrentDevice.ver);
			mDeviceVersion.setText(mCurrentDevice.ver);        
		}
	}

	// The signed-in user's devices are the FastFoxDevice rows (LoginThread, BindThread, the watch
	// link), not the older device provider, which only registration fills.
	private Device getDevice(String mac) {
		// Scans every stored row and returns the first whose MAC matches case-insensitively,
		// copied into a Device. A null mac matches nothing, since equalsIgnoreCase(null) is false,
		// so the result is null.
		for (FastFoxDevice f : DataSupport.findAll(FastFoxDevice.class)) {
			if (f.getMac() != null && f.getMac().equalsIgnoreCase(mac)) {
				Device device = new Device();
				device.mac = f.getMac();
				device.deviceType = f.getDeviceType();
				device.ver = f.getVer();
				device.battery = f.getBattery();
				return device;
			}
		}
		return null;
	}

	/**
	 * Builds the unbind dialog; the view with id alter_devicesname works as its cancel button. The
	 * caller must show the returned dialog.
	 */
	public Dialog createDialog(final Context context) {
		View v = LayoutInflater.from(context).inflate(R.layout.devices_dialog,null);
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.devices_dialog_view);
		TextView cancel = (TextView) v.findViewById(R.id.alter_devicesname);
		TextView unblind_devices = (TextView) v
				.findViewById(R.id.unblind_devices);
		final Dialog devicesgDialog = new Dialog(context, R.style.devices_dialog);
		devicesgDialog.setCancelable(true);
		devicesgDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("Login", "---alter_devicesname---");
				devicesgDialog.dismiss();

			}
		});
		unblind_devices.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("SdCardPath")
			public void onClick(View v) {
				Log.d("Login", "---unblind_devices---");
				// Resets the last step download time to 0 and clears user data before the
				// disconnect broadcast. It then deletes cached steps and opens the scan screen.
				// Unlike logout, the LitePal tables are kept.
				BLUtils.setLongValue(MyDeviceSettingActivity.this, "last_download_step_time", 0L);
				User.clearUserData(MyDeviceSettingActivity.this);
				/* 解除绑定 */
				final Intent disconnectIntent = new Intent("com.fendaza.watchassistant.DISCONNECT_INTENT");
				sendBroadcast(disconnectIntent);
				StepFacade.deleteAll(MyDeviceSettingActivity.this);
				Intent intent = new Intent(MyDeviceSettingActivity.this, DeviceScanActivity.class);
				MyDeviceSettingActivity.this.startActivity(intent);
				MyDeviceSettingActivity.this.finish();

			}
		});
		return devicesgDialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("setting", "requestCode " + requestCode + " resultCode "+ resultCode + " data " + data);
		// REQUEST_SETTING_MYINFO and REQUEST_CHANGE_DEVICE need RESULT_OK, while other request
		// codes pass with any result. For example, a cancelled device list under 1000 is dropped,
		// but an SDK reply under 10100 passes with its own result code.
		if (resultCode == RESULT_OK || (requestCode != REQUEST_SETTING_MYINFO && requestCode != REQUEST_CHANGE_DEVICE)) {
			if (REQUEST_SETTING_MYINFO == requestCode) {
				Log.d("device", "REQUEST_SETTING_MYINFO");
				// An exit extra set to true closes this screen as well.
				if (data.getExtras()!=null) {
					boolean isexit = data.getExtras().getBoolean("exit");
					if (isexit) {
						MyDeviceSettingActivity.this.finish();
					}
				}
			} else if (requestCode == REQUEST_CHANGE_DEVICE) {
				Bundle bundle = data.getExtras();
				String mac = bundle.getString("mac");
				String storedmac = User.getBindMac(this);
				Log.d("device", " REQUEST_CHANGE_DEVICE  return mac " + mac);
				// Picking the device that is already bound changes nothing. The check is skipped
				// when no MAC is stored.
				if (storedmac != null
						&& !storedmac.isEmpty()
						&& storedmac.equalsIgnoreCase(mac)) {
					return;
				}
				Log.d("device", "store mac " + storedmac);
				Device newDevice = getDevice(mac);
				// A MAC with no stored row is ignored, so the binding only moves to devices
				// already known locally.
				if (newDevice != null) {
					// The new MAC and model are stored, and the last step download time is reset
					// to 0, before the labels are redrawn.
					User.setBindMac(this, mac);
					BLUtils.setLongValue(MyDeviceSettingActivity.this, "last_download_step_time", 0L);
					User.setDeviceModel(this, newDevice.deviceType);
					int power = newDevice.battery;
					Log.d("power", "power:"+power);
					if (power < 10 && power > 0) {
						mDevicePower.setText(R.string.power_low);
						mDevicePower.setTextColor(Color.RED);
					} else if (power >= 10) {
						mDevicePower.setText(R.string.power_high);
						mDevicePower.setTextColor(Color.GREEN);
					} else if (power <= 0) {
						mDevicePower.setText("未同步");
						mDevicePower.setTextColor(Color.GRAY);
					}
					// deviceType is the view looked up in onResume, which has run before any
					// result arrives. Unknown types leave its text unchanged here.
					mDeviceVersion.setText(newDevice.ver);
					if(newDevice.deviceType!=null){
						deviceType.setTextColor(getResources().getColor(R.color.titlebgcolor));
						if(newDevice.deviceType.equals("KS2")){
							deviceType.setText("敏狐智能手环");
						}else if(newDevice.deviceType.equals("KS0")){
							deviceType.setText("小T智能运动鞋");
						}else if(newDevice.deviceType.equals("KW2")){
							deviceType.setText("敏狐智能手表");
						}else if(newDevice.deviceType.equals("KW9")){
							deviceType.setText("敏狐滴滴手环");
						}
					}else{
						deviceType.setText("无");
						deviceType.setTextColor(Color.GRAY); 
					}
					mDeviceIndicate.setText(mac);
					// The server is told the new current MAC on a background thread that replies
					// to mHandler. The broadcast then passes the MAC to other components.
					String url = "http://server.example/register.do?method=appsetcurrentmac&devicemac="+mac+"&ffuserid="+User.getBindFFUserId(this);
					CommonServerGetThread serverThread = new CommonServerGetThread(url, mHandler);
					serverThread.start();
					Log.d("device", "change to mac " + newDevice.mac);
					Intent intent = new Intent("com.fendaza.watchassistant.CHANGE_DEVICE_INTENT");
					intent.putExtra("mac", mac);
					sendBroadcast(intent);
				}
			} else {
				// The result goes to the SDK with loginListener first. The checks below also
				// handle login data for request 10100 and fetch the profile for request 10102.
				Tencent.onActivityResultData(requestCode, resultCode, data,loginListener);
				// QQ SDK request/result codes
				if(requestCode == 10100){
					if (resultCode == 10101) {
						Tencent.handleResultData(data, loginListener);
						Log.d("MyDeviceSettingActivity", "-->onActivityResult handle logindata");
					}
				}else if(requestCode == 10102){
					if(resultCode == 10101){
						updateUserInfo();
					}
				}
			}
		}
	}


	
	/**
	 * Description: 处理服务器返回的
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Only what 0 is acted on: its object is the profile JSON from updateUserInfo, whose
			// nickname is saved when present. Other codes, such as the avatar message with what 1,
			// pass through untouched.
			if (msg.what == 0) {
				JSONObject response = (JSONObject)msg.obj;
				Log.d(TAG, "tencent qqlogin response:"+response);
				try {
					if(response.has("nickname")){
						String nickname = response.getString("nickname");
						User.setBindNickname(mContext, nickname);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} 
					
			}

		}
	};
//QQ
	private ImageView sync_qqhealthy;
	private LinearLayout tencent_qqlogin;
	/**
	 * Mirrors the persisted sync flag; the toggle and BaseUiListener keep the two in step.
	 */
	private boolean sync_qq_flag = false;
	/**
	 * Static, so it outlives this screen and is shared with the static initOpenidAndToken. It is
	 * created on the first toggle that needs it.
	 */
	public static Tencent mTencent = null; 
	public static String mAppid;

	/**
	 * Starts a login with scope all when there is no valid session. The else path fetches the
	 * profile and then signs out, but the toggle never reaches it because it calls this only
	 * without a session.
	 */
	private void onClickLogin() {
		if (!mTencent.isSessionValid()) {
			mTencent.login(this, "all", loginListener);
			Log.d(TAG, "FirstLaunch_SDK:" + SystemClock.elapsedRealtime());
		} else {
			updateUserInfo();
			Log.d(TAG, "mTencent logout");
			mTencent.logout(this);
		}
	}

	/**
	 * Runs after BaseUiListener has accepted the reply and switched the flag on; it stores the
	 * credentials, then asks for the profile.
	 */
	IUiListener loginListener = new BaseUiListener() {
		@Override
		protected void doComplete(JSONObject values) {
			Log.d(TAG, "AuthorSwitch_SDK:" + SystemClock.elapsedRealtime());
			initOpenidAndToken(values);
			updateUserInfo();

		}

	};

	/**
	 * Reads access_token, expires_in and openid from the login reply. A missing key throws a
	 * JSONException, which the catch below logs before anything is stored.
	 */
	public static void initOpenidAndToken(JSONObject jsonObject) {
		try {
			String token = jsonObject.getString("access_token");
			String expires = jsonObject.getString("expires_in");
			String openId = jsonObject.getString("openid");
			Log.d(TAG, "initOpenidAndToken expires:"+expires+"  openId:"+openId);
			User.setBindTencentOpenId(mContext, openId);
			User.setBindTencentToken(mContext, token);
			// expires_in is in seconds and is saved as an absolute time in milliseconds. For
			// example, 7776000 saved at time t becomes t + 7776000000. A non-numeric value throws
			// here, after the openid and token are already stored.
			long expires_in = System.currentTimeMillis() + Long.parseLong(expires) * 1000L;
			User.setBindTencentExpires(mContext, String.valueOf(expires_in));
			
			// The SDK session is set only when all three strings are non-empty, while the
			// preferences above are written regardless.
			if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
					&& !TextUtils.isEmpty(openId)) {
				mTencent.setAccessToken(token, expires);
				mTencent.setOpenId(openId);
			}
		} catch (Exception e) {
			Log.d(TAG, "get Json error:" + e.getMessage());
		}
	}

	/**
	 * Does nothing without a valid session. The profile reply is posted to mHandler as what 0. A
	 * separate thread fetches the figureurl_qq_2 avatar when figureurl exists and posts it as what
	 * 1.
	 */
	private void updateUserInfo() {
		Log.d(TAG, "updateUserInfo");
		if (mTencent != null && mTencent.isSessionValid()) {
			IUiListener listener = new IUiListener() {
				@Override
				public void onError(UiError e) {
					Log.d(TAG, "onError:" + e.errorMessage);
				}

				@Override
				public void onComplete(final Object response) {
					Message msg = new Message();
					msg.obj = response;
					msg.what = 0;
					mHandler.sendMessage(msg);
					Log.d(TAG, "updateUserInfo:" + response);

					new Thread() {
						@Override
						public void run() {
							JSONObject json = (JSONObject) response;
							if (json.has("figureurl")) {
								Bitmap bitmap = null;
								// If figureurl_qq_2 is missing, the JSONException is swallowed and
								// a null bitmap is still posted.
								try {
									Log.d(TAG, "updateUserInfo has figureurl:" + json.getString("figureurl_qq_2"));
									bitmap = Utils.getbitmap(json
											.getString("figureurl_qq_2"));
								} catch (JSONException e) {

								}
								Message msg = new Message();
								msg.obj = bitmap;
								msg.what = 1;
								mHandler.sendMessage(msg);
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

	/**
	 * Shared handling of SDK login replies. A null or empty JSON reply counts as a failure and
	 * leaves the flag off. Any other reply turns the flag on, persists it and updates the icon,
	 * then calls doComplete, which subclasses override.
	 */
	private class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(Object response) {
			if (null == response) {
				Toast.makeText(mContext, "登录失败", Toast.LENGTH_SHORT).show();
				return;
			}
			JSONObject jsonResponse = (JSONObject) response;
			if (null != jsonResponse && jsonResponse.length() == 0) {
				Toast.makeText(mContext, "登录失败", Toast.LENGTH_SHORT).show();
				return;
			}
			Toast.makeText(mContext, "登录成功", Toast.LENGTH_SHORT).show();
			sync_qq_flag = true;
			User.setSyncQQHealthyFlag(mContext, true);
			sync_qqhealthy.setImageResource(R.drawable.call_on);
			
			doComplete((JSONObject) response);
		}

		protected void doComplete(JSONObject values) {

		}

		@Override
		public void onError(UiError e) {
			// Errors and cancels only show a toast and close the shared Utils dialog; the flag
			// stays as it was.
			Utils.toastMessage(MyDeviceSettingActivity.this, "onError: " + e.errorDetail);
			Utils.dismissDialog();
		}

		@Override
		public void onCancel() {
			Utils.toastMessage(MyDeviceSettingActivity.this, "onCancel: ");
			Utils.dismissDialog();
		}

	}

	/**
	 * On each SYNC_OK, re-reads the bound device and redraws version and battery only when there
	 * was no snapshot or the version or battery changed. TextUtils.equals treats two null versions
	 * as equal.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equalsIgnoreCase("com.fendaza.watchassistant.SYNC_OK")) {
				String mac = User.getBindMac(MyDeviceSettingActivity.this);
				if(mac!=null&&!mac.isEmpty()){
					Device d = getDevice(mac);
					if(d!=null){
						if(mCurrentDevice==null||!TextUtils.equals(d.ver, mCurrentDevice.ver)||d.battery!=mCurrentDevice.battery){
							mCurrentDevice = d;
							mDeviceVersion.setText(mCurrentDevice.ver);
							int power = d.battery;
							Log.d("power", "power:"+power);
							if (power < 10 && power > 0) {
								mDevicePower.setText(R.string.power_low);
								mDevicePower.setTextColor(Color.RED);
							} else if (power >= 10) {
								mDevicePower.setText(R.string.power_high);
								mDevicePower.setTextColor(Color.GREEN);
							} else if (power <= 0) {
								mDevicePower.setText("未同步");
								mDevicePower.setTextColor(Color.GRAY);
							}
						}
					}
				}
			}
		}
	};
}

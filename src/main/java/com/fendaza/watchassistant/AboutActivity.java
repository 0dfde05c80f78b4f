/*
 * Shows the signed-in user's profile and the currently bound wearable on one screen, and sends
 * taps on its rows to the matching screens. onCreate reads cached user values from User into
 * fields and paints them. onResume finds the bound device in the LitePal FastFoxDevice table by
 * MAC, refreshes its name, MAC, battery and version, and may start a background user-info fetch
 * whose reply reaches mHandler. A SYNC_OK receiver repaints battery and version after a sync, and
 * onActivityResult applies profile edits or switches the bound device. mCurrentDevice and the
 * cached user fields are shared by these paths, which all run on the main thread.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bluefay.android.BLUtils;
import com.fendaza.model.FastFoxDevice;
import com.fendaza.myview.TranslucentBarsMethod;
import com.fendaza.roundedimageview.RoundImageView;
import com.fendaza.until.LogUtil;
import com.fendaza.watchassistant.friends.MyFriends;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;
import java.util.List;

import org.litepal.crud.DataSupport;

public class AboutActivity extends Activity
{
	public static String mAppid;
	private Context mContext;
	/**
	 * These five user fields start from the User preferences in initData, are replaced by the
	 * server reply in mHandler, and are painted by updateUserDataToUi.
	 */
	private int mHealthyPoint = 0;
	private int mUserLevel = 0;
	private String mNickName = "";
	private String mUserArea = "";
	private String mHeaderUrl = "";

	private LinearLayout settingdevice;
	private LinearLayout traffic_card;
	private LinearLayout me;
	private LinearLayout about_us, about_suggest, my_friends;
	private LinearLayout fastfox_shop, intructions, wechat_join;
	private LinearLayout device_version_ll;
	private LinearLayout changedevice;
	private TextView meinfo;
	private TextView mDevicePower;
	private TextView mDeviceVersion;
	private TextView mDeviceIndicate;
	private TextView areaview;
	private TextView deviceName;
	private TextView mUserLevelView;
	private TextView moneyView;
	private TextView appversion;
	private TextView nicknameview;
	private RoundImageView header;
	private DisplayImageOptions headerimgoptions;
	/**
	 * The stored row whose MAC matches the bound MAC, or null when none matches; onResume, the
	 * SYNC_OK receiver and a device change each replace it.
	 */
	private FastFoxDevice mCurrentDevice = null;
	/**
	 * Set only from the device-list result, then written back to User as the bound MAC.
	 */
	private String mCurrentMac = "";
	/**
	 * Stays null until initView runs, so the header-image code checks it before use.
	 */
	private ImageLoader imageLoader = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me);
		LogUtil.logsync(" ==== AboutActivity onCreate ==== ");
		me = (LinearLayout) findViewById(R.id.me);
		TranslucentBarsMethod.initSystemBar(AboutActivity.this, me,
				R.color.titlebgcolor);
		mContext = this;
		// initData and initView must both run before updateUserDataToUi, because it reads the
		// fields the first fills and the views the second looks up.
		initData();
		initView();
		updateUserDataToUi();
		// Only senders holding the app's own BROADCAST permission reach mReceiver; the matching
		// unregister is in onDestroy.
		registerReceiver(mReceiver, makeFilter(), Manifest.permission.BROADCAST, null);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		LogUtil.logsync( "==== AboutActivity onResume ====");
		LogUtil.logsync( "==== new  OthersImformationThread ====");
		long now = new Date().getTime();
		// The fetch starts when lasttime is 0, when the clock is not past lasttime, or when more
		// than 300000 ms (five minutes) have passed; e.g. lasttime 1000000 and now 1200000 differ
		// by 200000, so no fetch starts.
		if(lasttime==0||now<=lasttime||(now-lasttime)>(5*60*1000))
		new OthersImformationThread(AboutActivity.this,
				User.getBindFFUserId(mContext), User.getBindFFUserId(mContext),
				mHandler).start();
		
		
		// mac may be null, and then no row matches; the scan compares ignoring case and stops at
		// the first match.
		String mac = User.getBindMac(AboutActivity.this);
		// Reset first, so a device from an earlier resume is not shown once the bound MAC no
		// longer matches any row.
		mCurrentDevice = null;
		List<FastFoxDevice> fastfoxDevicesList = DataSupport
				.findAll(FastFoxDevice.class);
		for (int i = 0; i < fastfoxDevicesList.size(); i++)
		{
			FastFoxDevice fastfoxDeviceItemt = fastfoxDevicesList.get(i);
			if (mac != null && mac.equalsIgnoreCase(fastfoxDeviceItemt.getMac()))
			{
				mCurrentDevice = fastfoxDeviceItemt;
				break;
			}
		}

		if (mCurrentDevice != null)
		{

			// Each known type code maps to a fixed label, KW9 and KWA share one, any other code
			// gets a generic label, and a null type or no device shows the none marker.
			String type = mCurrentDevice.getDeviceType();
			if (type != null)
			{
				if (type.equals("KS2"))
				{
					deviceName.setText("示例智能手环");
				}
				else if (type.equals("KS0"))
				{
					deviceName.setText("小T智能运动鞋");
				}
				else if (type.equals("KW2"))
				{
					deviceName.setText("示例智能手表");
				}
				else if (type.equals("KW9")||type.equals("KWA"))
				{
					deviceName.setText("示例嘀嘀手环");
				}
				else
				{
					deviceName.setText("示例智能设备");
				}

			}
			else
			{
				deviceName.setText("无");
			}
		}
		else
		{
			deviceName.setText("无");

		}

		// When mac is null the MAC text keeps whatever it showed before.
		if (mac != null)
		{
			mDeviceIndicate.setText(mac);
		}

		appversion.setText(BLUtils.getAppVersionName(this));
		if (mCurrentDevice != null)
		{
			int power = mCurrentDevice.getBattery();
			String type = mCurrentDevice.getDeviceType();
			if (type != null)
			{
				// The traffic-card row appears only for KW9, while the device-settings row below
				// appears for both KW9 and KWA.
				if (type.equals("KW9"))
				{
					traffic_card.setVisibility(View.VISIBLE);
				}
				else
				{
					traffic_card.setVisibility(View.GONE);
				}

				if (type.equals("KW9") || type.equals("KWA"))
				{
					settingdevice.setVisibility(View.VISIBLE);
				}
				else
				{
					settingdevice.setVisibility(View.GONE);
				}

				// Battery rule, repeated in the receiver and updateDeviceDataToView: KW9 and KWA
				// always show the raw number with a percent sign; other types show a low label in
				// red for 1 to 9, a high label in green for 10 and up, and a not-synced label in
				// gray for 0 or below. E.g. 7 on KS2 shows the red low label, while 7 on KW9 shows
				// "7%".
				if (power < 10 && power > 0)
				{
					if (type.equals("KW9")||type.equals("KWA"))
					{
						mDevicePower
								.setText(String.valueOf(power) + "%");
					}
					else
					{
						mDevicePower.setText(R.string.power_low);
						mDevicePower.setTextColor(Color.RED);
					}

				}
				else if (power >= 10)
				{
					if (type.equals("KW9")||type.equals("KWA"))
					{
						mDevicePower
								.setText(String.valueOf(power) + "%");
					}
					else
					{
						mDevicePower.setText(R.string.power_high);
						mDevicePower.setTextColor(Color.GREEN);
					}

				}
				else if (power <= 0)
				{
					if (type.equals("KW9")||type.equals("KWA"))
					{
						mDevicePower
								.setText(String.valueOf(power) + "%");
					}
					else
					{
						mDevicePower.setText("未同步");
						mDevicePower.setTextColor(Color.GRAY);
					}

				}
			}
		}
		else
		{
			// With no device, the power text is blanked and both KW-only rows are hidden.
			mDevicePower.setText("");
			traffic_card.setVisibility(View.GONE);
			settingdevice.setVisibility(View.GONE);

		}

		if (mCurrentDevice != null && mCurrentDevice.getVer() != null)
		{
			mDeviceVersion.setText(mCurrentDevice.getVer());
		}
		else
		{
			mDeviceVersion.setText("");
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(mReceiver);
	}

	private void initData()
	{
		LogUtil.logsync( " ==== AboutActivity initData ==== ");
		mUserLevel = User.getUserLevel(this);
		mHealthyPoint = User.getHealthPoint(this);
		mNickName = User.getBindNickname(this);
		mHeaderUrl = User.getHeadImgUrl(this);
		String province = User.getUserProvince(this);
		String city = User.getUserCity(this);
		// Area is built as province, then a space and the city. E.g. "A" and "B" give "A B"; an
		// empty province with city "B" gives " B"; with no city only the province remains.
		if (province != null && !province.isEmpty())
		{
			mUserArea = province;
		}
		if (city != null && !city.isEmpty())
		{
			mUserArea += (" " + city);
		}

		LogUtil.logsync("AboutActivity initData level:"
				+ mUserLevel + "  mHealthyPoint:" + mHealthyPoint);

	}

	private void initView()
	{
		LogUtil.logsync( " ==== AboutActivity initView ==== ");
		my_friends = (LinearLayout) findViewById(R.id.my_friends);
		traffic_card = (LinearLayout) findViewById(R.id.traffic_card);
		about_us = (LinearLayout) findViewById(R.id.about_us);
		about_suggest = (LinearLayout) findViewById(R.id.about_suggest);
		fastfox_shop = (LinearLayout) findViewById(R.id.fastfox_shop);
		intructions = (LinearLayout) findViewById(R.id.intructions);
		wechat_join = (LinearLayout) findViewById(R.id.wechat_join);
		device_version_ll = (LinearLayout) findViewById(R.id.device_version_ll);
		mDevicePower = (TextView) findViewById(R.id.device_power);
		mDeviceVersion = (TextView) findViewById(R.id.device_version);
		mDeviceIndicate = (TextView) findViewById(R.id.device_id);
		meinfo = (TextView) findViewById(R.id.me_info);
		changedevice = (LinearLayout) findViewById(R.id.change_device);
		settingdevice = (LinearLayout) findViewById(R.id.setting_device);
		areaview = (TextView) findViewById(R.id.txt_area);
		deviceName = (TextView) findViewById(R.id.device_name);
		mUserLevelView = (TextView) findViewById(R.id.txt_level);
		moneyView = (TextView) findViewById(R.id.txt_money);
		appversion = (TextView) findViewById(R.id.app_version);
		nicknameview = (TextView) findViewById(R.id.nick_name);
		// The same default image is shown while loading, for an empty URI and on failure; RGB_565
		// stores 2 bytes per pixel instead of 4, with no alpha.
		headerimgoptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.showImageForEmptyUri(R.drawable.default_sex_male)
				.showImageOnFail(R.drawable.default_sex_male)
				.showImageOnLoading(R.drawable.default_sex_male)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		header = (RoundImageView) findViewById(R.id.me_header_img);
		imageLoader = ImageLoader.getInstance();

		device_version_ll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
			}
		});

		wechat_join.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0)
			{
				// A bound device is required because its MAC is placed in the page's query string;
				// otherwise a toast asks the user to bind one.
				if (mCurrentDevice != null)
				{
					Intent intent = new Intent();
					intent.setClass(AboutActivity.this, WebViewActivity.class);
					intent.putExtra("title", "设备二维码");
					intent.putExtra("url",
							"http://wx.vendor.example/wx.do?method=qr&mac="
									+ mCurrentDevice.getMac());
					startActivity(intent);
				}
				else
				{
					Toast.makeText(mContext, "请绑定设备", Toast.LENGTH_SHORT)
							.show();
				}

			}
		});

		intructions.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0)
			{
				// The device type goes into the help page query; with no device the parameter is
				// sent empty.
				if (mCurrentDevice != null)
				{
					Intent intent = new Intent();
					intent.setClass(AboutActivity.this, WebViewActivity.class);
					intent.putExtra("title", "使用说明");
					intent.putExtra("url",
							"http://vendor.example/h5-help.jsp?deviceType="
									+ mCurrentDevice.getDeviceType());
					startActivity(intent);
				}
				else
				{
					Intent intent = new Intent();
					intent.setClass(AboutActivity.this, WebViewActivity.class);
					intent.putExtra("title", "使用说明");
					intent.putExtra("url", "http://vendor.example/h5-help.jsp?deviceType="
							+ "");
					startActivity(intent);

				}

			}
		});
		fastfox_shop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(AboutActivity.this, WebViewActivity.class);
				intent.putExtra("title", "示例商城");
				intent.putExtra("url","http://vendor.example/h5-index.jsp");
				startActivity(intent);
			}
		});

		about_us.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0)
			{
				Intent intent = new Intent();
				intent.setClass(mContext, AboutUsActivity.class);
				startActivity(intent);
			}
		});
		about_suggest.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0)
			{
				Intent intent = new Intent();
				intent.setClass(mContext, UserFeedBackActivity.class);
				startActivity(intent);
			}
		});
		traffic_card.setOnClickListener(new OnClickListener()
				{

					@Override
					public void onClick(View view)
					{
						// This row and the device-settings row both refuse to open until
						// Contant.isSyncData is true, showing a wait toast instead.
						if (!Contant.isSyncData)
						{
							Toast.makeText(mContext, "请等待同步完成",
									Toast.LENGTH_SHORT).show();
							return;
						}
						Intent intent = new Intent();
						intent.setClass(mContext, TrafficCardActivity.class);
						startActivity(intent);

					}
				});
		my_friends.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0)
			{
				Intent intent = new Intent();
				intent.setClass(AboutActivity.this, MyFriends.class);
				startActivity(intent);
			}
		});
		meinfo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(AboutActivity.this, MyInfoActivity.class);
				// The result comes back to onActivityResult under REQUEST_SETTING_MYINFO.
				AboutActivity.this.startActivityForResult(intent,
						REQUEST_SETTING_MYINFO);
			}
		});

		changedevice.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0)
			{
				Intent intent = new Intent();
				intent.setClass(AboutActivity.this, DeviceListActivity.class);

				AboutActivity.this.startActivityForResult(intent,
						REQUEST_CHANGE_DEVICE);
			}
		});

		settingdevice.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				if (!Contant.isSyncData)
				{
					Toast.makeText(mContext, "请等待同步完成",
							Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent();
				intent.setClass(AboutActivity.this, DeviceSettingActivity.class);

				AboutActivity.this.startActivityForResult(intent,
						REQUEST_SETTING_DEVICE);

			}
		});
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Only SYNC_OK is in the filter from makeFilter; the action is still compared ignoring
			// case.
			if (intent.getAction().equalsIgnoreCase("com.fendaza.watchassistant.SYNC_OK"))
			{//同步结束后更新设备的剩余电量	
				String mac = User.getBindMac(AboutActivity.this);

				// With no bound MAC the receiver does nothing.
				if (mac != null && !mac.isEmpty())
				{
					List<FastFoxDevice> fastfoxDevicesList = DataSupport
							.findAll(FastFoxDevice.class);
					FastFoxDevice device = null;
					for (int i = 0; i < fastfoxDevicesList.size(); i++)
					{
						FastFoxDevice fastfoxDeviceItemt = fastfoxDevicesList
								.get(i);
						if (mac.equalsIgnoreCase(fastfoxDeviceItemt.getMac()))
						{
							device = fastfoxDeviceItemt;
							break;
						}
					}
					// No stored row for the bound MAC leaves the current display as it is.
					if (device == null)
					{
						return;
					}
					// The view is refreshed when no device was shown yet, the battery level
					// changed, a version is missing, or the new version does not end with the
					// shown one.
					if ((mCurrentDevice == null || device.getBattery() != mCurrentDevice.getBattery()
							|| device.getVer() == null || mCurrentDevice.getVer() == null
							|| !device.getVer().endsWith(mCurrentDevice.getVer())))
					{
						// Only version and battery are repainted here; the device name and row
						// visibility stay as onResume set them.
						mCurrentDevice = device;
						mDeviceVersion.setText(mCurrentDevice.getVer());

						int power = device.getBattery();
						Log.d("power", "power:" + power);
						String type = mCurrentDevice.getDeviceType();
						if (power < 10 && power > 0)
						{
							if (type.equals("KW9")||type.equals("KWA"))
							{
								mDevicePower
										.setText(String.valueOf(power) + "%");
							}
							else
							{
								mDevicePower.setText(R.string.power_low);
								mDevicePower.setTextColor(Color.RED);
							}
						}
						else if (power >= 10)
						{
							if (type.equals("KW9")||type.equals("KWA"))
							{
								mDevicePower
										.setText(String.valueOf(power) + "%");
							}
							else
							{
								mDevicePower.setText(R.string.power_high);
								mDevicePower.setTextColor(Color.GREEN);
							}

						}
						else if (power <= 0)
						{
							if (type.equals("KW9")||type.equals("KWA"))
							{
								mDevicePower
										.setText(String.valueOf(power) + "%");
							}
							else
							{
								mDevicePower.setText("未同步");
								mDevicePower.setTextColor(Color.GRAY);
							}

						}
					}

				}

			}
		}
	};

	/**
	 * Builds the filter used in onCreate, holding the single SYNC_OK action.
	 */
	private static IntentFilter makeFilter()
	{
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.fendaza.watchassistant.SYNC_OK");
		return intentFilter;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results other than RESULT_OK are ignored, and only the profile and device-change request
		// codes are acted on.
		if (resultCode == Activity.RESULT_OK)
		{
			if (REQUEST_SETTING_MYINFO == requestCode)
			{
				// An exit flag finishes this screen at once and skips all other extras.
				if (data.getExtras() != null)
				{
					boolean exit = data.getExtras().getBoolean("exit");
					if (exit)
					{
						this.finish();
						return;
					}
					boolean sex = data.getExtras().getBoolean("sex");
					boolean areachanged = data.getExtras().getBoolean("area");
					boolean nickchanged = data.getExtras().getBoolean(
							"nickname");
					boolean picchanged = data.getExtras().getBoolean(
							"picchanged");
					// Each change flag gates its own view update; getBoolean returns false for a
					// missing key, so an absent flag leaves that view unchanged.
					if (areachanged)
					{
						String areastr = data.getExtras().getString("areastr");
						areaview.setText(areastr);
					}

					if (nickchanged)
					{
						String nicknamestr = data.getExtras().getString(
								"nicknamestr");
						nicknameview.setText(nicknamestr);
					}

					if (picchanged)
					{
						String picpath = data.getExtras().getString("picpath");
						if (imageLoader != null)
						{
							String headerurl = picpath;
							// An empty or null path is skipped, so the current header image stays.
							if (headerurl != null && !headerurl.isEmpty())
							{
								imageLoader.displayImage(headerurl, header,
										headerimgoptions);
							}
						}
					}

				}
			}
			else if (requestCode == REQUEST_CHANGE_DEVICE)
			{
				// Order: persist the new MAC, load its row and repaint, broadcast the change, then
				// tell the server. The repaint reads User only after setBindMac has stored the
				// MAC.
				mCurrentMac = data.getExtras().getString("mac");

				User.setBindMac(mContext, mCurrentMac);

				LogUtil.logsync(
						" AboutActivity COMMONSERVER_OK  mCurrentMac:"
								+ mCurrentMac);

				// LitePal matches the stored MAC string exactly here, and the first returned row
				// is used.
				List<FastFoxDevice> fastfoxDevicesList = DataSupport.where("mac == ?", mCurrentMac).find(FastFoxDevice.class);
							
				if(fastfoxDevicesList!=null&&fastfoxDevicesList.size()>0)
				{
					mCurrentDevice = fastfoxDevicesList.get(0);
					updateDeviceDataToView();
				}
				else
				{
					LogUtil.logsync( "AboutActivity have no devices");
				}

				LogUtil.logsync(
						" AboutActivity sendBroadcast CHANGE_DEVICE_INTENT mac:"
								+ mCurrentMac);
				// Other components listening for CHANGE_DEVICE_INTENT get the new MAC in the "mac"
				// extra.
				Intent intent = new Intent("com.fendaza.watchassistant.CHANGE_DEVICE_INTENT");
				intent.putExtra("mac", mCurrentMac);
				sendBroadcast(intent);

				LogUtil.logsync(" AboutActivity CommonServerThread mac:"
						+ mCurrentMac);
				String url = "http://wx.vendor.example/register.do?method=appsetcurrentmac&devicemac="
						+ mCurrentMac
						+ "&ffuserid="
						+ User.getBindFFUserId(this);
				// The thread's reply is posted to mHandler, which acts only on message what 138.
				CommonServerGetThread t = new CommonServerGetThread(url, mHandler);
				t.start();
			}

		}

	}

	/*
	 * 更新终端类型,电量剩余,版本等到view
	 */
	private void updateDeviceDataToView()
	{
		// Defaults used with no device: empty type, MAC and version, and battery 0.
		String deviceType = "";
		String mac = "";
		String ver = "";
		int battery = 0;
		if (mCurrentDevice != null)
		{
			deviceType = mCurrentDevice.getDeviceType();
			mac = mCurrentDevice.getMac();
			ver = mCurrentDevice.getVer();
			battery = mCurrentDevice.getBattery();
		}
		// MAC and model are written to User even when they are the empty defaults.
		User.setBindMac(this, mac);
		User.setDeviceModel(this, deviceType);

		// A null type skips the battery rule and shows the gray not-synced label.
		if (deviceType != null)
		{
			if (battery < 10 && battery > 0)
			{

				if (deviceType.equals("KW9")||deviceType.equals("KWA"))
				{
					mDevicePower
							.setText(String.valueOf(battery) + "%");
				}
				else
				{
					mDevicePower.setText(R.string.power_low);
					mDevicePower.setTextColor(Color.RED);
				}
			}
			else if (battery >= 10)
			{
				if (deviceType.equals("KW9")||deviceType.equals("KWA"))
				{
					mDevicePower
							.setText(String.valueOf(battery) + "%");
				}
				else
				{
					mDevicePower.setText(R.string.power_high);
					mDevicePower.setTextColor(Color.GREEN);
				}

			}
			else if (battery <= 0)
			{

				if (deviceType.equals("KW9")||deviceType.equals("KWA"))
				{
					mDevicePower
							.setText(String.valueOf(battery) + "%");
				}
				else
				{
					mDevicePower.setText("未同步");
					mDevicePower.setTextColor(Color.GRAY);
				}
			}
		}
		else
		{
			mDevicePower.setText("未同步");
			mDevicePower.setTextColor(Color.GRAY);
		}
		if (deviceType != null)
		{
			deviceName.setTextColor(getResources().getColor(
					R.color.titlebgcolor));
			// The name turns the title color; a code outside the listed ones leaves the earlier
			// name text in place.
			if (deviceType.equals("KS2"))
			{
				deviceName.setText("示例智能手环");
			}
			else if (deviceType.equals("KS0"))
			{
				deviceName.setText("小T智能运动鞋");
			}
			else if (deviceType.equals("KW2"))
			{
				deviceName.setText("示例智能手表");
			}
			else if (deviceType.equals("KW9") || deviceType.equals("KWA"))
			{
				deviceName.setText("示例滴滴手环");
			}

		}
		else
		{
			deviceName.setText("无");
			deviceName.setTextColor(Color.GRAY);

		}

		mDeviceVersion.setText(ver);
		mDeviceIndicate.setText(mac);
	}

	/*
	 * 
	 * 获取从服务器传过来的等级和健康币数据
	 */
	long lasttime=0;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	public static final int REQUEST_CHANGE_DEVICE = 1000;
	public static final int REQUEST_SETTING_DEVICE = 1001;
	public static final int REQUEST_SETTING_MYINFO = 1002;
	public static final int ALARM_SELECT_TIME = 1003;

	/**
	 * Created during construction on the main thread, so handleMessage runs there and may touch
	 * views directly.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 138:
				// 获取用户信息成功
				FFUser user = (FFUser) msg.obj;
				// The reply for what 138 carries an FFUser in obj; its values replace the cached
				// fields here.
				mHealthyPoint = user.healthpoint;
				mUserLevel = user.level;
				mNickName = user.nickname;
				String province = user.province;
				String city = user.city;
				// A null province or city is shown as an empty part.
				mUserArea = (province == null ? "" : province) + " " + (city == null ? "" : city);
				mHeaderUrl = user.headImgUrl;

				// Persisting to User lets the next initData show the server values before any new
				// fetch. A null province with city "B" gives the area " B", and both null give "
				// ".
				User.setHealthPoint(mContext, mHealthyPoint);
				User.setUserLevel(mContext, mUserLevel);
				User.setBindNickname(mContext, mNickName);
				User.setUserProvince(mContext, province);
				User.setUserCity(mContext, city);
				User.setHeadImgUrl(mContext, mHeaderUrl);

				LogUtil.logsync("AboutActivity GETUSERINFO_SUCCESS healthy point:"
						+ mHealthyPoint + " level:" + mUserLevel);

				updateUserDataToUi();

				break;
			default:
				break;
			}
		}
	};

	/*
	 * 更新用户信息到界面
	 */
	private void updateUserDataToUi()
	{
		LogUtil.logsync("==== updateUserDataToUi ====");

		// With no header URL no load is started and the image view keeps its current content.
		if (imageLoader != null && mHeaderUrl != null && !mHeaderUrl.isEmpty())
		{
			imageLoader.displayImage(mHeaderUrl, header, headerimgoptions);
		}
		mUserLevelView.setText(String.valueOf(mUserLevel) + "级");
		// The health-point count is shown twice, once as points and once as an equal money amount;
		// e.g. 5 shows 5 in both places.
		moneyView.setText("健康点: " + mHealthyPoint + "(=￥" + mHealthyPoint
				+ ")");

		areaview.setText(mUserArea);
		if (mNickName != null)
		{
			nicknameview.setText(mNickName);
		}

		nicknameview.setText(mNickName == null ? "" : mNickName);
		areaview.setText("" + mUserArea);

		// The level-distance view gets the total steps and the distance to the next level, both
		// read from User.
		DistanceTextView distanceview = (DistanceTextView) findViewById(R.id.level_distance);
		long totalsteps = User.getTotalSteps(AboutActivity.this);
		long distance = User.getNextLevelDistance(AboutActivity.this);
		distanceview.setSteps(totalsteps, distance);

	}

}

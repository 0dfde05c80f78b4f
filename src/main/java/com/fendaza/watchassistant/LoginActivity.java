/*
 * Takes a phone number and password, runs the login request on a LoginThread, and handles its
 * result codes through mHandler on the main thread. On success (code 100) it copies the returned
 * FFUser into User storage and checks the bound watch address against the server's device list. It
 * then submits the push client id, broadcasts the login, closes the first login screen, opens
 * TabMainActivity and finishes. Codes 101 and 103 show error toasts, and any other code only
 * dismisses the progress dialog. A receiver registered in onCreate and removed in onDestroy lets
 * another screen close this one by broadcast.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fendaza.myview.TranslucentBarsMethod;
import com.fendaza.until.LogUtil;
import com.fendaza.watchassistant.task.PushSubmitClientIdTask;
import com.igexin.sdk.PushManager;

import java.util.ArrayList;
import java.util.Date;

public class LoginActivity extends Activity {
	private EditText userID;
	private EditText passwd;
	private Button login;
	private String userName;
	private String passWord;
	private ImageView reback;
	private TextView forgetpswd;
	private TextView registerview;
	private String loginType = "0";
	private LinearLayout longi_l;
	private Context mContext = null;
	private ProgressDialog mLoadingDialog = null;
	private String mCurrentMac = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.logsync("==== LoginActivity onCreate ====");
		mContext = this;
		// Opening this screen records "has_agreed" as true in the "config" preferences. commit()
		// writes it synchronously, before the view is built.
		SharedPreferences.Editor data = getSharedPreferences("config", Context.MODE_PRIVATE)
				.edit();
		data.putBoolean("has_agreed", true);
		data.commit();

		initView();
		// 注册注销监听
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.fendaza.watchassistant.FINISH_LOGIN_ACTIVITY");
		// Registration here pairs with unregisterReceiver in onDestroy, so both calls must stay in
		// these two callbacks. A broadcast with this action finishes the activity.
		registerReceiver(mReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtil.logsync("==== LoginActivity onCreate ====");
		unregisterReceiver(mReceiver);
	}

	private void initView() {
		setContentView(R.layout.login);
		longi_l = (LinearLayout) findViewById(R.id.login_l);
		TranslucentBarsMethod.initSystemBar(this, longi_l, R.color.titlebgcolor);
		login = (Button) findViewById(R.id.login);
		userID = (EditText) findViewById(R.id.userID);
		passwd = (EditText) findViewById(R.id.passwd);
		forgetpswd = (TextView) findViewById(R.id.forget_password);
		registerview = (TextView) findViewById(R.id.register);
		reback = (ImageView) findViewById(R.id.reback);

		reback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		registerview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(LoginActivity.this,
						GetCodeActivity.class);
				intent.putExtra("startType", "ddd");
				startActivity(intent);
			}
		});
		forgetpswd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				// The register link and this link open the same GetCodeActivity and differ only in
				// the startType extra they pass.
				intent.putExtra("startType", "forgetpswd");
				intent.setClass(LoginActivity.this, GetCodeActivity.class);
				startActivity(intent);
			}
		});
		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				passWord = passwd.getEditableText().toString();
				userName = userID.getEditableText().toString();
				// Both fields must be non-empty. For example, a filled phone number with an empty
				// password shows the toast and starts no request.
				if (userName != null && passWord != null && !userName.isEmpty()
						&& !passWord.isEmpty()) {

					// A new dialog is created for each attempt. Every handler branch dismisses it
					// and nulls the field, so it does not outlive its request.
					mLoadingDialog = new ProgressDialog(LoginActivity.this);
					mLoadingDialog.setMessage(getString(R.string.logining));
					mLoadingDialog.setCanceledOnTouchOutside(false);
					mLoadingDialog.show();

					Login();
				} else {
					Toast.makeText(LoginActivity.this,
							getString(R.string.login_no_user_psword),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * The network call runs on its own thread and reports back only through messages to mHandler.
	 * mHandler is created on the main thread, so handleMessage can touch the UI.
	 */
	private void Login() {
		LoginThread Loginthread = new LoginThread(this, mHandler, loginType,
				userName, passWord);
		Loginthread.start();
	}

	/**
	 * The context passed to onReceive is cast to Activity and finished. The cast relies on that
	 * context being the activity that registered the receiver.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtil.logsync("BroadcastReceiver onReceive action:" + action);
			if (action
					.equalsIgnoreCase("com.fendaza.watchassistant.FINISH_LOGIN_ACTIVITY")) {
				((Activity) context).finish();
			}
		}
	};
	/**
	 * LoginThread posts these codes: 100 with an FFUser in obj, 101 when the server returns a
	 * nonzero ErrCode, 103 for an empty or null reply, and 125 on a JSON error, which falls to
	 * default. CommonServerGetThread is also given this handler, so its messages arrive here too.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				if (mLoadingDialog != null) {
					mLoadingDialog.dismiss();
					mLoadingDialog = null;
				}
				FFUser ffuser = (FFUser) msg.obj;
				LogUtil.logsync("==== Login LOGING_SUCCESS ====");
				User.setBindFFUserId(LoginActivity.this, ffuser.id);
				User.setBindFFUserAdmin(LoginActivity.this, ffuser.admin);
				User.setBindPhoneNumber(LoginActivity.this, ffuser.phonenumber);
				User.setBindNickname(LoginActivity.this, ffuser.nickname);
				User.setSex(LoginActivity.this,
						User.sexintToString(ffuser.sex));
				User.setHeight(LoginActivity.this, ffuser.height);
				User.setWeight(LoginActivity.this, ffuser.weight);
				User.setStepTarget(LoginActivity.this, ffuser.stepsTarget);
				User.setSleepTarget(LoginActivity.this, ffuser.sleepTarget);
				User.setHeadImgUrl(LoginActivity.this, ffuser.headImgUrl);
				User.setHealthPoint(LoginActivity.this, ffuser.healthpoint);
				User.setMedalCount(LoginActivity.this, ffuser.medalcount);
				User.setUserProvince(LoginActivity.this, ffuser.province);
				User.setUserCity(LoginActivity.this, ffuser.city);
				User.setTotalSteps(LoginActivity.this, ffuser.totalSteps);
				User.setUserLevel(LoginActivity.this, ffuser.level);
				User.setNextLevelDistance(LoginActivity.this,
						ffuser.nextleveldistance);
				User.setBindFFUserAttention(LoginActivity.this, ffuser.ifollowcount);
				User.setBindFFUserFans(LoginActivity.this, ffuser.followmecount);
				// A currentMac starting with "FFFF" is stored as the bound address without
				// checking the device list.
				if (ffuser.currentMac.startsWith("FFFF")) {
					User.setBindMac(mContext, ffuser.currentMac);
				}
				// Both stamps get the current time in milliseconds since the epoch.
				User.setLastUploadStepData(mContext, new Date().getTime());
				User.setLoginTime(LoginActivity.this, new Date().getTime());
				
				ArrayList<Device> list=ffuser.mDeviceList;
				// For any other currentMac, the address is kept only if it equals the Mac of a
				// device the server returned. With an empty list or no match, the server is asked
				// to clear this user's current address, and the stored bound address is left as it
				// was.
				if(!ffuser.currentMac.startsWith("FFFF"))
				{
					if ((list == null) || (list.size() == 0)) {
	
						String url = "http://api.vendor.example/register.do?method=appclearcurrentmac"
								+ "&ffuserid="
								+ ffuser.id;
						CommonServerGetThread mThread = new CommonServerGetThread(url,
								mHandler);
						mThread.start();
						
					} else {
						boolean finded = false;
						// String.equals is used, so the case must match exactly. For example, with
						// list [A, B] and currentMac B, finded becomes true.
						for (int i = 0; i < list.size(); i++) {
	
							Device devices = list.get(i);
							if (devices.mac.equals(ffuser.currentMac)) {
								finded = true;
							}
						}
						if (finded) {
							User.setBindMac(LoginActivity.this, ffuser.currentMac);
						} else {
	
							String url = "http://api.vendor.example/register.do?method=appclearcurrentmac"
									+ "&ffuserid="
									+ ffuser.id;
							CommonServerGetThread mThread = new CommonServerGetThread(
									url, mHandler);
							mThread.start();
						}
					}

				}
				
				String clinetId=PushManager.getInstance().getClientid(LoginActivity.this);
				// The client id is submitted only when it is non-empty. The callback then records
				// the outcome.
				if(clinetId!=null&&!clinetId.isEmpty()&&clinetId!="")
				{
					String url = "http://api.vendor.example/push.do?method=submitclientid";
					PushSubmitClientIdTask submitClientIdTask=new PushSubmitClientIdTask
							(LoginActivity.this, url, User.getBindFFUserId(LoginActivity.this),
									clinetId, mPushSubmitClientIdTaskCallback);
					submitClientIdTask.execute();
				}
				// The address is read back from storage, so it is either the one just bound or
				// whatever was stored before. The broadcast replaces null with "", but the extra
				// for TabMainActivity may still be null.
				mCurrentMac = User.getBindMac(LoginActivity.this);
				Intent brIntent = new Intent("com.fendaza.watchassistant.LOGIN_IN_INTENT");
				brIntent.putExtra("mac", mCurrentMac != null?mCurrentMac:"");
				LoginActivity.this.sendBroadcast(brIntent);
				
				// LoginFirstActivity registers for this action and finishes when it arrives.
				Intent start_intent = new Intent("com.fendaza.watchassistant.FINISH_LOGIN_FIRST_ACTIVITY");
				sendBroadcast(start_intent);
				
				Intent intent1 = new Intent();
				intent1.putExtra("mac", mCurrentMac);
				LogUtil.logsync("CurrentMac:" + mCurrentMac);
				intent1.setClass(LoginActivity.this, TabMainActivity.class);
				startActivity(intent1);
				// Finishing after startActivity means Back from the main tabs does not return to
				// this screen.
				finish();
				break;
			case 101:
				if (mLoadingDialog != null) {
					mLoadingDialog.dismiss();
					mLoadingDialog = null;
				}
				Toast toast1 = Toast.makeText(LoginActivity.this,
						getString(R.string.fastfox_login_error),
						Toast.LENGTH_SHORT);
				toast1.show();
				break;

			case 103:
				if (mLoadingDialog != null) {
					mLoadingDialog.dismiss();
					mLoadingDialog = null;
				}
				Toast toast4 = Toast.makeText(mContext, "网路异常，登录失败", Toast.LENGTH_SHORT);
				toast4.show();
				break;
			default:
				if (mLoadingDialog != null) {
					mLoadingDialog.dismiss();
					mLoadingDialog = null;
				}
				break;
			}
		}
	};

	/**
	 * 更新推送ID
	 */
	private PushSubmitClientIdTask.PushSubmitClientIdTaskCallback mPushSubmitClientIdTaskCallback = new PushSubmitClientIdTask.PushSubmitClientIdTaskCallback() {
		@Override
		public void run(boolean sucess, int retcode) {
			// On failure the client-id flag is left unchanged and a toast reports the push binding
			// error.
			if (sucess) {
				User.setClientIdFlag(LoginActivity.this,true);
			} else {
				Toast.makeText(LoginActivity.this, mContext.getResources().getString(R.string.getuibinderror), Toast.LENGTH_SHORT).show();
			}
		}
	};
}

/*
 * Acts as the entry screen. If a user id is already stored, it forwards straight to
 * TabMainActivity and finishes. Otherwise it shows buttons to log in, to register, or to read the
 * user agreement. initData registers the receiver before that branch, so onDestroy can unregister
 * it in both cases. LoginActivity sends the FINISH_LOGIN_FIRST_ACTIVITY broadcast after a
 * successful login, and that closes this screen.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendaza.myview.TranslucentBarsMethod;
import com.fendaza.until.LogUtil;

/**
 * 登录界面
 * 
 */
public class LoginFirstActivity extends Activity {

	private Button regestrBtn;
	private Button loginBtn;
	private TextView argee;
	/**
	 * 0 means no user is logged in. Any other stored id skips the login buttons.
	 */
	private long mFFuserId = 0L;
	public static final int REQUEST_LOGIN = 1000;
	public static final int REQUEST_REGISTER = 1001;
	private LinearLayout login_first_l;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.logsync("==== LoginFirstActivity onCreate ====");

		initData();

		// For example, a stored id of 42 goes straight to TabMainActivity, while 0 builds the
		// login layout. initData must run first, because it loads this id.
		if (mFFuserId == 0L) {
			initView();
		} else {
			Intent intent = new Intent(this, TabMainActivity.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtil.logsync("==== LoginFirstActivity onDestroy ====");
		unregisterReceiver(mReceiver);
	}

	/**
	 * 初始化数据
	 */
	public void initData() {
		mFFuserId = User.getBindFFUserId(this);
		LogUtil.logsync("LoginFirstActivity ffuserid:" + mFFuserId);

		// 注册注销监听
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.fendaza.watchassistant.FINISH_LOGIN_FIRST_ACTIVITY");
		registerReceiver(mReceiver, filter);
	}

	public void initView() {
		setContentView(R.layout.login_first);
		login_first_l = (LinearLayout) findViewById(R.id.login_first_l);
		TranslucentBarsMethod.initSystemBar(this, login_first_l,
				R.color.titlebgcolor);
		loginBtn = (Button) findViewById(R.id.login_btn);
		regestrBtn = (Button) findViewById(R.id.register_btn);
		argee = (TextView) findViewById(R.id.user_agree);
		argee.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(LoginFirstActivity.this,
						UserAgreeActivity.class);
				// The agreement link and the register button both pass startType "ddd".
				intent.putExtra("startType", "ddd");
				startActivity(intent);
			}
		});
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(LoginFirstActivity.this,
						LoginActivity.class);
				// This screen stays on the back stack beneath LoginActivity. The broadcast sent
				// after a successful login removes it.
				LoginFirstActivity.this.startActivity(intent);
			}
		});
		regestrBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(LoginFirstActivity.this,
						GetCodeActivity.class);
				intent.putExtra("startType", "ddd");
				LoginFirstActivity.this.startActivity(intent);
			}
		});
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtil.logsync("BroadcastReceiver onReceive action:" + action);
			// The filter admits only this action, and the comparison ignores case.
			if (action
					.equalsIgnoreCase("com.fendaza.watchassistant.FINISH_LOGIN_FIRST_ACTIVITY")) {
				((Activity) context).finish();
			}
		}
	};

}

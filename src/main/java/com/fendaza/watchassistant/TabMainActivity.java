package com.fendaza.watchassistant;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TabHost;

import com.fendaza.until.LogUtil;

/**
 * 主界面: hosts the tab screens 首页, 圈子, 群组, 游戏 and 我 as child activities.
 * Started after login or registration (LoginActivity hands over the current watch "mac", which
 * the home tab reads). Finishing a tab screen finishes this host and the other tabs too.
 */
public class TabMainActivity extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.logsync("==== TabMainActivity onCreate ====");
		setContentView(R.layout.tab_main);

		TabHost tabHost = getTabHost();
		Intent home = new Intent(this, HomeActivity.class);
		home.putExtra("mac", getIntent().getStringExtra("mac"));
		addTab(tabHost, "home", R.string.tab_home, home);
		addTab(tabHost, "friends", R.string.tab_friends, new Intent(this, FriendsGroupNewActivity.class));
		addTab(tabHost, "group", R.string.tab_group, new Intent(this, GroupEntryActivity.class));
		addTab(tabHost, "game", R.string.tab_game, new Intent(this, GameActivity.class));
		addTab(tabHost, "me", R.string.tab_me, new Intent(this, MySettingActivity.class));
		// 圈子 comes up with the main screen, so that its receiver takes moments posted from other screens
		tabHost.setCurrentTabByTag("friends");
		tabHost.setCurrentTab(0);

		// 注册注销监听
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.fendaza.watchassistant.FINISH_TAG_MAIN_ACTIVITY");
		registerReceiver(mReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtil.logsync("==== TabMainActivity onDestroy ====");
		unregisterReceiver(mReceiver);
	}

	private void addTab(TabHost tabHost, String tag, int label, Intent intent) {
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(getString(label)).setContent(intent));
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtil.logsync("BroadcastReceiver onReceive action:" + action);
			if (action.equalsIgnoreCase("com.fendaza.watchassistant.FINISH_TAG_MAIN_ACTIVITY")) {
				TabMainActivity.this.finish();
			}
		}
	};

}

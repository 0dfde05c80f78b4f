/*
 * Shows the user's group list from a cached group.json in app storage and keeps that cache fresh
 * from the group service. onCreate first draws the list from the cache through refreshui. It then
 * starts a GetGroupThread if the cache held no groups, or if the last query time is unset, in the
 * future or over two minutes old. The thread reports through mHandler, whose message 100
 * overwrites group.json with the message text and redraws. A DOWNLOAD_GROUP broadcast, or an OK
 * result for request 100 or 1001, refetches through refreshData, which also marks the list changed
 * so going back returns RESULT_OK.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bluefay.android.BLUtils;
import com.bluefay.core.BLFile;
import com.fendaza.myview.TranslucentBarsMethod;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupEntryActivity extends Activity {
	private static final String TAG = GroupEntryActivity.class.getSimpleName();
	private LinearLayout group_l;
	private ListView mGroupList;
	private ImageView group_tip;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so a broadcast triggers a refetch only
	 * while this activity exists; the action is matched ignoring case.
	 */
	private BroadcastReceiver mGroupEntryBroadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase(
					"com.fendaza.watchassistant.DOWNLOAD_GROUP")) {
				Log.d(TAG, "onReceive DOWNLOAD_GROUP");
				refreshData();
			}
		}
	};
	/**
	 * Built on the thread that runs onCreate, so its messages are handled on the UI thread, where
	 * refreshui can touch views. Only what == 100 is handled; the 101 and 102 codes given to
	 * GetGroupThread get no branch here.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 100) {
				Log.d(TAG, "mHandler  100");
				File f = getFilesDir();
				String group = (String) msg.obj;
				// The whole file is replaced on each write; a failed write is only logged, and the
				// list is still redrawn from whatever file is there.
				String file = f.getAbsolutePath() + "/group.json";
				File groupFile = new File(file);
				try {
					FileOutputStream outStream = new FileOutputStream(groupFile);
					outStream.write(group.getBytes());
					outStream.close();
					Log.d(TAG, "write  group ok");
				} catch (FileNotFoundException e) {
					Log.d(TAG, "FileNotFoundException,msg:" + e.getMessage());
				} catch (IOException e) {
					Log.d(TAG, "IOException,msg:" + e.getMessage());
				}
				refreshui();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group);
		group_l = (LinearLayout) findViewById(R.id.group_l);
		mGroupList = (ListView) findViewById(R.id.group_list);
		group_tip = (ImageView) findViewById(R.id.group_tip);
		TextView titleView = (TextView) findViewById(R.id.title);
		titleView.setText("群组");
		LinearLayout data_linearlayout = (LinearLayout) findViewById(R.id.data_linearlayout);
		LinearLayout sync_linearlayout = (LinearLayout) findViewById(R.id.sync_linearlayout);
		data_linearlayout.setVisibility(View.GONE);
		TextView sync = (TextView) sync_linearlayout.findViewById(R.id.sync);
		sync.setText("排行榜");
		sync.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (BLUtils.isNetworkConnected(GroupEntryActivity.this)) {
					Intent intent = new Intent(GroupEntryActivity.this,
							FastfoxRankActivity.class);
					startActivity(intent);
				} else {
					Toast.makeText(
							GroupEntryActivity.this,
							getResources().getText(R.string.no_network),
							Toast.LENGTH_LONG).show();
				}
			}
		});
		// 广播
		IntentFilter filter = new IntentFilter(
				"com.fendaza.watchassistant.DOWNLOAD_GROUP");
		registerReceiver(mGroupEntryBroadcastReceiver, filter);
		TranslucentBarsMethod.initSystemBar(this, group_l, R.color.titlebgcolor);
		// True only when the cache holds at least one personal or company group.
		boolean findgroup = refreshui();
		if (!findgroup) {
			String url = "https://wx.groups.example/group.do?method=getmygroup&ffuserid="
					+ User.getBindFFUserId(this);
			GetGroupThread thread = new GetGroupThread(mHandler, this, url,
					100, 101, 102);
			thread.start();
		} else {
			// 查找服务器数据，避免重复查询
			long lasttime = User.getGroupQueryTime(this);
			Date date = new Date();
			long now = date.getTime();
			// Example: with lasttime 90000 ms before now the fetch is skipped, and at 130000 ms it
			// runs; now < lasttime covers a clock set back.
			if (lasttime == 0 || now < lasttime || now - lasttime > 120000) {
				String url = "https://wx.groups.example/group.do?method=getmygroup&ffuserid="
						+ User.getBindFFUserId(this);
				GetGroupThread thread = new GetGroupThread(mHandler, this, url,
						100, 101, 102);
				thread.start();
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mGroupEntryBroadcastReceiver);
	}

	/**
	 * Appends one GroupInfo per item in array order. Company items read no needValidate and are
	 * stored with validation 1 and type 2; personal items keep their own needValidate and get type
	 * 1. groupCode is optional and defaults to the empty string, while a missing required key
	 * throws JSONException, leaving earlier items already added.
	 */
	private void parse(boolean is_company, ArrayList<GroupInfo> list,
			JSONArray array) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			String groupName = item.getString("groupName");
			String description = item.getString("description");
			int target = item.getInt("target");
			int needValidate = 0;
			if (!is_company) {
				needValidate = item.getInt("needValidate");
			}
			String groupHeader = item.getString("groupHeader");
			int userCount = item.getInt("userCount");
			boolean admin = item.getBoolean("admin");
			long id = item.getLong("id");
			String code = "";
			if (item.has("groupCode")) {
				code = item.getString("groupCode");
			}
			GroupInfo info = new GroupInfo();
			info.setGroupid(id);
			info.setGroupHeader(groupHeader);
			info.setGroupname(groupName);
			info.setGroupdesc(description);
			info.setTarget(target);
			if (is_company) {
				info.setNeedValidate(1);
				info.setGroupType(2);
			} else {
				info.setNeedValidate(needValidate);
				info.setGroupType(1);
			}
			info.setCount(userCount);
			info.setAdmin(admin);
			info.setValidate_code(code);
			info.setIs_company(is_company);
			list.add(info);
		}
	}

	/**
	 * Rebuilds the list from group.json as personal groups, then company groups, then one type-0
	 * entry, and sets a new adapter on every call. With no file, or a parse failure before any
	 * group was added, the list holds only the type-0 entry.
	 */
	private boolean refreshui() {
		JSONObject groupjson = null;
		ArrayList<GroupInfo> list = new ArrayList<GroupInfo>();
		File filesDir = getFilesDir();
		String file = filesDir.getAbsolutePath() + "/group.json";
		File groupFile = new File(file);
		boolean findgroup = false;
		if (groupFile.exists()) {
			String groupText = BLFile.getString(groupFile, null);
			// Hidden whenever the file exists, even if it holds no groups or fails to parse.
			group_tip.setVisibility(View.INVISIBLE);
			try {
				groupjson = new JSONObject(groupText);
				JSONArray array = groupjson.getJSONArray("data");
				JSONArray companyarray = groupjson.getJSONArray("companydata");
				if (array != null) {
					if (array.length() > 0) {
						findgroup = true;
						parse(false, list, array);
					}
				}
				if (companyarray != null) {
					if (companyarray.length() > 0) {
						findgroup = true;
						parse(true, list, companyarray);
					}
				}
				GroupInfo info = new GroupInfo();
				info.setGroupType(0);
				list.add(info);
			} catch (JSONException e) {
				Log.d(TAG, " e:" + e);
				e.printStackTrace();
			}
		}
		Log.d(TAG, "findgroup:" + findgroup);
		if (list.isEmpty()) {
			GroupInfo info = new GroupInfo();
			info.setGroupType(0);
			list.add(info);
		}
		GroupAdapter adapter = new GroupAdapter(list, this);
		mGroupList.setAdapter(adapter);
		return findgroup;
	}

	/**
	 * Set by refreshData and read by onBackPressed to report RESULT_OK to the caller.
	 */
	private boolean changed = false;

	@Override
	public void onBackPressed() {
		if (changed) {
			setResult(RESULT_OK, null);
		}
		super.onBackPressed();
	}

	/**
	 * Uses the same URL and codes as onCreate but skips the two-minute check; the list changes
	 * only once the handler gets message 100.
	 */
	private void refreshData() {
		changed = true;
		Log.d(TAG, "edit back");
		String url = "https://wx.groups.example/group.do?method=getmygroup&ffuserid=" + User.getBindFFUserId(this);
		GetGroupThread thread = new GetGroupThread(mHandler, this, url, 100,
				101, 102);
		thread.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "=== onActivityResult ===");
		Log.d(TAG, "requestCode:" + requestCode + "  resultCode:" + resultCode);
		if (resultCode == RESULT_OK) {
			if ((requestCode == 100) || (requestCode == 1001)) {
				refreshData();
			}
		}
	}
}

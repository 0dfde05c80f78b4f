/*
 * Shows the group described by a scanned QR code and lets the user join it. The code's text
 * arrives in the "scan_result" extra as a JSON object with short keys. initData parses it into
 * fields, and initView renders them and picks personal or company artwork. A personal group that
 * needs no validation is joined directly by JoinGroupThread, which replies to mHandler with
 * message 158, 159 or 160. Every other group goes to AddGroupVerifyActivity along with the parsed
 * values.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fendaza.myview.TranslucentBarsMethod;
import com.fendaza.watchassistant.task.JoinGroupThread;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupScanQRImageResultActivity extends Activity {
	private static final String TAG = "GroupScanQRImageResultActivity";
	private Context mContext = null;
	private LinearLayout group_scan_qrimage_result_ll;
	private ImageView group_type_tag;
	private ImageView group_type;
	private TextView group_name;
	private TextView group_id;
	private TextView group_count;
	private TextView group_discrition;
	private Button add_group_bt;
	private ImageView back;
	private String scan_qr_image_result_str = null;
	private long gid = 0;
	/**
	 * 0 means a personal group; any other value from the "is_c" key is drawn as a company group.
	 */
	private int is_company = 0;
	private String name = null;
	private int count = 0;
	private String desc = null;
	/**
	 * Value from the "gup_te" key, compared with 1 when joining.
	 */
	private int needvalidate = 0;
	private ProgressDialog mProgressDialog = null;
	/**
	 * Handles JoinGroupThread replies on the main thread, and each case first dismisses the
	 * progress dialog.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 158: // joined the group
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				// Asks listeners to reload the group list.
				Intent refresh_header_intent = new Intent(
						"com.fendaza.watchassistant.DOWNLOAD_GROUP");
				sendBroadcast(refresh_header_intent);
				Intent addGroupIntent = new Intent();
				addGroupIntent.setClass(mContext, AddGroupActivity.class);
				startActivity(addGroupIntent);
				// Screens listening for this action can close themselves; this activity does not
				// call finish here.
				Intent finishIntent = new Intent("com.fendaza.watchassistant.FINISH_ACTIVITY");
				sendBroadcast(finishIntent);
				Toast.makeText(mContext, "加入成功", Toast.LENGTH_SHORT).show();
				break;
			case 159: // joining failed
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				Toast.makeText(mContext, "加入失败", Toast.LENGTH_SHORT).show();
				break;
			case 160: // already a member
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				Toast.makeText(mContext, "您已经在群组里", Toast.LENGTH_SHORT).show();

				break;

			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_scan_qrimage_result);
		group_scan_qrimage_result_ll = (LinearLayout) findViewById(R.id.group_scan_qrimage_result_ll);
		TranslucentBarsMethod.initSystemBar(this,
				group_scan_qrimage_result_ll, R.color.titlebgcolor);
		mContext = this;
		initData();
		initView();
	}

	private void initData() {

		Intent intent = getIntent();
		scan_qr_image_result_str = intent.getStringExtra("scan_result");
		if (scan_qr_image_result_str != null) {

			// Both this check and the null check above only log, which leaves every field at its
			// default.
			if (!TextUtils.isEmpty(scan_qr_image_result_str)) {

				try {
					// All six keys are required, because getLong, getInt and getString throw on a
					// missing key. For example,
					// {"gid":12,"is_c":0,"na":"A","ct":3,"dc":"d","gup_te":0} parses fully.
					JSONObject json_obj = new JSONObject(
							scan_qr_image_result_str);
					gid = json_obj.getLong("gid");
					is_company = json_obj.getInt("is_c");
					name = json_obj.getString("na");
					count = json_obj.getInt("ct");
					desc = json_obj.getString("dc");
					needvalidate = json_obj.getInt("gup_te");

				} catch (JSONException e) {
					Log.d(TAG, "get json error:" + e.getMessage());
					Toast.makeText(this, "二维码无效", Toast.LENGTH_SHORT).show();
					// finish only schedules the close, so onCreate still goes on to initView with
					// whatever fields were set before the error.
					finish();

				}

			} else {
				Log.d(TAG, "scan qrcode result is null");
			}
		} else {
			Log.d(TAG, "scan qrcode result is null");

		}

	}

	private void initView() {
		group_type_tag = (ImageView) findViewById(R.id.group_type_tag);
		group_type = (ImageView) findViewById(R.id.group_type);
		group_name = (TextView) findViewById(R.id.group_name);
		group_id = (TextView) findViewById(R.id.group_id);
		group_count = (TextView) findViewById(R.id.group_count);
		group_discrition = (TextView) findViewById(R.id.group_discrition);
		add_group_bt = (Button) findViewById(R.id.add_group_bt);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		if (is_company == 0) {
			group_type_tag
					.setBackgroundResource(R.drawable.personal_tag);
			group_type
					.setBackgroundResource(R.drawable.personal_group_type);
		} else {
			group_type_tag
					.setBackgroundResource(R.drawable.company_tag);
			group_type
					.setBackgroundResource(R.drawable.company_group_type);

		}
		if (name != null) {
			group_name.setText(name);
		}

		// gid stays 0 when the code was absent or could not be parsed.
		group_id.setText("群ID:" + gid);
		group_count.setText(count + "");
		group_discrition.setText(desc);

		add_group_bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Joins directly only when is_company is not 1 and needvalidate is not 1. For
				// example, is_c 0 with gup_te 0 joins at once, while is_c 1 or gup_te 1 opens the
				// verify screen.
				if (is_company != 1 && needvalidate != 1) {
					Log.d(TAG, "no password, just enter");
					String JONI_GROUP_URL = "http://group.service.example/group.do?method=joingroup";

					mProgressDialog = new ProgressDialog(mContext);
					mProgressDialog.setMessage("正在加入……");
					mProgressDialog.show();
					JoinGroupThread joinGroupThread = new JoinGroupThread(
							mContext, JONI_GROUP_URL, gid, "1", mHandler);
					joinGroupThread.start();
				} else {

					// Passes the parsed id, type, count and validation flag to the verify screen;
					// the name and description are not passed.
					Intent intent = new Intent();
					intent.putExtra("gid", gid);
					intent.putExtra("is_company", is_company);
					intent.putExtra("count", count);
					intent.putExtra("needvalidate", needvalidate);
					intent.setClass(mContext, AddGroupVerifyActivity.class);
					startActivity(intent);

				}

			}
		});

	}

}

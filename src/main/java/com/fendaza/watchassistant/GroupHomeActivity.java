/*
 * Shows one group's details, taken wholly from intent extras, and a QR code that encodes them. The
 * QR image is square, half the screen width, and its header view gets the same height. The manage
 * button forwards every extra to GroupImformationActivity with request 100; an OK result there
 * sets changed, and leaving by the back arrow or the back key then returns RESULT_OK. The enter
 * button only finishes, with no result set.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendaza.myview.TranslucentBarsMethod;
import com.google.zxing.ui.CreateQRImageTest;

import org.json.JSONObject;

import java.util.Date;

public class GroupHomeActivity extends Activity {
	private static final String TAG = GroupHomeActivity.class.getSimpleName();
	private LinearLayout rank;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_home);
		// Missing extras fall back to 0, false or null; a null name or description enters the QR
		// payload as the text null through String.valueOf.
		final long groupid = getIntent().getLongExtra("groupid", 0);
		final boolean is_company = getIntent().getBooleanExtra(
				"is_company", false);
		final String group_name = getIntent().getStringExtra("group_name");
		final String group_desc = getIntent().getStringExtra("group_desc");
		final int group_cnt = getIntent().getIntExtra("group_cnt", 0);
		final int group_target = getIntent().getIntExtra("group_target", 0);
		final int group_need_validate = getIntent().getIntExtra(
				"group_need_validate", 0);
		final String group_validate_code = getIntent().getStringExtra(
				"group_validate_code");
		final boolean admin = getIntent().getBooleanExtra("admin", false);
		rank = (LinearLayout) findViewById(R.id.rank);
		TranslucentBarsMethod.initSystemBar(this, rank, R.color.titlebgcolor);
		TextView title = (TextView) findViewById(R.id.title);
		TextView group_name_view = (TextView) findViewById(R.id.group_name);
		TextView group_id_view = (TextView) findViewById(R.id.group_id);
		ImageView group_type = (ImageView) findViewById(R.id.group_type);
		TextView group_user_count = (TextView) findViewById(R.id.group_user_count);
		TextView group_description = (TextView) findViewById(R.id.group_description);
		ImageView group_qrimage_header = (ImageView) findViewById(R.id.group_qrimage_header);
		// is_company picks both the title text and the type icon.
		if (is_company) {
			title.setText("公司群组");
			group_type.setImageResource(R.drawable.company_group_type);
		} else {
			title.setText("个人群组");
			group_type.setImageResource(R.drawable.personal_group_type);
		}
		group_name_view.setText(group_name);
		// Concatenating an empty string turns the long id into its decimal text.
		group_id_view.setText(groupid + "");
		group_user_count.setText(group_cnt + "人");
		group_description.setText(group_desc);
		// 生产二维码
		Date date = new Date();
		long now = date.getTime();
		ImageView group_qrcode = (ImageView) findViewById(R.id.group_qrcode);
		// The payload is JSON built by concatenation, with the name and description escaped by
		// JSONObject.quote. signtext is the current time in ms, so every opening gives a different
		// code. qrpe is fixed at 1, and gup_te carries the validate flag.
		String qrurl = "{\"signtext\":\"" + now + "\"" + ",\"gid\"" + ":"
				+ groupid + ",\"is_c\"" + ":" + (is_company ? 1 : 0) + ",\"na\""
				+ ":" + JSONObject.quote(String.valueOf(group_name)) + ",\"ct\"" + ":" + group_cnt
				+ ",\"dc\"" + ":" + JSONObject.quote(String.valueOf(group_desc)) + ",\"qrpe\""
				+ ":" + 1 + ",\"gup_te\"" + ":" + group_need_validate + "}";
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		// Example: a 1080-pixel-wide screen gives a 540 by 540 code, and the header is 540 pixels
		// tall and as wide as its parent.
		int width = screenWidth / 2;
		int height = width;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, height);
		group_qrimage_header.setLayoutParams(params);
		CreateQRImageTest.createQRImage(group_qrcode, width, height, qrurl);
		// 进入群
		TextView enter_group_rank = (TextView) findViewById(R.id.enter_group_rank);
		// Finishes without setting a result, so changed is not reported on this path.
		enter_group_rank.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 返回
		ImageView back = (ImageView) findViewById(R.id.rank_reback);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same reporting as onBackPressed, so both back exits tell the caller when an edit
				// came back OK.
				if(changed){
					setResult(RESULT_OK, null);
				}
				finish();
			}
		});

		// 管理群
		TextView manage_group = (TextView) findViewById(R.id.manage_group);
		manage_group.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GroupHomeActivity.this,
						GroupImformationActivity.class);
				intent.putExtra("groupid", groupid);
				intent.putExtra("is_company", is_company);
				intent.putExtra("group_name", group_name);
				intent.putExtra("group_cnt", group_cnt);
				intent.putExtra("group_desc", group_desc);
				intent.putExtra("group_target", group_target);
				intent.putExtra("group_need_validate", group_need_validate);
				intent.putExtra("group_validate_code", group_validate_code);
				intent.putExtra("admin", admin);
				// Request 100 is the code onActivityResult checks.
				startActivityForResult(intent, 100);
			}
		});
	}
	@Override
	public void onBackPressed() {
		if(changed){
			setResult(RESULT_OK, null);
		}
		super.onBackPressed();
	}
	/**
	 * Set only by an OK result for request 100; read on both back paths.
	 */
	private boolean changed = false;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "requestCode:" + requestCode + "  resultCode:" + resultCode);
		if (resultCode == RESULT_OK) {
			// Other request codes, and any non-OK result, leave changed as it is.
			if(requestCode == 100){
				changed = true;
				Log.d("group", "edit back");
			}
		}
	}
}

/*
 * Entry screen for joining a group. One button opens CreateGroupActivity, the other opens the
 * CaptureActivity scanner, and the back icon closes the screen. A receiver for the FINISH_ACTIVITY
 * broadcast is registered in onCreate and unregistered in onDestroy. When that broadcast arrives,
 * the screen sets RESULT_OK and finishes, which lets other screens, such as AddGroupVerifyActivity
 * after a join, close it.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendaza.myview.TranslucentBarsMethod;
import com.google.zxing.ui.CaptureActivity;

public class AddGroupActivity extends Activity{
	
	public static final int ADD_GROUP_REQUEST_CODE = 1001;
	private static final String TAG = "AddGroupActivity";
	private TextView enter_group_btn;
	private ImageView back;
	private Context mContext = null;
	private LinearLayout group_l;
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_group);
		group_l = (LinearLayout)findViewById(R.id.group_l);
		TranslucentBarsMethod.initSystemBar(this, group_l, R.color.titlebgcolor);
		mContext = this;
		IntentFilter FinishFilter = new IntentFilter("com.fendaza.watchassistant.FINISH_ACTIVITY");
		// This must stay paired with the unregisterReceiver call in onDestroy; without that call
		// Android reports the receiver as leaked when the activity is destroyed.
		registerReceiver(mFinishReceiver,FinishFilter);
		
		TextView create_group_btn = (TextView)findViewById(R.id.create_group_btn);
		enter_group_btn = (TextView)findViewById(R.id.enter_group_btn);
		create_group_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(AddGroupActivity.this,CreateGroupActivity.class);
				startActivity(intent);
			}
		});
		enter_group_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(mContext, CaptureActivity.class);
				startActivity(intent);
			}
		});
		back = (ImageView)findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mFinishReceiver);
    }

	private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			// The filter admits only this action, so the check matches every intent delivered
			// here.
			if (arg1.getAction().equals("com.fendaza.watchassistant.FINISH_ACTIVITY")) {
				Log.d(TAG, " mFinishReceiver FINISH_ACTIVITY");
				// RESULT_OK only reaches a caller that started this activity with
				// startActivityForResult.
				AddGroupActivity.this.setResult(RESULT_OK, null);
				finish();
			}
		}
    };
}

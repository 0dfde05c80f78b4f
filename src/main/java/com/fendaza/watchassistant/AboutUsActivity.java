/*
 * Shows the about screen. It tints the system bar over the root layout and fills in the app
 * version name from BLUtils. Tapping the feedback text opens UserFeedBackActivity, and tapping the
 * back icon closes the screen.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bluefay.android.BLUtils;
import com.fendaza.myview.TranslucentBarsMethod;

public class AboutUsActivity extends Activity {

	private LinearLayout about_us_ll;
	private ImageView about_us_reback;
	private TextView feedback_tv;
	private TextView app_version;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_us);
		about_us_ll = (LinearLayout)findViewById(R.id.about_us_ll);
		// The root layout has to be found before it can be passed in for the system bar tint.
		TranslucentBarsMethod.initSystemBar(this, about_us_ll, R.color.titlebgcolor);
		app_version = (TextView) findViewById(R.id.app_version);
		//设置版本号
		app_version.setText("版本号: " + BLUtils.getAppVersionName(this));
		
		feedback_tv = (TextView) findViewById(R.id.feedback_tv);
		feedback_tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(AboutUsActivity.this, UserFeedBackActivity.class);
				AboutUsActivity.this.startActivity(intent); 
			}
		});
		
		about_us_reback = (ImageView)findViewById(R.id.about_us_reback);
		about_us_reback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Finishing returns to whatever activity is below this one on the back stack.
				AboutUsActivity.this.finish();
			}
		});
	}

}

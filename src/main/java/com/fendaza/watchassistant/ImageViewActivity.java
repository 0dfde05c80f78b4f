/*
 * Shows a screen with a tinted system bar, a back image that closes the activity, and a title
 * taken from the "title" extra of the intent that started it.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendaza.myview.TranslucentBarsMethod;

public class ImageViewActivity extends Activity{
	private TextView titeview;
	private LinearLayout image_activity;
	private ImageView image_activity_reback;
	 public void onCreate(Bundle savedInstanceState) {
		  	 super.onCreate(savedInstanceState);
		  	setContentView(R.layout.image_activity);
			 image_activity = (LinearLayout) findViewById(R.id.image_activity);
				// The layout root and a color resource are passed so that the system bar takes the
				// same color as the title bar.
				TranslucentBarsMethod.initSystemBar(this, image_activity,
		  			  R.color.titlebgcolor);

			image_activity_reback = (ImageView) findViewById(R.id.image_activity_reback);
			image_activity_reback
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							finish();
						}
					});
			titeview = (TextView) findViewById(R.id.title);
             // The starting intent must carry extras that include "title". If it has no extras,
             // getExtras() returns null and this line throws.
             String title= this.getIntent().getExtras().getString("title");
             titeview.setText(title);
	 }
}

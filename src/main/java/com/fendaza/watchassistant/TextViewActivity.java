/*
 * Shows a title and a body text passed in through the launching Intent, under a system bar tinted
 * with the title colour, with a back image that closes the screen.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendaza.myview.TranslucentBarsMethod;

public class TextViewActivity extends Activity {
	private ImageView text_activity_reback;
	private LinearLayout text_activity;
	@Override
	public void onCreate(Bundle savedInstanceState){
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.text_activity);
		 
		 text_activity = (LinearLayout) this.findViewById(R.id.text_activity);
		 TranslucentBarsMethod.initSystemBar(this, text_activity, R.color.titlebgcolor);
		
		text_activity_reback = (ImageView) findViewById(R.id.text_activity_reback);
		text_activity_reback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				finish();
			}
		});
		
		
		
		TextView titeview= (TextView)findViewById(R.id.title);
		TextView contentview= (TextView)findViewById(R.id.content);
		
		// Both values come from getExtras(), so the launching Intent must carry an extras bundle;
		// a key that is absent makes getString return null.
		String title = this.getIntent().getExtras().getString("title");		
		String content = this.getIntent().getExtras().getString("content");	
		
		titeview.setText(title);
		contentview.setText(content);
		
	}

}

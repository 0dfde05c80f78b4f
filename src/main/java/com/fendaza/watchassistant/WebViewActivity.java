/*
 * Builds a titled page screen from the launching intent. The layout is set first because every
 * later step looks up its views in it. The bar colour, the back button, the title and the page
 * load follow in that order.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendaza.myview.TranslucentBarsMethod;

/**
 * Shows the web page of extra "url" under the title of extra "title".
 */
public class WebViewActivity extends Activity {
	private LinearLayout web_view_activity;
	private ImageView web_view_reback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view_activity);

		web_view_activity = (LinearLayout) findViewById(R.id.web_view_activity);
		TranslucentBarsMethod.initSystemBar(this, web_view_activity, R.color.titlebgcolor);

		web_view_reback = (ImageView) findViewById(R.id.web_view_reback);
		web_view_reback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Finishing the activity returns the user to the screen that started it.
				finish();
			}
		});

		TextView titleview = (TextView) findViewById(R.id.web_view_title);
		titleview.setText(getIntent().getStringExtra("title"));

		WebView web = (WebView) findViewById(R.id.web_view);
		// Pages that depend on scripts need this, since WebView leaves JavaScript off by default.
		web.getSettings().setJavaScriptEnabled(true);
		// Links open inside this screen, not in a browser.
		web.setWebViewClient(new WebViewClient());
		// The url extra is read only here, at creation.
		web.loadUrl(getIntent().getStringExtra("url"));
	}

}

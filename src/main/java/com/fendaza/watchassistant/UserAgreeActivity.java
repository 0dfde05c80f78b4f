/*
 * Shows the user agreement screen, with the system bar tinted to the title color. The activity
 * reads an HTML file bundled in the app's assets and renders it as a string in a WebView.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.bluefay.core.BLFile;
import com.fendaza.myview.TranslucentBarsMethod;

import java.io.IOException;
import java.io.InputStream;

public class UserAgreeActivity  extends Activity {
	private LinearLayout user_agree_l;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_agree);
		user_agree_l = (LinearLayout) findViewById(R.id.user_agree_l);
		TranslucentBarsMethod.initSystemBar(this, user_agree_l,R.color.titlebgcolor);
		WebView web = (WebView) findViewById(R.id.user_agree);
		
		AssetManager am = getAssets();
		try {
			InputStream inputStream = am.open("licience.htm");
			String data = new String(BLFile.getData(inputStream));
			// The text is loaded as data with an empty base URL and no history URL, rather than
			// loaded from an asset URL.
			web.loadDataWithBaseURL("", data, "text/html", "UTF-8", "");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}

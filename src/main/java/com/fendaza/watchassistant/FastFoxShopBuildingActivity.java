/*
 * Shows a fixed placeholder screen for the shop, tints the system bar over the root layout with
 * the title background colour, and offers only a back image that closes the screen.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fendaza.myview.TranslucentBarsMethod;

public class FastFoxShopBuildingActivity extends Activity{
	private LinearLayout fastfox_shop_ll;
	private ImageView fastfox_shop_reback;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fastfox_shop_building);
		fastfox_shop_ll=(LinearLayout) findViewById(R.id.fastfox_shop_ll);
		TranslucentBarsMethod.initSystemBar(FastFoxShopBuildingActivity.this,
				fastfox_shop_ll, R.color.titlebgcolor);
		
		fastfox_shop_reback = (ImageView) findViewById(R.id.fastfox_shop_reback);
		fastfox_shop_reback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Closing with finish sets no result, so the user simply returns to the previous
				// screen.
				finish();
			}
		});
	}
	
	

}

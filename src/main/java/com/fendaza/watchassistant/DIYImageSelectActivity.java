package com.fendaza.watchassistant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Picks the user's own picture for the watch's splash screen. Opens the phone's picture picker
 * and hands the chosen picture back to DIYSettingActivity as the uri string in extra "imagepath";
 * the 64x48 check is the caller's. Backing out returns no data.
 */
public class DIYImageSelectActivity extends Activity {
	private static final int REQUEST_CODE_PICK_IMAGE = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_PICK_IMAGE) {
			if (resultCode == RESULT_OK && data != null && data.getData() != null) {
				Intent intent = new Intent();
				intent.putExtra("imagepath", data.getData().toString());
				setResult(RESULT_OK, intent);
			}
			finish();
		}
	}
}

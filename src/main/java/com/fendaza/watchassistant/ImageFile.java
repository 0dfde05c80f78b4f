/*
 * Shows the photo folders in a grid through FolderAdapter, under a title bar tinted by
 * TranslucentBarsMethod. The activity adds itself to PublicWay.activityList in onCreate and
 * removes itself in onDestroy, so its entry lasts only while the activity exists. Cancel clears
 * the shared Bimp.tempSelectBitmap selection before finishing. The back key finishes and leaves
 * the selection as it is.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendaza.myview.TranslucentBarsMethod;
import com.king.photo.adapter.FolderAdapter;
import com.king.photo.util.Bimp;
import com.king.photo.util.PublicWay;

public class ImageFile extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plugin_camera_image_file);
		imagefile = (RelativeLayout)findViewById(R.id.imagefile);
		TranslucentBarsMethod.initSystemBar(this, imagefile,
				R.color.titlebgcolor);
		
		PublicWay.activityList.add(this);
		this.mContext = this;
		bt_cancel = (TextView) findViewById(R.id.cancel);
		bt_cancel.setOnClickListener(new CancelListener());
		GridView gridView = (GridView) findViewById(R.id.fileGridView);
		TextView headerTitle = (TextView) findViewById(R.id.headerTitle);
		headerTitle.setText("照片");
		folderAdapter = new FolderAdapter(this);
		gridView.setAdapter(folderAdapter);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// KEYCODE_BACK is a static constant read through the event instance. Returning true skips
		// the default back handling.
		if (keyCode == event.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private FolderAdapter folderAdapter;
	private Context mContext;
	private TextView bt_cancel;
	private RelativeLayout imagefile;

	private class CancelListener implements View.OnClickListener {
		public void onClick(View v) {
			Bimp.tempSelectBitmap.clear();
			finish();
		}
	}

	protected void onDestroy() {
		PublicWay.activityList.remove(this);
		super.onDestroy();
	}

}

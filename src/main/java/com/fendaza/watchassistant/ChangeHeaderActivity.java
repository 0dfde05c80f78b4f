/*
 * Lets the user take or pick a header picture, compresses it toward 250x250 through
 * Utils.compressImage, and returns the compressed path and file name. afterOnCreate reads the
 * "headerType" extra and shows a camera/gallery chooser. For the camera choice, showPickerDialog
 * stores the capture path in mPicturePath. onActivityResult then builds the output name,
 * compresses from mPicturePath or the picked URI, and replaces mPicturePath with the output path
 * before returning it.
 */
package com.fendaza.watchassistant;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.bluefay.core.BLLog;
import com.fendaza.base.BaseActivity;
import com.fendaza.until.Utils;

import java.io.File;
import java.util.Date;

/**
 * 更换头像界面
 */
public class ChangeHeaderActivity extends BaseActivity{
	
	private Context mContext = null;
	private static final String ANDROID_TAG = "android";
	private static final String APP_HEADER = "app";
	private static final String GROUP_HADER = "group";
	private static final int REQUEST_CODE_TAKE_PICTURE = 11;
	private static final int REQUEST_CODE_ATTACH_IMAGE = 10;
	private String mPicturePath = "";
	/**
	 * 0 selects "app" and 1 selects "group" in the output name; any other value leaves that part
	 * of the name empty.
	 */
	private int mHeaderType = 0;
	private static final float mTargetWidth = 250;
	private static final float mTargetHeight = 250;
	
	@Override
	protected int getLayoutId() {
		return 0;
	}

	@Override
	protected void afterOnCreate(Bundle savedInstanceState) {
		mContext = this;
		mHeaderType = getIntent().getIntExtra("headerType", 0);
		showPickerDialog();
	}
	
	private void showPickerDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		CharSequence[] items = new String[]{getString(R.string.picker_image_by_camera), 
				getString(R.string.picker_image_by_gallery)};
		builder.setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int which) {
				BLLog.i("which:" + which);
				if (which == 0) {
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
					File iFile = new File(Contant.SAVE_REAL_PATH);
					if(!iFile.exists()){
						iFile.mkdir();
					}
					long timeStamp = new Date().getTime();
					// Paths are joined by concatenation, so Contant.SAVE_REAL_PATH must end with a
					// separator for the file to land inside that directory.
					mPicturePath = Contant.SAVE_REAL_PATH + User.getBindFFUserId(mContext) +  "_" + timeStamp + "_capture.jpg";
					File file = new File(mPicturePath);
					Uri uritempFile = Uri.fromFile(file);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uritempFile);
					startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
				}else if (which == 1) {
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.setType("image/*");
					startActivityForResult(intent, REQUEST_CODE_ATTACH_IMAGE);
				}
				
			}
			
		});
		 AlertDialog dlg = builder.create();
	        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            @Override
	            public void onCancel(DialogInterface arg0) {
	                BLLog.d("onCancel");
	                // The screen has no layout of its own, so cancelling the chooser closes it.
	                finish();
	            }
	        });
	        dlg.show();
	}
	
	/**
	 * Any result other than cancelled returns RESULT_OK with imagepath and picname, unless a gallery
	 * pick returns no image, in which case the screen closes without a result. Both sources
	 * are compressed toward 250x250 at quality 80 into the same target.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);
        if (resultCode == RESULT_CANCELED) {
        	finish();
        } else {
        	long byteLength = 0;
        	long nowTime = new Date().getTime();
        	String headerType = "";
        	if (mHeaderType == 0) {
				headerType = APP_HEADER;
			}else if (mHeaderType == 1) {
				headerType = GROUP_HADER;
			}
        	// For example, user 42 with header type 0 at time 123456 gives
        	// 42_android_123456_app_header.jpg.
        	String picName = User.getBindFFUserId(mContext) + "_" + ANDROID_TAG +  "_" + nowTime + "_" + headerType + "_" + "header.jpg";
        	
        	File iFile = new File(Contant.SAVE_REAL_PATH);
        	//判断存放处是否存在，如果不存在直接创建
        	if(!iFile.exists()){
				iFile.mkdir();
			}
        	
        	String compressPicturePath = Contant.SAVE_REAL_PATH+picName;
        	switch (requestCode) {
			case REQUEST_CODE_TAKE_PICTURE:
				Utils.compressImage(mContext,"file://"+mPicturePath,compressPicturePath,mTargetWidth,mTargetHeight,80);
				break;
			case REQUEST_CODE_ATTACH_IMAGE:
				if (data != null && data.getData() != null) {
					mPicturePath = data.getData().toString();
					Utils.compressImage(mContext,mPicturePath,compressPicturePath,mTargetWidth,mTargetHeight,80);
				} else {
					finish();
					return;
				}
				break;
			default:
				break;
			}
        	// From here on, mPicturePath points at the compressed file, and that path is what the
        	// caller receives.
        	mPicturePath = compressPicturePath;
        	Log.d(TAG, "mPicturePath:" + mPicturePath + " compressImage size:" + byteLength);
        	
			Intent intent = new Intent();
			intent.putExtra("imagepath", mPicturePath);
			intent.putExtra("picname", picName);
			setResult(RESULT_OK, intent);
			finish();
        }
    }

}

/*
 * Shows one group's card, with its type tag, header image, name, member count, id, description and
 * a QR code, and lets the user share that card as an image. onCreate inflates the layout once into
 * showQrView, then must call initData before initView, since initView reads the fields and QR
 * payload that initData fills from the launching intent. On the share click, onClick passes
 * showQrView and a jpg path under fendaza/temp on external storage to ScreenShot.getbBitmap. It
 * then appends any resulting bitmap as an ImageItem to Bimp.tempSelectBitmap and opens
 * WriteRecordActivity.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendaza.until.ScreenShot;
import com.google.zxing.ui.CreateQRImageTest;
import com.king.photo.util.Bimp;
import com.king.photo.util.ImageItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

import java.io.File;
import java.util.Date;

public class GroupShowQRImageActivity extends Activity implements OnClickListener{
	
	private static final String TAG = "GroupShowQRImageActivity";
	private Context mContext = null;
	
	private ImageView back;
	private ImageView group_type_tag;
	private ImageView group_header_img;
	private TextView group_name_tv;
	private TextView group_pepole_count_tv;
	private TextView group_id_tv;
	private TextView group_sign_tv;
	private ImageView group_qr_image;
	private LinearLayout group_show_qr_ll;
	private Button group_share_qr_bt;
	
	/**
	 * Root view of the whole layout, kept so the share click captures the complete card rather
	 * than the QR image alone.
	 */
	private View showQrView = null;
	
	/**
	 * Set only in onClick, so both stay null until the share button is first pressed.
	 */
	private File mAmmdir; 
	private File mTempdir;
	
	private String mGroupHeader = "";
	
	private boolean is_company = false;
	private String group_name = "";
	private String group_desc = "";
	private long groupid;
	private int group_cnt;
	private String qrurl;
	
	private int group_need_validate = 0;
	
	private ImageLoader imageLoader = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext = this;
		showQrView = LayoutInflater.from(mContext).inflate(
				R.layout.activity_group_show_qr, null);
		setContentView(showQrView);
		
		
		
		initData();
		
		initView();
	}
	
	private void initData() {
		
		
		imageLoader = ImageLoader.getInstance();
		
		Intent intent = getIntent();
		// Missing extras fall back to 0 or false, but missing string extras become null instead of
		// the empty defaults declared on the fields.
		groupid = intent.getLongExtra("groupid", 0);
		is_company = intent.getBooleanExtra("is_company", false);
		group_name = intent.getStringExtra("group_name");
		group_desc = intent.getStringExtra("group_desc");
		group_cnt = intent.getIntExtra("group_cnt", 0);
		group_need_validate = getIntent().getIntExtra("group_need_validate", 0);
		mGroupHeader = intent.getStringExtra("group_header");
		
		// The payload is built by hand, and the name and description go through JSONObject.quote
		// so quotes or backslashes in them still give valid JSON. A null extra turns into the
		// quoted text "null" through String.valueOf. Example: groupid 42, a personal group named
		// A, 3 members, description B, validate 0 and now 1000 give
		// {"signtext":"1000","gid":42,"is_c":0,"na":"A","ct":3,"dc":"B","qrpe":1,"gup_te":0}.
		// Because signtext is the current time, each opening yields a different payload.
		long now = new java.util.Date().getTime();
		qrurl = "{\"signtext\":\"" + now + "\""
				+ ",\"gid\""
				+ ":" + groupid
				// 是否是公司群
				+ ",\"is_c\"" + ":"
				+ (is_company ? 1 : 0)
				// 群名称
				+ ",\"na\"" + ":"
				+ JSONObject.quote(String.valueOf(group_name))
				// 群人数
				+ ",\"ct\"" + ":" + group_cnt
				// 群描述
				+ ",\"dc\""
				+ ":" + JSONObject.quote(String.valueOf(group_desc))
				// 二维码群类型
				+ ",\"qrpe\"" + ":"
				+ 1
				// 群验证类型
				+ ",\"gup_te\"" + ":"
				+ group_need_validate + "}";
		
	}
	
	private void initView() {
		// A touch outside the window's bounds finishes the activity.
		setFinishOnTouchOutside(true);
		group_type_tag = (ImageView) findViewById(R.id.group_type_tag);
		group_header_img = (ImageView) findViewById(R.id.group_header_img);
		group_name_tv = (TextView) findViewById(R.id.group_name_tv);
		group_pepole_count_tv = (TextView) findViewById(R.id.group_pepole_count_tv);
		group_id_tv = (TextView) findViewById(R.id.group_id_tv);
		group_sign_tv = (TextView) findViewById(R.id.group_sign_tv);
		group_qr_image = (ImageView) findViewById(R.id.group_qr_image);
		group_share_qr_bt = (Button) findViewById(R.id.group_share_qr_bt);
		
		if (is_company) {
			group_type_tag.setBackgroundResource(R.drawable.company_tag);
		}else {
			group_type_tag.setBackgroundResource(R.drawable.personal_tag);
		}
		
		group_name_tv.setText(group_name);
		group_pepole_count_tv.setText("共" + group_cnt + "人");
		group_id_tv.setText("群id：" + groupid);
		group_sign_tv.setText(group_desc);
		
		
		
		// Both branches load mGroupHeader with memory and disk caching and RGB_565 pixels, which
		// drop alpha to use less memory. They differ only in the drawable shown while loading, on
		// failure or for an empty uri: the company picture for company groups and the personal one
		// otherwise.
		if (imageLoader != null) {
			Log.d(TAG, "mHeaderPath:" + mGroupHeader);
			
			if (is_company) {
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.cacheInMemory(true) // 内存缓存开启
						.cacheOnDisk(true) // 磁盘缓存保存开启
						.showImageForEmptyUri(R.drawable.company_group_type).showImageOnFail(R.drawable.company_group_type)
						.showImageOnLoading(R.drawable.company_group_type)
						.bitmapConfig(Bitmap.Config.RGB_565).build();
				imageLoader.displayImage(mGroupHeader, group_header_img, options);
			} else {
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.cacheInMemory(true) // 内存缓存开启
						.cacheOnDisk(true) // 磁盘缓存保存开启
						.showImageForEmptyUri(R.drawable.personal_group_type).showImageOnFail(R.drawable.personal_group_type)
						.showImageOnLoading(R.drawable.personal_group_type)
						.bitmapConfig(Bitmap.Config.RGB_565).build();
				imageLoader.displayImage(mGroupHeader, group_header_img, options);
			}
			
		}
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// get the width of screen
		int screenWidth = dm.widthPixels;
		// set the size of the QR code
		int width = screenWidth / 2;
		// The QR image is square with a side of half the screen width, so a 1080 px wide screen
		// gives 540 by 540.
		int height = screenWidth / 2;
		
		CreateQRImageTest.createQRImage(group_qr_image, width, height, qrurl);
		
		group_share_qr_bt.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.group_share_qr_bt:
			
			// mkdir creates one level only, so fendaza must exist before temp. Failures are not
			// checked and surface later as a null bitmap.
			mAmmdir = new File(Environment.getExternalStorageDirectory(),
					"fendaza");
			if (!mAmmdir.exists())
				mAmmdir.mkdir();
			mTempdir = new File(mAmmdir, "temp");
			if (!mTempdir.exists())
				mTempdir.mkdir();
	
			// The millisecond time keeps each capture's name distinct. For bound user id 7 and now
			// 1000, the path is <external>/fendaza/temp/7_1000_compress.jpg and fileName is
			// 7_1000_compress.jpg, the same name as the path's last part.
			long now = new java.util.Date().getTime();
			
			String mTempCapturePictureCompress = String.format("%s%s%s.jpg",
					mTempdir.getAbsolutePath(), File.separator,
					User.getBindFFUserId(mContext) + "_" + now
							+ "_compress");
			String fileName = User.getBindFFUserId(mContext) + "_"
					+ now + "_compress" + ".jpg";

			Log.d(TAG, "mTempCapturePictureCompress:"
					+ mTempCapturePictureCompress
					+ "  fileName:" + fileName);
	
				// A null bitmap only skips adding the list entry; WriteRecordActivity is opened in
				// either case.
				Bitmap bitmap = ScreenShot.getbBitmap(showQrView, false,
						mTempCapturePictureCompress);
				
				if (bitmap != null) {
					
					ImageItem takePhoto = new ImageItem();
					takePhoto.setImagePath(mTempCapturePictureCompress
							.toString());
					takePhoto.setImageName(fileName);
					takePhoto.setImageIndex(1);
					
					takePhoto.setBitmap(bitmap);
					// The list is reached through the class, so the entry outlives this activity.
					// Each share appends another item instead of replacing earlier ones.
					Bimp.tempSelectBitmap.add(takePhoto);

				}
			
			// No extras are passed and this activity is not finished, so it stays beneath the new
			// screen.
			Intent intent = new Intent();
			intent.setClass(mContext, WriteRecordActivity.class);
			mContext.startActivity(intent);
			
			break;
		default:
			break;
		}
		
	}
}

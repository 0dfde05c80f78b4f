/*
 * Lets the user send a 64x48 picture to the connected device through BluetoothLeManager, either a
 * bundled sample from the assets folder or an image picked in DIYImageSelectActivity, and clear it
 * again. onCreate runs initData before initView because initView reads mVer, mSampleImgs and
 * self_pic. Both set buttons check the size with a bounds-only decode, decode the pixels from a
 * reopened stream, show a progress dialog and pass the bitmap to setImageToDevices. The set_pic_ok
 * and clear_pic_ok broadcasts close that dialog, flip self_pic and store it through User.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fendaza.myview.HorizontalScrollViewAdapter;
import com.fendaza.myview.MyHorizontalScrollView;
import com.fendaza.myview.MyHorizontalScrollView.CurrentImageChangeListener;
import com.fendaza.myview.MyHorizontalScrollView.OnItemClickListener;
import com.fendaza.myview.TranslucentBarsMethod;
import com.fendaza.until.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DIYSettingActivity extends Activity {
	private final static String TAG = DIYSettingActivity.class.getSimpleName();

	/**
	 * Request code for DIYImageSelectActivity; onActivityResult matches on it to read the chosen
	 * image path.
	 */
	public static final int SELECT_DIY_IMAGE = 10004;
	/**
	 * Assets folder of the sample pictures; mSampleImgs lists its file names and the sample button
	 * opens each one as this folder, a slash and the name.
	 */
	private static final String ASSETS_DIY_SAMPLES_FILE_NAME = "diysamples";

	private Context mContext;
	private MyHorizontalScrollView mHorizontalScrollView;
	private HorizontalScrollViewAdapter mAdapter;
	private ImageView select_diy_image;
	private TextView set_diy_image;
	private TextView set_sample_image;
	private ProgressDialog mProgressDialog = null;
	private TextView self_pic_view;
	private ImageView reback;
	/**
	 * Copy of the stored User flag; when true the clear button acts. After initData only the
	 * broadcast receiver changes it.
	 */
	private boolean self_pic = false;
	private BluetoothLeManager leManager;
	private String mVer = "";
	private LinearLayout diy_setting_ll;
	/**
	 * Index of the selected sample, set by both the scroll and the click callbacks; the same index
	 * picks the thumbnail from mDatas and the file from mSampleImgs.
	 */
	private int mCurrentPosition = 0;
	private List<Integer> mDatas = new ArrayList<Integer>(
			Arrays.asList(R.drawable.diy_sample_01, R.drawable.diy_sample_02,
					R.drawable.diy_sample_03, R.drawable.diy_sample_04,
					R.drawable.diy_sample_05, R.drawable.diy_sample_06,
					R.drawable.diy_sample_07, R.drawable.diy_sample_08,
					R.drawable.diy_sample_09, R.drawable.diy_sample_10));
	private String[] mSampleImgs = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diy_setting);
		mContext = DIYSettingActivity.this;
		diy_setting_ll = (LinearLayout) findViewById(R.id.diy_setting_ll);
		TranslucentBarsMethod.initSystemBar(this, diy_setting_ll, R.color.titlebgcolor);
		initData();
		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Paired with the registerReceiver call in initData.
		unregisterReceiver(mLocalReceiver);
	}

	/**
	 * Reads the firmware version from the launching intent's ver extra, lists the sample assets
	 * and registers the receiver, all of which initView relies on.
	 */
	private void initData() {
		leManager = BluetoothLeManager.getInstance();
		self_pic = User.getSelfPicOpen(mContext);
		mVer = getIntent().getStringExtra("ver");
		Log.d(TAG, "current ver:" + mVer);
		mSampleImgs = Utils.getAssetsList(mContext, ASSETS_DIY_SAMPLES_FILE_NAME);
		registerReceiver(mLocalReceiver, makeLocalIntentFilter());
	}

	/**
	 * mLocalReceiver handles exactly these two actions.
	 */
	private static IntentFilter makeLocalIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("clear_pic_ok");
		intentFilter.addAction("set_pic_ok");
		return intentFilter;
	}

	private void initView() {
		// The version string is parsed as an integer; 40 or below only shows a warning toast, and
		// the rest of the screen is still set up.
		if (Integer.valueOf(mVer) <= 40) {
			Toast.makeText(mContext, "您的手环版本过低，请升级您手环的固件",
					Toast.LENGTH_SHORT).show();
		}
		// 初始化图片点击按钮
		set_sample_image = (TextView) findViewById(R.id.set_sample_image);

		// 初始化滚动框控件
		mHorizontalScrollView = (MyHorizontalScrollView) findViewById(R.id.id_horizontalScrollView);
		// 初始化选择按钮
		select_diy_image = (ImageView) findViewById(R.id.select_diy_image);
		// 初始化设置自定义图片按钮
		set_diy_image = (TextView) findViewById(R.id.set_diy_image);
		// Adapter over the thumbnail drawables, handed to the scroller by initDatas once both
		// listeners are set.
		mAdapter = new HorizontalScrollViewAdapter(this, mDatas);
		// 添加滚动回调
		mHorizontalScrollView
				.setCurrentImageChangeListener(new CurrentImageChangeListener() {
					@Override
					public void onCurrentImgChanged(int position,
							View viewIndicator) {
						// Scrolling and tapping both write mCurrentPosition, so whichever happened
						// last decides which sample is sent.
						mCurrentPosition = position;
						viewIndicator.setBackgroundColor(Color
								.parseColor("#AA024DA4"));
					}
				});
		// 添加点击回调
		mHorizontalScrollView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onClick(View view, int position) {
				mCurrentPosition = position;
				view.setBackgroundColor(Color.parseColor("#AA024DA4"));
			}
		});
		// 设置适配器
		mHorizontalScrollView.initDatas(mAdapter);

		select_diy_image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,
						DIYImageSelectActivity.class);
				startActivityForResult(intent, SELECT_DIY_IMAGE);
			}
		});

		set_diy_image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing until an image path has come back from DIYImageSelectActivity.
				if (mImageUri != null) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// First pass decodes only the header, filling outWidth and outHeight without
					// allocating pixels; if the stream cannot be opened they stay unset and the
					// size check below fails.
					options.inJustDecodeBounds = true;
					try {
						InputStream boundsIn = mContext.getContentResolver()
								.openInputStream(mImageUri);
						BitmapFactory.decodeStream(boundsIn, null, options);
						closeQuietly(boundsIn);
					} catch (FileNotFoundException e) {
						Log.d(TAG, "FileNotFoundException,msg:" + e.getMessage());
					}
					int outWidth = options.outWidth;
					int outHeight = options.outHeight;
					Log.d(TAG, "outWidth:" + outWidth + "  outHeight:"
							+ outHeight);
					// Only an exact 64 by 48 image is accepted; for example 128x96 is rejected
					// with a toast rather than scaled.
					if ((outWidth == 64) && (outHeight == 48)) {
						options.inJustDecodeBounds = false;
						try {
							// A new stream is opened because the first one was consumed by the
							// bounds pass.
							InputStream pixelIn = mContext.getContentResolver()
									.openInputStream(mImageUri);
							Bitmap bmp = BitmapFactory.decodeStream(pixelIn, null,
									options);
							closeQuietly(pixelIn);
							// The dialog stays up until a set_pic_ok broadcast, or a failure
							// branch in setImageToDevices, dismisses it.
							mProgressDialog = new ProgressDialog(mContext);
							mProgressDialog.setMessage("正在设置图片");
							mProgressDialog.setCanceledOnTouchOutside(false);
							mProgressDialog.show();
							setImageToDevices(bmp, outWidth, outHeight);
						} catch (FileNotFoundException e) {
							Log.d(TAG, "FileNotFoundException,msg:" + e.getMessage());
						}
					} else {
						Toast.makeText(mContext, "图片应为宽64高48",
								Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		set_sample_image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				InputStream in = null;
				// Path of the selected sample inside the assets folder, for example position 2
				// takes the third name of the listing.
				final String temp = ASSETS_DIY_SAMPLES_FILE_NAME + "/"
						+ mSampleImgs[mCurrentPosition];
				Log.d(TAG, "mCurrentPosition:" + mCurrentPosition
						+ "  fileName:" + mSampleImgs[mCurrentPosition]);
				try {
					in = mContext.getAssets().open(temp);
					BitmapFactory.decodeStream(in, null, options);
					int outWidth = options.outWidth;
					int outHeight = options.outHeight;
					Log.d(TAG, "outWidth:" + outWidth + "  outHeight:"
							+ outHeight);
					if ((outWidth == 64) && (outHeight == 48)) {
						options.inJustDecodeBounds = false;
						// Closed and reopened for the full decode; closeQuietly in finally covers
						// the exception and wrong-size paths.
						in.close();
						in = mContext.getAssets().open(temp);
						Bitmap sampleBitmap = BitmapFactory.decodeStream(in,
								null, options);
						in.close();
						mProgressDialog = new ProgressDialog(mContext);
						mProgressDialog.setMessage("正在设置图片");
						mProgressDialog.setCanceledOnTouchOutside(false);
						mProgressDialog.show();
						Log.d(TAG, "sampleBitmap:" + sampleBitmap);
						setImageToDevices(sampleBitmap, outWidth, outHeight);
					} else {
						Toast.makeText(mContext, "图片应为宽64高48",
								Toast.LENGTH_LONG).show();
					}
				} catch (IOException e) {
					Log.d(TAG, "get assets open error,msg:" + e.getMessage());
				} finally {
					closeQuietly(in);
				}
			}
		});

		self_pic_view = (TextView) findViewById(R.id.self_pic);
		Resources resource = getBaseContext().getResources();
		// Button style follows the stored flag: the close style when a picture is set, the open
		// style otherwise; the click handler below acts only when self_pic is true.
		if (self_pic) {
			ColorStateList csl = resource
					.getColorStateList(R.color.diy_close_text_color);
			if (csl != null) {
				self_pic_view.setTextColor(csl);
			}
			self_pic_view.setText("抹掉闪屏");
			self_pic_view.setBackgroundResource(R.drawable.diy_close_bt_bg);
		} else {
			ColorStateList csl = resource
					.getColorStateList(R.color.second_title_color);
			if (csl != null) {
				self_pic_view.setTextColor(csl);
			}
			self_pic_view.setText("抹掉闪屏");
			self_pic_view.setBackgroundResource(R.drawable.diy_open_bt_bg);
		}
		self_pic_view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (self_pic) {
					mProgressDialog = new ProgressDialog(mContext);
					mProgressDialog.setMessage("正在抹掉闪屏");
					mProgressDialog.setCanceledOnTouchOutside(false);
					mProgressDialog.show();
					// Sends request 114 with an empty payload through the BLE manager; the
					// clear_pic_ok broadcast then resets the button and the flag.
					leManager.connectWithReason(114, "");
				}
			}
		});
		reback = (ImageView) findViewById(R.id.reback);
		reback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * set_pic_ok switches the button to the close style and stores true, clear_pic_ok switches to
	 * the open style and stores false; both close any open dialog and toast the result.
	 */
	private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				final String action = intent.getAction();
				if ("set_pic_ok".equals(action)) {
					Resources resource = getResources();
					ColorStateList csl = resource
							.getColorStateList(R.color.diy_close_text_color);
					if (csl != null) {
						self_pic_view.setTextColor(csl);
					}
					self_pic_view.setBackgroundResource(R.drawable.diy_close_bt_bg);
					self_pic_view.setText("抹掉闪屏");
					User.setSelfPicOpen(mContext, true);
					self_pic = true;
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
					Toast.makeText(mContext, "设置成功", Toast.LENGTH_LONG).show();
				} else if ("clear_pic_ok".equals(action)) {
					self_pic_view.setBackgroundResource(R.drawable.diy_open_bt_bg);
					Resources resource = getResources();
					ColorStateList csl = resource
							.getColorStateList(R.color.second_title_color);
					if (csl != null) {
						self_pic_view.setTextColor(csl);
					}
					self_pic_view.setText("抹掉闪屏");
					User.setSelfPicOpen(mContext, false);
					self_pic = false;
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
					Toast.makeText(mContext, "清除成功", Toast.LENGTH_LONG).show();
				}
			}
		}
	};
	/**
	 * Uri parsed from the imagepath extra; null until an image has been picked.
	 */
	private Uri mImageUri = null;

	/**
	 * Last check before sending: a null bitmap or a wrong size closes the dialog and shows a
	 * toast, otherwise the bitmap goes to leManager as request 113 and the dialog waits for the
	 * broadcast.
	 */
	public void setImageToDevices(final Bitmap bitmap, final int outWidth,
			final int outHeight) {
		if (bitmap != null) {
			Log.d(TAG, "outWidth:" + outWidth + "  outHeight:" + outHeight);
			if ((outWidth == 64) && (outHeight == 48)) {
				leManager.connectWithReason(113, bitmap);
			} else {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				Toast.makeText(mContext, "图片应为宽64高48", Toast.LENGTH_LONG).show();
			}
		} else {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			Toast.makeText(mContext, "没找到图片", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Closes a stream that may be null and only logs a failure to close.
	 */
	private static void closeQuietly(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				Log.d(TAG, "close stream error,msg:" + e.getMessage());
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case SELECT_DIY_IMAGE:
			// With no data the earlier mImageUri is kept; resultCode is not checked.
			if (data != null) {
				String path = data.getStringExtra("imagepath");
				mImageUri = Uri.parse(path);
				Log.d(TAG, "SELECT_DIY_IMAGE mImageUri:" + mImageUri);
			}
			break;
		default:
			break;
		}
	}
}

/*
 * Lets the user take a photo or pick a gallery image, shrinks it into a temporary JPEG, uploads it
 * and returns the result to the calling screen. onCreate builds two temp file paths and reads the
 * caller's extras. It then opens the gallery directly or shows a camera/gallery chooser.
 * onActivityResult decides whether to compress and which uploader to use. A "myalbum" upload goes
 * to UploadAlbumThread, which reports through mainhandler; any other upload goes to
 * UploadFileTask, which reports through mUploadCallback. useCompressed must be set before an
 * upload starts, because the callback reads it to decide which file name to return.
 */
package com.fendaza.watchassistant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.bluefay.core.BLFile;
import com.bluefay.core.BLLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class CameraActivity extends Activity {

	private static final String TAG = "CameraActivity";
	/**
	 * Request codes that onActivityResult uses to tell a gallery pick (10) from a camera capture
	 * (11).
	 */
	private static final int REQUEST_CODE_ATTACH_IMAGE = 10;
	private static final int REQUEST_CODE_TAKE_PICTURE = 11;
	/**
	 * Camera output path built in onCreate. For a small gallery pick it is replaced with the
	 * picked content URI string, which the upload callback then names.
	 */
	private String mTempCapturePicture;
	/**
	 * Target of every compression; it shares the user id and timestamp with mTempCapturePicture
	 * and differs only by its suffix.
	 */
	private String mTempCapturePictureCompress;
	/**
	 * Read from the launching intent and echoed back unchanged in the success result.
	 */
	private int currentviewId;
	private int viewCount;
	private File mAmmdir, mTempdir;
	private ProgressDialog mProgressDialog;
	/**
	 * Taken from the "pictype" extra. "writerecordpic" changes where the camera writes, "myalbum"
	 * selects the album uploader, and the value is also sent as the second upload parameter.
	 */
	private String mPicType = "";
	private long starttime = 0;
	/**
	 * Set only when the camera writes into a new MediaStore row. When it is non-null, the camera
	 * result is read from it instead of the temp file.
	 */
	private Uri photoUri;
	private boolean useCompressed = false; 
	/**
	 * Success is retcode 1 with String data. Any other outcome closes the screen without
	 * setResult, so the caller sees the default RESULT_CANCELED.
	 */
	private com.bluefay.android.Callback mUploadCallback = new com.bluefay.android.Callback() {

		@Override
		public void run(int retcode, String retmsg, Object data) {
			dismissProgressDialog();
			Log.d("upload", "retcode:" + retcode + " retmsg:" + retmsg
					+ " data:" + data);
			if (retcode == 1 && data instanceof String) {
				Log.d(TAG, "Callback" + " currentviewId:" + currentviewId);
				Intent intent = new Intent();
				intent.putExtra("currentviewid", currentviewId);
				intent.putExtra("viewcount", viewCount);
				// Reports the compressed file name when compression ran, otherwise the name
				// derived from mTempCapturePicture.
				if (useCompressed) {
					intent.putExtra("imagename",
							BLFile.getFileName(mTempCapturePictureCompress));
				} else {
					intent.putExtra("imagename",
							BLFile.getFileName(mTempCapturePicture));
				}

				setResult(RESULT_OK, intent);
			}

			finish();

		}

	};

	/**
	 * Item 0 launches the camera and item 1 the gallery picker; both come back through
	 * onActivityResult.
	 */
	private void showPickerDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		CharSequence[] items = new String[] {
				getString(R.string.picker_image_by_camera),
				getString(R.string.picker_image_by_gallery) };
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				BLLog.i("arg1:" + arg1);
				if (arg1 == 0) {
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					//写记录的时候要返回一个URl
					if (mPicType.equalsIgnoreCase("writerecordpic")) {
						// Inserts an empty row into the shared external images collection, and the
						// camera writes into that row's content URI.
						ContentValues values = new ContentValues();
						photoUri = getContentResolver().insert(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								values);
						Log.d("WriteRecorde", "photoUri:" + photoUri.toString());
						intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
					}else {
						intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
						// Other picture types have the camera write straight to the temp file
						// through a file URI.
						File output = new File(mTempCapturePicture);
						Uri uritempFile = Uri.fromFile(output);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, uritempFile);
					}
					startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
				}else if (arg1 == 1) {
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.setType("image/*");
					startActivityForResult(intent, REQUEST_CODE_ATTACH_IMAGE);
				}
			}
		});

		AlertDialog dlg = builder.create();
		// The activity sets no layout of its own, so dismissing the chooser must finish it rather
		// than leave an empty screen.
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				BLLog.d("onCancel");
				finish();
			}
		});
		dlg.show();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// mkdir creates only one level, so the parent directory is made before the temp directory
		// inside it.
		mAmmdir = new File(Environment.getExternalStorageDirectory(), "fendaza");
		if (!mAmmdir.exists()) {
			mAmmdir.mkdir();
		}
		
		mTempdir = new File(mAmmdir, "temp");
		if(!mTempdir.exists())
		{
		    mTempdir.mkdir();
		}
		
		// One timestamp feeds both names. For example, user id 42 at time 123456 gives
		// 42_123456_capture.jpg and 42_123456_compress.jpg in the temp directory.
		long nowTime = new Date().getTime();
		mTempCapturePicture = String.format("%s%s%s.jpg", mTempdir.getAbsolutePath(),
				File.separator,
				String.valueOf(User.getBindFFUserId(this) + "_"+ nowTime +"_capture"));
		
		mTempCapturePictureCompress = String.format("%s%s%s.jpg",
				mTempdir.getAbsolutePath(), File.separator,
				String.valueOf(User.getBindFFUserId(this) + "_"+ nowTime +"_compress"));

		Intent intent = getIntent();
		mPicType = intent.getStringExtra("pictype");
		currentviewId = intent.getIntExtra("currentviewid", 0);
		viewCount = intent.getIntExtra("viewcount", 0);
		starttime = intent.getLongExtra("starttime", 0);
		Log.d(TAG, "onCreate" + " currentviewId:" + currentviewId);
		// The "picker_gallery" extra skips the chooser and opens the gallery picker straight away.
		if (intent != null && intent.hasExtra("picker_gallery")) {
			Intent pickerIntent = new Intent(Intent.ACTION_PICK);
			pickerIntent.setType("image/*");
			startActivityForResult(pickerIntent, REQUEST_CODE_ATTACH_IMAGE);
		} else {
			showPickerDialog();
		}
	}

	/**
	 * Clearing the field makes the next showProgressDialog build a fresh dialog.
	 */
	private void dismissProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Reuses an existing dialog. Cancelling it finishes the activity, so no result is set even if
	 * an upload is still running.
	 */
	private void showProgressDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setCancelable(true);
			mProgressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							BLLog.d("onCancel");
							finish();
						}
					});

			mProgressDialog.setMessage(getString(R.string.uploading_image));
		}
		mProgressDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		BLLog.i("onActivityResult requestCode:" + requestCode + " resultCode:"
				+ resultCode + " data:" + data);
		// A cancelled camera or gallery activity closes this screen as well.
		if (resultCode == RESULT_CANCELED) {
			finish();
		} else {
			switch (requestCode) {
			case REQUEST_CODE_TAKE_PICTURE:
				// Goes ahead if the camera wrote the temp file or a MediaStore URI was prepared
				// for it.
				if ((mTempCapturePicture != null
						&& BLFile.exists(mTempCapturePicture)) || photoUri != null) {
					
					useCompressed = true;
						
					//compress the image
					compressImage(photoUri != null ? photoUri.toString() : "file://" + mTempCapturePicture, mTempCapturePictureCompress);
					
					// The album route uploads on its own thread and reports through mainhandler;
					// this branch shows no progress dialog.
					if (mPicType.equalsIgnoreCase("myalbum")) {
						long nowTime = new Date().getTime();
						String picname = BLFile.getFileName(mTempCapturePictureCompress);
						Log.d("WriteRecord", "  mTempCapturePictureCompress:"  +mTempCapturePictureCompress);
						new UploadAlbumThread(CameraActivity.this, mainhandler,
								mTempCapturePictureCompress, picname).start();
					}else {
						// The upload task receives the compressed file URI, the picture type and
						// the start time as strings, and reports to mUploadCallback.
						showProgressDialog();
						UploadFileTask task = new UploadFileTask(
								mUploadCallback, CameraActivity.this);
						task.execute(new String[] { "file://"
								+ mTempCapturePictureCompress, mPicType, Long.toString(starttime) });
					}

				}
				break;
			case REQUEST_CODE_ATTACH_IMAGE:
				if (data != null && data.getData() != null) {
					/* "_size"单位为字节，即0.001MB，例如，图片大小为0.45MB,_size则为451379。 */
					Cursor cursor = getContentResolver().query(data.getData(),
							new String[] { MediaStore.Images.Media._ID,
									MediaStore.Images.Media.DATA,
									MediaStore.Images.Media.SIZE,
									MediaStore.Images.Media.DISPLAY_NAME,
									MediaStore.Images.Media.MIME_TYPE }, null, null, null);
					// Column indexes follow the projection order: 0 id, 1 data path, 2 size, 3
					// display name, 4 MIME type.
					if (cursor != null && cursor.moveToFirst()) {
						String id = cursor.getString(0);
						String path = cursor.getString(1);
						long size = cursor.getLong(2);
						String name = cursor.getString(3);
						String mime = cursor.getString(4);
						cursor.close();
						BLLog.d("id:" + id);
						BLLog.d("path:" + path);
						BLLog.d("size:" + size);
						// A missing or zero size falls back to the file length at the path column,
						// when present.
						if (size <= 0 && path != null) {
							size = new File(path).length();
							BLLog.d("file size:" + size);
						}
						BLLog.d("name:" + name);
						BLLog.d("mime:" + mime);
						cursor.close();
						showProgressDialog();

						// 大于1M才压缩
						if (size > 1024 * 1024) {
							
							// Compression applies only above 1,048,576 bytes. For example, a
							// 2,000,000-byte pick is compressed and an 800,000-byte pick is not.
							useCompressed = true;

								compressImage(data.getData().toString(), mTempCapturePictureCompress);
							
							if (mPicType.equalsIgnoreCase("myalbum")) {
								String picname = BLFile.getFileName(mTempCapturePictureCompress);
								Log.d(TAG, "  mTempCapturePictureCompress:"  +mTempCapturePictureCompress);
								new UploadAlbumThread(CameraActivity.this, mainhandler,
										mTempCapturePictureCompress, picname).start();
							} else {
								// No second showProgressDialog call is made here; the dialog shown
								// just above stays up.
								UploadFileTask task = new UploadFileTask(
										mUploadCallback, CameraActivity.this);
								task.execute(new String[] { "file://"
										+ mTempCapturePictureCompress, mPicType, Long.toString(starttime) });
							}
						} else {

							// 显示进度框
							showProgressDialog();
							mTempCapturePicture = data.getData().toString();
							// Even a small "myalbum" pick is compressed, so that, as in the other
							// branches, UploadAlbumThread receives the compressed file path.
							if (mPicType.equalsIgnoreCase("myalbum")) {
								useCompressed = true;
								compressImage(mTempCapturePicture, mTempCapturePictureCompress);
								String picname = BLFile.getFileName(mTempCapturePictureCompress);
								Log.d(TAG, "  mTempCapturePictureCompress:"  +mTempCapturePictureCompress);
								new UploadAlbumThread(CameraActivity.this, mainhandler,
										mTempCapturePictureCompress, picname).start();
							}else {
								UploadFileTask task = new UploadFileTask(
										mUploadCallback, CameraActivity.this);
								// A small pick of any other type uploads the content URI itself,
								// and useCompressed stays false.
								task.execute(new String[] { data.getData()
										.toString(), mPicType, Long.toString(starttime) });
							}
						}
					} else if (cursor != null) {
						cursor.close();
					}
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Decodes in two passes: the first reads only the dimensions, the second decodes with a sample
	 * size. The stream is reopened because the first decode consumed it.
	 */
	private void compressImage(String path, String compresspath)  {
		Log.d("WriteRecord", "compressImage");
		// 如果不为空就进行下一步，否则说明源文件有问题
		InputStream inputStream = null;
		try {
			inputStream = getContentResolver().openInputStream(Uri.parse(path));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if (inputStream != null) {

			BitmapFactory.Options options = new BitmapFactory.Options();
			// 获取原文件信息，并不加载到内存.bitmap为空
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(inputStream, null, options);
			try {
				inputStream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			int width = options.outWidth;
			int height = options.outHeight;
			BLLog.d("w:" + width + " h:" + height);

			float maxHeight = 1280f;
			float maxWidth = 720f;

			// 缩放比，由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
			int be = 1;

			// Only the longer side is checked against its limit. For example, 3000x2000 gives
			// 3000/720 = 4, 2000x4000 gives 4000/1280 = 3, and a square image keeps 1.
			if (width > height && width > maxWidth) {

				// 如果宽度大的话根据宽度固定大小缩放
				be = (int) (options.outWidth / maxWidth);

			} else if (width < height && height > maxHeight) {
				// 根据高度固定大小压缩
				be = (int) (options.outHeight / maxHeight);

			}

			// Keeps the sample size at 1 or more, so the decode is never asked to upscale.
			if (be <= 0) {
				be = 1;
			}

			// BitmapFactory rounds inSampleSize down to a power of two, so a computed 3 samples by
			// 2.
			options.inSampleSize = be;
			options.inJustDecodeBounds = false;
			BLLog.i("compressImage inSampleSize:" + be);
			try {
				inputStream = getContentResolver().openInputStream(
						Uri.parse(path));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			if (inputStream != null) {
				Bitmap bitmap1 = BitmapFactory.decodeStream(inputStream, null,
						options);
				try {
					inputStream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				
				// If the decode fails, no compressed file is written.
				if (bitmap1 != null) {
					compressImage(bitmap1 , compresspath);
				}
			}
		}
		
	}
	
	/**
	 * Quality drops by 10 until the JPEG is under 301 KB or quality 0 is used. The integer division
	 * lets sizes up to 308,223 bytes pass, since 308,223/1024 truncates to 300.
	 */
	private void compressImage(Bitmap image, String path) {
		// Quality steps through 100, 90, … 0, and each step re-encodes from the bitmap rather than
		// from the previous JPEG. After quality 0 has been tried the loop exits, because options
		// is then -10.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		
		int options = 100;
		// 循环判断如果压缩后图片是否大于300kb,大于继续压缩
		while (baos.toByteArray().length / 1024 > 300 && options >= 0) { 
			// 重置baos即清空baos
			baos.reset();
		// 这里压缩options%，把压缩后的数据存放到baos中
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);
			options -= 10;// 每次都减少10
			Log.d("WriteRecord", "compressImage");
			BLLog.i("compressImage options:" + options);
		}
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
		
		// 把压缩后的数据保存到指定路径
		try {
			// Writes the final bytes to the target path, replacing any earlier file there. If the
			// path cannot be opened, nothing is written.
			BLFile.copy(isBm, new FileOutputStream(path));

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}	
	}


	
	@SuppressLint("HandlerLeak")
	Handler mainhandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// The message object is cast to Album, and its picurl and albumid become the result. A
			// null object still finishes the screen, but with no result.
			case 3501:
				Log.d(TAG ,"mainhandler.SUCCESS");
				Album album = new Album();
				album = (Album) msg.obj;
				if (album != null) {
					Intent intent = new Intent();
					intent.putExtra("albumurl",album.picurl);
					intent.putExtra("albumid",album.albumid);
					setResult(RESULT_OK, intent);
				}
				finish();
				break;

			// Both failure codes dismiss the dialog and show a toast but leave the activity open.
			case 3500:
				dismissProgressDialog();
				Toast.makeText(CameraActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
				break;
			case 3502:
				dismissProgressDialog();
				Toast.makeText(
						CameraActivity.this,
						CameraActivity.this
								.getString(R.string.uploading_image_error),
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
		
	};

	@Override
	protected void onDestroy() {
		BLLog.d("onDestroy");
		super.onDestroy();
	}

}

/*
 * Lets the user add a picture either from the camera or through the gallery picker, without
 * showing any screen of its own. onCreate builds temp file paths under external storage, then
 * opens a two-choice dialog. The camera choice writes the photo to a temp file, and
 * onActivityResult decodes it into an ImageItem appended to the static Bimp.tempSelectBitmap list
 * shared with other screens. Every path ends in finish(), returning to the calling screen. The two
 * compressImage overloads downsample an image and re-encode it as JPEG under about 300 KB.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.bluefay.core.BLFile;
import com.bluefay.core.BLLog;
import com.king.photo.util.Bimp;
import com.king.photo.util.ImageItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

// start camera
public class WriteRecordCameraActivity extends Activity {
	private static String TAG = "WriteRecordCameraActivity";
    private static final int REQUEST_CODE_ATTACH_IMAGE = 10;
    /**
     * Sent with the camera intent and matched in onActivityResult to know the result is a photo
     * capture.
     */
    private static final int REQUEST_CODE_TAKE_PICTURE = 11;
    
    /**
     * Bare file name without directory, stored as the ImageItem name while the full path goes in
     * mTempCapturePicture.
     */
    private String mFileName;
    private File mAmmdir; 
	private File mTempdir; 
    /**
     * Absolute path the camera app is told to write the full-size photo to.
     */
    private String mTempCapturePicture;
    /**
     * Absolute path for a compressed copy, built alongside the capture path so both share one user
     * id and timestamp.
     */
    private String mTempCapturePictureCompress;
    private Uri  mUri;
    private int index = 0; //used for takephoto  
    
    /**
     * The item order must match the which values tested below: index 0 is camera, index 1 is
     * gallery.
     */
    private void showPickerDialog() {  
        AlertDialog.Builder builder = new AlertDialog.Builder(this);  
        CharSequence[] items = new String[] { 
        		getString(R.string.picker_image_by_camera),
        		getString(R.string.picker_image_by_gallery)
        };  
        builder.setItems(items,new DialogInterface.OnClickListener() {  
            @Override  
            public void onClick(DialogInterface dialog, int which) {  
                BLLog.i("arg1:" + which);  
                if(which == 0) {  
                    Intent cameraintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
                    cameraintent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);  
                    
                    // EXTRA_OUTPUT makes the camera save the full image to this file instead of
                    // returning a thumbnail in the result Intent, which is why onActivityResult
                    // reads the file and ignores data.
                    File file = new File(mTempCapturePicture);  
                    Uri uri = Uri.fromFile(file);   
                    Log.d(TAG, "uri:" + uri);
                    cameraintent.putExtra(MediaStore.EXTRA_OUTPUT, uri);   
                    startActivityForResult(cameraintent, REQUEST_CODE_TAKE_PICTURE);
                }else if(which == 1) {  
                	Intent i = new Intent(WriteRecordCameraActivity.this, PictureSelectActivity.class);
                    startActivity(i);
                    
                    // Finishing here removes this invisible activity, so leaving the picker goes
                    // straight back to the previous screen.
                    finish(); //return to Write record  
                }  
            }  
        });  
        AlertDialog dialog = builder.create();  
        // back pressed return previous activity  
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {  
            @Override  
            public void onCancel(DialogInterface dialog) {  
                BLLog.d("onCancel");  
                finish(); //return to Write record  
            }  
        });  
        
        dialog.show();  
    }  
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// mkdir creates one level only, so "fendaza" must exist before "temp" is made inside it.
		mAmmdir = new File(Environment.getExternalStorageDirectory(), "fendaza");
		if (!mAmmdir.exists()) {
			mAmmdir.mkdir();
		}
		mTempdir = new File(mAmmdir, "temp"); 
		if (!mTempdir.exists()) {
			mTempdir.mkdir();
		}
			
		// One timestamp feeds all three names so the capture and compressed files pair up, e.g.
		// user id 7 and stamp 123 give <temp>/7_123_capture.jpg, mFileName 7_123_capture.jpg and
		// <temp>/7_123_compress.jpg.
		long mWriteRecordStamp = new Date().getTime(); //used for take photo 
    	mTempCapturePicture = String.format("%s%s%s.jpg", mTempdir.getAbsolutePath(),File.separator,new StringBuilder(String.valueOf(User.getBindFFUserId(this))).append("_").append(mWriteRecordStamp).append("_capture").toString());
    	mFileName = new StringBuilder(String.valueOf(User.getBindFFUserId(this))).append("_").append(mWriteRecordStamp).append("_capture").append(".jpg").toString();
    	
    	mTempCapturePictureCompress = String.format("%s%s%s.jpg", mTempdir.getAbsolutePath(),File.separator,new StringBuilder(String.valueOf(User.getBindFFUserId(this))).append("_").append(mWriteRecordStamp).append("_compress").toString());
    
		// No content view is set, so this dialog is the only UI the activity shows.
		showPickerDialog();
	}
	
	@Override
	protected void onResume() {
		Log.d(TAG, "WriteRecordCameraActivity onResume");
		
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "WriteRecordCameraActivity onPause");
		
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "WriteRecordCameraActivity onDestroy");
		
		super.onDestroy();
	}
	

    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
    	BLLog.i("onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);
        // Any cancelled result, such as backing out of the camera, returns without touching the
        // shared list.
        if(resultCode == RESULT_CANCELED) {  
        	//return to the previous activity
        	finish();
        } else {
	        switch(requestCode) {  
	            case REQUEST_CODE_ATTACH_IMAGE:{
	            	Log.d("WriteRecord", "WriteRecordCameraActivity REQUEST_CODE_ATTACH_IMAGE Bimp.tempSelectBitmap.size():" + Bimp.tempSelectBitmap.size());
	            	//return to the previous activity
	            	finish();
	                break;  
	            }
	            case REQUEST_CODE_TAKE_PICTURE:{
	            	// The file is checked because the photo only exists if the camera actually
	            	// wrote to the EXTRA_OUTPUT path.
	            	if (mTempCapturePicture != null && BLFile.exists(mTempCapturePicture)){
	            	
	            		// The shared list holds at most 9 pictures; with 9 already present the
	            		// photo stays on disk but is not added.
	            		if(Bimp.tempSelectBitmap.size() < 9 && resultCode == RESULT_OK) {   
	            			Bitmap cameraBitmap = null;
	            			try{            				
	                            if(cameraBitmap != null){    
	                            	cameraBitmap.recycle();    
	                            }   

	                            ContentResolver cr = this.getContentResolver();  
	                            mUri = Uri.fromFile(new File(mTempCapturePicture));
	                            Log.d(TAG, "cr:" + cr + "  mUri:" + mUri);
	                            // A missing file throws FileNotFoundException, caught below, so
	                            // nothing is added; decodeStream returns null for unreadable data,
	                            // which also skips the add.
	                            InputStream in = cr.openInputStream(mUri);
	                            try {
	                                cameraBitmap = BitmapFactory.decodeStream(in);
	                            } finally {
	                                try {
	                                    in.close();
	                                } catch (IOException e) {
	                                    Log.e(TAG, "close error,msg:" + e.getMessage());
	                                }
	                            }
	                            Log.d(TAG, "cameraBitmap:" + cameraBitmap);
	                            
	                            if(cameraBitmap != null){   
	                                // The ImageItem keeps the full decoded bitmap in memory as
	                                // well as the path and name.
	                                ImageItem takePhoto = new ImageItem();    
	                                takePhoto.setImagePath(mTempCapturePicture);  
	                                takePhoto.setImageName(mFileName);
	                                //add the index
	                                index ++;  
	                                takePhoto.setImageIndex(index);  
	                                takePhoto.setBitmap(cameraBitmap);   
	                                //add to the Arraylist  
	                                Bimp.tempSelectBitmap.add(takePhoto);  
	                                
	                                Log.d(TAG, "cameraBitmap size:" + Bimp.tempSelectBitmap.size());
	                            }  
	            			} catch(FileNotFoundException e) {   
								Log.e(TAG, "take photo error,msg:" + e.getMessage());
							}   
	            		}   
	            	}  //end if exists mTempCapturePicture

	            	//return to the previous activity
	            	finish();
	           		break;
	            }
	        }
        }
    }
	
	/**
	 * srcPath is parsed as a Uri, so it must carry a scheme such as file or content for the
	 * ContentResolver to open it.
	 */
	private void compressImage(String srcPath, String dstfile) {
		Log.d(TAG, "compressImage");
		InputStream in = null;
		try {
			in = getContentResolver().openInputStream(Uri.parse(srcPath));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if (in != null) {
		    BitmapFactory.Options newOpts = new BitmapFactory.Options();  
		    // This first pass reads only the image size without allocating pixels; the stream is
		    // then spent, so it is reopened before the real decode.
		    newOpts.inJustDecodeBounds = true;
		    BitmapFactory.decodeStream(in, null, newOpts);
		    try {
				in.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		    
			int w = newOpts.outWidth;
		    int h = newOpts.outHeight;
		    BLLog.d("w:" + w + " h:" + h);
		    //WHITE: 720*1280
		    float hh = 1280;  
		    float ww = 720;
		    //定义缩放的大小
		    int be = 1;
		    // The long side is scaled toward 720 wide or 1280 tall, e.g. 3000x2000 gives 3000/720
		    // = 4 and decodes near 750x500, while 2000x3000 gives 3000/1280 = 2 and near
		    // 1000x1500; square or small images keep 1.
		    if (w > h && w > ww) {//如果宽度大的话根据宽度固定大小缩放
		        be = (int) (newOpts.outWidth / ww);
		    } else if (w < h && h > hh) {//如果高度高的话根据高度固定大小缩放
		        be = (int) (newOpts.outHeight / hh);
		    }
		    if (be <= 0) {
		        be = 1;
		    }
		    // BitmapFactory may round this sample size down to a power of two when decoding.
		    newOpts.inSampleSize = be;//设置缩放比例
		    //重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
		    newOpts.inJustDecodeBounds = false;
			BLLog.i("compressImage inSampleSize:" + be);
		    try {
		    	in = getContentResolver().openInputStream(Uri.parse(srcPath));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

		    if (in != null) {
			    Bitmap bitmap1 = BitmapFactory.decodeStream(in, null,newOpts);
			    try {
			    	in.close();
			    } catch (IOException e) {
			    	e.printStackTrace();
			    }
		
			    // If decoding fails no destination file is written.
			    if (bitmap1 != null) {
			    	compressImage(bitmap1, dstfile);
			    }
		    }
		}
	}
	
	private void compressImage(Bitmap image, String dstfile) {  
        ByteArrayOutputStream baos = new ByteArrayOutputStream();  
        // The first encode at full quality only measures the size; if it is already within the
        // limit the loop is skipped.
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);  
        int options = 100;  
  
        // Integer division lets up to 300 KB plus 1023 bytes pass; the first pass re-encodes at
        // 100, then quality drops 90, 80 and so on until the output fits.
        while ((baos.toByteArray().length / 1024) > 300) {  //300kb  
            baos.reset();  
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);  
            options -= 10;  
            Log.d(TAG, "compressImage");
            // The logged value is already the next quality to try, not the one just used.
            BLLog.i("compressImage options:" + options);
        }  
  
        ByteArrayInputStream input = new ByteArrayInputStream(
                baos.toByteArray());
        
        try {
			// Only a failure to open dstfile is caught; in that case nothing is written.
			BLFile.copy(input, new FileOutputStream(dstfile));  
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}  
	}
	
}

package com.google.zxing.ui;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fendaza.myview.TranslucentBarsMethod;
import com.fendaza.watchassistant.GroupScanQRImageResultActivity;
import com.fendaza.watchassistant.R;
import com.fendaza.watchassistant.friends.RelativeScanQRImageResultActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 扫一扫: reads a QR code from the camera preview. A code with "gid" (a group's) opens
 * GroupScanQRImageResultActivity, one with "uid" (a user's) opens
 * RelativeScanQRImageResultActivity, both with the decoded text as extra "scan_result"; then this
 * screen closes. Any other code gives a toast and the scan goes on.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private static final String TAG = "CaptureActivity";
	private LinearLayout capture_ll;
	private SurfaceView capture_preview;
	private TextView capture_reback;
	private Camera mCamera;
	private boolean mHasSurface = false;
	private int mPreviewWidth;
	private int mPreviewHeight;
	/** The last text that was no code of this app, so its toast shows once, not every frame. */
	private String mUnknownText;
	private QRCodeReader mReader = new QRCodeReader();
	private Map<DecodeHintType, Object> mHints = new HashMap<DecodeHintType, Object>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		capture_ll = (LinearLayout) findViewById(R.id.capture_ll);
		TranslucentBarsMethod.initSystemBar(this, capture_ll, R.color.titlebgcolor);
		capture_preview = (SurfaceView) findViewById(R.id.capture_preview);
		capture_preview.getHolder().addCallback(this);
		capture_reback = (TextView) findViewById(R.id.capture_reback);
		capture_reback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mHints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
	}

	@Override
	protected void onResume() {
		super.onResume();
		openCamera();
	}

	@Override
	protected void onPause() {
		closeCamera();
		super.onPause();
	}

	/**
	 * Frames are asked for one at a time, so a frame is decoded before the next one comes.
	 */
	private void openCamera() {
		try {
			mCamera = Camera.open();
		} catch (RuntimeException e) {
			Log.d(TAG, "open camera error,msg:" + e.getMessage());
		}
		if (mCamera == null) {
			Toast.makeText(this, R.string.capture_camera_error, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		mCamera.setDisplayOrientation(90);
		Camera.Size size = mCamera.getParameters().getPreviewSize();
		mPreviewWidth = size.width;
		mPreviewHeight = size.height;
		mCamera.setOneShotPreviewCallback(this);
		if (mHasSurface) {
			startPreview(capture_preview.getHolder());
		}
	}

	private void startPreview(SurfaceHolder holder) {
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (IOException e) {
			Log.d(TAG, "start preview error,msg:" + e.getMessage());
		}
	}

	private void closeCamera() {
		if (mCamera != null) {
			mCamera.setOneShotPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHasSurface = true;
		if (mCamera != null) {
			startPreview(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHasSurface = false;
	}

	/**
	 * data is a preview frame in the camera's default NV21 format; its first mPreviewWidth x
	 * mPreviewHeight bytes are the grey picture that is decoded.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		String text = null;
		try {
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, mPreviewWidth, mPreviewHeight,
					0, 0, mPreviewWidth, mPreviewHeight, false);
			Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)), mHints);
			text = result.getText();
		} catch (ReaderException e) {
			// no code in this frame
		} finally {
			mReader.reset();
		}
		if (text == null || !handleResult(text)) {
			if (mCamera != null) {
				mCamera.setOneShotPreviewCallback(this);
			}
		}
	}

	/**
	 * Opens the result screen for the text and closes this one; false when the text is no code
	 * of this app.
	 */
	private boolean handleResult(String text) {
		Log.d(TAG, "scan result:" + text);
		Class<?> resultActivity = null;
		try {
			JSONObject json = new JSONObject(text);
			if (json.has("gid")) {
				resultActivity = GroupScanQRImageResultActivity.class;
			} else if (json.has("uid")) {
				resultActivity = RelativeScanQRImageResultActivity.class;
			}
		} catch (JSONException e) {
			Log.d(TAG, "not a json code");
		}
		if (resultActivity == null) {
			if (!text.equals(mUnknownText)) {
				mUnknownText = text;
				Toast.makeText(this, R.string.capture_unknown_code, Toast.LENGTH_SHORT).show();
			}
			return false;
		}
		Intent intent = new Intent(this, resultActivity);
		intent.putExtra("scan_result", text);
		startActivity(intent);
		finish();
		return true;
	}
}

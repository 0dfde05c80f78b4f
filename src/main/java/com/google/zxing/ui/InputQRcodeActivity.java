/*
 * Collects two typed values, a QR code string and a MAC string, and hands them back to the calling
 * activity. Each EditText watcher copies its text into qrcode or mac and hides its hint TextView
 * once the field is non-empty. The confirm button stores both values through BLUtils under
 * "Devicesn" and "Mac", sets result code INPUT_QRCODE and finishes. The back image only calls
 * onBackPressed, so nothing is stored on that path.
 */
package com.google.zxing.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bluefay.android.BLUtils;
import com.fendaza.watchassistant.R;

public class InputQRcodeActivity extends Activity{
	private EditText input_qrcode1,input_mac1;//输入二维码码
	private TextView input_qrcode2,input_mac2;//输入二维码码提示
    private Button inputqrcode;//点击按钮
    private ImageView reback;
    private String qrcode;
    private String mac;
	/**
	 * Sent as the result code instead of RESULT_OK, so the caller has to compare against this same
	 * value.
	 */
	private final int INPUT_QRCODE=100003;
	/**
	 * Assigned in onCreate and reset to null in onDestroy when it still points at this instance.
	 */
	public static InputQRcodeActivity instance=null;
	
	 protected void onCreate(Bundle savedInstanceState) 
	    { 
	        super.onCreate(savedInstanceState);
	        instance=this;
	        setContentView(R.layout.input_qrcode_view);
	        input_qrcode1 =(EditText) findViewById(R.id.input_qrcode1);
	        input_qrcode2 =(TextView) findViewById(R.id.input_qrcode2);
	        input_mac1 =(EditText) findViewById(R.id.input_mac1);
	        input_mac2 =(TextView) findViewById(R.id.input_mac2);
	        inputqrcode=(Button) findViewById(R.id.inputqrcode);
	        reback=(ImageView) findViewById(R.id.input_qrcode_reback);
	        reback.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
	        
	        input_qrcode1.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// The field is read on every edit, so qrcode holds the latest text; it stays
					// null if the user never types here.
					qrcode=s.toString();
					Log.d("Login", "qrcode:"+qrcode);
					// The hint only changes after an edit, and its starting visibility comes from
					// the layout. Example: typing "A" hides it, and deleting back to "" shows it
					// again.
					if (s.toString().isEmpty()) {
						input_qrcode2.setVisibility(TextView.VISIBLE);
					}else {
						input_qrcode2.setVisibility(TextView.GONE);
					}
				}
			});
	        
	        input_mac1.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					mac=s.toString();
					Log.d("Login", "mac:"+mac);
					if (s.toString().isEmpty()) {
						input_mac2.setVisibility(TextView.VISIBLE);
					}else {
						input_mac2.setVisibility(TextView.GONE);
					}
				}
			});
	        
	        inputqrcode.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Stores whatever qrcode and mac hold at click time: null for a field never
					// edited, "" for one that was cleared. No check runs first.
					BLUtils.setStringValue(InputQRcodeActivity.this, "Devicesn", qrcode);
					BLUtils.setStringValue(InputQRcodeActivity.this, "Mac", mac);
					InputQRcodeActivity.this.setResult(INPUT_QRCODE);
					InputQRcodeActivity.this.finish();
				}
			});
	    }

	@Override
	protected void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
}

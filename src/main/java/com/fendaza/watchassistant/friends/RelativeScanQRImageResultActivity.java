/*
 * Shows the profile behind a scanned QR result and lets the viewer send a relative request.
 * onCreate reads the "scan_result" extra as JSON, takes its "uid" and starts
 * RelativeGetUserInfoTask. That task's callback fills in the nickname, signature and avatar, and
 * sets the add button's label and enabled state. The add button parses the same string again,
 * refuses the viewer's own uid, and otherwise passes the whole JSON string to AddRelativeTask. Its
 * callback turns the return code into a toast.
 */
package com.fendaza.watchassistant.friends;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bluefay.android.Callback;
import com.fendaza.myview.TranslucentBarsMethod;
import com.fendaza.watchassistant.R;
import com.fendaza.watchassistant.Relative;
import com.fendaza.watchassistant.User;
import com.fendaza.watchassistant.task.AddRelativeTask;
import com.fendaza.watchassistant.task.RelativeGetUserInfoTask;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class RelativeScanQRImageResultActivity extends Activity {
	private ImageView scan_qr_image_result_header;
	private TextView scan_qr_image_result_nickname;
	private Button scan_qr_image_result_addfriens;
	private String scan_qr_image_result_str;
	private TextView scan_qr_image_result_sign;
	private Context mContext;
	private static final String TAG="ScanQRImageResultActivity";
	private ImageView scan_qr_image_result_reback;
	private LinearLayout scan_qr_image_result_ll;
	/**
	 * Return code 1 shows success and closes the screen. Code 8 means a request was already sent,
	 * and the screen stays open. Any other code shows failure. retmsg and data are not used.
	 */
	private Callback mCallback = new Callback() {

		@Override
		public void run(int retcode, String retmsg, Object data) {
			if(retcode==1){
				Toast.makeText(mContext, "发送成功", Toast.LENGTH_SHORT).show();
				finish();
			}else if(retcode==8){
				Toast.makeText(mContext, "你已发送请求", Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(mContext, "发送失败", Toast.LENGTH_SHORT).show();
			}
		}
	};
	/**
	 * Only a successful lookup changes the views; on failure the layout's defaults remain.
	 * relative.relative equal to 1 marks the user as already added and disables the button; any
	 * other value enables it.
	 */
	private RelativeGetUserInfoTask.RelativeGetUserInfoTaskCallback mRelativeGetUserInfoTaskCallback = new RelativeGetUserInfoTask.RelativeGetUserInfoTaskCallback() {

		@Override
		public void run(boolean sucess, Relative relative) {
			if(sucess){
				scan_qr_image_result_nickname.setText(relative.nickName);
				scan_qr_image_result_sign.setText(relative.signtext);
				
				if(relative.relative==1){
					scan_qr_image_result_addfriens.setText("已添加");
					scan_qr_image_result_addfriens.setEnabled(false);
				}else{
					scan_qr_image_result_addfriens.setText("添加亲友");
					scan_qr_image_result_addfriens.setEnabled(true);
				}
				// The same default avatar is shown while loading, for an empty URL and on failure.
				// RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888. Images are
				// cached both in memory and on disk.
				DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
						.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
						.showImageForEmptyUri(R.drawable.followme_header_default)
						.showImageOnFail(R.drawable.followme_header_default)
						.showImageOnLoading(R.drawable.followme_header_default).build();
				ImageLoader.getInstance().displayImage(relative.headImagUrl,scan_qr_image_result_header, options);
				
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan_qr_image_result);
		
		scan_qr_image_result_ll=(LinearLayout) findViewById(R.id.scan_qr_image_reslut_ll);
		//扫描成功界面透明和沉浸式（控制状态栏颜色）
		TranslucentBarsMethod.initSystemBar(this, scan_qr_image_result_ll, R.color.titlebgcolor);
		// Must be set before the info task below is created, since it is passed to that task.
		mContext=this;
		scan_qr_image_result_nickname=(TextView) findViewById(R.id.scan_qr_image_result_nickname);
		scan_qr_image_result_sign=(TextView) findViewById(R.id.scan_qr_image_result_sign);
		scan_qr_image_result_header=(ImageView) findViewById(R.id.scan_qr_image_result_header);
		scan_qr_image_result_str=getIntent().getStringExtra("scan_result");
		// A missing or empty extra only logs. No lookup runs, and the add button does nothing
		// because its click handler repeats this check.
		if(scan_qr_image_result_str != null && !TextUtils.isEmpty(scan_qr_image_result_str)){
			  //获取数据
			JSONObject source;
			try {
				source = new JSONObject(scan_qr_image_result_str);
				// getLong throws JSONException when "uid" is missing or not numeric. That case is
				// only logged, so the screen shows no profile.
				long fastfox_id=source.getLong("uid");
				//获取个人信息
				String url="http://service.example/relative.do?method=getuserinfo";
				new RelativeGetUserInfoTask(mContext,url, User.getBindFFUserId(mContext),fastfox_id,mRelativeGetUserInfoTaskCallback).execute();
				
			} catch (JSONException e) {
				Log.d(TAG, "get json error:"+e.getMessage());
			}
			
			  
		}else{
			Log.d(TAG, "scan qrcode result is null");
		}
		
		scan_qr_image_result_addfriens=(Button) findViewById(R.id.scan_qr_image_result_addfriens);
		scan_qr_image_result_addfriens.setOnClickListener(new View.OnClickListener() {
			
		
			@Override
			public void onClick(View v) {
				//添加亲友 
				if(scan_qr_image_result_str != null && !scan_qr_image_result_str.isEmpty()){
				  JSONObject source;
				  long touserid=0;
				  try {
					source = new JSONObject(scan_qr_image_result_str);
					touserid=source.getLong("uid");
					// For example, a scanned uid of 1001 while the bound id is also 1001 shows the
					// toast and sends nothing. Otherwise AddRelativeTask receives the raw scan
					// string, not the parsed id.
					if(touserid==User.getBindFFUserId(mContext)){
						Toast.makeText(mContext, "您不能添加自己", Toast.LENGTH_SHORT).show();
					}else{
						new AddRelativeTask(mContext, mCallback).execute(scan_qr_image_result_str);
					}
					
						
					} catch (JSONException e) {
						// A parse failure here is reported to the user with the same failure toast
						// as a failed request.
						Log.d(TAG, "get json error:"+e.getMessage());
						Toast.makeText(mContext, "发送失败", Toast.LENGTH_SHORT).show();
						
					}
				
				}
			
			}
		}); 
		
		scan_qr_image_result_reback=(ImageView) findViewById(R.id.scan_qr_image_result_reback);
		scan_qr_image_result_reback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}

/*
 * Shows a QR code built from the current time and the bound user id, and lets the user share that
 * image to WeChat through ShareSDK. onCreate builds the payload, renders it into my_qr_image and
 * keeps the returned bitmap for the share button. ShareSDK reports back through the
 * PlatformActionListener methods. These wrap the outcome in a Message for UIHandler, and
 * handleMessage then turns arg1 and arg2 into a toast.
 */
package com.google.zxing.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.wechat.friends.Wechat;

import com.fendaza.myview.TranslucentBarsMethod;
import com.fendaza.watchassistant.R;
import com.fendaza.watchassistant.User;

import java.util.Date;
import java.util.HashMap;

/**
 * 我的二维码
 */
public class MyQRImageActivity extends Activity implements PlatformActionListener, Handler.Callback{
	private LinearLayout my_qr_image_ll;
	private ImageView my_qr_image ,my_qr_image_reback;
	private static final String TAG = "MyQRImageActivity";
	private Button my_qrimage_share;
	
	 protected void onCreate(Bundle savedInstanceState) 
	    { 
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.my_qr_image);
	        my_qr_image_ll =(LinearLayout) findViewById(R.id.my_qr_image_ll);
	        TranslucentBarsMethod.initSystemBar(this,my_qr_image_ll, R.color.titlebgcolor);// 状态栏颜色改变
	        my_qr_image =(ImageView) findViewById(R.id.my_qr_image);
	        Date d=new Date();
	        // Builds a small JSON object by hand; the timestamp is quoted and the uid is not.
	        // Example: time 1700 and uid 42 give {"signtext":"1700","uid":42}.
	        String qrurl="{"+"\"signtext\":"+"\""+d.getTime()+"\""+","+"\"uid\":"+User.getBindFFUserId(MyQRImageActivity.this)+"}";
	        Log.d(TAG, " qrurl:"+qrurl);
	        // Kept final so the click listener below can share the bitmap returned here.
	        final Bitmap qr_image=CreateQRImageTest.createQRImage(my_qr_image, 200, 200,qrurl);
	        my_qr_image_reback=(ImageView) findViewById(R.id.my_qr_image_reback);
	        my_qrimage_share=(Button) findViewById(R.id.my_qrimage_share);
	        my_qrimage_share.setOnClickListener(new View.OnClickListener() {//分享二维码
				@Override
				public void onClick(View v) {
				    Platform.ShareParams sp_friend = new Platform.ShareParams();
					sp_friend.setTitle("朋友分享");
					sp_friend.setText("分享图片");
					sp_friend.setImageData(qr_image);
					sp_friend.setUrl("http://share.example");
					sp_friend.setShareType(Platform.SHARE_IMAGE);
					Platform wechat=ShareSDK.getPlatform(Wechat.NAME);
					// Registering this activity routes the share result to onComplete or onError
					// below.
					wechat.setPlatformActionListener(MyQRImageActivity.this);
					wechat.share(sp_friend);
					}
			});
	        my_qr_image_reback.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MyQRImageActivity.this.finish();
				}
			});
	    }
	 
	    public void onCancel(Platform arg0, int arg1) {
	    	
	    }

		/**
		 * arg1 tags the outcome (1 here, 2 in onError) and arg2 carries the action for
		 * actionToString. obj carries the platform here but the Throwable in onError, so
		 * handleMessage must cast obj according to arg1.
		 */
		public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
			Message msg = new Message();
			msg.arg1 = 1;
			msg.arg2 = action;
			msg.obj = platform;
			UIHandler.sendMessage(msg, this);
		}

		public void onError(Platform platform, int action, Throwable t) {
			Message msg = new Message();
			msg.arg1 = 2;
			msg.arg2 = action;
			msg.obj = t;
			UIHandler.sendMessage(msg, this);
		}
		
		public String actionToString(int action) {
			switch (action) {
				case Platform.ACTION_AUTHORIZING: return "ACTION_AUTHORIZING";
				case Platform.ACTION_GETTING_FRIEND_LIST: return "ACTION_GETTING_FRIEND_LIST";
				case Platform.ACTION_FOLLOWING_USER: return "ACTION_FOLLOWING_USER";
				case Platform.ACTION_SENDING_DIRECT_MESSAGE: return "ACTION_SENDING_DIRECT_MESSAGE";
				case Platform.ACTION_TIMELINE: return "ACTION_TIMELINE";
				case Platform.ACTION_USER_INFOR: return "ACTION_USER_INFOR";
				case Platform.ACTION_SHARE: return "ACTION_SHARE";
			}
			return "UNKNOWN";
		}
		
		public boolean handleMessage(Message msg) {
			// Default text. It is kept only when arg1 matches no case, and then the toast shows
			// the action name, such as "ACTION_SHARE".
			String text = actionToString(msg.arg2);
			switch (msg.arg1) {
				case 1: {   // 成功分享
					Platform plat = (Platform) msg.obj;
					// Platform names are checked in this order, and the first match breaks out
					// with its own success string. Any other platform gets the generic photo
					// string.
					if(plat.getName().equals("WechatMoments")){ //当分享到微信朋友圈时Toast
						text = getResources().getString(R.string.share_weixin_succeed);
						break;
					}
					if(plat.getName().equals("Wechat")){ //当分享到微信好友时Toast
					text = getResources().getString(R.string.share_friend_succeed);
					break;
					}
					text = getResources().getString(R.string.share_photos_succeed);
					break;
				}
				case 2: { // 分享失败
					// Compares the Throwable's simple class name instead of using instanceof, so
					// any exception class with that simple name matches.
					if (msg.obj.getClass().getSimpleName().equals("WechatClientNotExistException")) { //如果微信没有安装Toast
						text = getResources().getString(R.string.wechat_notexist);
					}else {
					text = getResources().getString(R.string.share_failed);	
					}
				} break;
				case 3: {   // 分享取消
					Platform plat = (Platform) msg.obj;
					if(plat.getName().equals("WechatMoments")){ //当分享到微信朋友圈时Toast
						text = plat.getName() + getResources().getString(R.string.share_weixin_cancel);
						break;
					}
					if(plat.getName().equals("Wechat")){ //当分享到微信好友时Toast
					    text = plat.getName() + getResources().getString(R.string.share_friend_cancel);
					    break;
					}
					text = plat.getName() + getResources().getString(R.string.share_photos_cancel);
				} break;
			}
			Toast.makeText(MyQRImageActivity.this, text, Toast.LENGTH_LONG).show();
			// Returning false reports the message as not consumed by this callback.
			return false;
		}

}

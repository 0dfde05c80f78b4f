/*
 * Shows a bottom popup of four share choices over this activity and returns the user's pick to the
 * caller. onCreate inflates the menu view and posts a delayed message, and mHandler then builds
 * and shows the PopupWindow from initPopWindow. A button tap stores a string extra under
 * "selectpopupwindow" and finishes at once. A tap above the panel or the back key dismisses the
 * popup and finishes 20 ms later through the FINISH message with the value "backpress". menuWindow
 * is shared by all three paths and is null before the popup is shown and after an outside tap or
 * back press.
 */
package com.fendaza.myview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.fendaza.watchassistant.R;

@SuppressLint("HandlerLeak")
public class SelectPopupWindowActivity extends Activity {

	private Button btn_weixin,btn_photos,btn_weixin_friend,btn_sysshare;
	private RelativeLayout share_relative;
	private View mMenuView;
	private PopupWindow menuWindow;
	/**
	 * What codes for mHandler: one builds and shows the popup, the other returns "backpress" and
	 * finishes.
	 */
	private final static int SHOW_POPUPWINDOW = 10001;
	private final static int FINISH = 10002;
	
	/**
	 * Passed as the result code in every setResult call, so the caller always gets 1; only the
	 * extra tells a chosen item apart from backing out.
	 */
	private static final int SelectPopupWindow_RequestCode = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popupwindow_view);
		
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent because it becomes the popup's content, so the buttons and
		// share_relative are looked up in it, not in the activity layout.
		mMenuView = inflater.inflate(R.layout.share_list, null);
		
		btn_weixin = (Button) mMenuView.findViewById(R.id.btn_weixin);
		btn_weixin_friend = (Button) mMenuView.findViewById(R.id.btn_weixin_friend);
		btn_photos = (Button) mMenuView.findViewById(R.id.btn_photos);
		btn_sysshare = (Button) mMenuView.findViewById(R.id.btn_sysshare);

		share_relative = (RelativeLayout)mMenuView.findViewById(R.id.share_relative);
		share_relative.setFocusableInTouchMode(true);
		// Showing is deferred 10 ms so it happens after onCreate returns and the activity window
		// can anchor the popup; menuWindow is null until then.
		mHandler.sendEmptyMessageDelayed(SHOW_POPUPWINDOW, 10);
		
		btn_sysshare.setOnClickListener(itemsOnClick);
		btn_weixin.setOnClickListener(itemsOnClick);
		btn_weixin_friend.setOnClickListener(itemsOnClick);
		btn_photos.setOnClickListener(itemsOnClick);
		
	}

	//为弹出窗口实现监听类
	private View.OnClickListener  itemsOnClick = new View.OnClickListener(){

		@Override
		@SuppressLint("SdCardPath")
		public void onClick(View v) {
			// Each case sets the extra to the button's name ("sysshare", "weixin", "weixin_friend"
			// or "photos") before finishing.
			menuWindow.dismiss();
			switch (v.getId()) {
			
			case R.id.btn_sysshare: 
				Intent sysshare_intent = new Intent();
				sysshare_intent.putExtra("selectpopupwindow","sysshare");
				setResult(SelectPopupWindow_RequestCode,sysshare_intent);
				menuWindow.dismiss();
				finish();
				break;
			case R.id.btn_weixin:
				Log.d("debug12", "---itemsOnClick btn_weixin---");
				Intent weixin_intent = new Intent();
				weixin_intent.putExtra("selectpopupwindow","weixin");
				setResult(SelectPopupWindow_RequestCode,weixin_intent);
				menuWindow.dismiss();
				finish();
			break;
			case R.id.btn_weixin_friend:
				Intent weixin_friend_intent = new Intent();
				weixin_friend_intent.putExtra("selectpopupwindow","weixin_friend");
				setResult(SelectPopupWindow_RequestCode,weixin_friend_intent);
				menuWindow.dismiss();
				finish();
				Log.d("wei", " Enter call weixin function");
				break;
			case R.id.btn_photos:
				Intent photos_intent = new Intent();
				photos_intent.putExtra("selectpopupwindow","photos");
				setResult(SelectPopupWindow_RequestCode,photos_intent);
				menuWindow.dismiss();
				finish();
				Log.d("photos", " Enter call photos function");
				break;
			default:
				break;
			}


			
		}
		
	};
	
	/**
	 * Created during construction on the main thread, so messages are handled there and may touch
	 * views.
	 */
	private Handler mHandler = new Handler()
	{
			public void handleMessage(android.os.Message msg)
			{
				switch (msg.what) {
				case SHOW_POPUPWINDOW:
					initPopWindow();
					break;
				case FINISH:
					// Reached only from the outside-tap and back-key paths in initPopWindow.
					Intent intent = new Intent();
					intent.putExtra("selectpopupwindow","backpress");
					setResult(SelectPopupWindow_RequestCode,intent);
					finish();
					break;
				default:
					break;
				}
				
			};
	};
	
	
	//初始化PopWindow
	private void initPopWindow()
	{
		// Full width, height from content; focusable so the popup window takes key input, which
		// lets mMenuView's key listener see the back key.
		menuWindow = new PopupWindow(mMenuView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		menuWindow.setFocusable(true);
		
		menuWindow.setFocusable(true);
		menuWindow.setAnimationStyle(R.style.AnimBottom);
		// Anchored to the activity's popupwindow_view and placed at the bottom centre with no
		// offset.
		menuWindow.showAtLocation((View) findViewById(R.id.popupwindow_view),Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		mMenuView.setFocusable(true);
		mMenuView.setFocusableInTouchMode(true);
		mMenuView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// The touch y is in mMenuView coordinates, so it is compared with pop_layout's
				// top: with the top at 300 px, a release at y=120 closes the popup, while y=400
				// lands on the panel and does nothing here. Only ACTION_UP counts, and true is
				// returned so every touch is consumed.
				int height = mMenuView.findViewById(R.id.pop_layout).getTop();//获取窗口的高度
				int y=(int) event.getY();  //获取点下的Y坐标
				if(event.getAction() == MotionEvent.ACTION_UP){
					if(y<height){           //如果点击区域的Y坐标小于窗口的高度，隐藏窗口
						if (menuWindow != null) {
							menuWindow.dismiss();
							mHandler.sendEmptyMessageDelayed(FINISH, 20);
							// Clearing the field makes a second release or a back press before
							// FINISH arrives skip the dismiss and the extra FINISH message.
							menuWindow=null;
						}  
					}
				}			
			return true;
			}
		});
		mMenuView.setOnKeyListener(new View.OnKeyListener(){
			public boolean onKey(View v,int keyCode,KeyEvent event){
			//透传返回按键事件给主界面
			if(keyCode == KeyEvent.KEYCODE_BACK) {  
				Log.e("debug11", "---KEYCODE_BACK---");
				if (menuWindow != null) {
					menuWindow.dismiss();
					// Same guard as the touch path; false is returned, so the key event is not
					// consumed.
					mHandler.sendEmptyMessageDelayed(FINISH, 20);
					menuWindow = null;
				}    
				return false;
			}
			return false;
			}
			});
	}
		

	

}

/*
 * Lists the relatives bound to the current user in a pull-to-refresh list with one inflated
 * header, shows an empty-state layout when there are none, and links to QR scanning, the user's
 * own QR image and a news screen. Every onResume starts a GetRelativeTask for the bound user id,
 * and its callback replaces mRelativeList, hides the progress container and rebuilds the adapter
 * or shows the empty layout. onCreate must finish initView before onResume runs, because the
 * callback and the task use the views and mContext that initView assigns. Item clicks map list
 * positions back into mRelativeList, skipping the first two positions.
 */
package com.fendaza.watchassistant.friends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fendaza.myview.MyFriendsListItemAdapter;
import com.fendaza.myview.SelectPicPopupWindow;
import com.fendaza.myview.TranslucentBarsMethod;
import com.fendaza.watchassistant.R;
import com.fendaza.watchassistant.Relative;
import com.fendaza.watchassistant.RelativeHistoryActivity;
import com.fendaza.watchassistant.RelatvieNewsActivity;
import com.fendaza.watchassistant.User;
import com.fendaza.watchassistant.task.GetRelativeTask;
import com.google.zxing.ui.CaptureActivity;
import com.google.zxing.ui.MyQRImageActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

public class MyFriends extends Activity {
	private ImageView my_friends_tools;
	private Button my_zxing_image;
	private Button add_friends;
	private ImageView my_friends_reback;
	private PullToRefreshListView my_add_friends;
	private MyFriendsListItemAdapter myFriendsListItemAdapter;
	private LinearLayout no_friends_ll;
	private SelectPicPopupWindow menuWindow; // 自定义的弹出框类
	private ArrayList<Relative> mRelativeList;
	private static final String TAG="MyFriends";
	private Context mContext;
	/**
	 * Uses relativeList without a null check and ignores the sucess flag, so the task must deliver
	 * a list even on failure. Each delivery replaces the previous list reference that the item
	 * click listener reads.
	 */
	private GetRelativeTask.GetRelativeTaskCallback mRelativeApproveTaskCallback = new GetRelativeTask.GetRelativeTaskCallback() {

		@Override
		public void run(boolean sucess, ArrayList<Relative> relativeList) {
			mRelativeList = relativeList;
			Log.d(TAG, "mRelativeList size:" + mRelativeList.size());
			my_friends_progress_container.setVisibility(View.GONE);
			
			
			// A new adapter is built on every load instead of updating the old one. An empty list
			// hides the pull-to-refresh view entirely and shows no_friends_ll instead.
			if (mRelativeList.size()>0) {
				my_add_friends.setVisibility(View.VISIBLE);
				no_friends_ll.setVisibility(View.GONE);
				myFriendsListItemAdapter=new MyFriendsListItemAdapter(MyFriends.this,mRelativeList);
				my_add_friends.setAdapter(myFriendsListItemAdapter);
				
			}else{
				my_add_friends.setVisibility(View.GONE);
				no_friends_ll.setVisibility(View.VISIBLE);
			}
		
			
		}
	};
	private LinearLayout my_friends_ll;
	private LinearLayout my_friends_progress_container;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_friends);
       
		my_friends_ll = (LinearLayout) findViewById(R.id.my_friends_ll);
		my_friends_progress_container = (LinearLayout) findViewById(R.id.my_friends_progress_container);
		//我的亲友透明和沉浸式（控制状态栏颜色）
		TranslucentBarsMethod.initSystemBar(this, my_friends_ll, R.color.titlebgcolor);
		
		// Stays empty until the first GetRelativeTask callback replaces it.
		mRelativeList=new ArrayList<Relative>();
		initView();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 获取绑定的亲友
				String getRelativesUrl = "http://service.example/relative.do?method=getrelatives";
				// Runs on each resume, so coming back from the scanner or a relative's history
				// screen reloads the list. The bound user id decides whose relatives are fetched.
				new GetRelativeTask(mContext,
						getRelativesUrl, User.getBindFFUserId(mContext),
						mRelativeApproveTaskCallback).execute();
	}


	//初始化view
	private void initView() {
		add_friends = (Button) findViewById(R.id.add_friends);
		my_zxing_image = (Button) findViewById(R.id.my_zxing_image);
		my_friends_reback = (ImageView) findViewById(R.id.my_friends_reback);
		my_add_friends = (PullToRefreshListView) findViewById(R.id.my_add_friends);
		
		// The header gets list-type layout params (full width, content height) because it is added
		// to a ListView. It is inflated with attachToRoot false so it is not attached to the
		// pull-to-refresh container itself.
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT);
		View header = getLayoutInflater().inflate(R.layout.my_friends_header,
				my_add_friends, false);
		header.setLayoutParams(layoutParams);

		// The header and the item listener both go on the inner ListView, so clicked positions
		// count the rows placed before the relatives.
		ListView lv = my_add_friends.getRefreshableView();

		lv.addHeaderView(header);
		no_friends_ll = (LinearLayout) findViewById(R.id.no_friends_ll);

		my_friends_tools = (ImageView) findViewById(R.id.my_friends_tools);
		
		// onResume passes mContext to GetRelativeTask, so it must be assigned here before the
		// first resume.
		mContext = this;
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> base, View view, int position,
					long id) {
				Log.d(TAG, "position:" + position + "  arg3:" + id);
				
				// Positions 0 and 1 are ignored. For example, position 2 opens the relative at
				// index 0 and position 5 opens index 3. The chosen Relative is passed under the
				// "relative" extra.
				if (position > 1) {
					Relative relative = mRelativeList.get(position - 2);
					Intent intent = new Intent();
					intent.putExtra("relative", relative);
					intent.setClass(mContext, RelativeHistoryActivity.class);
					startActivity(intent);
				}
				
			}
		});
		my_friends_tools.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// A new popup is built on each tap. It is anchored to the root layout at top
				// centre with zero offsets, and its buttons are handled by itemsOnClick.
				menuWindow = new SelectPicPopupWindow(MyFriends.this,
						0, itemsOnClick);
				// 显示窗口
				menuWindow
						.showAtLocation(
								(View) MyFriends.this.findViewById(R.id.my_friends_ll),
								Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0); // 设置layout在PopupWindow中显示的位置

			}

		});
		my_friends_reback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The add button and the QR button below open the same two screens as the popup's first
		// two entries.
		add_friends.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MyFriends.this, CaptureActivity.class);
				startActivity(intent);
			}
		});
		my_zxing_image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MyFriends.this, MyQRImageActivity.class);
				startActivity(intent);
			}
		});

	}

	// 为弹出窗口实现监听类
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// menuWindow is always set here, because this listener only receives clicks from a
			// popup created by the tools click. btn_take_photo opens the scanner, btn_pick_photo
			// opens the user's QR image, and btn_news opens the news screen.
			menuWindow.dismiss();
			
			switch (v.getId()) {
			case R.id.btn_take_photo:
			{
				Intent intent=new Intent();
				intent.setClass(MyFriends.this, CaptureActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.btn_pick_photo:
			{
				Intent intent=new Intent();
				intent.setClass(MyFriends.this, MyQRImageActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.btn_news:
			{
				  //消息界面
			     Intent intent=new Intent();
			     intent.setClass(MyFriends.this, RelatvieNewsActivity.class);
			     startActivity(intent);
				break;
			}
			default:
				break;
			}
		}

	};
}

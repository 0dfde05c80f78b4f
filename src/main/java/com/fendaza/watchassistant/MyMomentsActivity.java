/*
 * Shows one user's own moments page: a pull-to-refresh list whose header shows that user's avatar,
 * name and counts, loaded by user id from the starting intent. onCreate registers the broadcast
 * receiver and then runs initData, which builds the adapter and views and starts
 * GetOwnMomentsTask. The task's callback stores the returned moments, starts GetMomentsExtraThread
 * through downLoadLocalData, fills the header and ends the refresh. That thread reports back
 * through mHandler with message 3503, which rebinds mAdapter to mMomentsList. Pulls in either
 * direction, a result from WriteRecordActivity and some broadcasts all start the same task again.
 */
package com.fendaza.watchassistant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bluefay.core.BLLog;
import com.fendaza.myview.ListItemAdapter;
import com.fendaza.myview.TranslucentBarsMethod;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;

public class MyMomentsActivity extends Activity {

	private static final String TAG = "MyMomentsActivity";
	private static final int REQUESTCODE_WRITE_RECORD = 10001;
	private static final int REQUESTCODE_WRITE_CANCEL = 10002;
	private LinearLayout friends_group;
	private	PullToRefreshListView mFriendsContainer;
	private ArrayList<Moments> mMomentsList;
	private ArrayList<MomentsPicture> momentsPicList;
	private ImageView friends_header_img;
	private TextView friends_nick_name;
	private ImageView friends_news;
	private ImageView send_friends;
	private TextView me_fans_count;
	private TextView me_attention_count;
	private TextView me_txt_money;
	private TextView me_level_up;
	private TextView friends_title;
	private ListItemAdapter mAdapter;
    private ProgressDialog mProgressDialog;
    private ArrayList<Long> mMomentsIdList;
	private LinearLayout fans_ll;
	private LinearLayout attention_ll;
	private DisplayImageOptions headerimgoptions;
	private String pullMode = "pulldown";
	private long lastautorefreshtime = 0;//上一次刷新的时间
	private long ffuserid = 0;//ff用户id
	private long mymomentsffuserid = 0;//ff用户id
	private boolean localnodata = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friends_group);
		// 沉浸式状态栏
		friends_group = (LinearLayout) this.findViewById(R.id.friends_group);		
		TranslucentBarsMethod.initSystemBar(this,friends_group,R.color.titlebgcolor);
		friends_title = (TextView) this.findViewById(R.id.friends_title);
		// Registered with Manifest.permission.BROADCAST, so only senders holding that permission
		// can deliver intents here. The matching unregister is in onDestroy.
		registerReceiver(mFriendsGroupReceiver, makeFriendsGroupIntentFilter(),
				Manifest.permission.BROADCAST, null);
		initData();
		lastautorefreshtime = (new Date()).getTime();
		// Must follow initData, because initView, called from it, is what assigns
		// mFriendsContainer.
		mFriendsContainer.setMode(Mode.BOTH);
		mFriendsContainer.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				pullMode = "pulldown";
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				
				Log.d(TAG,"pulldowntorefresh");
				// Both pull directions reach the same request, so pullMode only records which
				// gesture was last used.
				downLoadAndaddData(pullMode,localnodata);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				pullMode = "pullup";
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				downLoadAndaddData(pullMode,localnodata);
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, " onResume");

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mFriendsGroupReceiver);
	}

	private static IntentFilter makeFriendsGroupIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		// Only this action is added, so this registration delivers only DELETECOMENTS to the
		// receiver.
		intentFilter.addAction("com.fendaza.watchassistant.DELETECOMENTS");
		return intentFilter;
	}

	/**
	 * Runs when GetOwnMomentsTask finishes and redraws the whole page from its result.
	 */
	public class GetOwnMomentsTaskClassCallback implements GetOwnMomentsTask.GetOwnMomentsTaskCallback
	{
		@Override
		public void run(boolean sucess,ArrayList<Moments> momentslist)
		{
			Log.d(TAG,"DownloadComentsClassCallback sucess:" + sucess);
			// On failure mMomentsList keeps its previous contents, so the page is redrawn from the
			// older list rather than being emptied.
			if(sucess == true)
			{
				mMomentsList = momentslist;
				Log.d(TAG,"DownloadComentsClassCallback momentslist size:" + momentslist.size());
			}
			//下载事件的点赞信息
			downLoadLocalData();
			//更新界面
			String header_url = null;
			String nickname = null;
			// Avatar and name come from the first moment. With no moments both stay null, so the
			// title and nickname keep their current text and only the default avatar is shown.
			if (!mMomentsList.isEmpty())
			{
				header_url = mMomentsList.get(0).header_url;
				nickname = mMomentsList.get(0).nick_name;
			}
			if (nickname != null) {
				friends_title.setText(nickname + "的主页");
			}
			friends_title.setTextSize(18);
			int fans_count; 
			int attention_count;
			int health_point;
			int level;
			// Counts come from the bound user's store on one's own page and from the "others"
			// store otherwise. For example, an intent id of 42 with a bound id of 7 takes the else
			// branch.
			if(ffuserid == User.getBindFFUserId(MyMomentsActivity.this))
			{
				fans_count = User.getBindFFUserFans(MyMomentsActivity.this); 
				attention_count = User.getBindFFUserAttention(MyMomentsActivity.this);
				health_point = User.getHealthPoint(MyMomentsActivity.this);
				level = User.getUserLevel(MyMomentsActivity.this);
			}
			else
			{
				fans_count = User.getOthersUserFans(MyMomentsActivity.this); 
				attention_count = User.getOthersUserAttention(MyMomentsActivity.this);
				health_point = User.getOthersUserhealthPoints(MyMomentsActivity.this);
				level = User.getOthersUserlevel(MyMomentsActivity.this);
			}
			me_fans_count.setText(fans_count+ "");
			me_attention_count.setText(attention_count + "");
			me_txt_money.setText(health_point + "");
			me_level_up.setText(level+ "");
			headerimgoptions = new DisplayImageOptions.Builder()
					.cacheInMemory(true)// 设置下载的图片是否缓存在内存中
					.cacheOnDisk(true)// 设置下载的图片是否缓存在SD卡中
					.bitmapConfig(Bitmap.Config.RGB_565)
					.build();
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			float scale = metrics.density;
			Log.d("setting"," scale " + scale);
			// 更新头像及信息
			
			friends_header_img.setImageResource(R.drawable.default_sex_male);
			ImageLoader imageLoader = ImageLoader.getInstance();
			if (imageLoader != null && header_url != null && !header_url.isEmpty()) {
				imageLoader.displayImage(header_url, friends_header_img,
						headerimgoptions);
			}

			if (nickname != null) {
				friends_nick_name.setText(nickname);

			}
			mAdapter.setListItem(mMomentsList);
			Log.d(TAG," onRefreshComplete");
			// Ends the pull indicator for whichever direction started this load.
			mFriendsContainer.onRefreshComplete();
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@SuppressLint("NewApi")
	private final BroadcastReceiver mFriendsGroupReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.fendaza.watchassistant.DELETECOMENTS".equalsIgnoreCase(action)) {
				// Re-fetches extras for the current list. The list itself is rebound now and again
				// when 3503 arrives.
				downLoadLocalData();
				mAdapter.setListItem(mMomentsList);
				mAdapter.notifyDataSetChanged();
			}
			else if ("com.fendaza.watchassistant.MOMENT_LIKE".equals(action)) {
				downLoadAndaddData("pullup",localnodata);
			}
			/*点赞或者留言加入或者删除成功，刷新列表*/
			else if("com.fendaza.watchassistant.CheckCOMENTS".equalsIgnoreCase(action))
			{
				mAdapter.setListItem(mMomentsList);
				mAdapter.notifyDataSetChanged();
			}
			
		}
	};

	/**
	 * Message 3503 redraws the counts from the bound user's store on the bound user's own page, and
	 * rebinds the current list.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 3503:
				Log.d(TAG,"GET_MOMENTSEXTRA");
				//下载完数据更新界面
				if (ffuserid == User.getBindFFUserId(MyMomentsActivity.this)) {
					me_fans_count.setText(User.getBindFFUserFans(MyMomentsActivity.this)+ "");
					me_attention_count.setText(User.getBindFFUserAttention(MyMomentsActivity.this)+ "");
					me_txt_money.setText(User.getHealthPoint(MyMomentsActivity.this)+ "");
					me_level_up.setText(User.getUserLevel(MyMomentsActivity.this)+ "");
				}
				mAdapter.setListItem(mMomentsList);
				mAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};

	private void initView() {
		Log.d(TAG,"initView");
		mFriendsContainer = (PullToRefreshListView) findViewById(R.id.friends_container);
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT);
		// Inflated with the list as parent only for layout params; attachToRoot is false because
		// addHeaderView does the attaching.
		View header = getLayoutInflater().inflate(R.layout.friends_header_item_new,
				mFriendsContainer, false);
		header.setLayoutParams(lp);
		ListView lv = mFriendsContainer.getRefreshableView();
		lv.addHeaderView(header);
		friends_header_img = (ImageView) this
				.findViewById(R.id.friends_header_img);
		send_friends = (ImageView) this.findViewById(R.id.send_friends);
		friends_nick_name = (TextView) this
				.findViewById(R.id.friends_nick_name);
		me_fans_count = (TextView) this.findViewById(R.id.me_fans_count);
		me_attention_count = (TextView) this
				.findViewById(R.id.me_attention_count);
		me_txt_money = (TextView) this
				.findViewById(R.id.me_txt_money);
		me_level_up = (TextView) this
				.findViewById(R.id.me_level_up);
		friends_title = (TextView) this
				.findViewById(R.id.friends_title);
		fans_ll = (LinearLayout) this
				.findViewById(R.id.fans_ll);
		attention_ll = (LinearLayout) this
				.findViewById(R.id.attention_ll);
		fans_ll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent();
				// Passes the viewed user's id, so the follower screens show that user rather than
				// always the bound one.
				it.putExtra("ff_user_id", ffuserid);
				it.setClass(MyMomentsActivity.this, FollowMeActivity.class);
				startActivity(it);
			}
		});
		attention_ll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent();
				it.putExtra("ff_user_id", ffuserid);
				it.setClass(MyMomentsActivity.this, FollowActivity.class);
				startActivity(it);
			}
		});
		friends_header_img.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only on one's own page does tapping the avatar open OthersHomeActivity, with the
				// bound id and head URL read from User.
				if(ffuserid == User.getBindFFUserId(MyMomentsActivity.this))
				{
					Intent it = new Intent();
					it.putExtra("userid",
						User.getBindFFUserId(MyMomentsActivity.this));
					it.putExtra("userheader",
							User.getHeadImgUrl(MyMomentsActivity.this));
					it.setClass(MyMomentsActivity.this, OthersHomeActivity.class);
					startActivity(it);
				}
			}
		});
		send_friends.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				//只有查看自己时，才可以写朋友圈
				if(ffuserid == User.getBindFFUserId(MyMomentsActivity.this))
				{
					Intent it = new Intent(MyMomentsActivity.this, WriteRecordActivity.class);
					// The result is handled in onActivityResult, which reloads the list.
					startActivityForResult(it, REQUESTCODE_WRITE_RECORD);
				}
			}
		});

	}

    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    private void showProgressDialog() {
        // The dialog is created lazily and reused. dismissProgressDialog nulls the field, so the
        // next show builds a new one.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCancelable(true);
            mProgressDialog.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    BLLog.d("onCancel");
                    // Cancelling only dismisses and leaves mProgressDialog set, so a later show
                    // reuses the same dialog.
                    dialog.dismiss();
                }
            });
            mProgressDialog.setMessage("正在加载数据...");
        }
        mProgressDialog.show();
    }

		@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads for any result code, including when the writer was backed out of.
		if (REQUESTCODE_WRITE_RECORD == requestCode ) {
			Log.d(TAG, "FriendsGroupActivty onActivityResult REQUESTCODE_WRITE_RECORD");
			downLoadAndaddData(pullMode,localnodata);
		} 
	}
	private void initData() {
		Log.d(TAG, "initData");
		mMomentsList = new ArrayList<Moments>();
		momentsPicList = new ArrayList<MomentsPicture>();
		mMomentsIdList = new ArrayList<Long>();
		// Defaults to 0 when the extra is missing. Every later request and own-page check uses
		// this value.
		ffuserid = getIntent().getLongExtra("mymomentsffuserid", 0);
		// At this point mMomentsList is empty, so the extras thread starts with an empty id list.
		downLoadLocalData();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int widht = dm.widthPixels;		
		// The adapter is given the screen width in pixels and holds the same list object until
		// setListItem replaces it.
		mAdapter = new ListItemAdapter(this, mMomentsList,0,widht);
		initView();
		// Runs after initView, because mFriendsContainer is only found there.
		mFriendsContainer.setAdapter(mAdapter);
		downLoadAndaddData("pulldown",localnodata);
	}

	/**
	 * Puts the id of every moment now in mMomentsList into a new mMomentsIdList, then starts
	 * GetMomentsExtraThread with mHandler. mHandler refreshes the page when it receives 3503.
	 */
	private void downLoadLocalData()
	{
		Log.d(TAG, "downLoadLocalData: downLoadLocalData");
		String urlcount = "http://api.example/moments.do?method=getmomentsextra";
		// A new list is built on each call, so the thread receives its own snapshot of ids. For
		// example, moments with ids 5, 7 and 9 give [5, 7, 9].
		mMomentsIdList = new ArrayList<Long>();
		for(int i = 0 ; i < mMomentsList.size(); i++ )
		{
			mMomentsIdList.add(mMomentsList.get(i).moments_id);
		}
		Log.d(TAG,"new GetMomentsExtraThread");
		new GetMomentsExtraThread(MyMomentsActivity.this, 0, urlcount,mMomentsIdList,mHandler).start();
	}
	private void downLoadAndaddData(String pullMode,boolean localnodata)
	{

		//我的朋友圈
			String urlPrefix = "http://api.example/moments.do?method=getownmoments";
			Log.d(TAG, " initData downLoadAndaddData ");
			GetOwnMomentsTaskClassCallback _callback;
			_callback = new GetOwnMomentsTaskClassCallback();
			long synctime = (new Date()).getTime();
			int direction = 1;
			int limit = 100;
			// Each call asks for up to 100 moments of ffuserid, using the current time as the sync
			// point and direction 1, whatever arguments were passed.
			new GetOwnMomentsTask(MyMomentsActivity.this,urlPrefix, ffuserid, synctime, direction, limit, _callback).execute();
	}
	/**
	 * 查看大图
	 */
	protected void imageBrower(int position, ArrayList<String> urls2) {
		Intent intent = new Intent(MyMomentsActivity.this, ImagePagerActivity.class);
		// The viewer receives every URL plus the index to open first.
		intent.putExtra("image_urls", urls2);
		intent.putExtra("image_index", position);
		startActivity(intent);
	}
	
}

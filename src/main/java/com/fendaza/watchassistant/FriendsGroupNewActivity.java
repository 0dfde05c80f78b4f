/*
 * Runs a social feed screen: a pull-to-refresh list of moments, a header with the bound user's
 * profile counts and a banner of top-show notices read from the LitePal database. onCreate builds
 * the lists and adapter and starts the first DownloadComentsTask, whose callback merges the
 * returned moments into mMomentsList and refreshes the adapter. A post arrives either as a
 * WriteRecordActivity result or as a SEND_MOMENTS broadcast; sendMomens compresses the selected
 * pictures and submits the text, and the submit callback puts the new moment at the head and
 * starts one upload thread per picture. mHandler counts upload replies, and isUploaded blocks
 * pull-down refreshes until they finish. mCacheCount counts the locally added moments so the next
 * download can drop them before merging.
 */
package com.fendaza.watchassistant;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bluefay.core.BLFile;
import com.bluefay.core.BLLog;
import com.fendaza.model.FastFoxDevice;
import com.fendaza.model.TopShow;
import com.fendaza.myview.ListItemAdapter;
import com.fendaza.myview.TranslucentBarsMethod;
import com.fendaza.until.Utils;
import com.fendaza.watchassistant.task.GetTopShowThread;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.king.photo.util.Bimp;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.litepal.crud.DataSupport;

@SuppressLint("ShowToast")
public class FriendsGroupNewActivity extends Activity {
	private final static String TAG = "FriendsGroupNewActivity";
	/**
	 * Result codes that WriteRecordActivity can return; onActivityResult compares both of them
	 * against resultCode.
	 */
	public static final int REQUESTCODE_WRITE_CANCEL = 0x2712;
	public static final int RESULTCODE_WRITE_UPLOAD = 0x2713;
	/**
	 * Request code used to start WriteRecordActivity; onActivityResult handles the result codes
	 * only under this request code.
	 */
	private static final int REQUESTCODE_WRITE_RECORD = 0x2711;
	/**
	 * Direction of the last pull, "pulldown" or "pullup", as set by the refresh listener and
	 * passed to downLoadAndaddData.
	 */
	private String pullMode = "pulldown";
	/**
	 * Millisecond time of the last automatic refresh; onResume reloads only once more than 20 s
	 * have passed since it.
	 */
	private long lastautorefreshtime = 0;
	private Context mContext = null;
	/**
	 * Set to 0 and never changed here; passed to the adapter, both tasks, the upload threads and
	 * WriteRecordActivity.
	 */
	private int mShowType = 0;
	/**
	 * Device type of the bound device, matched by MAC in updateShowTop and added as a query
	 * parameter to help-page links.
	 */
	private String mDeviceType = "";
	private PullToRefreshListView mFriendsContainer;
	/**
	 * Cleared while a post from WriteRecordActivity is being submitted, which stops onResume from
	 * auto-refreshing; set again by the submit callback or by a result under any other request
	 * code.
	 */
	private boolean writeFlag = true;
	private File mAmmdir;
	/**
	 * Static temp directory under external storage that holds the compressed copies made by
	 * sendMomens.
	 */
	private static File mTempdir;
	/**
	 * Counts successful picture uploads (message 3501); when it reaches the selection size, the
	 * upload batch is complete.
	 */
	private int uploadpic_count = 0;
	/**
	 * True until the first pull-down download is started; that first call fetches 50 moments from
	 * the current time, and later ones start from the stored end time.
	 */
	private boolean mIsFirstDownLoad = true;
	/**
	 * Set by message 3505; the submit callback checks it before starting each picture upload and
	 * stops the loop when it is set.
	 */
	private boolean stopUploadPic = false;
	private Moments mMoments = null;
	private ProgressDialog mProgressDialog = null;
	/**
	 * Number of moments inserted at the list head by the submit callback; the download callback
	 * removes that many from the head before merging server data.
	 */
	private int mCacheCount = 0;
	/**
	 * False while picture uploads are pending; pull-down then skips the download and only closes
	 * the refresh indicator.
	 */
	private boolean isUploaded = true;
	private String txt_comments = null;
	/**
	 * Container inside the list header that updateShowTop clears and fills with one row per
	 * notice.
	 */
	private LinearLayout friends_notice_ll;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_friends_group);
		Log.d(TAG, "=== onCreate ===");
		friends_group = (LinearLayout) findViewById(R.id.friends_group);
		// friends_group must be looked up first because the system-bar tint is applied to it.
		TranslucentBarsMethod.initSystemBar(this, friends_group, R.color.titlebgcolor);
		
		mContext = this;
		writeFlag = true;
		mShowType = 0;
		mMomentsIdList = new ArrayList<Long>();
		// mkdir creates a single level, so the parent directory is created before the temp child
		// directory.
		mAmmdir = new File(Environment.getExternalStorageDirectory(),"fendaza");
		if (!mAmmdir.exists()) {
			mAmmdir.mkdir();
		}
		mTempdir = new File(mAmmdir,"temp");
		if (!mTempdir.exists()) {
			mTempdir.mkdir();
		}

		Log.d(TAG, "showType:" + mShowType);
		
		// initData calls initView, which assigns mFriendsContainer, so it has to run before the
		// listener setup below; it also starts the first download.
		initData();
		lastautorefreshtime = new Date().getTime();
		
		// Fills the banner from the notices already stored in the database; onResume may fetch new
		// ones, and message 154 redraws the banner.
		updateShowTop();
		
        // BOTH turns on pull-down (newer moments, merged at the head) and pull-up (appended at the
        // tail).
        mFriendsContainer.setMode(Mode.BOTH);
        mFriendsContainer.setOnRefreshListener(new OnRefreshListener2<ListView>() {
                        @Override
                        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
                                pullMode = "pulldown";
                                // Update the LastUpdatedLabel
                                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                                Log.d(TAG, "pulldowntorefresh");
                                Log.d(TAG, "isUploaded:"+isUploaded);
                                // While pictures are still uploading, no download is started, so
                                // the list is not merged until the upload batch is done.
                                if(isUploaded){
                                	downLoadAndaddData(pullMode, mIsFirstDownLoad);
                                }else{
                                	Log.d(TAG, "mFriendsContainer onRefreshComplete");
                                	// No download runs on this path, so nothing else would close
                                	// the indicator; the delayed call closes it after one second.
                                	mFriendsContainer.postDelayed(new Runnable() {
                    					@Override
                    					public void run() {
                    						mFriendsContainer.onRefreshComplete();
                    					}
                    				}, 1000);
                                }
                        }

                        @Override
                        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
                                pullMode = "pullup";
                                // Update the LastUpdatedLabel
                                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
								// Pull-up downloads without checking isUploaded.
								downLoadAndaddData(pullMode,
										mIsFirstDownLoad);
                        }
        });
        
        // Receives only broadcasts from senders that hold this permission; the receiver is
        // unregistered in onDestroy.
        registerReceiver(mFriendsGroupReceiver, makeFriendsGroupIntentFilter(),
                Manifest.permission.BROADCAST, null);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "FriendsGroupActivity onResume");
		String urlcount = "http://moments.example/moments.do?method=getmomentsextra";
		// Builds the id list from the moments now shown and asks for their extra data; the reply
		// (message 3503) updates the unread badge.
		if(mMomentsList!=null){
			mMomentsIdList = new ArrayList<Long>();
			for (int i = 0; i < mMomentsList.size(); i++) {
				mMomentsIdList.add(mMomentsList.get(i).moments_id);
			}
			Log.d(TAG, "new GetMomentsExtraThread");
			new GetMomentsExtraThread(mContext, 0, urlcount, mMomentsIdList,
					mHandler).start();
		}
		
		long now = new Date().getTime();
		long last_gettopshow_time = User.getGetTopShowTime(mContext);
		Log.d(TAG, "now:" + now + "  last_gettopshow_time:" + last_gettopshow_time);
		// refresh the top show list at most once an hour
		if ((last_gettopshow_time == 0)|| (now < last_gettopshow_time)||(now > (last_gettopshow_time+3600000L))) {
			new GetTopShowThread(mContext, mHandler).start();
		}
		
		Log.d(TAG, "FriendsGroupActivity now-lastautorefreshtime:" + (now-lastautorefreshtime));
		// Example: last refresh at 10,000 ms and now 35,000 ms is a 25 s gap, so a pull-down
		// reload starts unless a post is being submitted; the now > last check skips the reload
		// when the clock has gone back.
		if((now > lastautorefreshtime)&&((now-lastautorefreshtime) > 20 * 1000)){
			if(writeFlag){
				Log.d(TAG, "FriendsGroupActivity onResume setRefreshing");
				// The time is stored before the download starts, so a quick pause and resume does
				// not reload again.
				lastautorefreshtime = new Date().getTime();
				mFriendsContainer.onRefreshComplete();
				downLoadAndaddData("pulldown",mIsFirstDownLoad);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mFriendsGroupReceiver);
	}

	/**
	 * Actions received by mFriendsGroupReceiver.
	 */
	private static IntentFilter makeFriendsGroupIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.fendaza.watchassistant.DELETECOMENTS");
		intentFilter.addAction("com.fendaza.watchassistant.SEND_MOMENTS");
		return intentFilter;
	}
	
	private final BroadcastReceiver mFriendsGroupReceiver = new BroadcastReceiver() {
		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Removes the first moment whose id matches the extra (0 when it is missing); when
			// none matches, the list is left as it was but the adapter is still refreshed.
			if ("com.fendaza.watchassistant.DELETECOMENTS".equalsIgnoreCase(action)) {
				Log.d(TAG, "==== DELETECOMENTS ====");
				long delete_momentes_id = intent.getLongExtra("current_moments_id", 0);
				Log.d(TAG, " delete moments id:"+delete_momentes_id);
				Log.d(TAG, "mMomentsList size:"+mMomentsList.size());
				for (int i = 0; i < mMomentsList.size(); i++) {
					Moments moments = mMomentsList.get(i);
					if(moments.moments_id == delete_momentes_id){
						Log.d(TAG, "mMomentsList remove");
						mMomentsList.remove(i);
						break;
					}				
				}
				Log.d(TAG, "mMomentsList size:"+mMomentsList.size());
				mAdapter.setListItem(mMomentsList);
				mAdapter.notifyDataSetChanged();
			} 
			else if ("com.fendaza.watchassistant.MOMENT_LIKE".equals(action)) {
				Log.d(TAG, "==== MOMENT_LIKE ====");
				downLoadAndaddData("pullup", mIsFirstDownLoad);
			} else if ("com.fendaza.watchassistant.CheckCOMENTS".equalsIgnoreCase(action)) {
				Log.d(TAG, "==== CheckCOMENTS ====");
				mAdapter.setListItem(mMomentsList);
				mAdapter.notifyDataSetChanged();
			} else if ("com.fendaza.watchassistant.SEND_MOMENTS".equalsIgnoreCase(action)){
				Log.d(TAG, "==== SEND_MOMENTS ====");
				// Unlike the activity-result path, this route shows no progress dialog and leaves
				// writeFlag as it is.
				String text_moment = intent.getStringExtra("text_moment");
				sendMomens(text_moment);
			}
		}
	};
	
	/**
	 * Builds a compressed JPEG copy of each picture in Bimp.tempSelectBitmap and records its name
	 * and path at the same index in mPicNameList and mPicPathList; the submit callback later pairs
	 * index i of these lists with selected bitmap i.
	 */
	private void sendMomens(String text_moment){
		// Resets the stop flag and upload counter so replies from an earlier batch do not affect
		// this one.
		stopUploadPic = false;
		uploadpic_count = 0;
		/**获取图片文件*/
		int bitmapcount = Bimp.tempSelectBitmap.size();
		Log.d(TAG, "bitmapcount:"+bitmapcount);
		for (int i = 0; i < bitmapcount; i++) {
			String picpath = Bimp.tempSelectBitmap.get(i).getImagePath();
			String picname = Bimp.tempSelectBitmap.get(i).getImageName();
			Bimp.tempSelectBitmap.get(i).getImageIndex();
			Log.d(TAG, "picname:"+picname+"  picpath:"+picpath);
			long now = (new Date()).getTime();
			mTempCapturePictureCompress = String.format("%s%s%s.jpg",
					mTempdir.getAbsolutePath(), File.separator, User.getBindFFUserId(this)+"_"+now + "_compress");
			// The "file:" prefix turns the plain path into a URI that the ContentResolver can
			// open.
			compressImage("file:"+picpath,mTempCapturePictureCompress);
			picname = User.getBindFFUserId(this)+"_"+now  + "_compress"+".jpg";
			mPicNameList.add(picname);
			mPicPathList.add(mTempCapturePictureCompress);
			Log.d(TAG, "  mTempCapturePictureCompress:"+mTempCapturePictureCompress);
		}
		
		// The task gets the picture names, not the files; the files are uploaded later by
		// UploadComentsPicThread once the callback has the new moment's id.
		new SubmitWriteRecordTask(this, mShowType,mSubmitWriteRecordCallback, mPicNameList).execute(text_moment);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(REQUESTCODE_WRITE_RECORD == requestCode){
			switch (resultCode) {
			case REQUESTCODE_WRITE_CANCEL:
				Log.d(TAG, "FriendsGroupActivty onActivityResult REQUESTCODE_WRITE_CANCEL");
			break;
			case RESULTCODE_WRITE_UPLOAD:
				Log.d(TAG, "FriendsGroupActivty onActivityResult RESULTCODE_WRITE_UPLOAD");
				// Blocks onResume auto-refresh until mSubmitWriteRecordCallback sets the flag
				// again.
				writeFlag = false;
				showProgressDialog();
				if(data!=null){
					txt_comments = data.getStringExtra("txt_comment");
					sendMomens(txt_comments);
				}else{
					Toast.makeText(mContext, "发表失败", Toast.LENGTH_SHORT).show();
				}				
			break;
			default:
			break;
			}
			
		}else{
			// A result under any other request code (for example from a screen opened from the
			// list) allows auto-refresh again.
			writeFlag = true;
		}
	}
	
	/**
	 * Path of the most recent compressed copy; overwritten for each picture in sendMomens.
	 */
	private static String mTempCapturePictureCompress;
	/**
	 * Looks up the header and title views, fills the profile counts from User and wires the click
	 * targets; called from initData before the adapter is attached.
	 */
	private void initView() {
		Log.d(TAG,"initView");
		mFriendsContainer = (PullToRefreshListView) findViewById(R.id.friends_container);
		/**添加头部圈子通知栏（横幅广告）*/
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		// Inflated with the list as parent but not attached, and then given list-item layout
		// params so it can be added as a header.
		View header = getLayoutInflater().inflate(R.layout.friends_header_item_new, mFriendsContainer, false);
		friends_notice_ll = (LinearLayout) header.findViewById(R.id.friends_notice);
		header.setLayoutParams(layoutParams);
		ListView lv = mFriendsContainer.getRefreshableView();
		// initData calls setAdapter only after initView returns, so the header is added before the
		// adapter.
		lv.addHeaderView(header);
		progress_container = (LinearLayout) this.findViewById(R.id.progress_container);
		// The loading placeholder stays visible until the first download callback hides it.
		progress_container.setVisibility(View.VISIBLE);
		send_friends = (ImageView) findViewById(R.id.send_friends);
		friends_reback = (ImageView) findViewById(R.id.friends_reback);
		friends_title = (TextView) findViewById(R.id.friends_title);
		
		app_imformation = (FrameLayout) findViewById(R.id.app_imformation);
		app_imformation_count = (TextView) findViewById(R.id.app_imformation_count);
		friends_title.setText("圈子");
		
		friends_header_img = (ImageView) findViewById(R.id.friends_header_img);
		send_friends = (ImageView) findViewById(R.id.send_friends);
		friends_reback = (ImageView) findViewById(R.id.friends_reback);
		friends_reback.setVisibility(View.GONE);
		friends_nick_name = (TextView)findViewById(R.id.friends_nick_name);
		me_fans_count = (TextView) findViewById(R.id.me_fans_count);
		me_attention_count = (TextView) findViewById(R.id.me_attention_count);
		me_txt_money = (TextView) findViewById(R.id.me_txt_money);
		me_level_up = (TextView) findViewById(R.id.me_level_up);

		fans_ll = (LinearLayout) findViewById(R.id.fans_ll);
		attention_ll = (LinearLayout) findViewById(R.id.attention_ll);
		app_imformation.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The stored unread count is reset and the badge hidden before the message screen
				// opens.
				User.setUnReadCount(FriendsGroupNewActivity.this, 0);
				app_imformation_count.setVisibility(View.GONE);
				Intent intent = new Intent();
				intent.putExtra("imformationtype", "other");
				intent.putExtra("recallffuserid", User.getBindFFUserId(mContext));
				intent.setClass(mContext, ReCallActivity.class);
				startActivity(intent);
			}
		});
		
		if(User.getUnReadCount(this)>0){
			app_imformation_count.setVisibility(View.VISIBLE);
		}else{
			app_imformation_count.setVisibility(View.GONE);
		}
		//粉丝
		me_fans_count.setText(User.getBindFFUserFans(this)+"");
		//关注
		me_attention_count.setText(User.getBindFFUserAttention(this)+"");
		//余额
		me_txt_money.setText(User.getHealthPoint(this)+"");
		//等级
		me_level_up.setText(User.getUserLevel(this)+"");
		
		// RGB_565 stores 2 bytes per pixel instead of 4, which halves the memory for the avatar
		// bitmap; it has no alpha channel.
		headerimgoptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
											.bitmapConfig(Bitmap.Config.RGB_565)
											.build();
		
		float scale = getResources().getDisplayMetrics().density;
		Log.d("setting", " scale " + scale);
		// The default avatar stays unless a non-empty avatar URL is stored.
		friends_header_img.setImageResource(R.drawable.default_sex_male);
		
		ImageLoader imageLoader = ImageLoader.getInstance();
		if (imageLoader != null) {
			String headerurl = User.getHeadImgUrl(this);
			if (headerurl != null && !headerurl.isEmpty()) {
				imageLoader.displayImage(headerurl, friends_header_img,headerimgoptions);
			}
		}
		fans_ll.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(FriendsGroupNewActivity.this, FollowMeActivity.class);
				startActivity(intent);
				
			}
		});
		attention_ll.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(FriendsGroupNewActivity.this, FollowActivity.class);
				startActivity(intent);			
			}
		});

		friends_header_img.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.putExtra("userid",User.getBindFFUserId(FriendsGroupNewActivity.this));
				intent.putExtra("userheader",User.getHeadImgUrl(FriendsGroupNewActivity.this));
				intent.setClass(FriendsGroupNewActivity.this, OthersHomeActivity.class);
				startActivity(intent);
				
			}
		});
		
		String name = User.getBindNickname(this);
		if(name!=null){
			friends_nick_name.setText(name);
		}
		
		friends_reback.setVisibility(View.GONE);
		send_friends.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(FriendsGroupNewActivity.this,WriteRecordActivity.class);
				intent.putExtra("send_friends_showType", mShowType);
				// The reply comes back through onActivityResult under REQUESTCODE_WRITE_RECORD.
				startActivityForResult(intent, REQUESTCODE_WRITE_RECORD);
			}
		});
	}
	
	/** 用户名 */	
	private TextView friends_nick_name;
	/**
	 * Ids of the shown moments, rebuilt in onResume and passed to GetMomentsExtraThread.
	 */
	private ArrayList<Long> mMomentsIdList;
	private LinearLayout friends_group;
	private LinearLayout progress_container;
	private TextView me_fans_count;
	private TextView me_attention_count;
	private TextView me_txt_money;
	private TextView me_level_up;
	private ImageView friends_header_img;
	private LinearLayout fans_ll;
	private LinearLayout attention_ll;
	private List<TopShow> mTopShowList;
	private FrameLayout app_imformation;
	private TextView app_imformation_count;
	private DisplayImageOptions headerimgoptions;
	private ListItemAdapter mAdapter;
	/**
	 * Backing list of the adapter; pull-down results and locally posted moments go to the head,
	 * pull-up results to the tail.
	 */
	private ArrayList<Moments> mMomentsList;
	/**
	 * Parallel to mPicPathList and to Bimp.tempSelectBitmap by index; filled by sendMomens and
	 * cleared at the end of the submit callback.
	 */
	private ArrayList<String> mPicNameList;
	private ArrayList<String> mPicPathList;

	/**
	 * Creates the lists, then the adapter (sized by the screen width in pixels), then the views,
	 * attaches the adapter and starts the first pull-down download, in that order.
	 */
	private void initData() {
		Log.d(TAG,"initData");
		mMomentsList = new ArrayList<Moments>();
		mPicNameList = new ArrayList<String>();
		mPicPathList = new ArrayList<String>();
		mIsFirstDownLoad = true;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int widht = dm.widthPixels;	
		
		mAdapter = new ListItemAdapter(this,
				mMomentsList, mShowType,widht);
		initView();
		mFriendsContainer.setAdapter(mAdapter);
		downLoadAndaddData("pulldown", mIsFirstDownLoad);
	}

	@SuppressWarnings("deprecation")
	private void downLoadAndaddData(String pullMode, boolean isfirstdownload) {
		Log.d(TAG, " ==== downLoadAndaddData ==== ");
		Log.d(TAG, " initData DownloadComentsTask " );
		DownloadComentsClassCallback callback = new DownloadComentsClassCallback();
		// Stored sync time used only by pull-up.
		long lasttime = User.getOtherSyncLastTime(this);
		if(pullMode.equalsIgnoreCase("pulldown")){
			Log.d(TAG, "downLoadAndaddData:DownloadComentsTask localnodata:"+isfirstdownload);
			long synctime;
			int direction;
			int limit;
			// The first pull-down starts from the current time with limit 50 and clears the field
			// at once, so a second call made before the reply already takes the else branch.
			if(isfirstdownload){
				synctime = (new Date()).getTime();
				direction = 1;
				limit = 50;
				mIsFirstDownLoad = false;
			}else{
				// Later pull-downs start from the stored end time with direction 2 and a limit of
				// 1000.
				synctime = User.getOtherMomentsEndTime(this);
				direction = 2;
				limit = 1000;
			}
			Log.d(TAG, "synctime:"+synctime);
			new DownloadComentsTask(this,mShowType,pullMode,
					User.getBindFFUserId(this),synctime, direction,limit,callback).execute();
		}else if(pullMode.equalsIgnoreCase("pullup")){
			// Pull-up always uses the stored sync time, direction 1 and a limit of 50.
			new DownloadComentsTask(this,mShowType,pullMode,
					User.getBindFFUserId(this),lasttime,1,50,callback).execute();
		}
	}
	
	/**
	 * Opens ImagePagerActivity on the given URL list, starting at the given index.
	 */
	protected void imageBrower(int position, ArrayList<String> urls2) {
		Intent intent = new Intent(this, ImagePagerActivity.class);
		intent.putExtra("image_urls", urls2);
		intent.putExtra("image_index", position);
		startActivity(intent);
	}
	
	/**
	 * 更新圈子通知
	 */
	private void updateShowTop() {
		// 首先清除信息
		friends_notice_ll.removeAllViews();
		// One banner row is built for each TopShow record stored in the database.
		mTopShowList = DataSupport.findAll(TopShow.class);

		if (mTopShowList != null && mTopShowList.size() > 0) {
			int notice_count = mTopShowList.size();
			Log.d(TAG, "notice_count:" + notice_count);
			
			for (int i = 0; i < notice_count; i++) {
				final TopShow topshow = mTopShowList.get(i);
				LinearLayout ll = new LinearLayout(mContext);
				ActionBar.LayoutParams llParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
				ll.setPadding(35, 8, 8, 8);
				ll.setGravity(Gravity.CENTER_VERTICAL);
				ll.setOrientation(LinearLayout.HORIZONTAL);
				// Chooses the row background by position. Example with three notices: i=0 gets the
				// top shape, i=1 the middle one, i=2 the bottom one; a single notice uses the
				// middle shape.
				if(notice_count==1){
					ll.setBackgroundResource(R.drawable.friends_mid_ll_bg);
				}else if(i==0){
					ll.setBackgroundResource(R.drawable.friends_top_ll_bg);
				}else if(i == (notice_count-1)){
					ll.setBackgroundResource(R.drawable.friends_bottem_ll_bg);
				}else{
					ll.setBackgroundResource(R.drawable.friends_mid_ll_bg);
				}
				// Copied into a final local so the click listener can read it.
				final int showType = topshow.getShowType();
				FastFoxDevice currentdevice = null;
				// The bound MAC is looked up again on each row; if no stored device matches,
				// mDeviceType keeps its previous value.
				String mac = User.getBindMac(this);
				Log.d("power", "getBindMac:" + mac);
				List<FastFoxDevice> fastfoxDevicesList = DataSupport.findAll(FastFoxDevice.class);
				for (int j = 0; j < fastfoxDevicesList.size(); j++) {
					FastFoxDevice fastfoxDeviceItemt = fastfoxDevicesList.get(j);	
					if (mac.equalsIgnoreCase(fastfoxDeviceItemt.getMac())){
						currentdevice = fastfoxDeviceItemt;
						break;
					}
				}
				if(currentdevice!=null){
					mDeviceType = currentdevice.getDeviceType();
				}
				ll.setClickable(true);
				ll.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Type 1 opens the link in WebViewActivity, with deviceType added for
						// help-page links; type 2 opens FriendsDiscussActivity; types 3 and above
						// show a toast; any other value does nothing.
						if(showType == 1){
							Intent intent = new Intent();
							intent.setClass(FriendsGroupNewActivity.this, WebViewActivity.class);
							intent.putExtra("title", topshow.getTitle());
							if (topshow.getLink().contains("h5-help.jsp")) {
								intent.putExtra("url", topshow.getLink() + "?deviceType=" + mDeviceType);
							}else{
								intent.putExtra("url", topshow.getLink());
							}
							startActivity(intent);
						}else if(showType == 2){
							Intent intent = new Intent();
							intent.putExtra("showType", showType);
							intent.setClass(FriendsGroupNewActivity.this, FriendsDiscussActivity.class);
							startActivity(intent);
						}else if(showType >= 3){		
							Toast.makeText(mContext, "该功能正在开发中……", Toast.LENGTH_SHORT).show();
						}
					}
				});
				
				ll.setLayoutParams(llParams);
				ImageLoader imageLoader = ImageLoader.getInstance();
				String headerurl = topshow.getImageUrl();	
				ImageView showType_iv = new ImageView(mContext);
				ActionBar.LayoutParams showType_iv_params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
						ActionBar.LayoutParams.WRAP_CONTENT);
				showType_iv.setLayoutParams(showType_iv_params);
				showType_iv.setPadding(5, 5, 5, 5);
				DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
						.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
						.showImageForEmptyUri(R.drawable.show_type_default)
						.showImageOnFail(R.drawable.show_type_default)
						.showImageOnLoading(R.drawable.show_type_default).build();
				// With an empty or null URL, displayImage is not called, so the placeholder in
				// options is not applied and the icon stays empty.
				if (imageLoader != null && headerurl != null && !headerurl.isEmpty()) {
					imageLoader.displayImage(headerurl, showType_iv, options);
				}
				ll.addView(showType_iv);
				TextView title_tv = new TextView(mContext);				
				ActionBar.LayoutParams title_tv_params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
						ActionBar.LayoutParams.WRAP_CONTENT);
				title_tv.setLayoutParams(title_tv_params);
				title_tv.setText(topshow.getTitle());
				title_tv.setTextSize(16);
				title_tv.setTextColor(Color.BLACK);
				title_tv.setPadding(35, 5, 5, 5);
				Linkify.addLinks(title_tv, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
				// Linkify runs first for web and mail links, then Utils.extractMention2Link
				// processes the same title.
				Utils.extractMention2Link(title_tv);
				ll.addView(title_tv);
				/**动态布局*/
				View v = new View(mContext);
				// Zero width with weight 1 takes all leftover width, which pushes the arrow icon
				// to the right edge of the row.
				LinearLayout.LayoutParams v_params = new LinearLayout.LayoutParams(
						0, 1, 1);
				v.setLayoutParams(v_params);
				ll.addView(v);	
				ImageView showtype_right_iv = new ImageView(mContext);
				ActionBar.LayoutParams showtype_right_iv_params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
						ActionBar.LayoutParams.WRAP_CONTENT);
				showtype_right_iv.setLayoutParams(showtype_right_iv_params);
				showtype_right_iv.setPadding(5, 5, 5, 5);
				showtype_right_iv.setImageResource(R.drawable.btn_enter_30x30);
				ll.addView(showtype_right_iv);
				
				friends_notice_ll.addView(ll);
			}
		}
	}
	
	private void dismissProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			// Setting the field to null makes the next showProgressDialog build a new dialog.
			mProgressDialog= null;
		}
	}

	private void showProgressDialog() {
		// Built once and reused; back cancels it, but a touch outside does not.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(FriendsGroupNewActivity.this);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							BLLog.d("onCancel");
							arg0.dismiss();
						}
					});

				mProgressDialog.setMessage("正在发表...");

		}
		mProgressDialog.show();
	}

	/**
	 * Created in a field initializer on the main thread, so worker-thread messages are handled on
	 * the UI thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// 3500 and 3502 are handled the same way: the dialog is closed, refreshes are allowed
			// again and a failure toast is shown.
			case 3500:
				dismissProgressDialog();
				isUploaded = true;
				Toast.makeText(FriendsGroupNewActivity.this, "上传失败",
						Toast.LENGTH_SHORT).show();
				break;

			case 3502:
				dismissProgressDialog();
				isUploaded = true;
				Toast.makeText(FriendsGroupNewActivity.this, "上传失败",
						Toast.LENGTH_SHORT).show();
				break;

			case 3501:
				Log.d("WriteRecord", "UPLOADCOMENTS_SUCCESED");
				// Example: with three pictures selected, the third success makes the count equal
				// 3, which allows refreshes again and clears the shared selection.
				uploadpic_count++;
				if(uploadpic_count == Bimp.tempSelectBitmap.size()){
					isUploaded = true;
					uploadpic_count = 0;
					Bimp.tempSelectBitmap.clear();
					Bimp.index = 0;
					Bimp.max = 0;
				}
				break;
				
			case 3505:
				Toast.makeText(FriendsGroupNewActivity.this, "上传照片失败",
						Toast.LENGTH_SHORT).show();
				dismissProgressDialog();
				isUploaded = true;
				// Only upload threads that have not started yet are stopped, because the submit
				// callback checks this flag before starting each one.
				stopUploadPic = true;
				break;
				
			case 154:
				Log.d(TAG , "GET_TOP_SHOW_SUCCESS");
				// Rebuilds the banner from the database rows.
				updateShowTop();
				break;
				
			case 3503:
				Log.d(TAG, "GET_MOMENTSEXTRA");
	        	// The unread count is read from User storage again, so the badge follows the
	        	// stored value.
	        	if(User.getUnReadCount(FriendsGroupNewActivity.this)>0){
	        		app_imformation_count.setVisibility(View.VISIBLE);
	               }else{
	            	   app_imformation_count.setVisibility(View.GONE);
	               } 
				break;
			default:
				break;
			}
		}
	};
	
	private com.bluefay.android.Callback mSubmitWriteRecordCallback = new com.bluefay.android.Callback() {
		@Override
		public void run(int retcode, String retmsg, Object data) {
			Log.d("WriteRecord", "retcode:" + retcode + " retmsg:" + retmsg
					+ " data:" + data);
			if (retcode == 1) {
				Log.d("WriteRecord", "mSubmitWriteRecordCallback.SUCCESS");
				dismissProgressDialog();
				mMoments = (Moments) data;
				long momentsid = mMoments.moments_id;
				int bitmapcount = mPicNameList.size();
				Log.d("WriteRecord", "Bimp.tempSelectBitmap.size:"+bitmapcount);
				
				// With no pictures, the shared selection is reset straight away because no upload
				// replies will arrive.
				if(bitmapcount == 0){
					Log.d("WriteRecord", "mSubmitWriteRecordCallback WriteRecordActivity finish");
					uploadpic_count = 0;
					Bimp.tempSelectBitmap.clear();
					Bimp.index = 0;
					Bimp.max = 0;
				}else{
					for (int i = 0; i < bitmapcount; i++) {
						String picname = mPicNameList.get(i);
						// Built from the original selected image at the same index, which is why
						// mPicNameList and Bimp.tempSelectBitmap must stay aligned.
						String picpath ="file://"+Bimp.tempSelectBitmap.get(i).getImagePath();
						Log.d("WriteRecord", "picpath:" + picpath);
	
						// Entry i of the returned image list is replaced with the local file URI
						// so the new post can show its pictures before the upload ends; the list
						// needs at least bitmapcount entries.
						mMoments.imageurlList.remove(i);
						mMoments.imageurlList.add(i, picpath);
						
						// Picture indexes sent to the upload thread start at 1.
						int picindex = i + 1;
						if(stopUploadPic){
							Log.d("WriteRecord", "upload coments picture error! stoped!");
							uploadpic_count = 0;
							Bimp.tempSelectBitmap.clear();
							Bimp.index = 0;
							Bimp.max = 0;
							break;
						}
						{
							Log.d("WriteRecord", " ==== new UploadComentsPicThread ====");
							String picpath1 = mPicPathList.get(i);
							Log.d("WriteRecord", "momentsid:"+momentsid+" picname:"+ picname+"  picpath:"+picpath1+ " picindex:"+i);
							// Set before each thread starts, so a pull-down made during the upload
							// does not merge server data.
							isUploaded = false;
							new UploadComentsPicThread(FriendsGroupNewActivity.this,mHandler,mShowType,
									picpath1, picname, momentsid, picindex).start();
						}
					}
				}
				// The local moment goes to the head and is counted in mCacheCount so the next
				// download callback removes it before merging the server copy.
				mMomentsList.add(0, mMoments);
				mCacheCount++;
				Log.d("WriteRecord", " mCacheCount:"+mCacheCount);
				mAdapter.setListItem(mMomentsList);
				mAdapter.notifyDataSetChanged();
				
			} else {
				dismissProgressDialog();
				Toast.makeText(FriendsGroupNewActivity.this, "发表动态失败",
						Toast.LENGTH_SHORT).show();
			}
			// The name and path lists are cleared on both success and failure, and auto-refresh is
			// allowed again.
			mPicNameList.clear();
			mPicPathList.clear();
			writeFlag = true;
		}
	};
	
	private ImageView friends_reback;
	private ImageView send_friends;
	private TextView friends_title;

	
	public class DownloadComentsClassCallback implements
	DownloadComentsTask.DownloadComentsCallback {

	/**
	 * Runs for both pull directions and even when sucess is false.
	 */
	@Override
	public void run(boolean sucess, long currentTime,
			ArrayList<Moments> momentslist, String pullMode) {
		
		Log.d(TAG, "DownloadComentsClassCallback sucess:"+sucess);
		if (sucess) {
			Log.d(TAG, "syncTime:"+ currentTime + " momentslist size:" + momentslist.size());
		}

		Log.d(TAG, "mMomentsList addAll before, size:"+ mMomentsList.size()+"  mCacheCount:"+mCacheCount);
		// drop the locally added moments kept at the head of the list
		if (mMomentsList != null && mMomentsList.size() > 0) {
			// Example: list [L, A, B] with mCacheCount 1 and a pull-down result [L', N]: L is
			// removed, giving [A, B], and the merge gives [L', N, A, B].
			if (mCacheCount > 0) {
				for (int i = 0; i < mCacheCount; i++) {
					mMomentsList.remove(0);
				}
				mCacheCount = 0;
			}
		}
		if(pullMode.equals("pulldown")){		
			mMomentsList.addAll(0, momentslist);
		}else{
			mMomentsList.addAll(momentslist);
		}
	
	// Hides the first-load placeholder and closes the refresh indicator whichever direction
	// started the download.
	progress_container.setVisibility(View.GONE);
	mFriendsContainer.setVisibility(View.VISIBLE);
	Log.d(TAG, "mFriendsContainer onRefreshComplete");
	mFriendsContainer.onRefreshComplete();
	Log.d(TAG, "mMomentsList size:"+ mMomentsList.size());
	mAdapter.setListItem(mMomentsList);
	mAdapter.notifyDataSetChanged();
}
}
	
	/**
	 * Decodes twice: a bounds-only pass reads the size, then a sampled pass decodes a smaller
	 * bitmap that the other overload writes as a JPEG; if the source cannot be opened, no file is
	 * written.
	 */
	public void compressImage(String srcPath,String dstfile){
		Log.d("WriteRecord", "compressImage");
		InputStream in = null;
		try {
			in = getContentResolver().openInputStream(Uri.parse(srcPath));
		} catch (FileNotFoundException e) {
			 e.printStackTrace();
		} 
		if(in != null){
			BitmapFactory.Options newOpts = new BitmapFactory.Options();
			//开始读入图片，此时把options.inJustDecodeBounds 设回true了
			newOpts.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, newOpts);//此时返回bm为空
			try {
				in.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			int w = newOpts.outWidth;
			int h = newOpts.outHeight;
			BLLog.d("w:"+w+" h:"+h);
			float hh = 1920f;
			float ww = 1080f;
			int be = 1;
			// Example: 4000x3000 gives 4000/1080, which is 3 after truncation; 3000x4000 gives
			// 4000/1920, which is 2; a square image matches neither branch and keeps 1.
			if (w > h && w > ww) {
			be = (int) (newOpts.outWidth / ww);
			} else if (w < h && h > hh) {
			be = (int) (newOpts.outHeight / hh);
			}
			if (be <= 0)
			be = 1;
			newOpts.inSampleSize = be;//设置采样率
			newOpts.inJustDecodeBounds = false;//该模式是默认的，可不设
			BLLog.i("compressImage inSampleSize:"+be);
			// The stream is opened again because the first decode already read the earlier one.
			try {
				in = getContentResolver().openInputStream(Uri.parse(srcPath));
			} catch (FileNotFoundException e) {
				 e.printStackTrace();
			} 
			if(in != null){
				Bitmap bitmap = BitmapFactory.decodeStream(in, null, newOpts);
				try {
					in.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				if (bitmap != null) {
					compressImage(bitmap,dstfile);
				}
			}
		}
	}

	@SuppressWarnings({ "unused", "IOResourceOpenedButNotSafelyClosed" })
	public void compressImage(Bitmap image,String dstfile){
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);//质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
	        ByteArrayInputStream input = new ByteArrayInputStream(baos.toByteArray());
	    	try {
				BLFile.copy(input,new FileOutputStream(dstfile));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
	}
}

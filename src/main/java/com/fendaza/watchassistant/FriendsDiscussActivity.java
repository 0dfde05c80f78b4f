/*
 * Shows a pull-to-refresh list of posts for the type given by the showType extra, and lets the
 * user publish a new post with pictures. downLoadAndaddData picks the query for
 * DownloadComentsTask, and DownloadComentsClassCallback merges each result into mMomentsList, the
 * list the ListItemAdapter draws. Publishing starts WriteRecordActivity; its result compresses the
 * pictures held in Bimp.tempSelectBitmap into a temp directory and submits the text with
 * SubmitWriteRecordTask. mSubmitWriteRecordCallback then puts the new post at the head of the list
 * and starts one upload thread per picture, whose outcomes arrive in mHandler. A broadcast
 * receiver drops deleted posts from the list.
 */
package com.fendaza.watchassistant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bluefay.core.BLFile;
import com.bluefay.core.BLLog;
import com.fendaza.myview.ListItemAdapter;
import com.fendaza.myview.TranslucentBarsMethod;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.king.photo.util.Bimp;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

public class FriendsDiscussActivity extends Activity
{
	private PullToRefreshListView mFriendsContainer;
	/**
	 * Last pull direction, either "pulldown" or "pullup"; downLoadAndaddData and the download
	 * callback compare against these exact strings.
	 */
	private String pullMode = "pulldown";
	/**
	 * Time in ms of the last automatic refresh. onCreate sets it so that the onResume right after
	 * creation does not download a second time on top of initData's download.
	 */
	private long lastautorefreshtime = 0;
	private Context mContext = null;
	private ListItemAdapter mAdapter;
	/**
	 * Shared with mAdapter through setListItem; every change here is followed by
	 * notifyDataSetChanged.
	 */
	private ArrayList<Moments> mMomentsList; 
	/**
	 * File names of the compressed pictures for the post being submitted, index-aligned with
	 * mPicPathList and Bimp.tempSelectBitmap; both lists are cleared when the submit callback
	 * finishes.
	 */
	private ArrayList<String> mPicNameList;
	private ArrayList<String> mPicPathList;
    private ArrayList<Long> mMomentsIdList;
	/**
	 * Post type from the launching intent, passed on to the adapter, WriteRecordActivity and every
	 * download and upload task.
	 */
	private int mShowType = 0;
	/**
	 * False while a post is being submitted; onResume skips its auto-refresh until it is true
	 * again.
	 */
	private boolean writeFlag = true;
	/**
	 * True until the first pull-down download is issued, which then queries from the current time
	 * instead of the stored end time.
	 */
	private boolean mIsFirstDownLoad = true;
	private ImageView send_friends;
	private ImageView friends_reback;
	private LinearLayout friends_group;
	private LinearLayout progress_container;
	private FrameLayout app_imformation;
	private TextView friends_title;
	private static final int REQUESTCODE_WRITE_RECORD = 10001;
	public static final int REQUESTCODE_WRITE_CANCEL  = 10002;
	public static final int RESULTCODE_WRITE_UPLOAD   = 10003;
	private static final String TAG = "FriendsDiscussActivity";
	private ProgressDialog mProgressDialog = null;
	/**
	 * Number of locally inserted posts at the head of mMomentsList; the next download result
	 * removes that many before merging, so the server copies replace them.
	 */
	private int mCacheCount = 0;
	private ImageView friends_header_img;
	private TextView friends_nick_name;
	private TextView me_attention_count;
	private TextView me_fans_count;
	private LinearLayout attention_ll;
	private LinearLayout fans_ll;
	private TextView me_level_up;
	private TextView me_txt_money;
	private File mAmmdir;
	/**
	 * Static, so the path set by the last created instance is used by all of them.
	 */
	private static File mTempdir;
	private static String mTempCapturePictureCompress;
	private DisplayImageOptions headerimgoptions;
	
	/**
	 * False from the first picture upload thread until all uploads are confirmed or one fails;
	 * while false, pull-down refresh does not download.
	 */
	private boolean isUploaded = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friends_group);
		Log.d(TAG, "=== onCreate ===");
		friends_group = (LinearLayout)findViewById(R.id.friends_group);
		// Colors the system bar behind the friends_group layout with the title background color.
		TranslucentBarsMethod.initSystemBar(FriendsDiscussActivity.this, friends_group, R.color.titlebgcolor);
		mContext = this;
		this.writeFlag = true;
		this.mShowType = getIntent().getIntExtra("showType", 0);
		
	    // Pictures are compressed into fendaza/temp on external storage; both directories are
	    // created here if missing, before any upload can need them.
	    mAmmdir = new File(Environment.getExternalStorageDirectory(),"fendaza");
		if (!mAmmdir.exists())
		{
			mAmmdir.mkdir();
		}
			
		//tempdir
		mTempdir = new File(mAmmdir,"temp");
		if (!mTempdir.exists())
		{
			mTempdir.mkdir();
		}
	    
		Log.d(TAG, "showType:" + this.mShowType);
		// Must come before the refresh listener is set below, because initData calls initView,
		// which is where mFriendsContainer is looked up.
		initData();
		
		app_imformation=(FrameLayout) findViewById(R.id.app_imformation);
		app_imformation.setVisibility(View.GONE);
		lastautorefreshtime = new Date().getTime();
		
		// BOTH enables pull-down (newer posts) and pull-up (more posts), routed to the two
		// listener methods below.
		mFriendsContainer.setMode(PullToRefreshBase.Mode.BOTH);
		mFriendsContainer.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				// Do work to refresh the list here.
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				pullMode = "pulldown";
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				Log.d(TAG, "pulldowntorefresh");
				Log.d(TAG, "isUploaded:" + isUploaded);
				// While pictures are still uploading, no download is started, but
				// onRefreshComplete is posted after 1000 ms so the refresh indicator does not stay
				// open.
				if (isUploaded) {
					downLoadAndaddData(pullMode, mIsFirstDownLoad);
				}else{
					Log.d(TAG, "mFriendsContainer onRefreshComplete");
					mFriendsContainer.postDelayed(new Runnable(){
						@Override
						public void run() {
							mFriendsContainer.onRefreshComplete();
						}
					}, 1000);
				}
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView){
				// Do work to refresh the list here.
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				pullMode = "pullup";
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				downLoadAndaddData(pullMode, mIsFirstDownLoad);
			}
		});
		
		// Only senders holding this app's BROADCAST permission can deliver to the receiver; it is
		// unregistered in onDestroy.
		registerReceiver(mFriendsGroupReceiver, makeFriendsGroupIntentFilter(),
				Manifest.permission.BROADCAST, null);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d(TAG, "FriendsGroupActivity onResume");
		long now = new Date().getTime();
		Log.d(TAG, "FriendsGroupActivity now-lastautorefreshtime:" + (now-lastautorefreshtime));
		// Auto-refresh runs only when more than 20 s (20*1000 ms) have passed since the last one
		// and no post is being submitted. The now > lastautorefreshtime test skips the refresh if
		// the clock has moved backwards. writeFlag is cleared when a post is submitted and is set
		// again when the submit task reports back or by a result for another request code.
		if ((now > lastautorefreshtime) && (now-lastautorefreshtime > 20*1000) && writeFlag)
		{
			Log.d(TAG, "FriendsGroupActivity onResume setRefreshing");
			lastautorefreshtime = new Date().getTime();
			// Ends any refresh animation left from before the activity was paused, before starting
			// the new download.
			mFriendsContainer.onRefreshComplete();
			downLoadAndaddData("pulldown",mIsFirstDownLoad);
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(mFriendsGroupReceiver);
	}
	
	private static IntentFilter makeFriendsGroupIntentFilter()
	{
		final IntentFilter intentFilter = new IntentFilter();
		// Only the delete action is added to this filter.
		intentFilter.addAction("com.fendaza.watchassistant.DELETECOMENTS");
		return intentFilter;
	}
	
	private void initView(){
		Log.d(TAG, "initView");
		mFriendsContainer = (PullToRefreshListView)findViewById(R.id.friends_container);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		
		// The header is added to the inner ListView here, before initData calls setAdapter.
		View header = getLayoutInflater().inflate(R.layout.friends_discuss_header, mFriendsContainer, false);
		header.setLayoutParams(params);
		ListView lv = mFriendsContainer.getRefreshableView();
		lv.addHeaderView(header);
		
		progress_container = (LinearLayout)findViewById(R.id.progress_container);
		progress_container.setVisibility(View.VISIBLE);
		send_friends = (ImageView)findViewById(R.id.send_friends);
		friends_reback = (ImageView)findViewById(R.id.friends_reback);
		friends_title = (TextView)findViewById(R.id.friends_title);
		friends_title.setText("快问急答");

		// 回退
		friends_reback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		// 发布聊天
		send_friends.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				 Intent intent = new Intent(FriendsDiscussActivity.this, WriteRecordActivity.class);
		         intent.putExtra("send_friends_showType", mShowType);
		         // The answer arrives in onActivityResult under REQUESTCODE_WRITE_RECORD.
		         startActivityForResult(intent, REQUESTCODE_WRITE_RECORD);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only an upload result for this request starts a submit; a cancel result leaves writeFlag
		// as it was, and a result for any other request code sets it back to true.
		if (REQUESTCODE_WRITE_RECORD == requestCode)
		{
			switch (resultCode)
			{
			case REQUESTCODE_WRITE_CANCEL:
				Log.d(TAG, "FriendsGroupActivty onActivityResult REQUESTCODE_WRITE_CANCEL");
				break;
			case RESULTCODE_WRITE_UPLOAD:
				Log.d(TAG, "FriendsGroupActivty onActivityResult RESULTCODE_WRITE_UPLOAD");
				// Blocks onResume auto-refresh until mSubmitWriteRecordCallback runs, and resets
				// the upload counters left from an earlier post.
				writeFlag = false;
				stopUploadPic = false;
				uploadpic_count = 0;
				showProgressDialog();
				
				if (data != null) {
					String txt_comments = data.getStringExtra("txt_comment");
					int bitmapcount = Bimp.tempSelectBitmap.size();
					for (int i = 0; i < bitmapcount; i++) {
						String picpath = Bimp.tempSelectBitmap.get(i).getImagePath();
						String picname = Bimp.tempSelectBitmap.get(i).getImageName();
						Bimp.tempSelectBitmap.get(i).getImageIndex();
						Log.d("WriteRecord", "picname:" + picname + "  picpath:" + picpath);
						long time = new Date().getTime();
						// Each selected image is compressed to <userId>_<ms>_compress.jpg in the
						// temp dir, for example user 42 at 123456 gives
						// .../fendaza/temp/42_123456_compress.jpg. Name and path are added at the
						// same index, and that index also matches Bimp.tempSelectBitmap.
						mTempCapturePictureCompress = String.format("%s%s%s.jpg", mTempdir.getAbsolutePath(), File.separator, User.getBindFFUserId(this)+"_"+time+"_compress");
						// The "file:" prefix makes a URI that the content resolver in
						// compressImage can open.
						compressImage("file:" + picpath,mTempCapturePictureCompress);
						picname = User.getBindFFUserId(this)+"_"+time+"_compress" + ".jpg";
						mPicNameList.add(picname);
						mPicPathList.add(mTempCapturePictureCompress);
						Log.d("WriteRecord", "  mTempCapturePictureCompress:" + mTempCapturePictureCompress);
					}

						// Only the picture names go to the task; the compressed file paths stay in
						// mPicPathList for the upload threads started by the callback.
						SubmitWriteRecordTask task = new SubmitWriteRecordTask(FriendsDiscussActivity.this,
								mShowType, mSubmitWriteRecordCallback, mPicNameList);
						task.execute(txt_comments);
					
				}else{
					Toast.makeText(mContext, "发表失败", Toast.LENGTH_SHORT).show();
				}
				break;
			default :
				break;
			}
		}else{
			writeFlag = true;
		}
	}
	
	/**
	 * Runs with the result of SubmitWriteRecordTask; retcode 1 means success and data is then the
	 * created Moments.
	 */
	private com.bluefay.android.Callback mSubmitWriteRecordCallback = new com.bluefay.android.Callback()
	{
		@Override
		public void run(int retcode, String retmsg, Object data)
		{
			Log.d("WriteRecord", "retcode:" + retcode + " retmsg:" + retmsg + " data:" + data);
			if (retcode == 1)
			{
				Log.d("WriteRecord", "mSubmitWriteRecordCallback.SUCCESS");
				dismissProgressDialog();
				mMoments = (Moments)data;
				long momentsid = mMoments.moments_id;
				int bitmapcount = mPicNameList.size();
				Log.d("WriteRecord", "Bimp.tempSelectBitmap.size:" + bitmapcount);
				if (bitmapcount != 0) {
					for (int i = 0; i < bitmapcount; i++) {
						String picname = mPicNameList.get(i);
						// The post's image URLs are swapped for the local original files, so the
						// new item can be shown before its uploads finish; this assumes
						// imageurlList already holds at least as many entries as there are
						// pictures.
						String picpath = "file://"+Bimp.tempSelectBitmap.get(i).getImagePath();
						Log.d("WriteRecord", "picpath:" + picpath);
						mMoments.imageurlList.remove(i);
						mMoments.imageurlList.add(i, picpath);
						// Upload threads get a 1-based picture index, e.g. the third picture is
						// sent with index 3.
						int picindex = i + 1;
						// stopUploadPic is set by mHandler on message 3505; once seen here, no
						// further upload threads start and the picture selection is reset.
						if (stopUploadPic) {
							Log.d("WriteRecord", "upload coments picture error! stoped!");
							uploadpic_count = 0;
							Bimp.tempSelectBitmap.clear();
							Bimp.index = 0;
							Bimp.max = 0;
							break;
						}else{
							Log.d("WriteRecord", " ==== new UploadComentsPicThread ====");
							String picpath1 = mPicPathList.get(i);
							Log.d("WriteRecord", "momentsid:" + momentsid+" picname:" + picname + "  picpath:" + picpath1 +" picindex:" + i);
							
							isUploaded = false;
							new UploadComentsPicThread(FriendsDiscussActivity.this, mHandler, mShowType, picpath1, picname, momentsid,picindex).start();
						} 
					}
				}else{
					Log.d("WriteRecord", "mSubmitWriteRecordCallback WriteRecordActivity finish");
					uploadpic_count = 0;
					Bimp.tempSelectBitmap.clear();
					Bimp.index = 0;
					Bimp.max = 0;
				}
				// The new post goes to the head and is counted in mCacheCount, so the next
				// download result removes it before merging the server list.
				mMomentsList.add(0,mMoments);
				mCacheCount++;
				Log.d("WriteRecord", " mCacheCount:" + mCacheCount);
				mAdapter.setListItem(mMomentsList);
				mAdapter.notifyDataSetChanged();
				
			}
			else
			{
				dismissProgressDialog();
				Toast.makeText(FriendsDiscussActivity.this, "发表动态失败", Toast.LENGTH_SHORT).show();
			}
			// reset
			mPicNameList.clear();
			mPicPathList.clear();
			writeFlag = true;
		}
	};
	
	private Moments mMoments = null;
	private void initData(){
		Log.d(TAG, "initData");
		
		mMomentsList = new ArrayList<Moments>();
		mPicNameList = new ArrayList<String>();
		mPicPathList = new ArrayList<String>();
		mMomentsIdList = new ArrayList<Long>();
		mIsFirstDownLoad = true;
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int widht = dm.widthPixels;
		// The screen width in pixels is passed to the adapter.
		mAdapter = new ListItemAdapter(mContext, mMomentsList, mShowType, widht);
		initView();
		// The list starts empty; the download below fills it through DownloadComentsClassCallback.
		mFriendsContainer.setAdapter(mAdapter);
		downLoadAndaddData("pulldown", mIsFirstDownLoad);
	}
	
	private int extractTypeFromUri() {
        return 0;
    }
	
	private void downLoadAndaddData(String pullMode, boolean isfirstdownload)
	{
		Log.d(TAG, " ==== downLoadAndaddData ==== ");
		Log.d(TAG, " initData DownloadComentsTask ");
		DownloadComentsClassCallback callback = new DownloadComentsClassCallback();
		// Read for every call, but only the pull-up query below uses it.
		long lasttime = User.getOtherSyncLastTime(FriendsDiscussActivity.this);
		if (pullMode.equalsIgnoreCase("pulldown"))
		{
			long synctime = 0;
			int direction = 1;
			int limit = 50;
			Log.d(TAG, "downLoadAndaddData:DownloadComentsTask localnodata:" + isfirstdownload);
			// The first pull-down asks for up to 50 posts with direction 1 from the current time;
			// later pull-downs ask for up to 1000 posts with direction 2 from the stored end time.
			if (isfirstdownload)
			{
				synctime = new Date().getTime();
				direction = 1;
				limit = 50;
				mIsFirstDownLoad = false;
			}
			else
			{
				synctime = User.getOtherMomentsEndTime(FriendsDiscussActivity.this);
				direction = 2;
				limit = 1000;
			}
			Log.d(TAG, "synctime:" + synctime);
			new DownloadComentsTask(FriendsDiscussActivity.this,
					mShowType, pullMode, User.getBindFFUserId(this), synctime, direction, limit, callback).execute();
		}
		else if (pullMode.equalsIgnoreCase("pullup"))
		{
			// Pull-up always asks for up to 50 posts with direction 1, starting from the stored
			// sync time.
			new DownloadComentsTask(FriendsDiscussActivity.this,
					mShowType, pullMode, User.getBindFFUserId(this), lasttime, 1, 50, callback).execute();
		}
	}
	
	/**
	 * 多图浏览
	 * @param position
	 * @param urls2
	 */
	protected void imageBrower(int position, ArrayList<String> urls2) {
		Intent intent = new Intent(this, ImagePagerActivity.class);
		// The pager opens at image_index, e.g. position 2 starts on the third URL.
		intent.putExtra("image_urls", urls2);
		intent.putExtra("image_index", position);
		startActivity(intent);
	}
	
	public class DownloadComentsClassCallback implements DownloadComentsTask.DownloadComentsCallback{

		@Override
		public void run(boolean sucess, long syncTime,
                        ArrayList<Moments> momentslist,
                        String pullMode)
		{
			Log.d(TAG, "DownloadComentsClassCallback sucess:" + sucess);
			if (sucess){
				Log.d(TAG, "syncTime:" + syncTime + " momentslist size:" + momentslist.size());
			}
			
			Log.d(TAG, "mMomentsList addAll before, size:" + mMomentsList.size() +"  mCacheCount:" + mCacheCount);
			// Example: with 10 items and mCacheCount 2, the two local posts are removed, leaving
			// 8, before the downloaded items are added.
			if ((mMomentsList != null) && (mMomentsList.size() > 0) && (mCacheCount > 0))
			{
				// locally added moments sit at the head of the list
				for (int i = 0; i < mCacheCount && mMomentsList.size() > 0; i++)
				{
					mMomentsList.remove(0);
				}
				mCacheCount = 0;
			}
			
			// Pull-down results go before the existing items and pull-up results after them; the
			// list is never cleared, only extended.
			if (pullMode.equals("pulldown"))
			{
				mMomentsList.addAll(0, momentslist);
			}
			else
			{
				mMomentsList.addAll(momentslist);
			}
			// Hides the loading view shown by initView once the first result arrives, whether or
			// not the download succeeded.
			progress_container.setVisibility(View.GONE);
			mFriendsContainer.setVisibility(View.VISIBLE);
			Log.d(TAG, "mFriendsContainer onRefreshComplete");
			mFriendsContainer.onRefreshComplete();
			
			Log.d(TAG, "mMomentsList size:" + mMomentsList.size());
			mAdapter.setListItem(mMomentsList);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	private void dismissProgressDialog()
	{
		if (mProgressDialog != null)
		{
			mProgressDialog.dismiss();
			// Nulling the field makes the next showProgressDialog build a new dialog.
			mProgressDialog = null;
		}
	}

	private void showProgressDialog()
	{
		if (mProgressDialog == null)
		{
			mProgressDialog = new ProgressDialog(this);
			// The back key cancels the dialog but an outside touch does not; cancelling only
			// dismisses it and does not stop the submit or uploads.
			mProgressDialog.setCancelable(true);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface arg0)
				{
					BLLog.d("onCancel");
					arg0.dismiss();
				}
			});
			mProgressDialog.setMessage("正在发表...");
		}
		mProgressDialog.show();
	}
	
	private int uploadpic_count = 0;
	private boolean stopUploadPic = false;
	Handler mHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// 3500 and 3502 are upload failures: the dialog closes and pull-down refresh is
			// allowed again.
			case 3500:
				dismissProgressDialog();
				isUploaded = true;
				Toast.makeText(FriendsDiscussActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
				break;
			case 3501:
				Log.d("WriteRecord", "UPLOADCOMENTS_SUCCESED");
				// Counts confirmed picture uploads; when the count reaches the size of the
				// selection, e.g. 3 of 3, uploads are over and the shared Bimp state is reset.
				uploadpic_count ++;
				if (uploadpic_count == Bimp.tempSelectBitmap.size()) {
					isUploaded = true;
					uploadpic_count = 0;
					Bimp.tempSelectBitmap.clear();
					Bimp.index = 0;
					Bimp.max = 0;
				}
				break;
			case 3502: 
				dismissProgressDialog();
				isUploaded = true;
				Toast.makeText(FriendsDiscussActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
				break;
			case 3505:
				Toast.makeText(FriendsDiscussActivity.this, "上传照片失败", Toast.LENGTH_SHORT).show();
				dismissProgressDialog();
				isUploaded = true;
				// Marks the upload as stopped; the submit callback's loop checks this flag before
				// starting each further upload thread.
				stopUploadPic = true;
				break;
			default:
				break;
			}
		}
	};
	
	private final BroadcastReceiver mFriendsGroupReceiver = new BroadcastReceiver()
	{
		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.fendaza.watchassistant.DELETECOMENTS".equalsIgnoreCase(action))
			{
				Log.d(TAG,"==== DELETECOMENTS ====");
				// A missing id extra gives 0; only the first post with a matching id is removed.
				long delete_momentes_id = intent.getLongExtra("current_moments_id", 0);
				Log.d(TAG, " delete moments id:" + delete_momentes_id);
				Log.d(TAG, "mMomentsList size:" + mMomentsList.size());
				for (int i = 0; i < mMomentsList.size(); i++)
				{
					Moments moments = mMomentsList.get(i);
					if (moments.moments_id == delete_momentes_id)
					{
						Log.d(TAG, "mMomentsList remove");
						mMomentsList.remove(i);
						break;
					}
				}
				Log.d(TAG, "mMomentsList size:" + mMomentsList.size());
				mAdapter.setListItem(mMomentsList);
				mAdapter.notifyDataSetChanged();
			}
			else if("com.fendaza.watchassistant.MOMENT_LIKE".equals(action))
			{
				Log.d(TAG,"==== MOMENT_LIKE ====");
				downLoadAndaddData("pullup", mIsFirstDownLoad);
			}
			else if ("com.fendaza.watchassistant.CheckCOMENTS".equalsIgnoreCase(action))
			{
				Log.d(TAG,"==== CheckCOMENTS ====");
				mAdapter.setListItem(mMomentsList);
				mAdapter.notifyDataSetChanged();
			}
		}
	};
    
    public void compressImage(String srcPath, String dstfile) {
    	Log.d("WriteRecord", "compressImage");
        // 1: Resize the based on the width and length
        InputStream in = null;
        try {
			in = getContentResolver().openInputStream(Uri.parse(srcPath));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		if (in != null) {
			final BitmapFactory.Options newOpts = new BitmapFactory.Options();
			// Set inJustDecodeBounds to true, get width and length 
			newOpts.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null,newOpts);
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			final int w = newOpts.outWidth;
			final int h = newOpts.outHeight;
			BLLog.d("w:"+w+" h:"+h);
			final float hh = 1920f;
			final float ww = 1080f;
			int be = 1;
			// Example: a 4000x3000 landscape image gives be = (int)(4000/1080) = 3; a 3000x4000
			// portrait gives (int)(4000/1920) = 2; a square image or one within 1080x1920 keeps 1.
			if (w > h && w > ww) {
				be = (int) (newOpts.outWidth / ww);
			} else if (w < h && h > hh) {
				be = (int) (newOpts.outHeight / hh);
			}
			if (be <= 0) {
				be = 1;
			}
			// inSampleSize shrinks each side by about this factor when decoding; the decoder may
			// round it down to a power of two.
			newOpts.inSampleSize = be;
			
			newOpts.inJustDecodeBounds = false;
			BLLog.i("compressImage inSampleSize:" + be);
	        try {
				in = getContentResolver().openInputStream(Uri.parse(srcPath));
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
	        if(in!=null) {
		        Bitmap bitmap = BitmapFactory.decodeStream(in, null, newOpts);   	        
		        try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		        // A null bitmap, such as from an unreadable file, leaves no output file; the
		        // caller still adds the name and path to its lists.
		        if (bitmap != null) {
		        	compressImage(bitmap, dstfile);
		        }
	        }
		} 
    }

	/**
	 * Writes the bitmap as a JPEG to the given file.
	 * 
	 * @param image
	 * @param desFile
	 */
	public void compressImage(Bitmap image, String desFile) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// JPEG at quality 100; the size reduction comes from the sampled decode in the other
		// compressImage, not from this step.
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] bytes = baos.toByteArray();

		ByteArrayInputStream input = new ByteArrayInputStream(bytes);

		try {
			// The whole encoded image is held in memory before BLFile.copy writes it to the
			// destination file.
			BLFile.copy(input, new FileOutputStream(desFile));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
}

/*
 * Shows a pull-to-refresh feed of posts and their pictures, a header with the bound user's
 * counters, nickname and avatar, and a list of promoted entries, and lets the user publish a new
 * post. onCreate calls initData, which creates the lists and a temp picture folder, loads posts
 * from UserFacade, builds the adapter, calls initView and starts a server download whose callback
 * reloads those posts into the adapter. Background threads report back through mHandler by message
 * code. mMomentsList is replaced on each reload, so reloads here are followed by setListItem and
 * notifyDataSetChanged. Publishing runs onActivityResult, then SubmitWriteRecordTask, then one
 * upload thread per picture, while writeFlag holds back the onResume auto refresh.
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
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bluefay.android.Callback;
import com.bluefay.core.BLFile;
import com.bluefay.core.BLLog;
import com.fendaza.model.FastFoxDevice;
import com.fendaza.model.TopShow;
import com.fendaza.myview.ListItemAdapter;
import com.fendaza.myview.TranslucentBarsMethod;
import com.fendaza.watchassistant.task.GetTopShowThread;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.king.photo.util.Bimp;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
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
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.litepal.crud.DataSupport;

public class FriendsGroupActivity extends Activity {
	
	/**
	 * Tag used by most log calls in this class; some calls pass the literal class name or other
	 * tags instead.
	 */
	private final static String TAG = "FriendsGroupActivity";
	
	/**
	 * Request code passed to startActivityForResult when opening WriteRecordActivity;
	 * onActivityResult only handles results that carry it.
	 */
	private final static int REQUESTCODE_WRITE_RECORD = 10001;
    /**
     * Compared against the result code, not the request code; a matching result is only logged.
     */
    private final static int REQUESTCODE_WRITE_CANCEL = 10002;
    /**
     * Result code that starts compression and submission of a new post; it is public, so other
     * classes can reference it.
     */
    public final static  int RESULTCODE_WRITE_UPLOAD = 10003;
	
	private Context mContext = null;
	
	private PullToRefreshListView mFriendsContainer;
	private ListItemAdapter mAdapter;
	private LinearLayout progress_container;
	/**
	 * Either "pulldown" or "pullup"; set by the refresh listener before each download and passed
	 * to downLoadAndaddData.
	 */
	private String pullMode = "pulldown";
	/**
	 * Milliseconds since the epoch of the last automatic refresh; onResume compares it with the
	 * current time to enforce a 20 second gap.
	 */
	private long lastautorefreshtime = 0L;
	private LinearLayout friends_notice_ll;
	private LinearLayout friends_group;
	
	/**
	 * True until downLoadLocalData finds at least one post, and set back to true whenever it finds
	 * none; it chooses which query a pull-down download sends.
	 */
	private boolean localnodata = true;	
	private String mDeviceType = "";
	/**
	 * Passed to each UploadComentsPicThread and never changed in this class, so it stays 0.
	 */
	private int mShowType = 0;
	private List<TopShow> mTopShowList;
	
	/**
	 * Posts shown by the adapter; replaced, not edited in place, by each local reload, and new
	 * posts are inserted at index 0.
	 */
	private ArrayList<Moments> mMomentsList;
	private ArrayList<MomentsPicture> momentsPicList;
	/**
	 * Post ids sent to GetMomentsExtraThread; rebuilt from mMomentsList on each local reload that
	 * finds posts.
	 */
	private ArrayList<Long> mMomentsIdList;
	/**
	 * Filled by onActivityResult and cleared at the end of the submit callback; entry i of this
	 * list and of mPicPathList describe the same picture.
	 */
	private ArrayList<String> mPicNameList;
	/**
	 * Absolute paths of the compressed JPEG copies, kept in the same order as mPicNameList.
	 */
	private ArrayList<String> mPicPathList;
	
	
	private LinearLayout fans_ll;
	private LinearLayout attention_ll;
	
	private TextView me_fans_count;
	private TextView me_attention_count;
	private TextView me_txt_money;
	private TextView me_level_up;
	
	private ImageView friends_header_img;
	private ImageView send_friends;
	private ImageView  friends_reback;
	private TextView friends_nick_name;
	
	/**
	 * Folder named fendaza in external storage; created by initData if missing.
	 */
	private File mAmmdir;
	/**
	 * Static temp folder under mAmmdir; it receives the compressed copies of picked pictures and
	 * must be set by initData before onActivityResult builds paths from it.
	 */
	private static File  mTempdir;
	/**
	 * Holds the path of the most recently compressed picture; it is overwritten for each picture
	 * in the loop.
	 */
	private static String mTempCapturePictureCompress;
	
	
    /**
     * Decodes the file at localpath at full size and puts the bitmap into the image loader's
     * memory cache under key, so a later request for that key can be served from memory. Nothing
     * is cached when decoding returns null. The bitmap is not recycled here because the cache
     * keeps the reference.
     */
    public void saveMemoryCache(String localpath,String key){
		Log.d("FriendsGroupActivity", " ==== saveMemoryCache ====");
		Log.d("FriendsGroupActivity", "path:"+localpath +"  key:"+key);
		ImageLoader mImageLoader = ImageLoader.getInstance();
		if(mImageLoader != null){
			Log.d("FriendsGroupActivity", " === MemoryCache start===");
			MemoryCache memorycache = mImageLoader.getMemoryCache();
			
			Log.d("FriendsGroupActivity", " ==== decodeFile  start ====");
			Bitmap bitmap1 = BitmapFactory.decodeFile(localpath, null);
			Log.d("FriendsGroupActivity", " ==== decodeFile  end ====");
			
			
			if(bitmap1 != null){
				boolean res = memorycache.put(key, bitmap1);
				Log.d("FriendsGroupActivity", "res:"+res);
				// Walks every cached key only to log it; the cache is not changed.
				Collection<String> cc = memorycache.keys();
				Iterator<String> it=cc.iterator();
				while(it.hasNext())
				{
					String cached_path = it.next();
					Log.d("FriendsGroupActivity", "MemoryCache path:"+cached_path);
				}
				Log.d("FriendsGroupActivity", " === MemoryCache end===");
				
			}else{
				Log.d("FriendsGroupActivity", "decodeFile bitmap is null");
			}
		}
		
		Log.d("FriendsGroupActivity", " ==== saveMemoryCache  end ====");
	}
	
	
	/**
	 * Decodes the file at localpath and writes the bitmap into the image loader's disk cache under
	 * key. An IOException from the save is logged and otherwise ignored. The bitmap is recycled
	 * afterwards, because the disk cache holds the encoded bytes and not this object.
	 */
	public void saveDiskCache(String localpath,String key){
		Log.d("FriendsGroupActivity", " ==== saveDiskCache ====");
		Log.d("FriendsGroupActivity", "path:"+localpath +"  key:"+key);
		ImageLoader mImageLoader = ImageLoader.getInstance();
		if(mImageLoader != null){
			Log.d("FriendsGroupActivity", " === DiskCache start===");
			DiskCache diskcache = mImageLoader.getDiskCache();
			Log.d("FriendsGroupActivity", " ==== decodeFile  start ====");
			Bitmap bitmap1 = BitmapFactory.decodeFile(localpath, null);
			Log.d("FriendsGroupActivity", " ==== decodeFile  end ====");
			
			try {
				Log.d("FriendsGroupActivity", " === DiskCache save===");
				diskcache.save(key, bitmap1);
			} catch (IOException e) {
				Log.d("FriendsGroupActivity", "DiskCache save error,msg:"+e.getMessage());
			}
			
			Log.d("FriendsGroupActivity", " === DiskCache end===");
			
			// Guards against recycling a null bitmap, which would throw, or one that is already
			// recycled.
			if (bitmap1 != null && !bitmap1.isRecycled()) {
				bitmap1.recycle();
			}
			
		}else{
			Log.d("FriendsGroupActivity", "decodeFile bitmap is null");
		}
		
		Log.d("FriendsGroupActivity", " ==== saveDiskCache  end ====");
	}

	/**
	 * Sets the layout and status bar color, then runs initData, which must come first because
	 * initView, called from it, assigns mFriendsContainer, used just below. It stamps the
	 * auto-refresh clock, so an onResume within the next 20 seconds does not download again. It
	 * then starts the first top-show fetch, wires both pull directions and registers the broadcast
	 * receiver, which onDestroy unregisters.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friends_group);
		
		Log.d("FriendsGroupActivity", "=== onCreate ===");
		
		/*状态栏颜色和APP同步*/
		friends_group = (LinearLayout) findViewById(R.id.friends_group);
		TranslucentBarsMethod.initSystemBar(FriendsGroupActivity.this,friends_group, R.color.titlebgcolor);
		
		mContext = this;
		
		initData();
		// Taken after initData has already started a download, so the onResume that follows
		// creation skips its auto refresh.
		lastautorefreshtime = new Date().getTime();
		
		new GetTopShowThread(mContext,mHandler).start();

		// BOTH enables pull-down and pull-up on the same list; each direction calls the matching
		// listener method below.
		mFriendsContainer.setMode(PullToRefreshBase.Mode.BOTH);
		mFriendsContainer.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Time label shown as the last update time in the refresh header, abbreviated with
				// date and time, for example the current day and minute.
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);
				// Pull-down also restarts the top-show fetch, whose handler message 154 rebuilds
				// the promoted entries; pull-up does not refresh them.
				pullMode = "pulldown";
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				Log.d(TAG,"pulldowntorefresh");
				
				// 刷新顶部展示
			    new GetTopShowThread(mContext,mHandler).start();
				downLoadAndaddData(pullMode,localnodata);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);
				pullMode = "pullup";
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				downLoadAndaddData(pullMode,localnodata);
			}
		});

		// Broadcasters must hold the permission named by Manifest.permission.BROADCAST for their
		// intents to be delivered here.
		registerReceiver(mFriendsGroupReceiver, makeFriendsGroupIntentFilter(),
				Manifest.permission.BROADCAST, null);
	}
	
	

	/**
	 * Refreshes the counters, nickname and avatar from User each time the screen returns. It
	 * starts a pull-down download only when more than 20 seconds have passed since the last one
	 * and no post is being submitted. For example, with the last refresh at 100000 ms and now
	 * 125000 ms, the gap of 25000 ms exceeds 20000, so a refresh runs if writeFlag is true. The
	 * check now > lastautorefreshtime skips the refresh if the clock has moved backwards.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG,"FriendsGroupActivity onResume");
		
	    me_fans_count.setText(String.valueOf(User.getBindFFUserFans(this)));
	    me_attention_count.setText(String.valueOf(User.getBindFFUserAttention(this)));
	    me_txt_money.setText(String.valueOf(User.getHealthPoint(this)));
	    me_level_up.setText(String.valueOf(User.getUserLevel(this)));
	    
	    String name = User.getBindNickname(this);
		if(name != null){
			friends_nick_name.setText(name);	
		}
		/* init imageloader*/
		headerimgoptions = new DisplayImageOptions.Builder()  
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .bitmapConfig(Bitmap.Config.RGB_565)  
        .build();
		
		 float scale = getResources().getDisplayMetrics().density;
		 Log.d(TAG," scale "+scale);

		 
		 // The default drawable stays visible when the user has no avatar URL, and while the
		 // loader fetches one.
		 friends_header_img.setImageResource(R.drawable.default_sex_male);
		 ImageLoader mImageLoader = ImageLoader.getInstance();
			if(mImageLoader != null){
				String headerurl = User.getHeadImgUrl(this);
				if(headerurl != null && !headerurl.isEmpty()){
					mImageLoader.displayImage(headerurl, friends_header_img,headerimgoptions);	
				}
				
			}
			
			long now = new Date().getTime();
			Log.d(TAG,"FriendsGroupActivity now-lastautorefreshtime:"+(now-lastautorefreshtime));
			if ((now > lastautorefreshtime) && (now - lastautorefreshtime > 20*1000)) {
				if(writeFlag){
					Log.d(TAG,"FriendsGroupActivity onResume setRefreshing");
					lastautorefreshtime = new Date().getTime();
					// Ends any refresh state on the list before the new download starts; the
					// download callback calls onRefreshComplete again when it finishes.
					mFriendsContainer.onRefreshComplete();
					downLoadAndaddData("pulldown",localnodata);	
				}
			} 		


		
	}
	
	
	/**
	 * Unregisters the receiver registered in onCreate; skipping this would keep a reference to the
	 * destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mFriendsGroupReceiver);
	}

	/**
	 * Only the delete action is added to this filter.
	 */
	private static IntentFilter makeFriendsGroupIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.fendaza.watchassistant.DELETECOMENTS");

        return intentFilter;
    }

	/**
	 * Rebinds the list when a broadcast arrives. The delete action reloads posts through
	 * downLoadLocalData with no server download.
	 */
	private final BroadcastReceiver mFriendsGroupReceiver = new BroadcastReceiver() {
		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			
		    if ("com.fendaza.watchassistant.DELETECOMENTS".equalsIgnoreCase(action)) {

				downLoadLocalData();
				// downLoadLocalData assigns a new list to mMomentsList, so the adapter must be
				// handed the new reference or it keeps showing the old list.
				mAdapter.setListItem(mMomentsList);
			    mAdapter.notifyDataSetChanged();


			}else if ("com.fendaza.watchassistant.MOMENT_LIKE".equals(action)) {

				// Starts a pull-up download, which uses the stored sync time as its starting
				// point.
				downLoadAndaddData("pullup",localnodata);	

			}else if ("com.fendaza.watchassistant.CheckCOMENTS".equalsIgnoreCase(action)) {
				
				// Rebinds the current list without reloading it.
				mAdapter.setListItem(mMomentsList);
			    mAdapter.notifyDataSetChanged();
				
				
			}
			

		}
		
	};
	
	
	/**
	 * Finds the views, adds the header view to the list, fills the profile counters and avatar,
	 * and sets click handlers for followers, followed users, the avatar and the publish button. It
	 * must run before anything touches mFriendsContainer or friends_notice_ll.
	 */
	private void initView(){
		Log.d(TAG, "initView");

		mFriendsContainer = (PullToRefreshListView) this
				.findViewById(R.id.friends_container);
		
		
		
	    // Header views of a ListView need AbsListView layout params; full width with content
	    // height.
	    AbsListView.LayoutParams rlp = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,AbsListView.LayoutParams.WRAP_CONTENT);
		LayoutInflater layoutinflater = getLayoutInflater();
		// Inflated with the list as parent only so its layout attributes resolve; false keeps it
		// unattached, since addHeaderView attaches it below.
		View view = layoutinflater.inflate(R.layout.friends_header_item_new,mFriendsContainer, false);
		// Container inside the list header that updateShowTop fills with one row per promoted
		// entry.
		friends_notice_ll = (LinearLayout)view.findViewById(R.id.friends_notice);		
		view.setLayoutParams(rlp);
		ListView lv = mFriendsContainer.getRefreshableView(); 
		lv.addHeaderView(view);
        progress_container = (LinearLayout) findViewById(R.id.progress_container);
        

        friends_header_img = (ImageView) findViewById(R.id.friends_header_img);
        send_friends = (ImageView) findViewById(R.id.send_friends);
        friends_reback = (ImageView) findViewById(R.id.friends_reback);
        // The back button is hidden on this screen.
        friends_reback.setVisibility(View.GONE);

        
        friends_nick_name = (TextView) findViewById(R.id.friends_nick_name);
        me_fans_count = (TextView) findViewById(R.id.me_fans_count);
        me_attention_count = (TextView) findViewById(R.id.me_attention_count);
        me_txt_money = (TextView) findViewById(R.id.me_txt_money);
        me_level_up = (TextView) findViewById(R.id.me_level_up);
        fans_ll = (LinearLayout)findViewById(R.id.fans_ll);
        attention_ll = (LinearLayout)findViewById(R.id.attention_ll);
        
        me_fans_count.setText(String.valueOf(User.getBindFFUserFans(this)));
        me_attention_count.setText(String.valueOf(User.getBindFFUserAttention(this)));
        me_txt_money.setText(String.valueOf(User.getHealthPoint(this)));
        me_level_up.setText(String.valueOf(User.getUserLevel(this)));
        
        
        /* init imageloader*/
		headerimgoptions = new DisplayImageOptions.Builder()  
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .bitmapConfig(Bitmap.Config.RGB_565)  
        .build();
		
		 float scale = getResources().getDisplayMetrics().density;
		 Log.d("setting"," scale "+scale);

		friends_header_img.setImageResource(R.drawable.default_sex_male);
		ImageLoader mImageLoader = ImageLoader.getInstance();
		if(mImageLoader != null){
			String headerurl = User.getHeadImgUrl(this);
			if(headerurl != null && !headerurl.isEmpty()){
				mImageLoader.displayImage(headerurl, friends_header_img,headerimgoptions);	
			}
			
		}
        
        // Tapping the followers block opens FollowMeActivity; the followed-users block below opens
        // FollowActivity.
        fans_ll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(FriendsGroupActivity.this,FollowMeActivity.class);
				startActivity(intent);
				
			}
		});
        
        attention_ll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				Intent intent = new Intent();
				intent.setClass(FriendsGroupActivity.this,FollowActivity.class);
				startActivity(intent);
				
			}
		});
        
        // Opens the user's own home page in OthersHomeActivity, passing the bound user's id and
        // avatar URL as extras.
        friends_header_img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.putExtra("userid", User.getBindFFUserId(FriendsGroupActivity.this));	
				intent.putExtra("userheader", User.getHeadImgUrl(FriendsGroupActivity.this));
				intent.setClass(FriendsGroupActivity.this,OthersHomeActivity.class);
				startActivity(intent);
				
			}
		});
        
        
      
        
        /*昵称*/
        String name = User.getBindNickname(this);
		if(name != null){
			friends_nick_name.setText(name);	
		}	
		
		// Opens the post editor for a result; onActivityResult receives it under
		// REQUESTCODE_WRITE_RECORD.
		send_friends.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {


				Intent intent = new Intent(FriendsGroupActivity.this, WriteRecordActivity.class);
				startActivityForResult(intent, REQUESTCODE_WRITE_RECORD);
								
			}
		});	
		
		
		
		
	}
	
	

	
	/**
	 * Created lazily by showProgressDialog and set back to null by dismissProgressDialog, so each
	 * dismissal leads to a new dialog next time.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * True while no post is being submitted; onResume starts its auto refresh only when this is
	 * true.
	 */
	private boolean writeFlag = true;
	
	    /**
	     * Handles the editor's result. On an upload result, each picked picture is compressed into
	     * mTempdir and its name and path are stored at the same index of mPicNameList and
	     * mPicPathList. The post text and the name list then go to SubmitWriteRecordTask, whose
	     * result arrives in mSubmitWriteRecordCallback.
	     */
	    @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    	if (REQUESTCODE_WRITE_RECORD == requestCode) {
	            switch (resultCode) {
	            case REQUESTCODE_WRITE_CANCEL:
	                Log.d(TAG, "FriendsGroupActivty onActivityResult REQUESTCODE_WRITE_CANCEL");
	                break;

	            case RESULTCODE_WRITE_UPLOAD:
	                Log.d(TAG, "FriendsGroupActivty onActivityResult RESULTCODE_WRITE_UPLOAD");
	                // Blocks the onResume auto refresh. It is set back to true when the submit
	                // task reports back, in initData, or when a result arrives for a different
	                // request code.
	                writeFlag = false;
	                // Reset before the new batch, so a stop or count left over from an earlier
	                // post does not carry into this one.
	                stopUploadPic = false;
	                uploadpic_count = 0;
	                showProgressDialog();
	                // Without data the picked pictures are not read, a failure toast is shown and
	                // writeFlag stays false until another result arrives.
	                if(data != null){
	                	String txt_comments = data.getStringExtra("txt_comment");
	                	 // Reads the shared picture selection; it is cleared only after the
	                	 // uploads finish, stop or are not needed, because the callback and the
	                	 // handler still read it.
	                	 int bitmapcount = Bimp.tempSelectBitmap.size();
	                	 for(int i=0;i<bitmapcount;i++){
	                		 String picpath = Bimp.tempSelectBitmap.get(i).getImagePath();
	                		 String picname = Bimp.tempSelectBitmap.get(i).getImageName();
	                		 Bimp.tempSelectBitmap.get(i).getImageIndex();
	                		 Log.d(TAG, "picname:" + picname+"  picpath:"+picpath);
	                		 long now = new Date().getTime();
	            			 // Each copy is named user id, underscore, current time in
	            			 // milliseconds, then "_compress.jpg", inside mTempdir. For example,
	            			 // user 42 at time 1000 gives 42_1000_compress.jpg.
	            			 mTempCapturePictureCompress = String.format("%s%s%s.jpg", mTempdir.getAbsolutePath() , File.separator,User.getBindFFUserId(this)+"_"+now+"_compress");
	            			 // The "file:" prefix turns the plain path into a URI that the content
	            			 // resolver in compressImage can open.
	            			 compressImage("file:"+picpath,mTempCapturePictureCompress);
	            			 // The name sent to the server matches the file name of the compressed
	            			 // copy, not the original picture's name.
	            			 picname = User.getBindFFUserId(this)+"_"+now+"_compress"+".jpg";
	            			 mPicNameList.add(picname);
	                		 mPicPathList.add(mTempCapturePictureCompress);
	            			 Log.d(TAG,"  mTempCapturePictureCompress:"+mTempCapturePictureCompress);


	                	 }
	                	
	                	 SubmitWriteRecordTask task = new SubmitWriteRecordTask(this,0,mSubmitWriteRecordCallback, mPicNameList);
				         task.execute(txt_comments);
				         
	                 }else{
	                	Toast.makeText(mContext, "发表失败", Toast.LENGTH_SHORT).show();
	                 }
	                break;
	            default:
	                break;
	            }
	        }else{
	        	// A result for any other request code re-enables the onResume auto refresh.
	        	writeFlag = true;
	        }

	    	}

	    /**
	     * Runs when SubmitWriteRecordTask finishes. On retcode 1 it takes the returned post and,
	     * for each picture i, caches the compressed file in memory under the post's server URL i
	     * plus a 250 by 250 image suffix. It points entry i at the local file and starts an upload
	     * thread. The new post then goes to the top of the list. On every outcome the name and
	     * path lists are cleared and writeFlag is set back to true.
	     */
	    private Callback mSubmitWriteRecordCallback = new Callback() {
	        @Override
	        public void run(int retcode, String retmsg, Object data) {
	        	Log.d(TAG, "retcode:"+retcode+" retmsg:"+retmsg+" data:"+data);
	            // Only retcode 1 counts as success; any other value dismisses the dialog and shows
	            // a failure toast.
	            if (retcode == 1) {
	            	Log.d(TAG, "mSubmitWriteRecordCallback.SUCCESS");
	            	dismissProgressDialog();
	                mMoments = (Moments) data;
	                long momentsid = mMoments.moments_id;
	                int bitmapcount = mPicNameList.size();
	                Log.d(TAG, "Bimp.tempSelectBitmap.size:" + bitmapcount+"  mMoments.imageurlList size:"+mMoments.imageurlList.size());
	             
	                // The loop expects the returned post's imageurlList to hold at least as many
	                // entries as were picked, since it reads and replaces entry i for each
	                // picture.
	                if(bitmapcount != 0){
	            	 for(int i=0;i<bitmapcount;i++){
		    	        	String picname = mPicNameList.get(i);
		    	        	String localpath = "file://"+Bimp.tempSelectBitmap.get(i).getImagePath();
		    	        	String picpath = mPicPathList.get(i);
		    	        	Log.d(TAG, "picpath:" + picpath);
		    	        	// The key matches the URL the list will request for the thumbnail, so
		    	        	// the picture can be served from memory instead of the network.
		    	        	saveMemoryCache(picpath,mMoments.imageurlList.get(i)+"?imageView2/0/w/250/h/250");
		    	        	
		    	            // Replacing entry i with the local file lets the adapter show the
		    	            // picture from disk before its upload finishes.
		    	            mMoments.imageurlList.remove(i);
		    	        	mMoments.imageurlList.add(i, "file://"+picpath);
	                   
		    	            // Upload threads receive a 1-based index, so the first picture is sent
		    	            // as 1.
		    	            int picindex = i+1;
		    	            // stopUploadPic is read at each iteration; once it is set, the
		    	            // selection is cleared and the loop ends, so no further threads start.
		    	            if(!stopUploadPic){
				    	            Log.d(TAG," ==== new UploadComentsPicThread ====");
				    		        Log.d(TAG,"momentsid:"+momentsid+" picname:"+picname+"  picpath:"+picpath+" picindex:"+i);
				    		        isUploaded = false;
				    			    UploadComentsPicThread uploadpicthread = new UploadComentsPicThread(FriendsGroupActivity.this,
				    			    			mHandler, mShowType,picpath, picname,momentsid,picindex);
				    			    uploadpicthread.start();
		    	            }else{
		    	            	Log.d(TAG, "upload coments picture error! stoped!");
		    	            	Bimp.tempSelectBitmap.clear();  //清空数组
		    	            	Bimp.index = 0;
		    	            	Bimp.max = 0;
		    			    	break;
		    	            }    			    	
	            		
	            	 }
	                }else{
	                	Log.d(TAG, "mSubmitWriteRecordCallback WriteRecordActivity finish");
    	            	Bimp.tempSelectBitmap.clear();  //清空数组
    	            	Bimp.index = 0;
    	            	Bimp.max = 0;
	                }
	            	// Index 0 puts the new post at the top, ahead of the posts loaded earlier.
	            	mMomentsList.add(0, mMoments);
	            	// Counts posts added to the top in this session; it is only logged.
	            	mCacheCount = mCacheCount +1;
			    	Log.d(TAG, " mCacheCount:"+mCacheCount);
		    	    mAdapter.setListItem(mMomentsList);
	                mAdapter.notifyDataSetChanged();

	                
	                
	            }else{
	            	dismissProgressDialog();
	            	Toast.makeText(FriendsGroupActivity.this, "发表动态失败", Toast.LENGTH_SHORT).show();
	            }
	            // Cleared on both success and failure so the next post starts with empty lists.
	            mPicNameList.clear();
	            mPicPathList.clear();
	            writeFlag = true;
	        }
	    };
		
		
	
	
	

	/**
	 * Post returned by the last successful submission.
	 */
	private Moments mMoments;

	private DisplayImageOptions headerimgoptions;
	/**
	 * Incremented for each post inserted by the submit callback; it is not reset.
	 */
	private int mCacheCount = 0;
	/**
	 * Number of successful picture uploads reported for the current post; it is reset to 0 when a
	 * new post starts and when all pictures are done.
	 */
	private int uploadpic_count = 0;
	/**
	 * False while an upload thread has been started and the batch is not yet finished or failed.
	 */
	private boolean isUploaded = true;
	
	/**
	 * Set by a failed picture upload and read by the submit callback's loop; it is cleared again
	 * when the next post starts.
	 */
	private boolean stopUploadPic = false;
	

	/**
	 * Receives results from the background threads on the main thread, so it can change views
	 * directly. Each branch is chosen by msg.what.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Rebuilds the promoted entries from the stored rows.
			case 154:
				Log.d(TAG, "GET_TOP_SHOW_SUCCESS");
				updateShowTop();
				break;
			
	        // Counts one finished picture; when the count reaches the selection size the batch
	        // ends. For example, with 3 pictures the third message sets isUploaded, resets the
	        // count to 0 and clears the selection.
	        case 3501:
	        	Log.d("WriteRecord", "UPLOADCOMENTS_SUCCESED");
	        	uploadpic_count = uploadpic_count+1;
	        	if(uploadpic_count == Bimp.tempSelectBitmap.size()){
	        		isUploaded = true;
	        		uploadpic_count = 0;
	        		Bimp.tempSelectBitmap.clear();  //清空数组
	    	    	Bimp.index = 0;
	    	    	Bimp.max = 0;
	        	}
	    		break;

			// Dismisses the progress dialog and shows an upload failure toast.
			case 3500:
				dismissProgressDialog();
				Toast.makeText(mContext, "上传失败", Toast.LENGTH_SHORT).show();
				break;
				
			// Refreshes the profile counters and rebuilds mMomentsList with its pictures from
			// UserFacade. Unlike downLoadLocalData, this rebuild starts no GetMomentsExtraThread.
			case 3503:
	    		Log.d(TAG, "GET_MOMENTSEXTRA");
                me_fans_count.setText(String.valueOf(User.getBindFFUserFans(FriendsGroupActivity.this)));
        	    me_attention_count.setText(String.valueOf(User.getBindFFUserAttention(FriendsGroupActivity.this)));
        	    me_txt_money.setText(String.valueOf(User.getHealthPoint(FriendsGroupActivity.this)));
        	    Log.d(TAG,"level:"+User.getUserLevel(FriendsGroupActivity.this));
        	    me_level_up.setText(String.valueOf(User.getUserLevel(FriendsGroupActivity.this)));

        	    
        	    // Replaces the list reference, which is why setListItem follows after the pictures
        	    // are attached.
        	    mMomentsList = UserFacade.getMomentsList(FriendsGroupActivity.this);
        	    momentsPicList = UserFacade.getMomentsPicList(FriendsGroupActivity.this);

	        	  // Same join as in downLoadLocalData: each post's URL list is emptied and
	        	  // refilled with every picture row whose moments_id matches, in picture-list
	        	  // order.
	        	  for(int i=0;i<mMomentsList.size();i++){
		        	  Moments momentsItem = new Moments();
		        	  momentsItem = mMomentsList.get(i);
		        	  mMomentsList.get(i).imageurlList.clear();
		        	  for(int j=0;j<momentsPicList.size();j++){
		        		  MomentsPicture momentsPicItem = new MomentsPicture();
		        		  momentsPicItem = momentsPicList.get(j);
		        		  if(momentsItem.moments_id ==  momentsPicItem.moments_id){
		        			  mMomentsList.get(i).imageurlList.add(momentsPicItem.momentspic_url);
		        		  }
		        	  }
	        	  }
	        	  mAdapter.setListItem(mMomentsList);
	        	  mAdapter.notifyDataSetChanged();
                break;

            // Handled the same way as 3500.
            case 3502:
            	dismissProgressDialog();
            	Toast.makeText(mContext, "上传失败", Toast.LENGTH_SHORT).show();
            	break;
            // A failed picture closes the dialog and stops any remaining uploads from starting.
            case 3505:
	    		Toast.makeText(mContext, "上传照片失败", Toast.LENGTH_SHORT).show();
	    		dismissProgressDialog();
	    		// A failed picture marks the batch as finished; stopUploadPic is cleared again when
	    		// the next post starts.
	    		isUploaded = true;
	    		stopUploadPic = true;
	    		break;

			default:
				break;
			}
		};
	};
	
	/**
	 * Resets the lists and writeFlag, makes sure the storage folders exist, loads posts from
	 * UserFacade and builds the adapter sized to the screen width. It then calls initView and
	 * attaches the adapter, which must happen in that order because initView assigns
	 * mFriendsContainer, and finally starts the first server download.
	 */
	private void initData() {
		Log.d(TAG, "initData");
		/* 图文混排数据 */
		mMomentsList = new ArrayList<Moments>();
		momentsPicList = new ArrayList<MomentsPicture>();
		mMomentsIdList = new ArrayList<Long>();
		mTopShowList = new ArrayList<TopShow>();
		mPicNameList = new ArrayList<String>();
		mPicPathList = new ArrayList<String>();
		// Starts out allowing the onResume auto refresh.
		writeFlag = true;
		
	
		/* 创建指定手机道路/excheer目录*/
        mAmmdir = new File(Environment.getExternalStorageDirectory(), "fendaza");
        // mkdir creates only the last folder and its result is not checked, so a failure shows up
        // later when files are written into mTempdir.
        if (!mAmmdir.exists()){
            mAmmdir.mkdir();
        }
        mTempdir = new File(mAmmdir, "temp");
        if (!mTempdir.exists()){
        	mTempdir.mkdir();
        }		
		
		   // Must run before the adapter is built, because the adapter is created with the
		   // mMomentsList this call assigns.
		   downLoadLocalData();
		 
		// The screen width in pixels is passed to the adapter along with the list.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int widht = dm.widthPixels;
		mAdapter = new ListItemAdapter(this, mMomentsList, 0,widht);
		
		
		initView();
		mFriendsContainer.setAdapter(mAdapter);
		// pullMode is still "pulldown" here, so localnodata decides between a full first download
		// and a download from the stored end time.
		downLoadAndaddData(pullMode,localnodata);
	}
	

	/**
	 * Reads posts and picture rows from UserFacade and attaches each post's picture URLs. When at
	 * least one post exists it clears localnodata and starts GetMomentsExtraThread with the post
	 * ids, passing mHandler so its results can reach the handler; with no posts it only sets
	 * localnodata.
	 */
	private void downLoadLocalData() {
		Log.d(TAG, "=== downLoadLocalData ===");

	    // Assigns a new list reference; callers rebind the adapter afterwards with setListItem.
	    mMomentsList = UserFacade.getMomentsList(this);
	    
	    if(mMomentsList.size() != 0 ){
	    	localnodata = false;
	    	// Endpoint that the extra-data thread queries with the ids below.
	    	String urlcount = "http://wx.moments-service.example/moments.do?method=getmomentsextra";
	    	mMomentsIdList = new ArrayList<Long>();
			for(int i=0;i<mMomentsList.size();i++){
				// A new list is made on each call, so a thread still reading the previous list is
				// not affected.
				mMomentsIdList.add(mMomentsList.get(i).moments_id);
			}			
			
			Log.d(TAG, "new GetMomentsExtraThread");
			new GetMomentsExtraThread(this,0,urlcount,mMomentsIdList, mHandler).start();

	    }else{
	    	localnodata = true;
	    }

	    // Picture rows are loaded even when there are no posts; with no posts the join loop below
	    // simply does nothing.
	    momentsPicList = UserFacade.getMomentsPicList(FriendsGroupActivity.this);
	    
        Log.d(TAG, "downLoadLocalData: mMomentsList.size:"+mMomentsList.size());
        Log.d(TAG, "downLoadLocalData: momentsPicList.size:"+momentsPicList.size());

	    
	    // Nested loop over posts and picture rows, so its cost grows with their product. For
	    // example, post 7 with rows (7,a), (8,b), (7,c) ends with URLs [a, c].
	    for(int i=0;i<mMomentsList.size();i++){
    	  Moments momentsItem = new Moments();
    	  momentsItem = mMomentsList.get(i);
    	  mMomentsList.get(i).imageurlList.clear();
    	  for(int j=0;j<momentsPicList.size();j++){
    		  MomentsPicture momentsPicItem = new MomentsPicture();
    		  momentsPicItem = momentsPicList.get(j);
    		  if(momentsItem.moments_id == momentsPicItem.moments_id){
    			  mMomentsList.get(i).imageurlList.add(momentsPicItem.momentspic_url);
    		  }
    	  }
      }
		
	}
	
	
	
	/**
	 * Starts a DownloadComentsTask whose arguments depend on direction and on whether posts
	 * already exist. A pull-down with no posts starts from time 0 with the values 1 and 50; a
	 * pull-down with posts starts from the stored moments end time with 2 and 1000. A pull-up
	 * starts from the sync last time with 1 and 50. Any other mode starts nothing. The parameters
	 * shadow the fields of the same names.
	 */
	private void downLoadAndaddData(String pullMode,boolean localnodata) {
		Log.d(TAG, "=== downLoadAndaddData ===");
		Log.d(TAG, " initData DownloadComentsTask ");

		DownloadComentsClassCallback callback = new DownloadComentsClassCallback();
		// Read before the branch even though only the pull-up branch uses it.
		long lasttime = User.getSyncLastTime(this);
		int showType = 0;
		if (pullMode.equalsIgnoreCase("pulldown")) {
			Log.d(TAG, "downLoadAndaddData:DownloadComentsTask");
			Log.d(TAG,"localnodata:"+localnodata);
			

			if (localnodata) {
				// download all coments
				new DownloadComentsTask(this, showType,pullMode, User.getBindFFUserId(this), 0L, 1, 50,
						callback).execute();
				
			} else {
				new DownloadComentsTask(this, showType,pullMode, User.getBindFFUserId(this), User.getMomentsEndTime(this), 2, 1000, callback).execute();
			}

		}else if(pullMode.equalsIgnoreCase("pullup")){
			new DownloadComentsTask(this,showType, pullMode,User.getBindFFUserId(this), lasttime, 1, 50,callback).execute();
		}


	}


	/**
	 * Receives the outcome of every DownloadComentsTask started here. Only a successful run stores
	 * syncTime as the moments end time, which the next pull-down with existing posts starts from.
	 * On either outcome it hides the first-load progress view, reloads posts through
	 * downLoadLocalData, rebinds the adapter and ends the list's refresh animation.
	 */
	public class DownloadComentsClassCallback implements DownloadComentsTask.DownloadComentsCallback{

		@Override
		public void run(boolean sucess,long syncTime,ArrayList<Moments> momentslist,String flag) {
			Log.d(TAG, "DownloadComentsClassCallback sucess:"+sucess);
			if (sucess) {
			User.setMomentsEndTime(FriendsGroupActivity.this, syncTime);
			}
			
			// Hides the progress view after the first download and stays hidden on later calls.
			progress_container.setVisibility(View.GONE);

			// Reloads from UserFacade rather than using momentslist, so the list shows the posts
			// stored after the download.
			downLoadLocalData();
			mAdapter.setListItem(mMomentsList);
			Log.d(TAG,"mFriendsContainer onRefreshComplete");
			mFriendsContainer.onRefreshComplete();

		    mAdapter.notifyDataSetChanged();
		    

			
		}
		
		
	}

	/**
	 * Opens ImagePagerActivity with the URL list and the index of the picture to show first.
	 */
	protected void imageBrower(int position, ArrayList<String> urls2) {
		Intent intent = new Intent(this, ImagePagerActivity.class);
		intent.putExtra("image_urls", urls2);
		intent.putExtra("image_index", position);
		startActivity(intent);
	}

	/**
	 * Rebuilds the promoted entries inside the list header from every stored TopShow row. Each row
	 * gets an icon, a title, a flexible spacer and an arrow, and its click action depends on the
	 * row's show type.
	 */
	private void updateShowTop() {
		
		
		// Removes the previous rows first, so repeated calls do not stack duplicate entries.
		friends_notice_ll.removeAllViews();
		mTopShowList = DataSupport.findAll(TopShow.class);
		int notice_count = mTopShowList.size();
		Log.d(TAG, "notice_count:"+notice_count);
		for(int i=0;i<notice_count;i++){
			TopShow topshow = mTopShowList.get(i);
			LinearLayout ll = new LinearLayout(mContext);
			android.app.ActionBar.LayoutParams llParams =new android.app.ActionBar.LayoutParams(
					android.app.ActionBar.LayoutParams.MATCH_PARENT, android.app.ActionBar.LayoutParams.WRAP_CONTENT);
			ll.setPadding(35, 8, 8, 8);
			ll.setGravity(Gravity.CENTER_VERTICAL);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			// Background by position: a single row gets the middle style; otherwise the first gets
			// the top style, the last the bottom style and the rest the middle style. With 3 rows
			// that is top, middle, bottom.
			if(notice_count == 1){
				ll.setBackgroundResource(R.drawable.friends_mid_ll_bg);
			}else if(i==0){
				ll.setBackgroundResource(R.drawable.friends_top_ll_bg);
			}else if(i == notice_count-1){
				ll.setBackgroundResource(R.drawable.friends_bottem_ll_bg);
			}else{
				ll.setBackgroundResource(R.drawable.friends_mid_ll_bg);
			}
			// Captured by the click listener, so each row keeps its own type.
			int showType = topshow.getShowType();
			FastFoxDevice currentDevice = null;
			// Looks up the bound device by MAC address, ignoring case, to learn its device type;
			// the lookup repeats for every row.
			String mac = User.getBindMac(this);
			Log.d("power", "getBindMac:"+mac);
			List<FastFoxDevice> fastfoxDevicesList = DataSupport.findAll(FastFoxDevice.class);
			for(int j = 0;j<fastfoxDevicesList.size();j++){
				FastFoxDevice fastfoxDeviceItemt = fastfoxDevicesList.get(j);
				if(mac.equalsIgnoreCase(fastfoxDeviceItemt.getMac())){
					currentDevice = fastfoxDeviceItemt;
					break;
				}
			}

			
				// With no matching device, mDeviceType keeps its earlier value, which starts as an
				// empty string.
				if(currentDevice != null){
					mDeviceType = currentDevice.getDeviceType();
					
				}
			
			ll.setClickable(true);
			// Type 1 opens the row's link in WebViewActivity, type 2 opens FriendsDiscussActivity,
			// types 3 and above show a toast, and any other value does nothing.
			ll.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if(showType == 1){
						Intent intent = new Intent();
						intent.setClass(FriendsGroupActivity.this, WebViewActivity.class);
						intent.putExtra("title", topshow.getTitle());
						// Links containing h5-help.jsp get the device type appended as a query
						// parameter, read from mDeviceType when the row is tapped.
						if(topshow.getLink().contains("h5-help.jsp")){
							intent.putExtra("url", topshow.getLink()+"?deviceType="+mDeviceType);	
						}else{
							intent.putExtra("url", topshow.getLink());	
						}
						
						startActivity(intent);
						
					}else if(showType == 2){
						Intent intent = new Intent();;
						intent.putExtra("showType", showType);
						intent.setClass(FriendsGroupActivity.this, FriendsDiscussActivity.class);
						startActivity(intent);
					}else if(showType >= 3){
						// Toast text says the feature is still being developed.
						Toast.makeText(mContext, "该功能正在开发中……", Toast.LENGTH_SHORT).show();
					}
				}			
			});
			
			ll.setLayoutParams(llParams);

			ImageLoader mImageLoader = ImageLoader.getInstance();
				
				
			
			String headerurl = topshow.getImageUrl();
			ImageView showType_iv = new ImageView(mContext);
			android.app.ActionBar.LayoutParams showType_iv_params = new android.app.ActionBar.LayoutParams(
					android.app.ActionBar.LayoutParams.WRAP_CONTENT, android.app.ActionBar.LayoutParams.WRAP_CONTENT);
			showType_iv.setLayoutParams(showType_iv_params);
			showType_iv.setPadding(5, 5, 5, 5);
			
		    DisplayImageOptions options = new DisplayImageOptions.Builder()	
		    .cacheInMemory(true)
			.cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.showImageForEmptyUri(R.drawable.show_type_default)
			.showImageOnFail(R.drawable.show_type_default)
			.showImageOnLoading(R.drawable.show_type_default)
			.build();
			
			// With a null or empty image URL, displayImage is not called and the ImageView stays
			// empty.
			if(mImageLoader != null){
				if(headerurl != null && !headerurl.isEmpty()){
					mImageLoader.displayImage(headerurl, showType_iv,options);	
				}
				
			}
			ll.addView(showType_iv);
			
			TextView title_tv = new TextView(mContext);
			android.app.ActionBar.LayoutParams title_tv_params = new android.app.ActionBar.LayoutParams(
					android.app.ActionBar.LayoutParams.WRAP_CONTENT, android.app.ActionBar.LayoutParams.WRAP_CONTENT);
			title_tv.setLayoutParams(title_tv_params);
			title_tv.setText(topshow.getTitle());
			title_tv.setTextSize(16);
			title_tv.setTextColor(Color.BLACK);
			title_tv.setPadding(35, 5, 5, 5);
			ll.addView(title_tv);
			
			// Zero width with weight 1 makes this view take the leftover width, pushing the arrow
			// to the right end of the row.
			View v  = new View(mContext);
			LinearLayout.LayoutParams v_params = new LinearLayout.LayoutParams(
					0, 1,1);
			v.setLayoutParams(v_params);
			ll.addView(v);
			ImageView  showtype_right_iv = new ImageView(mContext);
			android.app.ActionBar.LayoutParams showtype_right_iv_params = new android.app.ActionBar.LayoutParams(
					android.app.ActionBar.LayoutParams.WRAP_CONTENT, android.app.ActionBar.LayoutParams.WRAP_CONTENT);
			showtype_right_iv.setLayoutParams(showtype_right_iv_params);
			showtype_right_iv.setPadding(5, 5, 5, 5);
			showtype_right_iv.setImageResource(R.drawable.btn_enter_30x30);
			ll.addView(showtype_right_iv);
			
			friends_notice_ll.addView(ll);

            
 
        	
        
		}
		
	}
	
    /**
     * Dismisses and drops the dialog; doing nothing when it is null makes repeated calls harmless.
     */
    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Reuses the existing dialog or creates one with the publishing message, then shows it.
     */
    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            // The back key can cancel the dialog, while touches outside it cannot; cancelling only
            // closes the dialog and does not stop the submission.
            mProgressDialog.setCancelable(true);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
	  * Opens srcPath through the content resolver twice. The first pass reads only the image size;
	  * the second decodes with a sampling factor chosen so the longer side ends up near 720 pixels
	  * for landscape or 1080 pixels for portrait. The result is written to dstfile as JPEG. If
	  * either open fails or decoding returns null, no file is written.
	  */
	 public void compressImage(String srcPath,String dstfile){
		 Log.d("WriteRecord","compressImage");
			InputStream in = null;
	        try {
				in = this.getContentResolver().openInputStream(Uri.parse(srcPath));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
	        if(in!=null){
	            //设为true，不会把bitmap写入内存中，只读取尺寸，返回bitmap为null
		        BitmapFactory.Options newOpts = new BitmapFactory.Options();
		        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixel
		        // memory is used.
		        newOpts.inJustDecodeBounds = true;        
		         
		        // The stream is consumed by this pass, so it is closed and reopened for the real
		        // decode.
		        BitmapFactory.decodeStream(in,null,newOpts);
	 
		        try {
		            in.close();
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
		         
		        int w = newOpts.outWidth;
		        int h = newOpts.outHeight;
		        BLLog.d("w:"+w+" h:"+h);
		 
		        float hh = 1080f;
		        float ww = 720f;
	 
		        int be = 1;
		        // Landscape images wider than 720 and portrait images taller than 1080 are scaled
		        // down; square images match neither branch and keep a factor of 1. For example,
		        // 4000 by 3000 gives (int)(4000 / 720) = 5, and 3000 by 4000 gives (int)(4000 /
		        // 1080) = 3.
		        if(w > h && w > ww){
		            be = (int) (newOpts.outWidth / ww);
		        }else if(w < h && h > hh){
		            be = (int) (newOpts.outHeight / hh);
		        }
		         
		        // The cast truncates, so the result is kept at least 1.
		        if(be <= 0){
		            be = 1;
		        }
		        // The decoder rounds inSampleSize down to a power of two, so a factor of 5 decodes
		        // at a quarter of each side, for example 4000 by 3000 to 1000 by 750.
		        newOpts.inSampleSize = be;
		        // Must be cleared, or the second decode would again return only the bounds and no
		        // bitmap.
		        newOpts.inJustDecodeBounds = false;
				BLLog.i("compressImage inSampleSize:" + be);

		        //2.再次解析文件变成bitmap对象
		        try {
					in = this.getContentResolver().openInputStream(Uri.parse(srcPath));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
		        if(in!=null){
			        Bitmap bitmap1 = BitmapFactory.decodeStream(in, null, newOpts);
			        try {
			            in.close();
			        } catch (IOException e) {
			            e.printStackTrace();
			        }
			 
			        //3.写入文件
		            if (bitmap1 != null) {
		                // Calls the Bitmap overload below to encode and write the scaled bitmap.
		                compressImage(bitmap1,dstfile);
		            }
		        }
	 
	        }	

		}
		 
	 /**
	  * Encodes the bitmap as JPEG into memory, then copies the bytes into dstfile with
	  * BLFile.copy. A FileNotFoundException when creating the file is printed, and no file is
	  * written.
	  */
	 public void compressImage(Bitmap image,String dstfile) {
		 
		  ByteArrayOutputStream baos = new ByteArrayOutputStream();
		  // Quality 100 keeps JPEG quality at its highest; the size reduction comes from the
		  // sampling in the caller.
		  image.compress(Bitmap.CompressFormat.JPEG, 100, baos);// 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
		 

		  // Wraps the encoded bytes in a stream because BLFile.copy is called with an input
		  // stream.
		  ByteArrayInputStream input = new ByteArrayInputStream(baos.toByteArray());
		  
		  try {  
				BLFile.copy(input, new FileOutputStream(dstfile));  
					 }catch (FileNotFoundException e) {  
					  e.printStackTrace();  
				}  

	 }

	
}

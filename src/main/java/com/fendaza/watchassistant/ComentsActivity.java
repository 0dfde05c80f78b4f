/*
 * Shows one moment with its comments and lets the user post a comment or a reply to another
 * comment. onCreate reads the moment id, target user and show type from the launching intent.
 * downLoadData then starts a GetMomentDetailTask, whose callback fills the header views, the image
 * grid and a fresh comment adapter. Pull-to-refresh in either direction, a resume more than ten
 * seconds after creation, and each successful submit all rerun that same load. A RECOMMENT
 * broadcast sets the reply target (user, comment id, hint) that the next submit sends, and a
 * successful submit resets it to the intent's target.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bluefay.android.Callback;
import com.bluefay.core.BLLog;
import com.fendaza.myview.NoScrollGridAdapter;
import com.fendaza.myview.NoScrollGridView;
import com.fendaza.myview.TranslucentBarsMethod;
import com.fendaza.until.ItemEntity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ComentsActivity extends Activity {
	private static final String TAG = "ComentsActivity";
	private PullToRefreshListView mCometns_ptrlistview;
	private Context mContext;
	private ContentsListItemAdapter mAdapter;
	private ArrayList<Comment> mCommentList;
	private NoScrollGridView friends_gridview;
	private ArrayList<String> imageUrls;
	private LinearLayout friends_group_item_bottom_container;
	private LinearLayout friends_gounp_coments;
	private ImageView coments_header;
	private TextView coments_content;
	private TextView coments_levelup,coments_user_nickname,coments_createtime;
	private ImageView friends_group_item_zan;
	private EditText my_contents;
	private TextView send_contents;
	/**
	 * Epoch milliseconds taken in onCreate; onResume compares against it, and nothing else here
	 * updates it.
	 */
	private long lastautorefreshtime = 0;
	private String mTonickName = "";
	/**
	 * User the next comment is addressed to: it starts as the intent's touserid, is replaced by a
	 * RECOMMENT broadcast, and is restored from the intent after a successful submit.
	 */
	private long mTouserId = 0;
	/**
	 * Chooses the detail endpoint in downLoadData (1 or more picks the second variant) and is
	 * passed to both the load task and the submit task.
	 */
	private int mShowType = 0;
	private boolean isRecomment = false;
	private String mRecommentStr = "";
	private Moments mMoments;
	/**
	 * Comment being answered: 0 until a RECOMMENT broadcast sets it, and reset to 0 after a
	 * successful submit.
	 */
	private long mReplyCommentid = 0;
	private ImageView contens_reback;
	private long momensid = 0;
	private ProgressDialog mProgressDialog;
	private String mMycontents;
	private long mCreateTime;
	private ArrayList<Comment> mOneComentCommentList;
	private ArrayList<ItemEntity> itemEntities;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coments);
		friends_gounp_coments = (LinearLayout) findViewById(R.id.friends_group_coments);//主页面
		TranslucentBarsMethod.initSystemBar(this, friends_gounp_coments,
				R.color.titlebgcolor);
		mCometns_ptrlistview = (PullToRefreshListView) findViewById(R.id.coments_container);//评论的列表可以刷新
		contens_reback = (ImageView) findViewById(R.id.contents_reback);
		mContext = this;
		// Taken before initData starts the first load, so the onResume that follows creation does
		// not load again; that needs a gap of more than 10 s.
		lastautorefreshtime = new Date().getTime();
		initData();
		// The moment's own layout is inflated as a list header so it scrolls with the comments;
		// the list is passed as parent only for layout parameters, since attachToRoot is false.
		AbsListView.LayoutParams headerParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,AbsListView.LayoutParams.WRAP_CONTENT);  
		LayoutInflater layoutInflater2 = getLayoutInflater(); 
		View convertView  = layoutInflater2.inflate(R.layout.friends_group_item_new, mCometns_ptrlistview,false);  
		convertView.setLayoutParams(headerParams);  
		ListView lv = mCometns_ptrlistview.getRefreshableView();
		lv.addHeaderView(convertView); 
		friends_gridview = (NoScrollGridView) findViewById(R.id.friends_gridview);
		coments_header = (ImageView) findViewById(R.id.coments_header);
		coments_content = (TextView) findViewById(R.id.coments_content);
		coments_levelup = (TextView) findViewById(R.id.coments_levelup);
		coments_user_nickname = (TextView) findViewById(R.id.coments_user_nickname);
		coments_createtime = (TextView) findViewById(R.id.coments_createtime);
		send_contents = (TextView) findViewById(R.id.send_contents);
		my_contents = (EditText) findViewById(R.id.my_contents);
		friends_group_item_zan = (ImageView) findViewById(R.id.friends_group_item_zan);
		friends_group_item_bottom_container = (LinearLayout) findViewById(R.id.friends_group_item_bottom_container);
		// The bottom bar of the reused item layout has no role on this screen, so it is hidden.
		friends_group_item_bottom_container.setVisibility(View.GONE);
		
		
		final PullToRefreshListView mListView = mCometns_ptrlistview;
		// BOTH enables pulling from the top and the bottom; both gestures reload the whole moment,
		// so there is no paging.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		my_contents.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		friends_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Passes every image URL and the tapped index so the pager opens on the picture
				// that was touched.
				Intent intent = new Intent(mContext, ImagePagerActivity.class);
				intent.putExtra("image_urls", imageUrls);
				intent.putExtra("image_index", position);
				mContext.startActivity(intent);
			}
		});
		
		send_contents.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The text is read and the field cleared before the empty check, so an empty
				// submit only shows the toast and sends nothing.
				mMycontents = my_contents.getText().toString();
				my_contents.setText("");
				if(mMycontents == null || mMycontents.isEmpty() || mMycontents == ""){
					Toast.makeText(mContext, getString(R.string.comment_not_null), Toast.LENGTH_SHORT).show();
					return;
				}
				// The dialog is dismissed in mSubmitCommentsCallback on both success and failure.
				showProgressDialog();
				// Sends the current reply state: mTouserId and mReplyCommentid come either from
				// the intent or from the last RECOMMENT broadcast.
				new SubmitcommentsTask(mContext,mShowType,momensid,User.getBindFFUserId(mContext),mTouserId,mReplyCommentid,mMycontents,mSubmitCommentsCallback).execute();
				
			}
		});
		
		// Both directions run the same body; the spinner is stopped by onRefreshComplete in
		// mGetMomentDetailCallback once the load returns.
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(
						getApplicationContext(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Do work to refresh the list here.
				downLoadData();
			}
			
			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(
						getApplicationContext(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Do work to refresh the list here.
				downLoadData();
			}
		});
		
		contens_reback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Paired with unregisterReceiver in onDestroy, so reply targets can arrive at any point
		// while the activity exists.
		registerReceiver(mBroadcastReceiver, makeIntentFilter());
	}
	private IntentFilter makeIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.fendaza.watchassistant.RECOMMENT");

		return intentFilter;
	}
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "FriendsGroupActivity onResume");
		long now = new Date().getTime();
		// Example: created at t, a resume at t+15000 ms reloads, while one at t+8000 ms does not.
		// The now > last test skips the reload if the clock went backwards.
		if(now > lastautorefreshtime && (now - lastautorefreshtime > 10000)){
			downLoadData();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
	}
	/**
	 * Each extra defaults to 0 when absent; the method then starts the first load.
	 */
	private void  initData(){
		mCommentList = new ArrayList<Comment>();
		mOneComentCommentList = new ArrayList<Comment>();
		mReplyCommentid = 0;
		momensid = getIntent().getLongExtra("momentsid", 0);
		mTouserId = getIntent().getLongExtra("touserid", 0);
		mShowType = getIntent().getIntExtra("showtype", 0);
		Log.d(TAG, "momensid:"+momensid);
		downLoadData();
	}
	/**
	 * On success it replaces mCommentList with the moment's list and rebuilds the header, grid and
	 * adapter. On failure the screen stays as it was. In both cases the pull-to-refresh indicator
	 * is stopped.
	 */
	private GetMomentDetailTask.GetMomentDetailCallback mGetMomentDetailCallback = new GetMomentDetailTask.GetMomentDetailCallback() {
		
		@Override
		public void run(boolean sucess, Moments moments) {
			Log.d(TAG, "  mGetMomentDetailCallback  ");
			if (sucess) {
				mMoments = moments;
				mCommentList = mMoments.coment;
				Log.d(TAG, "GetMomentDetailCallback mCommentList size:"+mCommentList.size());
				// The text block is hidden when the moment has no text (null or empty).
				if(mMoments.text_content != null && !mMoments.text_content.equalsIgnoreCase("")){
					coments_content.setVisibility(View.VISIBLE);
					coments_content.setText(mMoments.text_content);
				}else{
					coments_content.setVisibility(View.GONE);
				}
			
				// The default avatar is set first so it shows until ImageLoader finishes; the same
				// drawable also covers an empty URL and a failed load.
				coments_header.setImageResource(R.drawable.followme_header_default);
				DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.followme_header_default) 
				.showImageOnLoading(R.drawable.followme_header_default) 
				.showImageOnFail(R.drawable.followme_header_default) 
				.cacheInMemory(true) // default 设置缓存
				.cacheOnDisk(true) // default 设置缓存
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
				Log.d(TAG, "mMoments.header_url:"+mMoments.header_url);
				ImageLoader.getInstance().displayImage(mMoments.header_url,
						coments_header,options);
				coments_levelup.setText(mMoments.level_up+"");
				coments_user_nickname.setText(mMoments.nick_name);
		        // format(Object) treats the numeric create_time as epoch milliseconds; the pattern
		        // shows no year.
		        SimpleDateFormat   bartDateFormat   =   new   SimpleDateFormat("MM-dd HH:mm:ss");  
		        coments_createtime.setText(bartDateFormat.format(mMoments.create_time)+"");
		        imageUrls = mMoments.imageurlList;
		        Log.d(TAG, "imageUrls size:"+(imageUrls == null ? 0 : imageUrls.size()));
			    // Columns: 1 image gives 2 columns, 2 or 3 images give 3 fixed columns, and more
			    // than 3 give 3 stretched columns. Width is (screenWidth - 22) / columns: for 1080
			    // px, 1 image gives 529 px and 5 images give 352 px. With no images it stays 0.
			    int columnWidth = 0;	
			    int numColumns = 3;
			    int stretchMode = GridView.NO_STRETCH;
			    DisplayMetrics dm = new DisplayMetrics();
			    getWindowManager().getDefaultDisplay().getMetrics(dm);
				int screenWidth = dm.widthPixels;
				if(imageUrls != null && imageUrls.size() > 0)
				{
					int imageCount = imageUrls.size();
					// only more than three images stretch the columns
					if(imageCount > 3)
					{
						numColumns = 3;
						stretchMode = GridView.STRETCH_COLUMN_WIDTH;
					}
					else if(imageCount == 1)
					{
						numColumns = 2;
					}
					else if(imageCount == 2)
					{
						numColumns = 3;
					}
					else
					{
						numColumns = 3;
					}
					columnWidth = (screenWidth 
							- 11 * 2) / numColumns;	
					Log.d(TAG, "screenWidth:"+screenWidth+"  columnWidth: "+columnWidth+"  imageCount:"+numColumns);
					
				}
				friends_gridview.setStretchMode(stretchMode);
				friends_gridview.setColumnWidth(columnWidth);
				// The grid's height is set to one column width; with no images that is 0, and the
				// grid is hidden below.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						columnWidth);
				friends_gridview.setLayoutParams(params);
				if(imageUrls != null && imageUrls.size() != 0){
					friends_gridview.setVisibility(View.VISIBLE);
					NoScrollGridAdapter mNoScrollGridAdapter = new NoScrollGridAdapter(ComentsActivity.this,imageUrls,columnWidth);
					friends_gridview.setAdapter(mNoScrollGridAdapter);
				}else{
					friends_gridview.setVisibility(View.GONE);
				}
				
				// A new adapter is created on every successful load instead of updating the
				// previous one.
				mAdapter = new ContentsListItemAdapter(ComentsActivity.this,mCommentList);
				mCometns_ptrlistview.setAdapter(mAdapter);
			}
			mCometns_ptrlistview.onRefreshComplete();
		}
	};
	/**
	 * The result arrives in mGetMomentDetailCallback; the bound user id and the moment id are sent
	 * with the request.
	 */
	private void downLoadData(){
		Log.d(TAG, " initData GetMomentDetailTask ");
		String url = "";
		if (mShowType >= 1) {
			url = "http://wx.watchsocial.example/moments2.do?method=getmomentdetail2";
		} else {
			url = "http://wx.watchsocial.example/moments.do?method=getmomentdetail";
		}
		new GetMomentDetailTask(mContext,mShowType,url,User.getBindFFUserId(mContext), momensid, mGetMomentDetailCallback).execute();
	}
	 
		  /**
		   * Drops the reference after dismissing so the next showProgressDialog builds a new
		   * dialog.
		   */
		  private void dismissProgressDialog()
		  {
		    if (this.mProgressDialog != null)
		    {
		      this.mProgressDialog.dismiss();
		      this.mProgressDialog = null;
		    }
		  }
		  /**
		   * Creates the dialog once and reuses it until dismissProgressDialog clears it. Back
		   * cancels it but taps outside do not. Cancelling only closes the dialog: the submit
		   * still finishes and its callback still runs.
		   */
		  private void showProgressDialog() {

			    if (mProgressDialog == null) {
			        mProgressDialog = new ProgressDialog(mContext);
			        mProgressDialog.setCancelable(true);
			        mProgressDialog.setCanceledOnTouchOutside(false);
			        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							BLLog.d("onCancel");
							dialog.dismiss();
						}
					});
			        mProgressDialog.setMessage(getString(R.string.commenting));
			    }
			    mProgressDialog.show();
			}
		  private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equalsIgnoreCase(
							"com.fendaza.watchassistant.RECOMMENT")) {
						mTonickName = intent.getStringExtra("tonickname");
						mTouserId = intent.getLongExtra("touserid", 0);
						mReplyCommentid = intent.getLongExtra("ReplyCommentid", 0);
						Log.d(TAG, "mTonickName:"+mTonickName +"  mTouserId:"+mTouserId);
						mRecommentStr = "@"+mTonickName + ":";
						my_contents.setHint(mRecommentStr);
						isRecomment = true;
					}
				}
			};

			/**
			 * retcode 1 is success: reply state goes back to the intent's touserid and comment 0,
			 * the default hint returns, and the moment is reloaded so the new comment appears. Any
			 * other code shows a failure toast. The dialog is dismissed either way.
			 */
			private Callback mSubmitCommentsCallback = new Callback() {

				@Override
				public void run(int retcode, String retmsg, Object data) {
					Log.d(TAG, "retcode:"+ retcode + " retmsg:"+retmsg+ " data:"+ data);
					if (retcode == 1) {
						   Log.d(TAG, "mSubmitCommentsCallback.SUCCESS");
						   Toast.makeText(mContext,getString(R.string.comment_success), Toast.LENGTH_SHORT).show();
						   Moments moments = (Moments) data;
						   mCreateTime = moments.create_time;
						   mTouserId = getIntent().getLongExtra("touserid", 0);
						   mReplyCommentid = 0;
						   isRecomment = false;
						   my_contents.setHint("写评论...");
						   downLoadData();
					}else{
						Toast.makeText(mContext,"提交失败", Toast.LENGTH_SHORT).show();
					}
					dismissProgressDialog();
				}
			};

}

/*
 * Shows another user's profile page, or the signed-in user's own page when the ids match, and lets
 * the viewer follow or unfollow that user. onResume starts three background threads (user info,
 * latest reply, latest moment), and each one posts its result to mHandler, which fills the views
 * on the UI thread. The header button either opens the profile editor or starts a FollowThread,
 * and the follow result updates isfollowed. A progress dialog is shown at creation and closed by
 * whichever result message arrives first. onActivityResult copies edited profile fields straight
 * into the views without a new request.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bluefay.core.BLLog;
import com.fendaza.myview.HorizontalListView;
import com.fendaza.myview.TranslucentBarsMethod;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class OthersHomeActivity extends Activity
{
	
	private static final String TAG = "OthersHomeActivity";
	
	/**
	 * Holds the current follow state. It is set from the user-info response and from the follow
	 * and unfollow results, and it decides which request the header button sends next.
	 */
	private boolean isfollowed = false;
	
	/**
	 * Request code for the signature editor; onActivityResult checks it against requestCode.
	 */
	public static final int CHANGE_SIGN_CODE = 10000;
	
	/**
	 * Request code for the profile editor. onActivityResult compares this value with resultCode,
	 * not requestCode, so the editor must return 10001 as its result code for its fields to be
	 * applied.
	 */
	public static final int CHANGE_IMFORMATION = 10001;
	private HorizontalListView hListView;
	private HorizontallListViewAdapter2 hListViewAdapter;
	/**
	 * Replaced by the album list on every user-info response; the gallery click handler indexes
	 * into it.
	 */
	private ArrayList<Album> mPicUrlList;
	private Context mContext;

	/**
	 * Id of the profile being viewed, read from the "userid" extra, or 0 if the extra is absent.
	 * Comparing it with the bound user id decides whether this is the viewer's own page.
	 */
	private long otheruserid;
	
	private TextView others_fans_count,others_attention_count,
	                 others_level_up,others_txt_money,
	                 others_title,others_nick_name,
	                 others_sex_text,others_sign_text,others_devices,others_local,
	                 others_hobby,others_huati,huati_count,others_report,recall_count,others_report1;
	private ImageView others_home_reback,change_info,others_header_img,others_sex_icon,others_huati_pic;
	private String sexstr="";
	/**
	 * Cached so the signature editor can be opened with the current text.
	 */
	private String mSignText = "";
	private LinearLayout others_home,fans_ll,attention_ll,ohters_huati_ll,error_network;
	private ScrollView others_scrollview;


	/**
	 * Null whenever no dialog exists; showProgressDialog and dismissProgressDialog create and
	 * clear it.
	 */
	private ProgressDialog mProgressDialog;
	
	/**
	 * Constructed without an explicit Looper, so it binds to the thread creating the activity (the
	 * main thread). Worker threads post here so that every view change runs on the UI thread.
	 */
	private Handler mHandler = new Handler()
	{
        @Override
        public void handleMessage(Message msg)
        {
        	// Message codes are those named in each case's comment; any other code is ignored.
        	switch (msg.what)
       	    {
   	            case 138://GETUSERINFO_SUCCESS
   	            {
   			        Log.d(TAG, "=== GETUSERINFO_SUCCESS ===");
   			        // Every case calls this. The first result to arrive closes the dialog, and
   			        // later calls do nothing because the field is then null.
   			        dismissProgressDialog();
   			        // Reverses the timeout state, so a later successful load hides the error
   			        // layout again.
   			        error_network.setVisibility(View.GONE);
   			        others_scrollview.setVisibility(View.VISIBLE);
   			        FFUser ffuser = (FFUser)msg.obj;

   			        mPicUrlList = ffuser.albumlist;
   			        Log.d(TAG, "mPicUrlList size:"+mPicUrlList.size());
   			        // A new adapter is built for each response rather than updating the old one.
   			        hListViewAdapter = new HorizontallListViewAdapter2(OthersHomeActivity.this, mPicUrlList);  
            		hListView.setAdapter(hListViewAdapter);

   			        others_level_up.setText(ffuser.level+"");//等级
   			        others_txt_money.setText(ffuser.healthpoint+"");//健康币
            		others_title.setText(ffuser.nickname);//别人的昵称
            		others_nick_name.setText(ffuser.nickname);//别人的昵称
            		// Only the value 2 is treated as female; any other value, including 0, falls
            		// to the male branch.
            		if (ffuser.sex == 2)//女
            		{
            			
            			others_sex_text.setText("女");
   						others_sex_icon.setImageResource(R.drawable.femal_icon);
            		}
            		else
            		{
	            		   others_sex_text.setText("男");
	            		   others_sex_icon.setImageResource(R.drawable.male_icon);
            		}
            		
            		// On the viewer's own page the button shows the edit icon and the locally
            		// stored health point is refreshed from the server value.
            		if (otheruserid == User.getBindFFUserId(mContext))//如果是自己则设置图片
            		{
            			change_info.setImageResource(R.drawable.me_info_press);
            			User.setHealthPoint(mContext, ffuser.healthpoint);
            		}else //判断是否已经关注别人
                	{
            			// Only the value 1 means followed; any other value shows the follow icon.
            			if (ffuser.followed == 1)
            			{
            				isfollowed = true;
            				change_info.setImageResource(R.drawable.followed);
            				
            			}else
            			{
            				isfollowed = false;
            				change_info.setImageResource(R.drawable.nofollowed);
            			}
                	}
            		mSignText = ffuser.signtext;
            		others_sign_text.setText(mSignText);//签名
            		others_hobby.setText(ffuser.hobby);//爱好
            		
            		// Looks for the device whose mac matches currentMac, ignoring case. If several
            		// match, the last one wins. If none match, others_devices keeps its layout
            		// text.
            		if(ffuser.mDeviceList != null)
            		{
	               		 for(int i = 0;i<ffuser.mDeviceList.size();i++)
	               		 {
	               			        if(ffuser.currentMac.equalsIgnoreCase(ffuser.mDeviceList.get(i).mac))
	               					{
	               						String type = ffuser.mDeviceList.get(i).deviceType;

	               						if(type!=null){
	               							others_devices.setTextColor(getResources().getColor(R.color.titlebgcolor));
	               							// Known type codes map to fixed product names and any
	               							// other non-null code gets a generic name; a null type
	               							// shows "无" in gray instead.
	               							if(type.equals("KS2"))
	               								others_devices.setText("敏狐智能手环");
	               							else if(type.equals("KS0"))
	               								others_devices.setText("小T智能运动鞋");
	               							else if(type.equals("KW2"))
	               								others_devices.setText("敏狐智能手表");
	               							else if(type.equals("KW9"))
	               								others_devices.setText("敏狐滴滴手环");
	               							else
	               								others_devices.setText("敏狐智能设备");
	               						}
	               						else{
	               							others_devices.setText("无");
	               							others_devices.setTextColor(Color.GRAY);
	               						}
	               					}
	               		}
            		}
                	// Province and city are joined with two spaces.
                	others_local.setText(ffuser.province+"  "+ffuser.city);
            		others_hobby.setText(ffuser.hobby);//爱好
            		others_fans_count.setText(ffuser.followmecount+"");//粉丝数量
            		others_attention_count.setText(ffuser.ifollowcount+"");//关注数量
            		
            		// Images are cached in memory and on disk and decoded as RGB_565 (2 bytes per
            		// pixel instead of 4 for ARGB_8888). The same default header drawable covers
            		// an empty URL, a failed load and loading.
            		DisplayImageOptions options = new DisplayImageOptions.Builder()    
    			            .cacheInMemory(true)    
    			            .cacheOnDisk(true)    
    			            .bitmapConfig(Bitmap.Config.RGB_565)    
    			            .showImageForEmptyUri(R.drawable.friends_group_item_header)    
    			            .showImageOnFail(R.drawable.friends_group_item_header)    
    			            .showImageOnLoading(R.drawable.friends_group_item_header)    
    			            .build();
            		ImageLoader.getInstance().displayImage(ffuser.headImgUrl,others_header_img,options);


   		            break;
   	            }
   	            case 144://GETLASTREPLY_SUCCESS 最近回复
   	            {
   	            	Log.d(TAG, " GETLASTREPLY_SUCCESS ");
   	            	dismissProgressDialog();
   	            	// The new instance is discarded at once by the cast on the next line.
   	            	ReCall mReCall = new ReCall();
   	            	mReCall= (ReCall) msg.obj;

   	            	// A ReplyCommentId of 0 means the reply was to the moment itself, so the
   	            	// moment text is shown; otherwise the replied-to comment text is shown, with a
   	            	// space after the prefix.
   	            	if (mReCall.ReplyCommentId==0){
   	          		   others_report1.setText("回复"+mReCall.ToNickname+":"+mReCall.MomentsContent);
   	            	}else{
   	            		others_report1.setText("回复 "+mReCall.ToNickname+":"+mReCall.ReplyCommentContent);
   	            	}
   	            	others_report.setText(mReCall.CommentContent);

   	            	recall_count.setText(mReCall.totalreplycount+"");
   	            	break;
   	            }
   	            case 145://GETLASTREPLY_FAILED
   	            {
   	            	Log.d(TAG, " GETLASTREPLY_FAILED ");
   	            	dismissProgressDialog();
   	            	break;
   	            }
   	            case 146://GETLASTMOMENTS_SUCCESS 最近话题
   	            {
   	            	Log.d(TAG, " GETLASTMOMENTS_SUCCESS ");
   	            	dismissProgressDialog();
   	            	Moments mMoments = new Moments();
   	            	mMoments= (Moments) msg.obj;
   	            	others_huati.setText(mMoments.text_content);

   	            	huati_count.setText(mMoments.totalmomentscount+"");

   	            	// Only the first image of the moment is shown.
   	            	if (mMoments.imageurlList != null && mMoments.imageurlList.size()>0){//有图片时显示第一张
   	            		others_huati_pic.setVisibility(View.VISIBLE);
   	            		DisplayImageOptions options = new DisplayImageOptions.Builder()    
   			            .cacheInMemory(true)    
   			            .cacheOnDisk(true)    
   			            .bitmapConfig(Bitmap.Config.RGB_565)    
   			            .showImageForEmptyUri(R.drawable.friends_group_item_header)    
   			            .showImageOnFail(R.drawable.friends_group_item_header)    
   			            .showImageOnLoading(R.drawable.friends_group_item_header)    
   			            .build();
   	            		ImageLoader.getInstance().displayImage(mMoments.imageurlList.get(0),others_huati_pic,options);
   	            	}
   	            	else
   	            	{
   	            		// Hiding the view keeps an image from an earlier response from remaining
   	            		// when the new moment has none.
   	            		others_huati_pic.setVisibility(View.GONE);
   	            	}
   	            	break;
   	            }
   	            case 147://GETLASTMOMENTS_FAILED
   	            {
   	            	Log.d(TAG, " GETLASTMOMENTS_FAILED ");
   	            	dismissProgressDialog();
   	            	break;
   	            }
   	            case 103://INTENT_CONNECT_TIMEOUT
   	            {
   	            	Log.d(TAG, " INTENT_CONNECT_TIMEOUT ");
   	            	dismissProgressDialog();
   	            	Toast.makeText(mContext, "网络异常，请检查您的网络", Toast.LENGTH_SHORT).show();
   	            	// Swaps the content for the error layout; a later GETUSERINFO_SUCCESS swaps
   	            	// them back.
   	            	error_network.setVisibility(View.VISIBLE);
   	            	others_scrollview.setVisibility(View.GONE);
   	            	break;
   	            }
   	            case 140://FOLLOW_SUCCESS
   	            {
   	            	Log.d(TAG, " FOLLOW_SUCCESS ");
   	            	dismissProgressDialog();
   	            	// Icon and flag change together, so the next click sends the opposite request.
   	            	change_info.setImageResource(R.drawable.followed);
   	            	isfollowed = true;
   	            	break;
   	            }
   	            case 141://FOLLOW_FAILED
   	            {
   	            	Log.d(TAG, " FOLLOW_FAILED ");
   	            	// On failure only the dialog closes and isfollowed is unchanged, so the next
   	            	// click retries the same request.
   	            	dismissProgressDialog();
   	            	break;
   	            }
   	            case 142://UNFOLLOW_SUCCESS
   	            {
   	            	Log.d(TAG, " UNFOLLOW_SUCCESS ");
   	            	dismissProgressDialog();
   	            	change_info.setImageResource(R.drawable.nofollowed);
	            	isfollowed = false;
   	            	break;
   	            }
   	            case 143://UNFOLLOW_FAILED
   	            {
   	            	Log.d(TAG, " UNFOLLOW_FAILED ");
   	            	dismissProgressDialog();
   	            	break;
   	            }
       	    }
        }
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The dialog is shown before the views exist. mContext is assigned after initView, but the
		// listeners read it only when clicked, by which time it is set.
		super.onCreate(savedInstanceState);
		showProgressDialog();
		initView();
		mContext = this;
		otheruserid = getIntent().getLongExtra("userid", 0);//他人的用户id
		Log.d(TAG, "otheruserid:"+otheruserid);
		// Starts empty so that gallery clicks before any response do not meet a null list.
		mPicUrlList = new ArrayList<Album>();
	}

	private void initView()
	{
		setContentView(R.layout.others_home);
		others_home = (LinearLayout)findViewById(R.id.others_home);
		// Tints the system bar with the title color behind the root layout.
		TranslucentBarsMethod.initSystemBar(this,others_home,R.color.titlebgcolor);
		error_network = (LinearLayout)findViewById(R.id.error_network);//没有网络
		others_scrollview = (ScrollView)findViewById(R.id.others_scrollview);
		others_home_reback = (ImageView)findViewById(R.id.others_home_reback);
		change_info = (ImageView)findViewById(R.id.change_info);
		others_fans_count = (TextView)findViewById(R.id.ohters_fans_count);
		others_attention_count = (TextView)findViewById(R.id.others_attention_count);
		others_level_up = (TextView)findViewById(R.id.others_level_up);
		others_txt_money = (TextView)findViewById(R.id.ohters_txt_money);
		others_title = (TextView)findViewById(R.id.others_title);
		others_nick_name = (TextView)findViewById(R.id.others_nick_name);
		others_header_img = (ImageView)findViewById(R.id.others_header_img);
		others_sex_icon = (ImageView)findViewById(R.id.others_sex_icon);
		others_sign_text = (TextView)findViewById(R.id.others_sign_text);
		others_devices = (TextView)findViewById(R.id.others_devices);
		others_local = (TextView)findViewById(R.id.others_local);
		others_hobby = (TextView)findViewById(R.id.others_hobby);
		others_huati = (TextView)findViewById(R.id.others_huati);
		huati_count = (TextView)findViewById(R.id.huati_count);
		others_report = (TextView)findViewById(R.id.others_report);
		recall_count = (TextView)findViewById(R.id.recall_count);
		others_report1 = (TextView)findViewById(R.id.others_report1);
		fans_ll = (LinearLayout)findViewById(R.id.fans_ll);
		attention_ll = (LinearLayout)findViewById(R.id.attention_ll);
		others_huati_pic = (ImageView)findViewById(R.id.others_huati_pic);
		ohters_huati_ll = (LinearLayout)findViewById(R.id.ohters_huati_ll);
        
		// The editor receives the current signature, and its result returns through
		// CHANGE_SIGN_CODE. The listener is attached whether or not the page is the viewer's own.
		others_sign_text.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.putExtra("changesign", mSignText);
				intent.setClass(mContext, SignEditActivity.class);
				startActivityForResult(intent, CHANGE_SIGN_CODE);
			}
		});
		
		// Opens the moments list of the viewed user.
		ohters_huati_ll.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View arg0)
			{
				Intent intent = new Intent();
				intent.putExtra("mymomentsffuserid", otheruserid);
				intent.setClass(mContext, MyMomentsActivity.class);
				startActivity(intent);
			}
		});
		
		// Opens the reply list of the viewed user in recall mode.
		others_report1.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View arg0)
			{
				Intent intent = new Intent();
				intent.putExtra("imformationtype", "recall");
				intent.putExtra("recallffuserid", otheruserid);
				intent.setClass(OthersHomeActivity.this, ReCallActivity.class);
				startActivity(intent);
			}
		});
		
		// Opens the viewed user's fans list; the next listener opens the users they follow.
		fans_ll.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View arg0)
			{
				Intent intent = new Intent();
				intent.putExtra("ff_user_id", otheruserid);
				intent.setClass(OthersHomeActivity.this, FollowMeActivity.class);
				startActivity(intent);
			}
		});
		
		attention_ll.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View arg0)
			{
				Intent intent = new Intent();
				intent.putExtra("ff_user_id", otheruserid);
				intent.setClass(OthersHomeActivity.this, FollowActivity.class);
				startActivity(intent);
			}
		});
		others_sex_text = (TextView)findViewById(R.id.others_sex_text);
		Log.d(TAG, "=== OthersImformationThread ===");
		hListView = (HorizontalListView)findViewById(R.id.horizon_listview);
		hListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

				 // A tap at the position equal to the list size while there are fewer than six
				 // pictures is ignored. Example: with 3 pictures, position 3 does nothing, while
				 // position 1 opens the pager on the second of the 3 URLs. With 6 pictures,
				 // position 6 passes this check and goes to the pager.
				 if(arg2 == mPicUrlList.size()&&mPicUrlList.size()<6)
				 {
					 // position right after the last picture while fewer than six: nothing to open
				 }else
				 {
					 ArrayList<String> picurllist = new ArrayList<String>();
					 for(int i = 0;i<mPicUrlList.size();i++)
					 {
						 picurllist.add(mPicUrlList.get(i).picurl);
					 }
					 imageBrower(arg2, picurllist);
				 }
			}
		});
		
		others_home_reback.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View arg0)
			{
				finish();
			}
		});
		
		change_info.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View arg0)
			{
				// On the viewer's own page this opens the editor for a result. Otherwise it shows
				// the dialog and starts a follow or unfollow request from the bound user to
				// otheruserid.
				if (otheruserid == User.getBindFFUserId(mContext))//如果是自己则进去编辑界面
        		{
					Intent intent = new Intent();
    
					intent.setClass(OthersHomeActivity.this, ChangeImformationActivity.class);
					startActivityForResult(intent, CHANGE_IMFORMATION); 
        		}else //判断是否已经关注别人

            	{
        			showProgressDialog();
        			if (isfollowed)
        			{
        				// Type 1 pairs with the unfollow URL and type 0 with the follow URL; the
        				// thread reports back with codes 140–143.
        				int type = 1;//取消关注
                		String url = "http://api.watch.example/follow.do?method=unfollow&fromuserid=";
                		new FollowThread(OthersHomeActivity.this, mHandler, User.getBindFFUserId(OthersHomeActivity.this), otheruserid, url, type).start();
        			}else
        			{
		        		int type = 0;//关注好友
		        		String url = "http://api.watch.example/follow.do?method=follow&fromuserid=";
		        		new FollowThread(OthersHomeActivity.this, mHandler, User.getBindFFUserId(OthersHomeActivity.this), otheruserid, url, type).start();
        			}
            	}
			}
		});
	}

	/**
	 * Clearing the field makes repeated dismiss calls do nothing and makes the next show build a
	 * fresh dialog.
	 */
	private void dismissProgressDialog()
	{
		if ( mProgressDialog != null )
		{
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	private void showProgressDialog()
	{
		// Reuses an existing dialog, so a second show before a dismiss does not stack a second
		// one.
		if ( mProgressDialog == null )
		{
			mProgressDialog = new ProgressDialog ( this );
			// The back key can cancel the dialog, but cancelling only dismisses it. The running
			// threads continue and their results still update the views.
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				
				@Override
				public void onCancel(DialogInterface arg0)
				{
					BLLog.d("onCancel");
					arg0.dismiss();
				}
			});
			mProgressDialog.setMessage("正在加载数据...");
		}
		mProgressDialog.show();
	}

	@Override
	protected void onResume()
	{
		Log.d(TAG, "=== onResume ===");
		// Runs on every return to the foreground, including right after onCreate and after the
		// editors close, so the page reloads each time. The three results arrive independently and
		// in any order.
		new OthersImformationThread(this, User.getBindFFUserId(mContext), otheruserid, mHandler).start();
		new GetLastReplyThread(otheruserid, mHandler).start();
		new GetLastMomentsThread(otheruserid, mHandler).start();
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "FriendsGroupActivty onActivityResult requestCode:"+requestCode+"  resultCode:"+resultCode);
		// Applies every field returned by the profile editor directly to the views; the next
		// onResume reload then replaces them with server data.
		if(CHANGE_IMFORMATION == resultCode){
			if (data != null)
			{
				others_sign_text.setText(data.getStringExtra("signtext"));
				others_hobby.setText(data.getStringExtra("hobbytext"));
				others_local.setText(data.getStringExtra("areastr"));
				sexstr = data.getStringExtra("sexstr");
				Log.d(TAG, "sexstr "+sexstr);
				// Compared ignoring case; any value other than "Male" or "Female" shows male.
				if (sexstr.equalsIgnoreCase("Male"))
				{
					others_sex_text.setText("男");
				}else if(sexstr.equalsIgnoreCase("Female"))
				{
					others_sex_text.setText("女");
				}else
				{
					others_sex_text.setText("男");
				}
	
			}
	
		}
		else{
			// The signature is applied only when the request was the sign editor and it returned
			// RESULT_OK with data.
			if(CHANGE_SIGN_CODE == requestCode){
				if(resultCode == RESULT_OK){
					if (data != null)
					{
						others_sign_text.setText(data.getStringExtra("signtext"));
		
					}
				}
			}
		}		
	}

	/**
	 * Opens the full-screen pager with the whole URL list, starting at the tapped position.
	 */
	protected void imageBrower(int position, ArrayList<String> urls2) {
		Intent intent = new Intent(mContext, ImagePagerActivity.class);
		intent.putExtra("image_urls", urls2);
		intent.putExtra("image_index", position);
		mContext.startActivity(intent);
	}
}

/*
 * Shows one group's details, taken from the launching Intent, and lets the user act on that group:
 * open its QR page, edit its info, manage members, change its header picture, or quit or dissolve
 * it. initData reads the extras into fields, then initView fills the views and picks the admin or
 * member variant of the layout. onClick either opens child activities or shows a confirm dialog
 * that starts GroupManagerThread, while onActivityResult starts UploadGroupHeaderPicThread once an
 * image comes back. Both threads report through mHandler, which shows toasts, sends the
 * DOWNLOAD_GROUP broadcast and sets changed, and changed decides whether leaving returns
 * RESULT_OK.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fendaza.myview.TranslucentBarsMethod;
import com.fendaza.watchassistant.task.GroupManagerThread;
import com.fendaza.watchassistant.task.UploadGroupHeaderPicThread;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class GroupImformationActivity extends Activity implements View.OnClickListener

{
	private static final String TAG = GroupImformationActivity.class.getSimpleName();
	private ImageView back;
	private ImageView group_header_img, group_show_qr_image;
	private TextView group_name_tv;
	private TextView group_pepole_count_tv;
	private TextView group_id_tv;
	private TextView group_sign_tv,group_edit_tv;
	private LinearLayout group_imformation_edit_ll;
	private LinearLayout group_manager_merber_ll;
	private LinearLayout group_out_ll,group_imformation_ll;
	private ImageView group_edit_imageview,group_type_tag;
	private View group_line_view;
	private Context mContext=null;
	/**
	 * Filled in by the dialog's confirm button just before it is handed to GroupManagerThread.
	 */
	private String url=null;
	private String group_name,group_desc,group_validate_code;
	private long groupid;
	/**
	 * admin and is_company together choose the layout variant, the dialog text, the server method
	 * in each URL and the placeholder drawables.
	 */
	private boolean admin,is_company;
	private int group_cnt,group_target,group_need_validate;
	/**
	 * Set once an edit screen returns RESULT_OK or a header upload succeeds; while it is false,
	 * leaving sets no result.
	 */
	private boolean changed=false;
	private ImageLoader imageLoader=null; 
	private String mHeaderPath="";
	private String mPicName="";
	public static final int REQUEST_CODE_ATTACH_IMAGE = 1005;
    public static final int REQUEST_CODE_CAMERA = 1004;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_imformation);
		group_imformation_ll=(LinearLayout) findViewById(R.id.group_imformation_ll);
		TranslucentBarsMethod.initSystemBar(this, group_imformation_ll,
				R.color.titlebgcolor);
		mContext=this;
	    // initData must run before initView, because initView reads the fields that initData
	    // fills.
	    initData();
		initView();
	}

	private void initData() {
		// 数据通过intent传入
		Intent intent=getIntent();
		// Missing extras fall back to 0 or false; missing string extras stay null, so the text
		// views and the header loader can receive null.
		groupid=intent.getLongExtra("groupid", 0l);
		is_company=intent.getBooleanExtra("is_company", false);
		group_name=intent.getStringExtra("group_name");
		group_desc=intent.getStringExtra("group_desc");
		group_cnt=intent.getIntExtra("group_cnt", 0);
		group_target=intent.getIntExtra("group_target", 0);
		group_need_validate=intent.getIntExtra("group_need_validate", 0);
		group_validate_code=intent.getStringExtra("group_validate_code");
		admin=intent.getBooleanExtra("admin", false);
		mHeaderPath=intent.getStringExtra("group_header");
		imageLoader=ImageLoader.getInstance();
	
		Log.d(TAG, "admin:"+admin+"  is_company:"+is_company+"  mHeaderPath:"+mHeaderPath);
		
	}

	private void initView() {
		back=(ImageView) findViewById(R.id.back);
		group_name_tv = (TextView) findViewById(R.id.group_name_tv);// 群组名
		group_pepole_count_tv = (TextView) findViewById(R.id.group_pepole_count_tv);// 群组人数
		group_id_tv = (TextView) findViewById(R.id.group_id_tv);// 群id
		group_sign_tv = (TextView) findViewById(R.id.group_sign_tv);// 群签名
		group_imformation_edit_ll=(LinearLayout) findViewById(R.id.group_imformation_edit_ll);//群信息编辑
		group_manager_merber_ll=(LinearLayout) findViewById(R.id.group_manager_merber_ll);//群成员管理
		group_out_ll=(LinearLayout) findViewById(R.id.group_out_ll);//退出群组
		
		group_edit_imageview=(ImageView) findViewById(R.id.group_edit_imageview);//退出图标
		group_edit_tv=(TextView) findViewById(R.id.group_edit_tv);//退出名称
		group_line_view=findViewById(R.id.group_line_view);//群成员管理上面的线
		
		group_type_tag=(ImageView) findViewById(R.id.group_type_tag);
		group_header_img=(ImageView) findViewById(R.id.group_header_img);
		group_show_qr_image=(ImageView) findViewById(R.id.group_show_qr_image);
		
		// The tag drawable depends only on the group type, set once here.
		if(is_company){
			group_type_tag.setBackgroundResource(R.drawable.company_tag);
		}else{
			group_type_tag.setBackgroundResource(R.drawable.personal_tag);
		}
		// Admins see a dissolve action plus the member management row and its divider; other
		// members get a quit action and both of those views are hidden.
		if(admin){	
			group_edit_imageview.setBackgroundResource(R.drawable.icon_group_delete);
			group_edit_tv.setText("解散群组");
			group_line_view.setVisibility(View.VISIBLE);
			group_manager_merber_ll.setVisibility(View.VISIBLE);
		}else{
			group_edit_imageview.setBackgroundResource(R.drawable.icon_outgroup);
			group_line_view.setVisibility(View.GONE);
			group_edit_tv.setText("退出群组");
			group_manager_merber_ll.setVisibility(View.GONE);
		}
		
		group_name_tv.setText(group_name);
		// For example group_cnt 5 shows "共5人".
		group_pepole_count_tv.setText("共" + group_cnt + "人");
		group_id_tv.setText("群id：" + groupid);
		group_sign_tv.setText(group_desc);
		
		// A null or empty mHeaderPath shows the type placeholder through showImageForEmptyUri, and
		// the same drawable covers loading and failure.
		if(imageLoader!=null){
			  Log.d(TAG, "mHeaderPath:"+mHeaderPath);
			  if(!is_company){
				  DisplayImageOptions options_personal =new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.showImageForEmptyUri(R.drawable.personal_group_type)
					.showImageOnFail(R.drawable.personal_group_type)
					.showImageOnLoading(R.drawable.personal_group_type)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.build();
				  imageLoader.displayImage(mHeaderPath, group_header_img, options_personal);
			  }else{
				 DisplayImageOptions options_company =new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.showImageForEmptyUri(R.drawable.company_group_type)
					.showImageOnFail(R.drawable.company_group_type)
					.showImageOnLoading(R.drawable.company_group_type)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.build();
				imageLoader.displayImage(mHeaderPath, group_header_img, options_company);
			  }
		}
		
		// The activity is the single listener for all six clickable views, and onClick dispatches
		// on the view id.
		back.setOnClickListener(this);
		group_imformation_edit_ll.setOnClickListener(this);
		group_manager_merber_ll.setOnClickListener(this);
		group_out_ll.setOnClickListener(this);
		group_show_qr_image.setOnClickListener(this);
		group_header_img.setOnClickListener(this);
	}
    /**
     * Called only after a successful upload; it redraws the header from the local file that was
     * just sent, using the same cache and RGB_565 settings as initView.
     */
    private void updateHeader() {
    	if(imageLoader!=null){
    		Log.d(TAG, "mHeaderPath:"+mHeaderPath);
    		if(is_company){
    			DisplayImageOptions options_personal =new DisplayImageOptions.Builder()
    			.cacheInMemory(true)
    			.cacheOnDisk(true)
    			.showImageForEmptyUri(R.drawable.company_group_type)
    			.showImageOnFail(R.drawable.company_group_type)
    			.showImageOnLoading(R.drawable.company_group_type)
    			.bitmapConfig(Bitmap.Config.RGB_565)
    			.build();
    			imageLoader.displayImage("file://"+mHeaderPath, group_header_img, options_personal);
    		}else{
    			DisplayImageOptions options_company =new DisplayImageOptions.Builder()
    			.cacheInMemory(true)
    			.cacheOnDisk(true)
    			.showImageForEmptyUri(R.drawable.personal_group_type)
    			.showImageOnFail(R.drawable.personal_group_type)
    			.showImageOnLoading(R.drawable.personal_group_type)
    			.bitmapConfig(Bitmap.Config.RGB_565)
    			.build();
    			imageLoader.displayImage("file://"+mHeaderPath, group_header_img, options_company);
    		}
    	}
    	
	}

	@Override
	public void onClick(View arg0) {
		int id=arg0.getId();
		switch(id){
		case R.id.back:
			// Back hands RESULT_OK to the caller only when something changed, so the caller can
			// refresh; otherwise the result is left unset.
			if(changed){
				setResult(Activity.RESULT_OK, null);
			}
			finish();
			break;
		case R.id.group_header_img:
			// Taps from non-admins are ignored; headerType 1 is passed to ChangeHeaderActivity,
			// and its result comes back in onActivityResult under REQUEST_CODE_CAMERA.
			if(admin){//如果是群管理员修改头像
				Intent intent_change_header=new Intent(mContext,ChangeHeaderActivity.class);
				intent_change_header.putExtra("headerType", 1);
				startActivityForResult(intent_change_header, REQUEST_CODE_CAMERA);
			}
			break;
		case R.id.group_show_qr_image:
			//展示群二维码
			Intent show_qr_intent=new Intent(mContext,GroupShowQRImageActivity.class);
			// The QR page gets the full set of group fields plus the current header path.
			show_qr_intent.putExtra("groupid", groupid);
			show_qr_intent.putExtra("is_company", is_company);
			show_qr_intent.putExtra("group_name", group_name);
			show_qr_intent.putExtra("group_cnt", group_cnt);
			show_qr_intent.putExtra("group_desc", group_desc);
			show_qr_intent.putExtra("group_target", group_target);
			show_qr_intent.putExtra("group_need_validate", group_need_validate);
			show_qr_intent.putExtra("group_validate_code", group_validate_code);
			show_qr_intent.putExtra("admin", admin);
			show_qr_intent.putExtra("group_header",mHeaderPath);
			startActivity(show_qr_intent);						
			break;
		case R.id.group_imformation_edit_ll:			
			//群信息编辑
			Intent intent_group_imfor=new Intent(mContext,GroupImformationEditActivity.class);
			intent_group_imfor.putExtra("groupid", groupid);
			intent_group_imfor.putExtra("is_company", is_company);
			// Request code 100 is shared with member management, and onActivityResult handles both
			// the same way by setting changed.
			startActivityForResult(intent_group_imfor,100);
			break;
		case R.id.group_manager_merber_ll:
			//跳转到管理成员列表
			Intent intent1=new Intent(mContext,EditGroupActivity.class);
			intent1.putExtra("groupid", groupid);
			intent1.putExtra("is_company", is_company);
			intent1.putExtra("group_name", group_name);
			intent1.putExtra("group_cnt", group_cnt);
			intent1.putExtra("group_desc", group_desc);
			intent1.putExtra("group_target", group_target);
			intent1.putExtra("group_need_validate", group_need_validate);
			intent1.putExtra("group_validate_code", group_validate_code);
			intent1.putExtra("admin", admin);
			startActivityForResult(intent1, 100);
			break;
		case R.id.group_out_ll:
			//退出群组或者删除群组
			AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
			if(admin){
				builder.setMessage("确认要解散群组？");
			}else{
				builder.setMessage("确认要退出群组？");
			}
			builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.dismiss();
					if(admin){//删除群组
						if(is_company){
							url="http://group.server.example/group.do?method=removecompanygroup&ffuserid="+User.getBindFFUserId(mContext)+"&groupid="+groupid;
						}else{
							url="http://group.server.example/group.do?method=removepersonalgroup&ffuserid="+User.getBindFFUserId(mContext)+"&groupid="+groupid;
						}
						
					}else{//退出群组
						if(is_company){
							url="http://group.server.example/group.do?method=quitcompanygroup&memberid="+User.getBindFFUserId(mContext)+"&groupid="+groupid;
						}else{
							url="http://group.server.example/group.do?method=quitpersonalgroup&ffuserid="+User.getBindFFUserId(mContext)+"&groupid="+groupid;
						}
					}
				  // The thread runs off the main thread and reports its outcome to mHandler.
				  new GroupManagerThread(mHandler, url).start();
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.dismiss();
				}
			});
			builder.create().show();
			break;
		}
	}
	/**
	 * Created during activity construction, so this Handler is tied to the main thread's looper
	 * and can touch views and show toasts.
	 */
	private Handler mHandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			String info="";
			Intent back_intent = null;
			switch(msg.what){
			// On 161 the user sees the matching success text, the DOWNLOAD_GROUP broadcast asks
			// listeners to reload groups, and the rank screen for the group type opens with exit
			// set to true.
			case 161:
				if(admin){
					info="解散群组成功";
					if(is_company){
						back_intent = new Intent(mContext, ComanyRankActivity.class);
					}else{
						back_intent = new Intent(mContext, PersonalGroupRank.class);
					}
					back_intent.putExtra("exit", true);
				}else{
					info="退出群组成功";
					if(is_company){
						back_intent = new Intent(mContext, ComanyRankActivity.class);
					}else{
						back_intent = new Intent(mContext, PersonalGroupRank.class);
					}
					back_intent.putExtra("exit", true);
				}
				Toast.makeText(mContext, info, Toast.LENGTH_SHORT).show();
				Intent refresh_intent = new Intent("com.fendaza.watchassistant.DOWNLOAD_GROUP");
		   		sendBroadcast(refresh_intent);
				startActivity(back_intent);
				break;
			case 162:
				// On 162 only a failure toast is shown and the screen stays as it was.
				if(admin){
					info="解散群组失败";
				}else{
					info="退出群组失败";
				}
				Toast.makeText(mContext, info, Toast.LENGTH_SHORT).show();
				break;
			case 169:
				Toast.makeText(mContext, "上传头像成功",
						Toast.LENGTH_SHORT).show();
				// On 169 the header is redrawn from the local file and changed is set, so leaving
				// returns RESULT_OK.
				updateHeader();
				Intent refresh_header_intent=new Intent("com.fendaza.watchassistant.DOWNLOAD_GROUP");
				sendBroadcast(refresh_header_intent);
				changed=true;
				break;
			case 170:
				Toast.makeText(mContext, "上传头像失败",
						Toast.LENGTH_SHORT).show();
				break;

			}
		}
		
	};
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult requestCode:"+requestCode+"  resultCode:"+resultCode);
		// Cancelled or failed results are ignored entirely, including a picker that returns
		// nothing.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 100:
				changed=true;
				Log.d(TAG, "edit back");
				break;
			case REQUEST_CODE_CAMERA:
				if(data!=null){
					// Both image request codes read the same two extras, store them in mHeaderPath
					// and mPicName, and start the same upload for the group type.
					mHeaderPath=data.getStringExtra("imagepath");
					mPicName=data.getStringExtra("picname");
					Log.d(TAG, "mHeaderPath:"+mHeaderPath+"  picName:"+mPicName);
					String url;
					if(is_company){			  		
				   		// Company groups use upcompanyheadertoken and personal groups
				   		// upheadertoken, each with the bound user id and groupid.
				   		url="http://group.server.example/group.do?method=upcompanyheadertoken&ffuserid="+User.getBindFFUserId(mContext)+"&groupid="+groupid;
				   	}else{			  		
				   		url="http://group.server.example/group.do?method=upheadertoken&ffuserid="+User.getBindFFUserId(mContext)+"&groupid="+groupid;
				   	}
					new UploadGroupHeaderPicThread(mContext, mHandler, url, mHeaderPath, mPicName,groupid).start();
				}
				break;
			case REQUEST_CODE_ATTACH_IMAGE:
				// A null data Intent skips the upload, leaving mHeaderPath unchanged.
				if(data!=null){
					mHeaderPath=data.getStringExtra("imagepath");
					mPicName=data.getStringExtra("picname");
					Log.d(TAG, "mHeaderPath:"+mHeaderPath+"  picName:"+mPicName);
					String url;
					if(is_company){			  		
				   		url="http://group.server.example/group.do?method=upcompanyheadertoken&ffuserid="+User.getBindFFUserId(mContext)+"&groupid="+groupid;
				   	}else{			  		
				   		url="http://group.server.example/group.do?method=upheadertoken&ffuserid="+User.getBindFFUserId(mContext)+"&groupid="+groupid;
				   	}
					new UploadGroupHeaderPicThread(mContext, mHandler, url, mHeaderPath, mPicName,groupid).start();
				}
				break;
			}
		}
	}
	@Override
	public void onBackPressed() {
		// Uses the same rule as the back button: RESULT_OK only when changed, before the default
		// back handling finishes the activity.
		if(changed){//没改视为取消编辑
			setResult(Activity.RESULT_OK, null);
		}		
		super.onBackPressed();
	}

}

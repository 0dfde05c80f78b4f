/*
 * Shows and edits the signed-in user's profile: nickname, avatar, sex, height, weight and area,
 * plus a medal count and a logout row. onCreate fills the views from values stored in User and
 * wires each row to a sub-activity started for a result, or to a dialog. onActivityResult and the
 * sex dialog callbacks update the view and start a background thread with a request URL built from
 * the bind user id. Avatar upload outcomes come back through mHandler. Edits are recorded in flag
 * and string pairs that onBackPressed hands back to the caller. Logout first submits cached step
 * data, then ClearData wipes local state and opens the login screen.
 */
package com.fendaza.watchassistant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fendaza.model.DaySleepDetailData;
import com.fendaza.model.DaySportsData;
import com.fendaza.model.Daysleepdata;
import com.fendaza.model.Detaildata;
import com.fendaza.model.FastFoxDevice;
import com.fendaza.model.Hourdata;
import com.fendaza.myview.TranslucentBarsMethod;
import com.fendaza.until.LogUtil;
import com.fendaza.until.Utils;
import com.fendaza.watchassistant.task.UploadAppHeaderPicThread;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;

import org.litepal.crud.DataSupport;

/**
 * HandlerLeak is suppressed because mHandler is an anonymous inner Handler that keeps a reference
 * to this activity.
 */
@SuppressLint("HandlerLeak")
public class MyInfoActivity extends Activity {
	private static final String TAG = "MyInfoActivity";
	
	private Context mContext = null;
	private ImageView myinforeback = null;
	private ImageView header = null;

	private TextView setting_male = null;
	private DisplayImageOptions headerimgoptions = null;
    private Dialog selectMaleDialog = null;
	private TextView areaview = null;
	private TextView weightview = null;
	private TextView heightview = null;
	
	private LinearLayout my_info_l;
	
	/**
	 * Each flag and string pair records an edit made on this screen; onBackPressed always sends
	 * the sex, area and nickname flags, but adds a string only when its flag is true, and adds the
	 * picture extras only when picchanged is set.
	 */
	boolean sexchanged = false;
	String sexstr = "";
	
	boolean areachanged = false;
	String areastr = "";
	
	boolean nickchanged = false;
	
	String nickstr = "";
	
	boolean picchanged = false;
	String picpath = "";
	
	/**
	 * Passed to ProcessCommonResThread as its result codes; every request here passes the failure
	 * code twice, once in each of the last two positions.
	 */
	public static final int CHANGE_HEIGHT_SUCESS = 104;
	public static final int CHANGE_HEIGHT_FAILED = 105;
	
	public static final int CHANGE_NAME_SUCESS = 100;
	public static final int CHANGE_NAME_FAILED = 101;
	
	public static final int CHANGE_SEX_SUCESS = 102;
	public static final int CHANGE_SEX_FAILED = 103;
	
	public static final int CHANGE_PROVINCECITY_SUCESS = 106;
	public static final int CHANGE_PROVINCECITY_FAILED = 107;

	public static final int CHANGE_WEIGHT_SUCESS = 110;
	public static final int CHANGE_WEIGHT_FAILED = 111;
	
	/**
	 * Request codes for startActivityForResult, matched against requestCode in onActivityResult to
	 * pick the branch that handles the returned data.
	 */
	public static final int REQUEST_CODE_AREA = 1000;
	public static final int REQUEST_CODE_HEIGHT = 1001;
	public static final int REQUEST_CODE_WEIGHT = 1002;
	public static final int REQUEST_CODE_CHANGENAME = 1003;
	public static final int REQUEST_CODE_CAMERA = 1004;
	public static final int REQUEST_CODE_ATTACH_IMAGE = 1005;
	
	/**
	 * Built in a field initializer, so it binds to the looper of the thread that constructs the
	 * activity, the main thread; worker threads can post here and the Toast and User update then
	 * run on the UI thread.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Every code is logged, including the property-change codes, which reach the default
			// branch and do nothing else here.
			Log.d("setting", "change property code " +  msg.what);
			switch (msg.what) {
			// header picture upload succeeded, obj carries the new image url
			case 175:
			{
				Toast.makeText(mContext, "上传头像成功", Toast.LENGTH_SHORT).show();
				String headerurl = (String)msg.obj;
				User.setHeadImgUrl(mContext, headerurl);
			}
				break;
			// header picture upload failed
			case 176:
			{
				Toast.makeText(mContext, "上传头像失败", Toast.LENGTH_SHORT).show();
			}
				break;
			default:
				break;
			}
		};

	};
	
	/**
	 * Builds the two-choice sex dialog and stores it in selectMaleDialog so the callbacks can
	 * dismiss it; each choice updates the label, the stored sex and sexstr, then starts a request
	 * to the server.
	 */
	public Dialog createMalesDialog(Context context) {
		Helper.HelperCallback callback = new Helper.HelperCallback() {
			@SuppressWarnings("deprecation")
			@Override
			public void selected() {
				sexchanged = true;
				setting_male.setText(R.string.male);
				User.setSex(MyInfoActivity.this,"Male");
				if (selectMaleDialog != null) {
					selectMaleDialog.dismiss();
					selectMaleDialog = null;
				}
				
				sexstr = "Male";
				// Male is sent to the server as sex=1; the request thread reports through mHandler
				// with the sex result codes.
				String url = "http://app.service.example/app.do?method=changesex&ffUserId=" + User.getBindFFUserId(MyInfoActivity.this) + "&sex=1";
				ProcessCommonResThread thread = new ProcessCommonResThread(mHandler,MyInfoActivity.this,url,CHANGE_SEX_SUCESS,CHANGE_SEX_FAILED,CHANGE_SEX_FAILED);
				thread.start();
			}
		};

		Helper.HelperCallback callback1 = new Helper.HelperCallback() {
			@SuppressWarnings("deprecation")
			@Override
			public void selected() {
				setting_male.setText(R.string.female);
				User.setSex(MyInfoActivity.this,"Female");
				sexchanged = true;
				selectMaleDialog.dismiss();
				sexstr = "Female";
				
				// Female is sent as sex=2, matching the sex=1 used for Male in the other callback.
				String url = "http://app.service.example/app.do?method=changesex&ffUserId=" + User.getBindFFUserId(MyInfoActivity.this) + "&sex=2";
				ProcessCommonResThread thread = new ProcessCommonResThread(mHandler,MyInfoActivity.this,url,CHANGE_SEX_SUCESS,CHANGE_SEX_FAILED,CHANGE_SEX_FAILED);
				thread.start();
			}
		};

		// The two flags passed below are always opposites: a stored value equal to Male, ignoring
		// case, marks the first choice, and any other value marks the second.
		String sex = User.getSex(MyInfoActivity.this);

		selectMaleDialog = Helper.createTwoChoiceDialog(
				this,
				getResources().getString(R.string.male_title),
				getResources().getString(R.string.male),
				getResources().getString(R.string.female),
				true,
				(sex.equalsIgnoreCase("Male") ? true : false),
				(sex.equalsIgnoreCase("Male") ? false : true), callback,
				callback1);

		return selectMaleDialog;
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_info);
		mContext = this;
		my_info_l = (LinearLayout)findViewById(R.id.my_info_l);
		// 开启渐变通知栏
		TranslucentBarsMethod.initSystemBar(this, my_info_l, R.color.titlebgcolor);
		setting_male = (TextView) findViewById(R.id.setting_male);

		myinforeback = (ImageView) findViewById(R.id.myinfo_reback);
		// back to father activity.
		myinforeback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MyInfoActivity.this.finish();
			}
		});
		
		// This local shadows the sexstr field, so the field keeps its empty initial value until a
		// dialog choice sets it.
		String sexstr = User.getSex(this);
		Log.d("sex", "sexstr " + sexstr);
		// Only Female, ignoring case, gets its own text; any other stored value falls back to the
		// same text as Male.
		if(sexstr.equalsIgnoreCase("Male")){
			setting_male.setText("男");
		}else if(sexstr.equalsIgnoreCase("Female")){
			setting_male.setText("女");
		}else{
			setting_male.setText("男");
		}
		// Caches the avatar in memory and on disk and decodes it as RGB_565, which takes 2 bytes
		// per pixel instead of 4 for ARGB_8888.
		headerimgoptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		areaview = (TextView) findViewById(R.id.area);
		weightview = (TextView) findViewById(R.id.weightview);
		heightview = (TextView) findViewById(R.id.heightview);
		TextView nick = (TextView) findViewById(R.id.nickname);
		nick.setText(User.getBindNickname(MyInfoActivity.this));
		
		int height = User.getHeight(MyInfoActivity.this);
		int weight = User.getWeight(MyInfoActivity.this);
		// The stored height is divided by 100 and shown in metres, with a trailing zero added for
		// a one-decimal value: 175 gives "1.75", while 170 gives "1.7", which has length 3 and
		// becomes "1.70".
		float h = height / 100.0F;
		String hstr = String.valueOf(h);
		String height_str = "";
		height_str = hstr;
		if(height_str.length()==3){
			height_str = height_str + "0";
		}  
		heightview.setText(height_str + " m");
		weightview.setText(weight + " kg");
		
		String provincestr = "";
		String citystr = "";
		// This local shadows the areastr field, which only changes when an area result returns.
		String areastr = "";
		
		provincestr = User.getUserProvince(MyInfoActivity.this);
		citystr = User.getUserCity(MyInfoActivity.this);
		
		// Builds the area label from whichever parts are present: province "P" with city "C" gives
		// "P C", province alone gives "P", and city alone gives " C" with a leading space.
		if(provincestr!=null&&!provincestr.isEmpty()){
			areastr = provincestr;
		}
		if(citystr!=null&&!citystr.isEmpty()){
			areastr = areastr + " " + citystr;
		}
		areaview.setText(areastr);
		
		TextView memalnum = (TextView) findViewById(R.id.medal_num);
		memalnum.setText(String.valueOf(User.getMedalCount(MyInfoActivity.this)));
		
		LinearLayout changename = (LinearLayout) findViewById(R.id.change_name);
		changename.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = null;
					intent = new Intent();
					intent.setClass(MyInfoActivity.this, ChangeNameActivity.class);
					MyInfoActivity.this.startActivityForResult(intent, REQUEST_CODE_CHANGENAME);
					MyInfoActivity.this.overridePendingTransition(R.anim.zoomin,
							R.anim.zoomout);
			}
		});
		
		header = (ImageView)findViewById(R.id.small_header);
		ImageLoader imageLoader = ImageLoader.getInstance();
		// Loads the avatar with a 40dp square target size so the loader can scale it down; the
		// bitmap is set in the completion callback, and with no stored URL the layout's default
		// image stays.
		if(imageLoader!=null){
			String headerurl = User.getHeadImgUrl(MyInfoActivity.this);
			if(headerurl!=null&&!headerurl.isEmpty()){
				int width = Utils.dip2px(MyInfoActivity.this, 40);
				int height1 = Utils.dip2px(MyInfoActivity.this, 40);
				ImageSize mImageSize = new ImageSize(width,height1);
				imageLoader.loadImage(headerurl, mImageSize, headerimgoptions, new SimpleImageLoadingListener(){
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
						header.setImageBitmap(loadedImage);
					}
				});
			}
		}
		
		LinearLayout changeheaderimg = (LinearLayout)findViewById(R.id.header_img_change);
		changeheaderimg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent_change_header = new Intent(MyInfoActivity.this, ChangeHeaderActivity.class);
				intent_change_header.putExtra("headerType", 0 );
				// The avatar chooser returns its path and name under REQUEST_CODE_CAMERA, which
				// onActivityResult handles.
				startActivityForResult(intent_change_header, REQUEST_CODE_CAMERA);
			}
		});
		
		LinearLayout changesex = (LinearLayout) findViewById(R.id.change_sex);
		changesex.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				createMalesDialog(MyInfoActivity.this).show();
			}
		});
		
		LinearLayout chooseweight = (LinearLayout) findViewById(R.id.choose_weight);
		chooseweight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = null;
					intent = new Intent();
					intent.setClass(MyInfoActivity.this,ChooseWeightActivity.class);
					MyInfoActivity.this.startActivityForResult(intent,REQUEST_CODE_WEIGHT);
					MyInfoActivity.this.overridePendingTransition(
							R.anim.zoomin, R.anim.zoomout);
			}
		});
		
		LinearLayout chooseheight = (LinearLayout) findViewById(R.id.choose_height);
		chooseheight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = null;
					intent = new Intent();
					intent.setClass(MyInfoActivity.this, ChooseHeightActivity.class);
					MyInfoActivity.this.startActivityForResult(intent, REQUEST_CODE_HEIGHT);
					MyInfoActivity.this.overridePendingTransition(
							R.anim.zoomin, R.anim.zoomout);
			}
		});
		LinearLayout choosearea = (LinearLayout) findViewById(R.id.choose_area);
		choosearea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = null;
					intent = new Intent();
					intent.setClass(MyInfoActivity.this, ChooseAreaActivity.class);
					MyInfoActivity.this.startActivityForResult(intent, REQUEST_CODE_AREA);
					MyInfoActivity.this.overridePendingTransition(
							R.anim.zoomin, R.anim.zoomout);
			}
		});
		
		LinearLayout viewmedal = (LinearLayout)findViewById(R.id.view_medal);
		viewmedal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = null;
					intent = new Intent();
					intent.setClass(MyInfoActivity.this, ViewMedalActivity.class);
					MyInfoActivity.this.startActivity(intent);
					MyInfoActivity.this.overridePendingTransition(
							R.anim.zoomin, R.anim.zoomout);
			}
		});
		
		LinearLayout exitLogin = (LinearLayout)findViewById(R.id.exit_login);
		exitLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The dialog is kept in the field d so both confirm callbacks can dismiss it after
				// it is created.
				d = Helper.createConfirmDialog(MyInfoActivity.this, new Helper.HelperConfirmCallback(){
					@Override
					public void clicked() {
						if(d!=null){
							d.dismiss();
						}
						// The progress dialog cannot be closed by an outside touch; it stays up
						// until UploadStepData or the submit callback dismisses it just before
						// ClearData.
						mLoadingDialog = new ProgressDialog(MyInfoActivity.this);
						mLoadingDialog.setMessage("正在上传数据到云端……");
						mLoadingDialog.setCanceledOnTouchOutside(false);
						mLoadingDialog.show();
						UploadStepData();
					}
				},
				new Helper.HelperConfirmCallback(){
					@Override
					public void clicked() {
						d.dismiss();
					}
				},
					"您确定要注销登录?", "", "退出", "取消");
				d.show();
			}
		});
	}
	
	Dialog d;
	
	private ProgressDialog mLoadingDialog = null;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored; the area, height, weight and name branches
		// read extras from data without a null check, so those sub-activities must return an
		// intent.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_AREA) {
				// showstr is shown as given, while the province and city extras go into the
				// request URL.
				String show = data.getExtras().getString("showstr");
				areaview.setText(show);
				areastr = show;
				areachanged = true;
				
				String url = "http://app.service.example/app.do?method=changeprovincecity&ffUserId=" + User.getBindFFUserId(MyInfoActivity.this)
						+ "&province=" + data.getExtras().getString("province") + "&city=" + data.getExtras().getString("city");
				
				ProcessCommonResThread thread = new ProcessCommonResThread(mHandler,MyInfoActivity.this,
						url,CHANGE_PROVINCECITY_SUCESS,CHANGE_PROVINCECITY_FAILED,CHANGE_PROVINCECITY_FAILED);
				thread.start();
			}
			 else if (REQUEST_CODE_HEIGHT == requestCode) {
				// The height extra is shown in metres and sent to the server unchanged, so 175
				// shows "1.75 m" and sends height=175.
				int height = data.getExtras().getInt("height");
				float h = (float)height/100;
				heightview.setText(String.valueOf(h) + " m");
				
				String url = "http://app.service.example/app.do?method=changeheight&ffUserId=" + User.getBindFFUserId(MyInfoActivity.this)
						+ "&height=" + height;
				ProcessCommonResThread thread = new ProcessCommonResThread(mHandler,MyInfoActivity.this,
						url,CHANGE_HEIGHT_SUCESS,CHANGE_HEIGHT_FAILED,CHANGE_HEIGHT_FAILED);
				thread.start();
				
			} else if (REQUEST_CODE_WEIGHT == requestCode) {
				int weiht = data.getExtras().getInt("weight");
				weightview.setText(String.valueOf(weiht) + " kg");
				
				String url = "http://app.service.example/app.do?method=changeweight&ffUserId=" + User.getBindFFUserId(MyInfoActivity.this)
						+ "&weight=" + weiht;
				ProcessCommonResThread thread = new ProcessCommonResThread(mHandler,MyInfoActivity.this,
						url,CHANGE_WEIGHT_SUCESS,CHANGE_WEIGHT_FAILED,CHANGE_WEIGHT_FAILED);
				thread.start();
			} else if (REQUEST_CODE_CHANGENAME == requestCode) {
				// The new nickname is read back from User rather than from the result intent;
				// Uri.encode percent-encodes it for the query string.
				TextView nick = (TextView) findViewById(R.id.nickname);
				nick.setText(User.getBindNickname(MyInfoActivity.this));
				nickchanged = true;
				nickstr = User.getBindNickname(MyInfoActivity.this);
				
				String url = "http://app.service.example/app.do?method=changenickname&ffUserId=" + User.getBindFFUserId(MyInfoActivity.this)
						+ "&nickname=" + Uri.encode(nickstr);
				
				ProcessCommonResThread thread = new ProcessCommonResThread(mHandler,MyInfoActivity.this,
						url,CHANGE_NAME_SUCESS,CHANGE_NAME_FAILED,CHANGE_NAME_FAILED);
				thread.start();
			}else if (REQUEST_CODE_CAMERA == requestCode) {
				// A null intent means nothing was picked; otherwise the image path and name are
				// kept in fields and handed to the upload thread, whose success or failure comes
				// back to mHandler.
				if(data==null)return;
				mHeaderPath = data.getStringExtra("imagepath");
				mPicName =data.getStringExtra("picname");
				Log.d(TAG, "mHeaderPath:" + mHeaderPath + "  picName:" + mPicName);
				// picchanged is set only when a path came back, so onBackPressed reports a picture
				// change only for this branch.
				if(mHeaderPath!=null){
					picchanged = true;
					picpath = mHeaderPath;
				}
				 String url = "http://app.service.example/app.do?method=upheadertoken&ffUserId=" + User.getBindFFUserId(mContext);
				 new UploadAppHeaderPicThread(mContext,mHandler,url,mHeaderPath,mPicName,User.getBindFFUserId(mContext)).start();
				 
				 if(mHeaderPath!=null){
						// inJustDecodeBounds false makes decodeFile build the full bitmap; if the
						// file cannot be decoded it returns null and the previous avatar stays.
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = false;
						Bitmap bmp = null;
						bmp = BitmapFactory.decodeFile(mHeaderPath, options);
						if(bmp!=null){
							header.setImageBitmap(bmp);
						}
				 }
			}else if (REQUEST_CODE_ATTACH_IMAGE == requestCode) {
				// Handles the result like the camera branch, but does not set picchanged or
				// picpath, so onBackPressed does not report this change.
				if(data==null)return;
				mHeaderPath = data.getStringExtra("imagepath");
				mPicName =data.getStringExtra("picname");
				Log.d(TAG, "mHeaderPath:" + mHeaderPath + "  picName:" + mPicName);
				
				 String url = "http://app.service.example/app.do?method=upheadertoken&ffUserId=" + User.getBindFFUserId(mContext);
				 new UploadAppHeaderPicThread(mContext,mHandler,url,mHeaderPath,mPicName,User.getBindFFUserId(mContext)).start();
				 
				 if(mHeaderPath!=null){
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = false;
						Bitmap bmp = null;
						bmp = BitmapFactory.decodeFile(mHeaderPath, options);
						if(bmp!=null){
							header.setImageBitmap(bmp);
						}
				 }
			} 
		}
	}
	
	@Override
	public void onBackPressed(){
		// Hands the recorded edits back to the caller as a RESULT_OK intent before finishing;
		// height and weight edits are not part of it.
		Intent intent = new Intent();
		intent.putExtra("sex", sexchanged);
		if(sexchanged) intent.putExtra("sexstr", sexstr);
		intent.putExtra("area", areachanged);
		if(areachanged) intent.putExtra("areastr", areastr);
		intent.putExtra("nickname", nickchanged);
		if(nickchanged) intent.putExtra("nicknamestr", nickstr);
		if(picchanged){
			intent.putExtra("picchanged", picchanged);
			intent.putExtra("picpath", picpath);
		}
		setResult(RESULT_OK, intent);
		finish();
	}
	/**
	 * Set from the image results in onActivityResult and passed to the upload thread together with
	 * mPicName.
	 */
	private String mHeaderPath = "";
	private String mPicName ="";
	
	/**
	 * First step of logout: with cached steps it submits them to the server and leaves cleanup to
	 * SubmitStepDataCallback; with none it dismisses the progress dialog and clears data at once.
	 */
	public void UploadStepData(){
		Log.d(TAG,"==== UploadStepData ====");
		LogUtil.logsync("==== UploadStepData ====");
		ArrayList<Steps> steplist = StepFacade.getAllStepsListAlone(MyInfoActivity.this);
		if(steplist!=null&&steplist.size()>0){
			LogUtil.logsync("parseCacheData praseDataThread steplist size:" + steplist.size());
			SubmitStepDataCallback callback = new SubmitStepDataCallback();
			// The step submit URL is keyed by the bound device MAC rather than the user id used by
			// the profile requests.
			String url = "http://app.service.example/appsubmit.do?method=submitstep&devicemac=" + User.getBindMac(MyInfoActivity.this);
			SubmitDataTask task = new SubmitDataTask(MyInfoActivity.this,steplist,url,callback,null);
			task.execute();
		}else{
			if (mLoadingDialog != null) {
				mLoadingDialog.dismiss();
				mLoadingDialog = null;
			}
			ClearData();
		}
	}
	
	/**
	 * Wipes the signed-in user's local data, then tells the app about the logout and shows the
	 * login screen.
	 */
	private void ClearData(){
		LogUtil.logsync("==== ClearData ====");
		// The step end time and top-show time are reset to 0, and stored user values, the
		// facade-managed tables and the LitePal sports, sleep, hour, detail and device tables are
		// all deleted.
		User.setStepEndTime(MyInfoActivity.this, 0L);
		User.clearUserData(MyInfoActivity.this);
		StepFacade.deleteAll(MyInfoActivity.this);
		DeviceFacade.deleteAll(MyInfoActivity.this);
		UserFacade.deleteAll(MyInfoActivity.this);
		DataSupport.deleteAll(DaySportsData.class);
		DataSupport.deleteAll(Detaildata.class);
		DataSupport.deleteAll(Hourdata.class);
		DataSupport.deleteAll(Daysleepdata.class);
		DataSupport.deleteAll(FastFoxDevice.class);
		DataSupport.deleteAll(DaySleepDetailData.class);
		// group.json lives in the app's internal files directory; it is deleted only if present.
		File group_f = getFilesDir();
		String filePath = group_f.getAbsolutePath() + "/group.json";
		File groupFile = new File(filePath);
		if(groupFile.exists()){
			groupFile.delete();
		}
		// The shared in-memory list is cleared too, so no cached day data outlives the deleted
		// tables.
		Contant.mDaysportsdatalist.clear();
		User.setGetTopShowTime(MyInfoActivity.this, 0L);
		User.setFastfoxLoginFlag(MyInfoActivity.this, true);
		Intent intent = new Intent();
		// Two broadcasts follow: one announcing the logout and one asking the main activity to
		// finish, both sent before the login screen starts.
		intent.setAction("com.fendaza.watchassistant.LOGIN_OUT_INTENT");
		this.sendBroadcast(intent);
		
		Intent finish_intent = new Intent("com.fendaza.watchassistant.FINISH_TAG_MAIN_ACTIVITY");
		this.sendBroadcast(finish_intent);

		// Starts the login screen, then finishes this activity.
		Intent intent1 = new Intent(MyInfoActivity.this, LoginFirstActivity.class);
		startActivity(intent1);
		finish();
	}
	
	/**
	 * Passed to SubmitDataTask; run receives the submitted step list, which is not used, and
	 * closes the progress dialog before ClearData.
	 */
	class SubmitStepDataCallback implements SubmitDataTask.SubmitDataCallback{
		@Override
		public void run(ArrayList<Steps> stepList) {
			//删除同步数据
				if (mLoadingDialog != null) {
					mLoadingDialog.dismiss();
					mLoadingDialog = null;
				}
				ClearData();
		}
	}
}

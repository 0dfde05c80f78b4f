/*
 * Shows the bound user's profile (sex, nickname, height, weight, area, sign, hobby, avatar and
 * album pictures) and lets each field be edited through a sub-activity or a two-choice dialog.
 * onCreate fills most fields from the local User store and starts OthersImformationThread; its
 * reply reaches mHandler, which fills sign, hobby and the album strip. Each edit returns through
 * onActivityResult or a dialog callback, updates the view and starts a background request whose
 * outcome message also goes to mHandler. Edits set changed flags and strings in fields, and both
 * exit paths pack these into the result Intent for the caller.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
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
import com.fendaza.myview.HorizontalListViewAdapter;
import com.fendaza.myview.TranslucentBarsMethod;
import com.fendaza.until.Utils;
import com.fendaza.watchassistant.task.UploadAppHeaderPicThread;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Every view, flag and the album list is touched only from the main thread: the listeners,
 * onActivityResult and mHandler all run there, and worker threads report back only through
 * mHandler messages.
 */
public class ChangeImformationActivity extends Activity {
	/**
	 * These success and failure codes are handed to ProcessCommonResThread as the message codes to
	 * send back. mHandler has no case for any of them, so they only reach its log line and the
	 * default branch.
	 */
	public static final int CHANGE_SEX_SUCESS = 102;
	public static final int CHANGE_SEX_FAILED = 108;
	
	public static final int CHANGE_HEIGHT_SUCESS = 104;	
	public static final int CHANGE_HEIGHT_FAILED = 105;
	public static final int CHANGE_PROVINCECITY_SUCESS = 106;	
	public static final int CHANGE_PROVINCECITY_FAILED = 107;
	
	public static final int CHANGE_WEIGHT_SUCESS = 110;	
	public static final int CHANGE_WEIGHT_FAILED = 111;
	
	public static final int CHANGE_NAME_SUCESS = 100;	
	public static final int CHANGE_NAME_FAILED = 101;
	
	
	
	/**
	 * The changed flags and their strings stay false and empty until the user edits a field. They
	 * are read only when the result Intent is built on exit.
	 */
	private boolean sexchanged = false;
	private String sexstr="";
	
	private boolean areachanged = false;
	private String areastr="";
	private boolean nickchanged = false;
	private String nickstr="";
	
	/**
	 * Set only by mHandler case 175, when an avatar upload succeeds; picpath then holds the URL
	 * from the message.
	 */
	boolean picchanged = false;
	String picpath="";
	
	
	/**
	 * Starting text handed to the sign and hobby editors. These stay empty until the profile reply
	 * (case 138) arrives.
	 */
	private String changesign = "";
	private String changehobby="";
	
	/**
	 * Stay null until the profile reply or an editor returns. They are put into the result Intent
	 * as they are, so the caller may receive null.
	 */
	private String signtext=null;
	private String hobbytext=null;
	
	
	/**
	 * Request codes for startActivityForResult, routed in onActivityResult. They, CHANGE_SIGN_CODE
	 * and CHANGE_HOBBY_CODE must stay distinct from each other.
	 */
	public static final int REQUEST_CODE_AREA = 1000;
	public static final int REQUEST_CODE_HEIGHT = 1001;
	public static final int REQUEST_CODE_WEIGHT = 1002;
	
	public static final int REQUEST_CODE_CHANGENAME = 1003;
	public static final int REQUEST_CODE_CAMERA = 1004;
	
	
	public static final int CHANGE_SIGN_CODE = 1005;
	public static final int CHANGE_HOBBY_CODE = 1006;
	public static final int REQUEST_CODE_HEADER = 1007;
	
	private static final String TAG = "ChangeImformationActivity";
	
	private TextView change_imformation_sex = null;	
	private TextView change_imformation_age = null;	
	private TextView change_imformation_area = null;
	private TextView change_imformation_nickname = null;	
	
	private LinearLayout change_imformation_sign_ll = null;
	private LinearLayout change_imformation_comment_ll = null;
	private LinearLayout change_imformation_nickname_ll = null;
	private LinearLayout change_imformation__sex_ll = null;
	private LinearLayout change_imformation_age_ll = null;
	private LinearLayout change_imformation_area_ll = null;
	private LinearLayout  change_imformation_header_ll=null;	
	
	private LinearLayout change_imformation_height_ll=null;	
	private LinearLayout change_imformation_weight_ll=null;	
	private LinearLayout change_imformation_hobby_ll = null;
	
	
	private ImageView change_imformation_reback = null;	
	private ImageView change_imformation_header_img = null;	
	private TextView change_imformation_sign = null;	
	private TextView change_imformation_hobby = null;
	
	

	private TextView change_imformation_comment_count = null;	
	
	private TextView change_imformation_height = null;	
	private TextView change_imformation_weight = null;	
	
	
	/**
	 * Created lazily by showProgressDialog and set back to null by dismissProgressDialog, so at
	 * most one instance is held.
	 */
	private ProgressDialog mProgressDialog = null;
	private Context mContext = null;
	private Dialog selectMaleDialog = null;
	DisplayImageOptions headerimgoptions;
	private HorizontalListView changeimfor_horizon_listview;
	private HorizontalListViewAdapter hListViewAdapter;
	/**
	 * Starts as an empty list and is replaced by the server's list in case 138. hListViewAdapter
	 * stays null until then.
	 */
	private ArrayList<Album> mAlbumList;
	private LinearLayout error_network;
	private ScrollView others_scrollview;
	private LinearLayout change_imformation;
	/**
	 * Builds the screen, starts the profile fetch, wires a listener for each editable row, then
	 * fills the locally stored fields and loads the avatar.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.changeimformation);
        change_imformation=(LinearLayout) findViewById(R.id.change_imformation);
        // Runs after setContentView because it needs the root layout that was just inflated.
        TranslucentBarsMethod.initSystemBar(this, change_imformation, R.color.titlebgcolor);
		
		mContext = this;
		
		// An empty list lets the list-view listeners compare positions with size() before the
		// server reply arrives.
		mAlbumList = new ArrayList<Album>();
		
		// Must run before any listener is set below, because it fills every view field those calls
		// use.
		initView();	
		
		Log.d(TAG,"=== OthersImformationThread ===");
		// The dialog stays up until mHandler gets case 138 (profile loaded) or 103 (timeout). The
		// bound user id is passed twice, as both the viewer and the profile to load.
		this.showProgressDialog();
		new OthersImformationThread(mContext, User.getBindFFUserId(mContext), User.getBindFFUserId(mContext), mHandler).start();
		
		
		// The editor receives changesign, which is empty if the profile reply has not arrived yet.
		// Its result is handled in the CHANGE_SIGN_CODE branch.
		change_imformation_sign_ll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(mContext, SignEditActivity.class);
				intent.putExtra("changesign", changesign);
				startActivityForResult(intent, CHANGE_SIGN_CODE);	
				
			}

		});
		
		change_imformation_hobby_ll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.putExtra("changehobby", changehobby);
				intent.setClass(mContext, HobbyEditActivity.class);
				startActivityForResult(intent, CHANGE_HOBBY_CODE);	
				
				
			}

		});
		
		// headerType 0 is passed to ChangeHeaderActivity; its result goes to the
		// REQUEST_CODE_HEADER branch, which starts the upload.
		change_imformation_header_ll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mContext, ChangeHeaderActivity.class);
				intent.putExtra("headerType", 0);
				startActivityForResult(intent, REQUEST_CODE_HEADER);
								
			}

		});
		
		// No extras are sent. On return the new name is read from the User store, not from the
		// result Intent.
		change_imformation_nickname_ll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				 Intent intent = new Intent();                 
                 intent.setClass(mContext, ChangeNameActivity.class);   
                 startActivityForResult(intent, REQUEST_CODE_CHANGENAME);
                 overridePendingTransition(R.anim.zoomin,   
                		 R.anim.zoomout);  
			}
			
		});
		
		// A new dialog is built on every tap and stored in selectMaleDialog, so the callbacks can
		// dismiss it.
		change_imformation__sex_ll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				createMalesDialog(mContext).show();
			}
			
		});
		
		change_imformation_weight_ll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();                 
                intent.setClass(mContext, ChooseWeightActivity.class);   
                startActivityForResult(intent,REQUEST_CODE_WEIGHT);   
                overridePendingTransition(R.anim.zoomin,   
               		 R.anim.zoomout);
			}
		});
		
		change_imformation_height_ll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();                 
                intent.setClass(mContext, ChooseHeightActivity.class);   
                startActivityForResult(intent,REQUEST_CODE_HEIGHT);   
                overridePendingTransition(R.anim.zoomin,   
               		 R.anim.zoomout);
			}
			
		});
		
		change_imformation_area_ll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();                 
                intent.setClass(mContext, ChooseAreaActivity.class);   
                startActivityForResult(intent,REQUEST_CODE_AREA);   
                overridePendingTransition(R.anim.zoomin,   
               		 R.anim.zoomout);   
				
			}
			
		});
		
		// Any value other than "Female", including an empty one, shows the male label. A null from
		// User.getSex would throw on equalsIgnoreCase.
		sexstr = User.getSex(mContext);
		Log.d(TAG,"sexstr "+sexstr);
		if(sexstr.equalsIgnoreCase("Male")){
			change_imformation_sex.setText("男");
		}else if(sexstr.equalsIgnoreCase("Female")){
			change_imformation_sex.setText("女");
		}else {
			change_imformation_sex.setText("男");
		}
		
		change_imformation_nickname.setText(User.getBindNickname(mContext));
		
		int height = User.getHeight(mContext);
		int weight = User.getWeight(mContext);
		
		// Height is stored in centimetres. For example, 170 becomes 1.7f, whose string "1.7" has
		// length 3 and is padded to "1.70"; 175 gives "1.75" (length 4) and is left as it is.
		float mrealheight = (float)height/100;
		
		
		
		String mrealheightstr = mrealheight+"";
		// pad e.g. "1.7" to "1.70"
		if(mrealheightstr.length()==3) {
			mrealheightstr = mrealheightstr + "0";
		}
		
		change_imformation_height.setText(mrealheightstr+" m");
		change_imformation_weight.setText(weight+" kg");
		
		// Province and city are joined with a space. Province "A" with city "B" gives "A B",
		// province only gives "A", and city only gives " B" with a leading space.
		String provice = User.getUserProvince(mContext);
		String city = User.getUserCity(mContext);
		String areainfo = "";
		if(provice != null && !provice.isEmpty()){
			areainfo = provice;
		}
		if(city != null && !city.isEmpty()){
			areainfo = areainfo + " " + city;
		}
		change_imformation_area.setText(areainfo);
		
		// The avatar is cached in memory and on disk. RGB_565 uses two bytes per pixel instead of
		// ARGB_8888's four.
		headerimgoptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
		ImageLoader imageLoader = ImageLoader.getInstance();
		if(imageLoader != null ){
			String headerurl = User.getHeadImgUrl(mContext);
			if(headerurl!=null && !headerurl.isEmpty()){
				// Decodes the avatar at a 40dp square target size. loadImage is not bound to a
				// view, so the listener sets the bitmap itself.
				int w= Utils.dip2px(mContext,40);
				int h = Utils.dip2px(mContext,40);
				ImageSize mImageSize = new ImageSize(w,h);
				imageLoader
				.loadImage(
						headerurl,
						mImageSize,
						headerimgoptions,
						new SimpleImageLoadingListener() {

							@Override
							public void onLoadingComplete(
									String imageUri, View view,
									Bitmap loadedImage) {
								super.onLoadingComplete(imageUri, view,
										loadedImage);
								change_imformation_header_img.setImageBitmap(loadedImage);
							}
						});
			}
		}
		
		// Looked up here rather than in initView. The adapter is attached later, in mHandler case
		// 138.
		changeimfor_horizon_listview = (HorizontalListView) findViewById(R.id.changeimfor_horizon_listview);
		changeimfor_horizon_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// the item after the last album adds a new picture, at most 6
				if(position == mAlbumList.size() && mAlbumList.size()<6){
					// CameraActivity is told the picture is for "myalbum". Its result is appended
					// to mAlbumList in the REQUEST_CODE_CAMERA branch.
					Intent intent = new Intent(mContext, CameraActivity.class);
					intent.putExtra("pictype", "myalbum");
					startActivityForResult(intent, REQUEST_CODE_CAMERA);
				}
			}
		});
		
		changeimfor_horizon_listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				if (position == mAlbumList.size()) { // the add cell: no picture to delete
					return false;
				}
				// Only one pending deletion index is kept. A second long-press before the reply
				// overwrites deleteindex, and case 148 removes whatever position it holds.
				ChangeImformationActivity.this.showProgressDialog();
				long albumid = mAlbumList.get(position).albumid;
				deleteindex = position;
				new OtherDeleteAlbumThread(ChangeImformationActivity.this, albumid, mHandler).start();
				return false;
			}
			
		});
		
		// Builds the same result as onBackPressed; the two must be kept in step when extras are
		// added.
		change_imformation_reback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("sex",sexchanged );
				data.putExtra("sexstr",ChangeImformationActivity.this.sexstr);
				data.putExtra("area",areachanged );
				if(areachanged){
					data.putExtra("areastr",areastr);
					
				}
				data.putExtra("nickname",nickchanged );
				if(nickchanged){
					data.putExtra("nicknamestr",nickstr);
					
				}
				data.putExtra("signtext",signtext );
				data.putExtra("hobbytext",hobbytext );
				// The picture extras are added only after a successful upload, so a caller reading
				// "picchanged" gets its default otherwise.
				if(picchanged){
					data.putExtra("picchanged",picchanged );
					data.putExtra("picpath",picpath );
				}
				
				// Uses OthersHomeActivity.CHANGE_IMFORMATION as the result code instead of
				// RESULT_OK, so the caller must check for that code.
				setResult(OthersHomeActivity.CHANGE_IMFORMATION, data);
				finish();
			}
		});
							
		
	}
	
	/**
	 * Looks up every row and text view, plus the error and scroll containers that mHandler toggles
	 * on timeout and load.
	 */
	private void initView() {
		change_imformation_reback = (ImageView) findViewById(R.id.change_imformation_reback);	
		change_imformation_header_img=(ImageView) findViewById(R.id.change_imformation_header_img);	
		
		change_imformation_sign_ll = (LinearLayout) findViewById(R.id.change_imformation_sign_ll);	
		change_imformation_comment_ll = (LinearLayout) findViewById(R.id.change_imformation_comment_ll);	
		change_imformation_nickname_ll = (LinearLayout) findViewById(R.id.change_imformation_nickname_ll);	
		change_imformation__sex_ll = (LinearLayout) findViewById(R.id.change_imformation__sex_ll);	
		change_imformation_age_ll = (LinearLayout) findViewById(R.id.change_imformation_age_ll);
		change_imformation_area_ll = (LinearLayout) findViewById(R.id.change_imformation_area_ll);
		change_imformation_header_ll=(LinearLayout) findViewById(R.id.change_imformation_header_ll);	
		change_imformation_height_ll = (LinearLayout) findViewById(R.id.change_imformation_height_ll);	
		change_imformation_weight_ll = (LinearLayout) findViewById(R.id.change_imformation_weight_ll);
		change_imformation_hobby_ll = (LinearLayout) findViewById(R.id.change_imformation_hobby_ll);
		
		change_imformation_sign = (TextView) findViewById(R.id.change_imformation_sign);
		change_imformation_comment_count = (TextView) findViewById(R.id.change_imformation_comment_count);		
		change_imformation_nickname = (TextView) findViewById(R.id.change_imformation_nickname);		
		change_imformation_age = (TextView) findViewById(R.id.change_imformation_age);
		change_imformation_area = (TextView) findViewById(R.id.change_imformation_area);
		change_imformation_sex = (TextView) findViewById(R.id.change_imformation_sex);
		change_imformation_height = (TextView) findViewById(R.id.change_imformation_height);
		change_imformation_weight = (TextView) findViewById(R.id.change_imformation_weight);
		change_imformation_hobby = (TextView) findViewById(R.id.change_imformation_hobby);
		
		error_network = (LinearLayout) findViewById(R.id.change_error_network);
		others_scrollview = (ScrollView) findViewById(R.id.change_scrollview);
	
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The first branch takes every RESULT_OK reply except the sign editor's. Each sub-branch
		// reads extras from data without a null check.
		if(RESULT_OK == resultCode && CHANGE_SIGN_CODE != requestCode){
			if(requestCode==REQUEST_CODE_AREA){
				// "showstr" is only displayed and kept for the result. Province and city are sent
				// separately, each URL-encoded through encodeParam.
				String areastr = data.getExtras().getString("showstr");
				change_imformation_area.setText(areastr);
				this.areastr = areastr;
				areachanged = true;
				
				String requestajaxstr="http://wx.server.example/app.do?method=changeprovincecity" +
						"&ffUserId="+User.getBindFFUserId(mContext)+"&province="+encodeParam(data.getExtras().getString("province"))
						+"&city="+encodeParam(data.getExtras().getString("city"));
				// The failure code is passed for both failure slots of the thread.
				ProcessCommonResThread thread =  new ProcessCommonResThread(mHandler, mContext, 
						requestajaxstr, CHANGE_PROVINCECITY_SUCESS, CHANGE_PROVINCECITY_FAILED, CHANGE_PROVINCECITY_FAILED);
				thread.start();
			}else if (REQUEST_CODE_HEIGHT == requestCode) {
				int height = data.getExtras().getInt("height");
				// The new height is shown without the two-decimal padding used in onCreate; for
				// example, 180 is shown as "1.8 m".
				float mrealheight = (float)height/100;
				
				change_imformation_height.setText(mrealheight+" m");
				
				String requestajaxstr="http://wx.server.example/app.do?method=changeheight" +
						"&ffUserId="+User.getBindFFUserId(mContext)+"&height="+height;
				ProcessCommonResThread thread =  new ProcessCommonResThread(mHandler, mContext, 
						requestajaxstr, CHANGE_HEIGHT_SUCESS, CHANGE_HEIGHT_FAILED, CHANGE_HEIGHT_FAILED);
				thread.start();
			}else if (REQUEST_CODE_WEIGHT == requestCode) {
				int weight = data.getExtras().getInt("weight");
				change_imformation_weight.setText(weight+" kg");
				
				String requestajaxstr="http://wx.server.example/app.do?method=changeweight" +
						"&ffUserId="+User.getBindFFUserId(mContext)+"&weight="+weight;
				ProcessCommonResThread thread =  new ProcessCommonResThread(mHandler, mContext, 
						requestajaxstr, CHANGE_WEIGHT_SUCESS, CHANGE_WEIGHT_FAILED, CHANGE_WEIGHT_FAILED);
				thread.start();
			}else if(REQUEST_CODE_CHANGENAME == requestCode) {
				// The name is read back from the User store, so the stored value must already hold
				// the new name when this result arrives.
				change_imformation_nickname.setText(User.getBindNickname(mContext));
				nickchanged = true;
				this.nickstr = User.getBindNickname(mContext);
				String requestajaxstr="http://wx.server.example/app.do?method=changenickname" +
						"&ffUserId="+User.getBindFFUserId(mContext)+"&nickname="+encodeParam(nickstr);
				ProcessCommonResThread thread =  new ProcessCommonResThread(mHandler, mContext, 
						requestajaxstr, CHANGE_NAME_SUCESS, CHANGE_NAME_FAILED, CHANGE_NAME_FAILED);
				thread.start();
			}else if(REQUEST_CODE_CAMERA == requestCode) {
				// Appends the new picture and refreshes the strip. This relies on hListViewAdapter
				// already having been created by case 138.
				String albumurl = data.getExtras().getString("albumurl");
				long albumid = data.getExtras().getLong("albumid");
				Log.d(TAG, "albumurl : "+albumurl);
				Album album = new Album();
				album.albumid = albumid;
				album.picurl = albumurl;
				mAlbumList.add(album);
				hListViewAdapter.setHomePicList(mAlbumList);
				hListViewAdapter.notifyDataSetChanged();
			}else if(REQUEST_CODE_HEADER == requestCode) {
				// The upload thread reports through mHandler, with 175 (success, URL in obj) or
				// 176 (failure).
				String url = "http://app.service.example/app.do?method=upheadertoken&ffUserId=" + User.getBindFFUserId(mContext);
				new UploadAppHeaderPicThread(mContext, mHandler, url, data.getStringExtra("imagepath"),
						data.getStringExtra("picname"), User.getBindFFUserId(mContext)).start();
			}
		}else if(CHANGE_SIGN_CODE == requestCode && RESULT_OK == resultCode){
			Log.d(TAG, " onActivityResult CHANGE_SIGN_CODE");
			if(data!=null){
				signtext = data.getStringExtra("signtext");
				change_imformation_sign.setText(signtext);
			}
			
		}else if(CHANGE_HOBBY_CODE == resultCode){
			Log.d(TAG, " onActivityResult CHANGE_HOBBY_CODE");
			if(data!=null){
				hobbytext = data.getStringExtra("signtext");
				change_imformation_hobby.setText(hobbytext);
			}
			
		}
		
	}
	
	/**
	 * Does not call super; it sets the result and finishes itself, the same way the back-arrow
	 * click does.
	 */
	@Override
	public void onBackPressed() 
	{  
		Intent data = new Intent();
		data.putExtra("sex",sexchanged );
		data.putExtra("sexstr",sexstr);
		data.putExtra("area",areachanged );
		if(areachanged){
			data.putExtra("areastr",areastr);
			
		}
		data.putExtra("nickname",nickchanged );
		if(nickchanged){
			data.putExtra("nicknamestr",nickstr);
			
		}
		data.putExtra("signtext",signtext );
		data.putExtra("hobbytext",hobbytext );
		if(picchanged){
			data.putExtra("picchanged",picchanged );
			data.putExtra("picpath",picpath );
		}
		
		setResult(OthersHomeActivity.CHANGE_IMFORMATION, data);
	    ChangeImformationActivity.this.finish(); 
	} 
	
	/**
	 * Builds the male/female choice dialog. Picking a side updates the label, the User store,
	 * sexstr and sexchanged, then sends the change to the server.
	 */
	public Dialog createMalesDialog(Context context){
		Helper.HelperCallback callback1 = new Helper.HelperCallback(){

			@Override
			public void selected() {
				sexchanged=true;
				change_imformation_sex.setText(R.string.male);
				
				User.setSex(mContext, "Male");

				if( selectMaleDialog != null){
					selectMaleDialog.dismiss();
					selectMaleDialog = null;
				}
				
				sexstr="Male";
				String requestajaxstr="http://wx.server.example/app.do?method=changesex" +
						"&ffUserId="+User.getBindFFUserId(mContext)+"&sex="+1;
				ProcessCommonResThread thread =  new ProcessCommonResThread(mHandler, mContext, 
						requestajaxstr, CHANGE_SEX_SUCESS, CHANGE_SEX_FAILED, CHANGE_SEX_FAILED);
				thread.start();
				
				
			}
		};
		// This local sexstr shadows the field and only decides which choice is preselected: male
		// if it is "Male", female otherwise.
		String sexstr = User.getSex(mContext);
		selectMaleDialog = Helper.createTwoChoiceDialog
		(mContext, 
				getResources().getString(R.string.male_title),
				getResources().getString(R.string.male), 
				getResources().getString(R.string.female),
				true, 
				(sexstr.equalsIgnoreCase("Male")),
				(sexstr.equalsIgnoreCase("Male")?false:true),
				callback1, 
				new Helper.HelperCallback() {
					@Override
					public void selected() {
						change_imformation_sex.setText(R.string.female);
						User.setSex(mContext, "Female");
						sexchanged = true;
						// Unlike the male path, this one dismisses without a null check and leaves
						// selectMaleDialog set.
						selectMaleDialog.dismiss();
						ChangeImformationActivity.this.sexstr="Female";
						
						String requestajaxstr="http://wx.server.example/app.do?method=changesex" +
								"&ffUserId="+User.getBindFFUserId(mContext)+"&sex="+2;
						ProcessCommonResThread thread =  new ProcessCommonResThread(mHandler, mContext, 
								requestajaxstr, CHANGE_SEX_SUCESS, CHANGE_SEX_FAILED, CHANGE_SEX_FAILED);
						thread.start();
						
						
					}
				});
		return selectMaleDialog;
	}
	
	/**
	 * Created while the activity is being constructed on the main thread, so every worker result
	 * is handled on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			Log.d("setting", "change property code " + message.what);
			switch (message.what) {
			case 103: // connection timeout
				Log.d(TAG, " INTENT_CONNECT_TIMEOUT ");
				dismissProgressDialog();
				Toast.makeText(mContext,getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				// A timeout hides the whole profile and shows the network-error layout in its
				// place.
				error_network.setVisibility(View.VISIBLE);
				others_scrollview.setVisibility(View.GONE);
				break;
				
		    case 138:{ // user info loaded
		    	Log.d(TAG, "=== GETUSERINFO_SUCCESS ===");
				dismissProgressDialog();
				FFUser user = (FFUser)message.obj;
				error_network.setVisibility(View.GONE);
				others_scrollview.setVisibility(View.VISIBLE);
				// The server's album list replaces the local one, and a new adapter is built over
				// it. Later additions and removals change that same list object.
				mAlbumList = user.albumlist;
				hListViewAdapter = new HorizontalListViewAdapter(ChangeImformationActivity.this, mAlbumList);
				changeimfor_horizon_listview.setAdapter(hListViewAdapter);
				
				// Server values seed both the result fields and the editors' starting text.
				signtext = user.signtext;
				hobbytext = user.hobby;
				changesign = user.signtext;
				changehobby = user.hobby;
				change_imformation_sign.setText(user.signtext);
				change_imformation_hobby.setText(user.hobby);
				
				break;
			}
			case 140:{
				Log.d(TAG, " FOLLOW_SUCCESS ");
				dismissProgressDialog();
				
				break;
			}
			case 141:{
				Log.d(TAG, " FOLLOW_FAILED ");
				dismissProgressDialog();
				break;
			}
			case 175:{ // avatar uploaded, obj is its url
				Toast.makeText(mContext, "上传头像成功", Toast.LENGTH_SHORT).show();
				picchanged = true;
				// obj must be the uploaded image URL as a String. It is saved to User and
				// displayed with the same cached options.
				picpath = (String) message.obj;
				User.setHeadImgUrl(mContext, picpath);
				ImageLoader.getInstance().displayImage(picpath, change_imformation_header_img, headerimgoptions);
				break;
			}
			case 176:
				Toast.makeText(mContext, "上传头像失败", Toast.LENGTH_SHORT).show();
				break;
			case 148:{ // album deleted
				Log.d(TAG, " DELETEALBUM_SUCCESS ");
				dismissProgressDialog();
				// Removes the position saved by the long-press. The server reply does not identify
				// which album was deleted.
				mAlbumList.remove(deleteindex);
				Log.d(TAG, "mAlbumList size:"+mAlbumList.size());
				hListViewAdapter.setHomePicList(mAlbumList);
				hListViewAdapter.notifyDataSetChanged();
				break;
			}
			case 149:{
				Log.d(TAG, " DELETEALBUM_FAILED ");
				dismissProgressDialog();
				break;
			}
			
			default:
				break;
			}
		}
	};
	
	/**
	 * Position in mAlbumList of the album whose deletion is pending. It is written by the
	 * long-press listener and read by case 148.
	 */
	private int deleteindex = 0;
	
	/**
	 * String.valueOf turns null into the text "null" before encoding. UTF-8 is a charset every
	 * Java platform must support, so the fallback returns the raw text only if encode throws.
	 */
	private static String encodeParam(String value) {
		String str = String.valueOf(value);
		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return str;
		}
	}
	
	/**
	 * Resets the field to null, so the next showProgressDialog builds a fresh dialog.
	 */
	private void dismissProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	/**
	 * Cancelling only closes the dialog. The running thread still posts its message, and the
	 * matching dismiss call then finds the field already set.
	 */
	private void showProgressDialog() {
	    if (mProgressDialog == null) {
	        mProgressDialog = new ProgressDialog(mContext);
	        mProgressDialog.setCancelable(true);
	        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

	            @Override
	            public void onCancel(DialogInterface dialog) {
	                BLLog.d("onCancel");
	                dialog.dismiss();
	            }
	        });
	        mProgressDialog.setMessage(getString(R.string.loading_data));
	    }
	    mProgressDialog.show();
	}
	
	/**  
	 * 图片浏览器，打开ImagePagerActivity显示图片 
	 * @param position   点击图片位置 
	 * @param urls2          图像路径集合 
	 */  
	protected void imageBrower(int position, ArrayList<String> urls2) {  
	    // Started through mContext without a request code, so no result comes back to
	    // onActivityResult.
	    Intent intent = new Intent(mContext,ImagePagerActivity.class);  
	    intent.putExtra("image_urls", urls2);  
	    intent.putExtra("image_index", position);  
	    mContext.startActivity(intent); 
	}  	
	
	public void photo() {
    	// Opens the capture screen only when external storage is mounted. Its result is handled by
    	// the same REQUEST_CODE_CAMERA branch that appends album pictures.
    	String status = Environment.getExternalStorageState();
    	if (status.equals(Environment.MEDIA_MOUNTED)) {
    		Log.d("WriteRecord", "startActivityForResult REQUEST_CODE_CAMERA");
    		Intent intent = new Intent(mContext, WriteRecordCameraActivity.class);
    		startActivityForResult(intent, REQUEST_CODE_CAMERA);
        } else {
        	Toast.makeText(mContext, getString(R.string.no_sdcard_image_error), Toast.LENGTH_LONG).show();
            
        }
    }
}

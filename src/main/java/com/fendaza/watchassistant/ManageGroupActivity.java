/*
 * Shows the members of one group in a list. onCreate reads the group id and a company flag from
 * the launching intent, then starts a background thread that fetches the member list over HTTP and
 * parses it into FFUser objects. The thread never touches views: it posts message 100 with the
 * list, or 101 when nothing usable arrived. The handler runs on the main thread and either
 * installs a GroupEditAdapter or replaces the progress indicator with the error text.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fendaza.myview.TranslucentBarsMethod;
import com.fendaza.until.HttpChannel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageGroupActivity extends Activity {
	
	TextView mErrorView;
	ListView mDataList;
	LinearLayout mProgressContainer;
	/**
	 * Read from the intent extra "groupid", defaulting to 0 when the extra is absent, and sent to
	 * the server unchanged.
	 */
	long  groupid;
	ImageView reback;
	 private LinearLayout rank;
	 /**
	  * When true, the company-member request is used instead of the plain member request; defaults
	  * to false.
	  */
	 boolean is_company;
	DisplayImageOptions options;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.manage_group);
		groupid = getIntent().getLongExtra("groupid",0);
		is_company = getIntent().getBooleanExtra("is_company", false);
		ImageView back = (ImageView)this.findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
				
			}
		});
		
		rank = (LinearLayout) findViewById(R.id.rank);
        TranslucentBarsMethod.initSystemBar(this,rank,R.color.titlebgcolor);
        reback = (ImageView) findViewById(R.id.back);
        reback .setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
            	finish();
			}
		});
        rank = (LinearLayout) findViewById(R.id.rank);
        TranslucentBarsMethod.initSystemBar(this,rank,R.color.titlebgcolor);
        
		
		// RGB_565 uses two bytes per pixel instead of the four of ARGB_8888, halving bitmap memory
		// at the cost of alpha.
		options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
		
		mErrorView = (TextView) findViewById(R.id.error);
		mDataList = (ListView) findViewById(R.id.ranklist_view);
		mProgressContainer = (LinearLayout) findViewById(R.id.progress_container);
		
		
		new Thread(){
			
			public void run(){
				// Set true only once a non-empty data array is found; while it stays false, the
				// thread ends by sending message 101.
				boolean got = false;
				
				String url = "http://group-service.example/group.do?method=getmember" + "&groupid="+groupid+"&ffuserid="+User.getBindFFUserId(ManageGroupActivity.this);
				// Only the method parameter differs; groupid and the bound user id are appended
				// the same way in both requests.
				if (is_company) {
					url = "http://group-service.example/group.do?method=getcompanymember" + "&groupid="+groupid+"&ffuserid="+User.getBindFFUserId(ManageGroupActivity.this);
				}
				HttpChannel httpChannel = HttpChannel.getInstance();
				String result = httpChannel.get(url,null);
				
				Log.d("group", "url:"+url);
				Log.d("group", "result:"+result);
				
				if (null != result && !result.isEmpty()) {
					
					try {
						JSONObject json = new JSONObject(result);
						int retcode = json.getInt("RetCode");
						// Only RetCode 0 counts as success; any other code leaves got false.
						if (0 == retcode) {
							ArrayList<FFUser> userList = new ArrayList<FFUser>();

							JSONArray array = json.getJSONArray("data");

							if (null != array && array.length() > 0) {
								got = true;
								Log.d("group","check array:"+array.length());
								// Every entry must carry all six keys with matching types; one
								// missing key throws JSONException, which stops the loop, so no
								// list is posted.
								for (int i=0;i<array.length();i++) {
									JSONObject obj = (JSONObject) array.get(i);
									String headImgUrl = obj.getString("headImgUrl");
									String nickname = obj.getString("nickname");
									int level = obj.getInt("level");
									String signText = obj.getString("signText");
									int admin = obj.getInt("admin");
									FFUser fu = new FFUser();
									fu.id = obj.getLong("id");
									fu.headImgUrl = headImgUrl;
									fu.nickname = nickname;
									fu.level = level;
									fu.signtext = signText;
									fu.admin = admin;
									userList.add(fu);
								}
								
								// The list travels to the main thread as msg.obj.
								handler.obtainMessage(100,userList).sendToTarget();
							}
						}
					}catch (JSONException e) {
						e.printStackTrace();
						Log.d("group", "e:"+e);
					}
					
				} 
				
				Log.d("group", "got:"+got);
				if (!got) {
					handler.sendEmptyMessage(101);
				}
			}
		}.start();
		
	}
	
	
	/**
	 * Created on the main thread while the activity is constructed, so handleMessage runs there
	 * and may change views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what==100) {
				@SuppressWarnings("unchecked")
				ArrayList<FFUser> list = (ArrayList<FFUser>) msg.obj;
				Log.d("group"," got 100 command");
				// Also covers a null or empty list, although the worker posts 100 only with at
				// least one member.
				if (null == list || list.size() <= 0) {
					mProgressContainer.setVisibility(View.INVISIBLE);
					mErrorView.setVisibility(View.VISIBLE);
				}else {
					// The adapter also gets groupid and is_company, so rows can act on the same
					// group and request type.
					GroupEditAdapter adapter = new GroupEditAdapter(list,ManageGroupActivity.this,groupid,is_company);
					mDataList.setAdapter(adapter);
					mDataList.setVisibility(View.VISIBLE);
					mProgressContainer.setVisibility(View.INVISIBLE);
				}
				
			} else if (msg.what==101) {
				//数据错误提示
				mProgressContainer.setVisibility(View.INVISIBLE);
				mErrorView.setVisibility(View.VISIBLE);
			}
		}
	};
	
	

}

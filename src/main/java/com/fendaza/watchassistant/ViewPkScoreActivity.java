/*
 * Shows the current game's score screen: the bound user's final score and, for up to three items,
 * the participants of up to four groups each. onCreate binds the views, then starts a background
 * thread. That thread fetches the result for the game held by GameManager, puts the users into a
 * list carried by the message and the items into the itemlist field, then posts code 100 or 101 to
 * handler. handler runs on the main thread, reads both, fills the group containers and replaces
 * the progress view with the score view or the error view. itemlist is filled before the message
 * is sent, so it is complete when handler reads it.
 */
package com.fendaza.watchassistant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fendaza.myview.TranslucentBarsMethod;
import com.fendaza.until.HttpChannel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class ViewPkScoreActivity extends Activity{

	/**
	 * Set visible only after the score and the groups have been drawn.
	 */
	ScrollView mDataList;
	TextView mTitle;
	TextView mErrorView;
	LinearLayout mUserContainer;
	LinearLayout mProgressContainer;
	
	/**
	 * Twelve participant containers forming a 3 by 4 grid: the row is the item index and the
	 * column is the group index. handler copies them into the PkGroup array to address them by
	 * position.
	 */
	LinearLayout mPkItem1Group1;
	LinearLayout mPkItem1Group2;
	LinearLayout mPkItem1Group3;
	LinearLayout mPkItem1Group4;
	
	LinearLayout mPkItem2Group1;
	LinearLayout mPkItem2Group2;
	LinearLayout mPkItem2Group3;
	LinearLayout mPkItem2Group4;
	
	LinearLayout mPkItem3Group1;
	LinearLayout mPkItem3Group2;
	LinearLayout mPkItem3Group3;
	LinearLayout mPkItem3Group4;
	
	/**
	 * Shared by every avatar load. Bitmaps are cached in memory and on disk, and RGB_565 stores 2
	 * bytes per pixel instead of 4.
	 */
	DisplayImageOptions  options;
	private LinearLayout pk_score;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pk_score);
		
		pk_score = (LinearLayout)findViewById(R.id.pk_score);
		// The root layout is looked up first because the system bar setup is given that view.
		TranslucentBarsMethod.initSystemBar(this, pk_score, R.color.titlebgcolor);
		
		 options = new DisplayImageOptions.Builder()
		 			.cacheInMemory(true)
		            .cacheOnDisk(true)
		            .bitmapConfig(Bitmap.Config.RGB_565)
		            .build();
			
		mUserContainer = (LinearLayout)findViewById(R.id.eliminate_user_list);
		
		mProgressContainer = (LinearLayout)findViewById(R.id.progress_container);
		
		mDataList = (ScrollView)findViewById(R.id.pkscore);
		
		mTitle = (TextView)findViewById(R.id.title);
		
		mTitle.setText("当前积分");
		
		mErrorView =  (TextView)findViewById(R.id.error);
		
		mPkItem1Group1 = (LinearLayout)findViewById(R.id.pk_item1_group1);
		
		mPkItem1Group2 = (LinearLayout)findViewById(R.id.pk_item1_group2);
		
		mPkItem1Group3 = (LinearLayout)findViewById(R.id.pk_item1_group3);
		
		mPkItem1Group4 = (LinearLayout)findViewById(R.id.pk_item1_group4);
		
		mPkItem2Group1 = (LinearLayout)findViewById(R.id.pk_item2_group1);
		
		mPkItem2Group2 = (LinearLayout)findViewById(R.id.pk_item2_group2);
		
		mPkItem2Group3 = (LinearLayout)findViewById(R.id.pk_item2_group3);
		
		mPkItem2Group4 = (LinearLayout)findViewById(R.id.pk_item2_group4);
		
		mPkItem3Group1 = (LinearLayout)findViewById(R.id.pk_item3_group1);
		
		mPkItem3Group2 = (LinearLayout)findViewById(R.id.pk_item3_group2);
		
		mPkItem3Group3 = (LinearLayout)findViewById(R.id.pk_item3_group3);
		
		mPkItem3Group4 = (LinearLayout)findViewById(R.id.pk_item3_group4);
		
		// Network and parsing run off the main thread, and results reach the views only through
		// handler messages. When no game is returned, 100 is posted with a null list, which the
		// handler shows as the error view.
		new Thread(){
			public void run(){
				HttpChannel httpChannel = HttpChannel.getInstance();
				// With no current game, the else branch posts 100 with a null list, so the error
				// view appears.
				Game game = GameManager.getGame(ViewPkScoreActivity.this);
				if( game != null){
					
					long gameid = game.getId();
					
					String httpUrl = "http://api.example/game.do?method=eliminateres&gameid="+gameid;
					
					String res = httpChannel.get(httpUrl, null);
					
					Log.d("game", "url "+httpUrl+" res"+res);
					
					if( res!= null && !res.isEmpty() )
					{
						JSONObject json;
						
						try {
							json = new JSONObject(res);
							
							// A reply without a RetCode key sends no message, and the progress
							// view keeps its current state.
							if( json.has("RetCode") ){
								
								int retCode = json.getInt("RetCode");
								
								if( retCode == 0 ){
							
									int userCount = json.getInt("UserCount");
									
									Log.d("game"," count = "+userCount);
									
									// A zero count sends 101, which handler treats like any null
									// list and shows the error text.
									if( userCount != 0)
									{
										JSONArray json_array = json.getJSONArray("data");
										
										// Only UserId and finalScore are read back later, to find
										// the bound user's score.
										ArrayList<GameUser> gamelist = new ArrayList<GameUser>();
										
										for(int i=0;i<json_array.length();i++)
										{
											GameUser gu = new GameUser();
											JSONObject o = json_array.getJSONObject(i);
											
											gu.ffUserId = o.getLong("UserId");
											gu.finalScore = o.getInt("finalScore");
											gu.firstStep = o.getLong("FirstStep");
											gu.nickName = o.getString("Nickname");
											gu.headImgUrl = o.getString("HeadImgUrl");
											gamelist.add(gu);
										}
										
										// Items are appended to the itemlist field, which is never
										// cleared. Items i, groups j and users k nest as item,
										// then group, then participant.
										JSONArray itemarray = json.getJSONArray("itemlist");
										
										for(int i=0;i<itemarray.length();i++)
										{
											JSONObject  obj = itemarray.getJSONObject(i);
											
											GamePkItem item = new GamePkItem();
											
											item.setStartTime(obj.getLong("startTime"));
											
											item.setEndTime(obj.getLong("endTime"));
											
											item.setDescription(obj.getString("description"));
											
											JSONArray garray = obj.getJSONArray("grouplist");
											
											for(int j=0;j<garray.length();j++){
												JSONObject  gobj = garray.getJSONObject(j);
											
												
												GamePkGroup gpg = new GamePkGroup();
												
												gpg.setGroupName(gobj.getString("GroupName"));
												
												gpg.setId(gobj.getLong("GroupId"));
												
												JSONArray uarray = gobj.getJSONArray("userlist");
												
												for(int k=0;k<uarray.length();k++)
												{
													JSONObject uobj = uarray.getJSONObject(k);
													
													GamePk gpk = new GamePk();
													
													gpk.setNickName(uobj.getString("Nickname"));
													
													gpk.setSteps(uobj.getLong("Steps"));
													
													gpk.setHeadImgUrl(uobj.getString("HeadImgUrl"));
													
													gpg.addGamePk(gpk);
												}
												
												item.addPkGroup(gpg);
												
											}
									
											itemlist.add(item);
										}
										
										// The message is posted only after both arrays have been
										// parsed, so handler never sees a partly filled itemlist.
										Message message = new Message();
										message.what = 100;
										message.obj = gamelist;
										handler.sendMessage(message);

									}
									else
									{
										Message message = new Message();
										message.what = 101;
										message.obj = null;
										handler.sendMessage(message);
									}
								}
								else
								{
									Message message = new Message();
									message.what = 100;
									message.obj = null;
									handler.sendMessage(message);
								}
							}
						} catch (JSONException e) {
							// Any missing key throws and aborts the whole parse. The failure is
							// logged and 100 is posted with a null list, so the handler shows the
							// error view.
							Log.d("rank", " province rank json error "+e);
							e.printStackTrace();
							Message message = new Message();
							message.what = 100;
							message.obj = null;
							handler.sendMessage(message);
						}
					}
					else
					{
						Message message = new Message();
						message.what = 100;
						message.obj = null;
						handler.sendMessage(message);
					}
				}
				else
				{
					Message message = new Message();
					message.what = 100;
					message.obj = null;
					handler.sendMessage(message);
				}
			}
		}.start();
		
	}
	
	/**
	 * Written by the fetch thread and read by handler. The message order keeps the two accesses
	 * apart in time.
	 */
	ArrayList<GamePkItem> itemlist = new ArrayList<GamePkItem>();
	
	int status = 1;
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch views.
	 */
	private Handler handler = new Handler(){
		
		public void handleMessage(Message msg)
		{
			
			// 101 (no users) carries no list and shows the error text.
			if( msg.what == 100 || msg.what == 101)
			{
				ArrayList<GameUser> userList = (ArrayList<GameUser>)msg.obj;
				
				// A null list (every failure path and code 101) or an empty list goes to the else
				// branch.
				if( userList != null && userList.size() > 0 ){
					
					LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
										
					//判断用户在人岛上的游戏积分
					int score = 0;
					
					// Linear search for the bound user's id. If it is absent, score stays 0 and
					// the label shows 0 with the suffix.
					for(int i=0;i<userList.size();i++)
					{
						GameUser gu = userList.get(i);
						
						if( gu.ffUserId == User.getBindFFUserId(ViewPkScoreActivity.this) )
						{
							score = gu.finalScore;
							break;
						}
					}
					
					TextView jifen = (TextView)ViewPkScoreActivity.this.findViewById(R.id.jifen);
					
					jifen.setText(score+"分");
					
					//PK项目名称
					LinearLayout PkGroup[][] = {
							{mPkItem1Group1,mPkItem1Group2,mPkItem1Group3,mPkItem1Group4},
							{mPkItem2Group1,mPkItem2Group2,mPkItem2Group3,mPkItem2Group4},
							{mPkItem3Group1,mPkItem3Group2,mPkItem3Group3,mPkItem3Group4},
					};
					
					// Item i, group j goes into PkGroup[i][j]. Only the first three items are
					// drawn, and each row has four group slots; groups after the fourth are not
					// drawn.
					for(int i=0;i<itemlist.size();i++)
					{
						GamePkItem item = itemlist.get(i);
						
						for(int j=0;j<item.getGrouplist().size();j++)
						{
							GamePkGroup group = item.getGrouplist().get(j);
							
							Log.d("game", "i=="+i+" j=="+j);
							
							// This bound check keeps PkGroup[i][j] inside the 3 by 4 array. For
							// example i=3 or j=4 would otherwise throw
							// ArrayIndexOutOfBoundsException.
							if( i < 3 && j < 4 ){
								LinearLayout xx = PkGroup[i][j];
								for(int k=0;k<group.getPklist().size();k++)
								{
									GamePk gp = group.getPklist().get(k);
									
									// One new row is inflated per participant and appended to its
									// container. Existing children are never removed.
									View buttonView = mInflater.inflate(R.layout.head_name, null); //选择项
									
									ImageView imagetView = (ImageView) buttonView.findViewById(R.id.header_img);//显示图像
										
									ImageLoader imageLoader = ImageLoader.getInstance();
									// The avatar request is skipped when the URL is null or empty,
									// and the layout's own image stays.
									if( imageLoader != null && gp.getHeadImgUrl()!=null && !gp.getHeadImgUrl().isEmpty()){
												
										imageLoader.displayImage(gp.getHeadImgUrl(),imagetView,options);

									}	
										
									TextView textView = (TextView) buttonView.findViewById(R.id.nickname);
									textView.setText(gp.getNickName());
									
									LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
									xx.addView(buttonView, buttonLp);
								}
							}
						}
					}
					
					// The scroll view is made visible first, then the progress view is hidden.
					mDataList.setVisibility(View.VISIBLE);
					
					mProgressContainer.setVisibility(View.INVISIBLE);
				}else{
					
					mProgressContainer.setVisibility(View.INVISIBLE);
					
					mErrorView.setVisibility(View.VISIBLE);
				}
			}
			
		}
	};
	
}

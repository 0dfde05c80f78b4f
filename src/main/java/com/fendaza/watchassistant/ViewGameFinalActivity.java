/*
 * Fetches one game's points-round results and finals grouping on a background thread and draws
 * them on the UI thread. The thread started in onCreate looks up the current game, downloads the
 * JSON reply and parses it into two things: a user list that travels in the message, and the
 * shared itemlist field of finals items, groups and players. Each outcome it reports is sent as
 * message 100 or 101 to the handler. The handler treats a null or empty user list as an error;
 * otherwise it shows the bound user's score and inflates one head-and-name row per player into the
 * three group containers.
 */
package com.fendaza.watchassistant;

import android.annotation.SuppressLint;
import android.app.Activity;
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
public class ViewGameFinalActivity extends Activity {
	LinearLayout mUserContainer;
	LinearLayout mProgressContainer;
	ScrollView mDataList;
	TextView mTitle;
	TextView mErrorView;
	DisplayImageOptions options;
	private LinearLayout game_final;
	int status = 1;
	/**
	 * Filled only by the loader thread, before it posts its success message, so the handler reads
	 * a finished list. Nothing in this class clears it, so every item added stays.
	 */
	ArrayList<GameFinalsItem> itemlist = new ArrayList<GameFinalsItem>();
	
	/**
	 * These three containers receive the players of the first finals item's first three groups,
	 * one container per group.
	 */
	LinearLayout mFinalItem1Group1;
	LinearLayout mFinalItem1Group2;
	LinearLayout mFinalItem1Group3;
	
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Both codes take the same path; only whether obj holds a non-empty user list decides
			// between error and content. A 101 always carries null, so it always ends at the error
			// text.
			if (msg.what == 100 || msg.what == 101) {
				ArrayList<GameUser> list = (ArrayList<GameUser>) msg.obj;
				if (null == list || list.size() <= 0) {
					mProgressContainer.setVisibility(LinearLayout.INVISIBLE);
					mErrorView.setVisibility(View.VISIBLE);
					return;
				}

				LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				// Stays 0 when the bound user is not in the list. The loop breaks at the first
				// match, so a duplicate UserId later in the list is ignored.
				int score = 0;
				for (int i = 0; i < list.size(); i++) {
					GameUser gameUser = list.get(i);
					if (gameUser.ffUserId == User
							.getBindFFUserId(ViewGameFinalActivity.this)) {
						score = gameUser.finalScore;
						break;
					}
				}
                TextView jifen=(TextView) findViewById(R.id.jifen);
                jifen.setText("我的积分赛结果: " + score + "分");
                
                // There is only one row of three containers. Only the first finals item is drawn,
                // and only its first three groups are shown.
                LinearLayout hh[][] ={{mFinalItem1Group1, mFinalItem1Group2, mFinalItem1Group3}};
                
				// hh has exactly one row, so i is capped at 0 to keep hh[i] in range.
				for (int i = 0; i < 1 && i < itemlist.size(); i++) {
					
					// Draws nothing here when itemlist is empty.
					GameFinalsItem item = itemlist.get(i);
					for (int j = 0; j < item.getGroupList().size(); j++) {
						GameFinalsItemGroup groupItem = item.getGroupList().get(j);
						Log.d("game", "i==" + i + " j==" + j);
                        
                            // j is guarded because the row has three columns, so groups past the
                            // third are skipped rather than indexed past the row. Example: five
                            // groups fill containers 1 to 3 and drop groups 4 and 5.
                            if(j<3)
                            {
                            	LinearLayout xx=hh[i][j];
    							for (int k = 0; k < groupItem.getFinalsList().size(); k++) {
    								GameFinals gameFinals = groupItem.getFinalsList().get(k);
									// One row view is inflated per player and appended, so players
									// keep the order of the JSON userlist.
									View v = factory.inflate(R.layout.head_name, null);
									ImageView header = (ImageView) v.findViewById(R.id.header_img);
									ImageLoader imageLoader = ImageLoader.getInstance();
									
									// A player with a null or empty image URL keeps the layout's
									// default header image.
									if (imageLoader != null && gameFinals.getHeadImgUrl() != null && !gameFinals.getHeadImgUrl().isEmpty()) {
										imageLoader.displayImage(gameFinals.getHeadImgUrl(), header, options);
									} 
									
									TextView textView1 = (TextView) v.findViewById(R.id.nickname);
									textView1.setText(gameFinals.getNickName());
	                                
	                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                                    xx.addView(v, params);
                                 } 
                
                                }
                             }
				 }
					
			// Reached only with a non-empty user list, because the empty case returned above.
			mDataList.setVisibility(LinearLayout.VISIBLE);
			mProgressContainer.setVisibility(LinearLayout.INVISIBLE);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_final);
		
		game_final=(LinearLayout)findViewById(R.id.game_final);
		TranslucentBarsMethod.initSystemBar(this, game_final,
				R.color.titlebgcolor);
		
		// Head images are cached in memory and on disk and decoded as RGB_565, which takes half
		// the bytes per pixel of ARGB_8888.
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		mUserContainer = (LinearLayout) findViewById(R.id.eliminate_user_list);
		mProgressContainer = (LinearLayout) findViewById(R.id.progress_container);
		mDataList = (ScrollView) findViewById(R.id.pkscore);
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText("积分赛&决赛分组");
		mErrorView = (TextView) findViewById(R.id.error);
		
		mFinalItem1Group1 = (LinearLayout) findViewById(R.id.game_final_group1);
		mFinalItem1Group2 = (LinearLayout) findViewById(R.id.game_final_group2);
		mFinalItem1Group3 = (LinearLayout) findViewById(R.id.game_final_group3);
		
		// Network and parsing run off the UI thread. Results reach the views only through handler
		// messages, which run on the main thread because the handler was created there.
		Thread thread = new Thread() {
			@Override
			public void run() {
				HttpChannel httpChannel = HttpChannel.getInstance();
				Game game = GameManager.getGame(ViewGameFinalActivity.this);
				// Without a game 100 is sent with no list, which shows the error text.
				if(game==null){
					Message msg = new Message();
					msg.what = 100;
					msg.obj = null;
					handler.sendMessage(msg);
					return;
				}
				long gameid = game.getId();
				String httpUrl = "http://wx.sportwatch.example/game.do?method=pkres&gameid="+gameid;
				String res = httpChannel.get(httpUrl,null);
				Log.d("game", "url " + httpUrl + " res" + res);
				// A null or empty reply is reported the same way as a missing game.
				if (null == res || res.isEmpty()) {
					Message msg = new Message();
					msg.what = 100;
					msg.obj = null;
					handler.sendMessage(msg);
				} else { // 获取到数据
					try {
						JSONObject jsonObject = new JSONObject(res);
						if (jsonObject.has("RetCode")) {
							if (jsonObject.getInt("RetCode") == 0) {
								// UserCount only chooses between sending 101 and parsing; the
								// number of users actually parsed comes from the length of the
								// data array.
								int userCount = jsonObject.getInt("UserCount");
								Log.d("game", " count = " + userCount);
								if (userCount == 0) {
									Message msg = new Message();
									msg.what = 101;
									msg.obj = null;
									handler.sendMessage(msg);
								} else {
									// 解析数据
									JSONArray json_users = jsonObject
											.getJSONArray("data");
									ArrayList<GameUser> gamelist = new ArrayList<GameUser>();
									for (int i = 0; i < json_users.length(); i++) {
										GameUser gu = new GameUser();
										JSONObject jsonuserobj = json_users
												.getJSONObject(i);
										gu.ffUserId = jsonuserobj
												.getLong("UserId");
										gu.finalScore = jsonuserobj
												.getInt("finalScore");
										gu.firstStep = jsonuserobj
												.getLong("FirstStep");
										gu.nickName = jsonuserobj
												.getString("Nickname");
										gu.headImgUrl = jsonuserobj
												.getString("HeadImgUrl");
										gamelist.add(gu);
									}

									// json_users is reused for the itemlist array. Each item's
									// grouplist and each group's userlist are parsed into nested
									// item, group and player objects.
									json_users = jsonObject
											.getJSONArray("itemlist");
									for (int i = 0; i < json_users.length(); i++){
										JSONObject jsonuserobj = json_users
										.getJSONObject(i);
										GameFinalsItem gameFinalsItem = new GameFinalsItem();
										gameFinalsItem.setStartTime(jsonuserobj.getLong("startTime"));
										gameFinalsItem.setEndTime(jsonuserobj.getLong("endTime")); 
										gameFinalsItem.setDescription(jsonuserobj.getString("description"));

										JSONArray json_itemgroup = jsonuserobj.getJSONArray("grouplist");
										for (int j = 0; j < json_itemgroup.length(); j++){
											JSONObject jsonobj = json_itemgroup.getJSONObject(j);
											GameFinalsItemGroup gameFinalsItemGroup = new GameFinalsItemGroup();
											gameFinalsItemGroup.setDescription(jsonobj.getString("description"));
											gameFinalsItemGroup.setId(jsonobj.getLong("GroupId"));
											JSONArray json_finallist = jsonobj.getJSONArray("userlist");
											for (int k = 0; k < json_finallist.length(); k++){
												JSONObject jsonobj2 = json_finallist.getJSONObject(k);
												GameFinals gameFinals = new GameFinals();
												gameFinals.setNickName(jsonobj2.getString("Nickname"));
												// Steps and TodaySteps are stored, but the handler
												// draws only the nickname and head image.
												gameFinals.setSteps(jsonobj2.getLong("Steps"));
												gameFinals.setTotalSteps(jsonobj2.getLong("TodaySteps"));
												gameFinals.setHeadImgUrl(jsonobj2.getString("HeadImgUrl"));
												gameFinalsItemGroup.addGameFinals(gameFinals);
											}
											gameFinalsItem.addGroup(gameFinalsItemGroup);
										}									
										// Items are added as they are parsed, so a JSONException
										// partway through leaves the earlier items in itemlist
										// while the catch reports an error.
										itemlist.add(gameFinalsItem);
									}
									// Sent only after itemlist is fully built, which the handler
									// relies on when it reads itemlist.
									Message msg = new Message();
									msg.what = 100;
									msg.obj = gamelist;
									handler.sendMessage(msg);
								}

							} else {
								Message msg = new Message();
								msg.what = 100;
								msg.obj = null;
								handler.sendMessage(msg);
							}
						}

					} catch (JSONException e) {
						// A parse error is handled like a non-zero RetCode, which shows the error
						// text.
						Log.d("rank", " province rank json error " + e);
						e.printStackTrace();
						Message msg = new Message();
						msg.what = 100;
						msg.obj = null;
						handler.sendMessage(msg);
					}
				}
			}
		};
		thread.start();
	}
}

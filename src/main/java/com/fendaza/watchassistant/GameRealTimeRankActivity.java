/*
 * Fetches and shows a live ranking for one stage of a game, with the game id and stage number
 * taken from the launching intent. onCreate sets the stage label, then loadfordata runs the
 * stage's HTTP request on a worker thread, parses the JSON reply into model objects, and posts the
 * result to the handler with a stage-specific message code. On the main thread the handler picks
 * one of three adapters: PkAdapter for grouped points rounds, FinalsAdapter for the semifinal, and
 * StepAdapter for flat user lists. The adapters share the image options and the myposition field,
 * which StepAdapter writes and the handler reads.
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
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
public class GameRealTimeRankActivity extends Activity {

	private LinearLayout game_history;
	private ImageView game_history_reback;
	/**
	 * Read from the intent extra "gameid" and appended to every request URL; a missing extra gives
	 * 0.
	 */
	private long gameid;
	/**
	 * Chooses the label, the request, the parser and the message code; only 1 to 8 are handled,
	 * and any other value starts a thread that sends nothing, so the views keep the visibility the
	 * layout gives them.
	 */
	private int gamestatus;
	private ImageView game_history_pullicon;
	private TextView mTitle;
	/**
	 * Shared by all three adapters: avatars are cached in memory and on disk and decoded as
	 * RGB_565, which uses 2 bytes per pixel instead of 4.
	 */
	DisplayImageOptions options;
	/**
	 * The handler hides this container once a reply arrives, and then shows either mDataList or
	 * mErrorView.
	 */
	LinearLayout mProgressContainer;
	ListView mDataList;
	TextView mErrorView;
	TextView status;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_history);
		game_history = (LinearLayout) findViewById(R.id.game_history);
		TranslucentBarsMethod.initSystemBar(this, game_history,
				R.color.titlebgcolor);
		game_history_reback = (ImageView) findViewById(R.id.game_history_reback);
		game_history_reback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Both extras fall back to 0, and 0 matches no stage, so only the default label and no
		// request result.
		gameid = getIntent().getLongExtra("gameid", 0);
		gamestatus = getIntent().getIntExtra("gamestate", 0);
		Log.d("game", " status " + gamestatus);
		game_history_pullicon = (ImageView) findViewById(R.id.game_history_pullicon);
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText("实时排行榜");
		// The layout is shared with a history screen; the pull icon is hidden because this screen
		// has no filter to pull down.
		game_history_pullicon.setVisibility(View.GONE);
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		mProgressContainer = (LinearLayout) findViewById(R.id.progress_container);
		mDataList = (ListView) findViewById(R.id.ranklist_view);
		mErrorView = (TextView) findViewById(R.id.error);
		status = (TextView) findViewById(R.id.game_status);
		// Stages 7 and 8 share one label.
		switch (gamestatus) {
		case 1:
			status.setText("参赛选手");
			break;
		case 2:
			status.setText("入围赛");
			break;
		case 3:
			status.setText("积分赛第一轮");
			break;
		case 4:
			status.setText("积分赛第二轮");
			break;
		case 5:
			status.setText("积分赛第三轮");
			break;
		case 6:
			status.setText("半决赛");
			break;
		case 7:
		case 8:
			status.setText("决赛");
			break;
		}

		// Must run after the views are looked up, because the handler writes to mDataList,
		// mProgressContainer and mErrorView as soon as a reply is posted.
		loadfordata();
	}

	/**
	 * Starts a new thread on each call, so the blocking HTTP request stays off the main thread;
	 * only the handler touches views.
	 */
	private void loadfordata() {
		new Thread() {
			@Override
			public void run() {
				Log.d("game", " thread status " + gamestatus);
				switch (gamestatus) {
				// Stage 1 lists enrolled users; code 105 tells the handler to hide the step
				// column.
				case 1: {
					String url = "http://rank.example/game.do?method=getenrolluser&gameid="
							+ gameid;
					ArrayList<GameUser> list = getenroll(url);
					Message m = new Message();
					m.obj = list;
					m.what = 105;
					handler.sendMessage(m);
				}
					break;
				// Stage 2 uses the same parser shape as stage 1 and is posted as 104, so its rows
				// keep the step count.
				case 2: {
					String url = "http://rank.example/game.do?method=eliminatelist&gameid="
							+ gameid;
					Log.d("game", "url: " + url);
					ArrayList<GameUser> list = getEliminate(url);
					Message m = new Message();
					m.obj = list;
					m.what = 104;
					handler.sendMessage(m);
				}
					break;
				// Stages 3, 4 and 5 request the same URL; only the index passed to getPkItem
				// differs (0, 1, 2), which selects the round's entry in "itemlist".
				case 3: {
					String url = "http://rank.example/game.do?method=pkuserlist&gameid="
							+ gameid + "&gamestate=1";
					GamePkItem item = getPkItem(url, 0);
					Message m = new Message();
					m.obj = item;
					m.what = 101;
					handler.sendMessage(m);
				}
					break;
				case 4: {
					String url = "http://rank.example/game.do?method=pkuserlist&gameid="
							+ gameid + "&gamestate=1";
					GamePkItem item = getPkItem(url, 1);
					Message m = new Message();
					m.obj = item;
					m.what = 101;
					handler.sendMessage(m);
				}
					break;
				case 5: {
					String url = "http://rank.example/game.do?method=pkuserlist&gameid="
							+ gameid + "&gamestate=1";
					GamePkItem item = getPkItem(url, 2);
					Message m = new Message();
					m.obj = item;
					m.what = 101;
					handler.sendMessage(m);
				}
					break;
				// Stage 6 returns groups of players parsed by getFinalsItem and is posted as 103.
				case 6: {
					String url = "http://rank.example/game.do?method=semifinaluserlist&gameid="
							+ gameid + "&gamestate=1";
					GameFinalsItem item = getFinalsItem(url);
					Message m = new Message();
					m.obj = item;
					m.what = 103;
					handler.sendMessage(m);
				}
					break;
				// The final stages also send the bound user's id, and both are posted as 102 to a
				// step list.
				case 7:
				case 8: {
					String url = "http://rank.example/game.do?method=getgameaward&ffuserid="
							+ User.getBindFFUserId(GameRealTimeRankActivity.this)
							+ "&gameid=" + gameid;
					ArrayList<GameUser> list = getFinal(url);
					Message m = new Message();
					m.obj = list;
					m.what = 102;
					handler.sendMessage(m);
				}
					break;
				}
			}
		}.start();
	}

	/**
	 * Created in a field initializer while the activity is built on the main thread, so its
	 * messages run there. The what codes map as follows: 101 to PkAdapter, 103 to FinalsAdapter,
	 * and 102, 104 and 105 to StepAdapter. A null payload hides the progress container and shows
	 * the error view.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 101) {
				GamePkItem item = (GamePkItem) msg.obj;
				if (item != null) {
					PkAdapter adapter = new PkAdapter();
					adapter.setPkItem(item);
					mDataList.setAdapter(adapter);
					// myposition starts at 1 and changes only while StepAdapter draws the bound
					// user's row, so here it holds whatever value earlier drawing left behind.
					mDataList.setSelection(myposition);
					mDataList.setVisibility(View.VISIBLE);
					mProgressContainer.setVisibility(View.INVISIBLE);
				} else {
					mProgressContainer.setVisibility(View.INVISIBLE);
					mErrorView.setVisibility(View.VISIBLE);
				}
			} else if (msg.what == 102) {
				// The cast holds because only stages 7 and 8 send code 102, and they post an
				// ArrayList of GameUser.
				ArrayList<GameUser> item = (ArrayList<GameUser>) msg.obj;
				if (item != null) {
					StepAdapter adapter = new StepAdapter();
					adapter.setUserList(item);
					mDataList.setAdapter(adapter);
					mDataList.setSelection(myposition);
					mDataList.setVisibility(View.VISIBLE);
					mProgressContainer.setVisibility(View.INVISIBLE);
				} else {
					mProgressContainer.setVisibility(View.INVISIBLE);
					mErrorView.setVisibility(View.VISIBLE);
				}
			} else if (msg.what == 103) {
				GameFinalsItem item = (GameFinalsItem) msg.obj;
				if (item != null) {
					FinalsAdapter adapter = new FinalsAdapter();
					adapter.setFinalsItem(item);
					mDataList.setAdapter(adapter);
					mDataList.setSelection(myposition);
					mDataList.setVisibility(View.VISIBLE);
					mProgressContainer.setVisibility(View.INVISIBLE);
				} else {
					mProgressContainer.setVisibility(View.INVISIBLE);
					mErrorView.setVisibility(View.VISIBLE);
				}
			} else if (msg.what == 104) {
				ArrayList<GameUser> item = (ArrayList<GameUser>) msg.obj;
				if (item != null) {
					StepAdapter adapter = new StepAdapter();
					adapter.setUserList(item);
					mDataList.setAdapter(adapter);
					mDataList.setSelection(myposition);
					mDataList.setVisibility(View.VISIBLE);
					mProgressContainer.setVisibility(View.INVISIBLE);
				} else {
					mProgressContainer.setVisibility(View.INVISIBLE);
					mErrorView.setVisibility(View.VISIBLE);
				}
			} else if (msg.what == 105) {
				ArrayList<GameUser> item = (ArrayList<GameUser>) msg.obj;
				if (item != null) {
					StepAdapter adapter = new StepAdapter();
					// Set before setAdapter so the flag is already in place when the first row is
					// drawn.
					adapter.hideStep();
					adapter.setUserList(item);
					mDataList.setAdapter(adapter);
					mDataList.setSelection(myposition);
					mDataList.setVisibility(View.VISIBLE);
					mProgressContainer.setVisibility(View.INVISIBLE);
				} else {
					mProgressContainer.setVisibility(View.INVISIBLE);
					mErrorView.setVisibility(View.VISIBLE);
				}
			}

		}

	};

	/**
	 * Walks itemlist, then grouplist, then userlist. Each outer pass builds a new item and
	 * overwrites itemlist, so with two entries the second is returned. A JSONException in the
	 * second entry returns the first entry, and one in the first entry returns null. A missing or
	 * non-zero RetCode also returns null.
	 */
	GameFinalsItem getFinalsItem(String url) {
		GameFinalsItem itemlist = null;
		HttpChannel httpChannel = HttpChannel.getInstance();
		String result = httpChannel.get(url, null);
		if (result != null && !result.isEmpty()) {
			try {
				JSONObject json = new JSONObject(result);
				if (json.has("RetCode")) {
					int code = json.getInt("RetCode");
					if (code == 0) {
						JSONArray itemarray = json.getJSONArray("itemlist");
						for (int i = 0; i < itemarray.length(); i++) {
							JSONObject obj = itemarray.getJSONObject(i);
							GameFinalsItem item = new GameFinalsItem();
							item.setStartTime(obj.getLong("startTime"));
							item.setEndTime(obj.getLong("endTime"));
							item.setDescription(obj.getString("description"));
							JSONArray grouplist = obj.getJSONArray("grouplist");
							for (int j = 0; j < grouplist.length(); j++) {
								JSONObject groupobj = grouplist.getJSONObject(j);
								GameFinalsItemGroup group = new GameFinalsItemGroup();
								group.setDescription(groupobj.getString("description"));
								// The JSON key is capitalised "GroupId" here while the sibling key
								// "description" is lower case; each name must match the reply
								// exactly, or getLong throws.
								group.setId(groupobj.getLong("GroupId"));
								JSONArray userlist = groupobj.getJSONArray("userlist");
								for (int k = 0; k < userlist.length(); k++) {
									JSONObject userobj = userlist.getJSONObject(k);
									GameFinals gp = new GameFinals();
									gp.setNickName(userobj.getString("Nickname"));
									gp.setSteps(userobj.getLong("Steps"));
									// TodaySteps is stored as the total and Steps as the stage
									// steps; the adapter shows only getSteps().
									gp.setTotalSteps(userobj.getLong("TodaySteps"));
									gp.setHeadImgUrl(userobj.getString("HeadImgUrl"));
									group.addGameFinals(gp);
								}
								item.addGroup(group);
							}
							itemlist = item;
						}
					}
				}
			} catch (JSONException e) {
				Log.d("rank", " province rank json error " + e);
				e.printStackTrace();
			}
		} else {
			itemlist = null;
		}
		return itemlist;
	}

	/**
	 * The list is created only after RetCode is 0. An empty "data" array therefore gives an empty
	 * list, which the handler shows as zero rows, while a failed request gives null and the error
	 * view. A JSONException partway through returns the users parsed so far.
	 */
	ArrayList<GameUser> getenroll(String url) {
		ArrayList<GameUser> list = null;
		HttpChannel httpChannel = HttpChannel.getInstance();
		String result = httpChannel.get(url, null);
		if (result != null && !result.isEmpty()) {
			try {
				JSONObject json = new JSONObject(result);
				if (json.has("RetCode")) {
					int code = json.getInt("RetCode");
					if (code == 0) {
						JSONArray array = json.getJSONArray("data");
						list = new ArrayList<GameUser>();
						for (int i = 0; i < array.length(); i++) {
							GameUser gu = new GameUser();
							JSONObject obj = array.getJSONObject(i);
							gu.ffUserId = obj.getLong("UserId");
							gu.finalScore = obj.getInt("finalScore");
							gu.firstStep = obj.getLong("FirstStep");
							gu.nickName = obj.getString("Nickname");
							gu.headImgUrl = obj.getString("HeadImgUrl");
							list.add(gu);
						}
					}
				}
			} catch (JSONException e) {
				Log.d("rank", " province rank json error " + e);
				e.printStackTrace();
			}
		}
		return list;
	}
	/**
	 * Parses the same fields as getenroll; only the request URL differs, and the URL is logged.
	 */
	ArrayList<GameUser> getEliminate(String url) {
		ArrayList<GameUser> list = null;
		HttpChannel httpChannel = HttpChannel.getInstance();
		String result = httpChannel.get(url, null);
		Log.d("game","getEliminate: "+url);
		if (result != null && !result.isEmpty()) {
			try {
				JSONObject json = new JSONObject(result);
				if (json.has("RetCode")) {
					int code = json.getInt("RetCode");
					if (code == 0) {
						JSONArray array = json.getJSONArray("data");
						list = new ArrayList<GameUser>();
						for (int i = 0; i < array.length(); i++) {
							GameUser gu = new GameUser();
							JSONObject obj = array.getJSONObject(i);
							gu.ffUserId = obj.getLong("UserId");
							gu.finalScore = obj.getInt("finalScore");
							gu.firstStep = obj.getLong("FirstStep");
							gu.nickName = obj.getString("Nickname");
							gu.headImgUrl = obj.getString("HeadImgUrl");
							list.add(gu);
						}
					}
				}
			} catch (JSONException e) {
				Log.d("rank", " province rank json error " + e);
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * The award list uses different keys: "Steps" goes into firstStep, which the adapter shows,
	 * and "Id" into ffUserId, which StepAdapter compares with the bound user to mark "me".
	 * finalScore is not set.
	 */
	ArrayList<GameUser> getFinal(String url) {
		ArrayList<GameUser> list = null;
		HttpChannel httpChannel = HttpChannel.getInstance();
		String result = httpChannel.get(url, null);
		if (result != null && !result.isEmpty()) {
			try {
				JSONObject json = new JSONObject(result);
				if (json.has("RetCode")) {
					int code = json.getInt("RetCode");
					if (code == 0) {
						JSONArray array = json.getJSONArray("data");
						list = new ArrayList<GameUser>();
						for (int i = 0; i < array.length(); i++) {
							GameUser ga = new GameUser();
							JSONObject obj = array.getJSONObject(i);
							ga.firstStep = obj.getLong("Steps");
							ga.nickName = obj.getString("Nickname");
							ga.headImgUrl = obj.getString("HeadImgUrl");
							ga.ffUserId = obj.getLong("Id");
							list.add(ga);
						}
					}
				}
			} catch (JSONException e) {
				Log.d("rank", " province rank json error " + e);
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Parses only the entry at position index and leaves the loop after it. If itemlist is
	 * shorter, for example stage 5 asking for index 2 when only two rounds exist, item stays null
	 * and the handler shows the error view.
	 */
	GamePkItem getPkItem(String url, int index) {
		GamePkItem item = null;
		HttpChannel httpChannel = HttpChannel.getInstance();
		String result = httpChannel.get(url, null);
		if (result != null && !result.isEmpty()) {
			try {
				JSONObject json = new JSONObject(result);
				if (json.has("RetCode")) {
					int code = json.getInt("RetCode");
					if (code == 0) {
						JSONArray itemarray = json.getJSONArray("itemlist");
						for (int i = 0; i < itemarray.length(); i++) {
							// item is assigned before its fields are parsed, so a JSONException
							// inside this entry returns a partly filled item rather than null.
							if (i == index) {
								JSONObject obj = itemarray.getJSONObject(i);
								item = new GamePkItem();
								item.setStartTime(obj.getLong("startTime"));
								item.setEndTime(obj.getLong("endTime"));
								item.setDescription(obj.getString("description"));
								JSONArray grouplist = obj.getJSONArray("grouplist");
								for (int j = 0; j < grouplist.length(); j++) {
									JSONObject groupobj = grouplist.getJSONObject(j);
									GamePkGroup group = new GamePkGroup();
									group.setGroupName(groupobj.getString("GroupName"));
									group.setId(groupobj.getLong("GroupId"));
									JSONArray userlist = groupobj.getJSONArray("userlist");
									for (int k = 0; k < userlist.length(); k++) {
										JSONObject userobj = userlist.getJSONObject(k);
										GamePk gp = new GamePk();
										gp.setNickName(userobj.getString("Nickname"));
										gp.setSteps(userobj.getLong("Steps"));
										gp.setScore(userobj.getInt("Score"));
										gp.setHeadImgUrl(userobj.getString("HeadImgUrl"));
										group.addGamePk(gp);
									}
									item.addPkGroup(group);
								}
								break;
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			item = null;
		}
		return item;
	}

	/**
	 * Lays out each group as four rows: position / 4 picks the group and position % 4 picks the
	 * header (0) or a player slot (1 to 3).
	 */
	class PkAdapter extends BaseAdapter {

		GamePkItem item;

		void setPkItem(GamePkItem item) {
			this.item = item;
		}

		@Override
		public int getCount() {
			// Up to four groups of one header row and three player rows each, at most 4 * 4 = 16
			// rows. Rows for missing players are left empty.
			return Math.min(4, item.getGrouplist().size()) * 4;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Rows are recycled between header and player roles, so both visibilities are reset on
			// every call below.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.pk_user_item, null);
			}
			LinearLayout groupHeader = (LinearLayout) convertView
					.findViewById(R.id.group_header);
			LinearLayout content = (LinearLayout) convertView
					.findViewById(R.id.content);
			// each group takes one header row followed by its players
			if (position % 4 == 0) {
				groupHeader.setVisibility(View.VISIBLE);
				content.setVisibility(View.GONE);
				int index = position / 4;
				ImageView indication = (ImageView) convertView
						.findViewById(R.id.group_indication);
				TextView groupIndex = (TextView) convertView
						.findViewById(R.id.group_index);
				groupIndex.setText("第" + (index + 1) + "组");
				// Each of the four possible groups gets its own coloured dot, and getCount never
				// yields more than four groups.
				switch (index) {
				case 0:
					indication.setImageResource(R.drawable.point_blue);
					break;
				case 1:
					indication.setImageResource(R.drawable.point_green);
					break;
				case 2:
					indication.setImageResource(R.drawable.point_orange);
					break;
				case 3:
					indication.setImageResource(R.drawable.point_purple);
					break;
				}
			} else {
				groupHeader.setVisibility(View.GONE);
				content.setVisibility(View.VISIBLE);
				ArrayList<GamePkGroup> grouplist = item.getGrouplist();
				int index = position / 4;
				// Example: position 6 gives group 6 / 4 = 1 and offset 6 % 4 - 1 = 1, the second
				// player of the second group.
				int offset = position % 4 - 1;
				GamePkGroup group = grouplist.get(index);
				ArrayList<GamePk> pklist = group.getPklist();
				// Returning here skips binding, so a recycled row keeps its old text but stays
				// hidden.
				if (offset >= pklist.size()) {
					content.setVisibility(View.GONE);
					return convertView;
				}
				GamePk pk = pklist.get(offset);
				TextView nickName = (TextView) convertView
						.findViewById(R.id.nick_name);
				nickName.setText(pk.getNickName());
				TextView steps = (TextView) convertView
						.findViewById(R.id.steps);
				steps.setText(pk.getSteps() + "步");
				TextView jifen = (TextView) convertView.findViewById(R.id.jifen);
				jifen.setText(pk.getScore() + "积分");
				ImageView header = (ImageView) convertView
						.findViewById(R.id.header_img);
				// The default avatar is set before loading so a recycled row never shows the
				// previous player's picture while the new image downloads.
				header.setImageResource(R.drawable.default_sex_male);
				ImageLoader imageLoader = ImageLoader.getInstance();
				if (imageLoader != null && pk.getHeadImgUrl() != null
						&& !pk.getHeadImgUrl().isEmpty()) {
					imageLoader.displayImage(pk.getHeadImgUrl(), header,
							options);
				}
			}
			return convertView;
		}

	}

	/**
	 * Draws three groups of one header row and two player rows each, a fixed 3 * 3 = 9 rows.
	 */
	class FinalsAdapter extends BaseAdapter {

		GameFinalsItem item;

		void setFinalsItem(GameFinalsItem item) {
			this.item = item;
		}

		@Override
		public int getCount() {
			return 9;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.pk_user_item, null);
			}
			LinearLayout groupHeader = (LinearLayout) convertView
					.findViewById(R.id.group_header);
			LinearLayout content = (LinearLayout) convertView
					.findViewById(R.id.content);
			if (position % 3 == 0) {
				groupHeader.setVisibility(View.VISIBLE);
				content.setVisibility(View.GONE);
				int index = position / 3;
				ImageView indication = (ImageView) convertView
						.findViewById(R.id.group_indication);
				TextView groupIndex = (TextView) convertView
						.findViewById(R.id.group_index);
				groupIndex.setText("第" + (index + 1) + "组");
				switch (index) {
				case 0:
					indication.setImageResource(R.drawable.point_blue);
					break;
				case 1:
					indication.setImageResource(R.drawable.point_green);
					break;
				case 2:
					indication.setImageResource(R.drawable.point_orange);
					break;
				case 3:
					indication.setImageResource(R.drawable.point_purple);
					break;
				}
			} else {
				groupHeader.setVisibility(View.GONE);
				content.setVisibility(View.VISIBLE);
				ArrayList<GameFinalsItemGroup> grouplist = item.getGroupList();
				int index = position / 3;
				// Example: position 5 gives group 5 / 3 = 1 and offset 5 % 3 - 1 = 1, the second
				// player of the second group.
				int offset = position % 3 - 1;
				GameFinalsItemGroup group = grouplist.get(index);
				ArrayList<GameFinals> pklist = group.getFinalsList();
				GameFinals pk = pklist.get(offset);
				TextView nickName = (TextView) convertView
						.findViewById(R.id.nick_name);
				nickName.setText(pk.getNickName());
				TextView steps = (TextView) convertView
						.findViewById(R.id.steps);
				steps.setText(pk.getSteps() + "步");
				TextView jifen = (TextView) convertView.findViewById(R.id.jifen);
				// Finals players carry no score, so the score column of the shared row layout is
				// hidden.
				jifen.setVisibility(View.GONE);
				ImageView header = (ImageView) convertView
						.findViewById(R.id.header_img);
				header.setImageResource(R.drawable.default_sex_male);
				ImageLoader imageLoader = ImageLoader.getInstance();
				if (imageLoader != null && pk.getHeadImgUrl() != null
						&& !pk.getHeadImgUrl().isEmpty()) {
					imageLoader.displayImage(pk.getHeadImgUrl(), header,
							options);
				}
			}
			return convertView;
		}

	}

	/**
	 * Written by StepAdapter.getView when it draws the bound user's row, and read by the handler
	 * for setSelection; it is touched only on the main thread.
	 */
	private int myposition = 1;

	/**
	 * Shows one row per user in list order. The first three rows get medal images and later rows
	 * show their rank number.
	 */
	class StepAdapter extends BaseAdapter {

		private boolean hideStep = false;

		public void hideStep() {
			hideStep = true;
		}

		ArrayList<GameUser> userlist;

		void setUserList(ArrayList<GameUser> userlist) {
			this.userlist = userlist;
		}

		@Override
		public int getCount() {
			return userlist.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.game_enroll_item, null);
			}
			ImageView awardimage = (ImageView) convertView
					.findViewById(R.id.awardimage);
			TextView awardtext = (TextView) convertView
					.findViewById(R.id.awardtext);
			// Example: position 4 hides the image and shows the text "5"; positions 0 to 2 show
			// the medals for first, second and third.
			if (position >= 0 && position <= 2) {
				awardtext.setVisibility(View.INVISIBLE);
				awardimage.setVisibility(View.VISIBLE);
				if (position == 0) {
					awardimage.setImageResource(R.drawable.icon_1st_90x100);
				} else if(position == 1){
					awardimage.setImageResource(R.drawable.icon_2nd_90x100);
				}
				else if(position == 2){
					awardimage.setImageResource(R.drawable.icon_3rnd_90x100);
				}
				awardtext.setVisibility(View.INVISIBLE);
				awardimage.setVisibility(View.VISIBLE);
			} else {
				awardtext.setVisibility(View.VISIBLE);
				awardimage.setVisibility(View.INVISIBLE);
				awardtext.setText(new StringBuilder().append(position + 1)
						.toString());
			}

			// Row order follows the server list, so the rank shown is the position in the reply,
			// not a field of GameUser.
			GameUser user = userlist.get(position);
			TextView nickname = (TextView) convertView
					.findViewById(R.id.nickname);
			nickname.setText(user.nickName);
			ImageView header = (ImageView) convertView
					.findViewById(R.id.header_img);
			// Resetting to the default avatar first keeps a recycled row from showing the previous
			// user while the image loader fetches.
			header.setImageResource(R.drawable.default_sex_male);
			ImageLoader imageLoader = ImageLoader.getInstance();
			if (imageLoader != null && user.headImgUrl != null
					&& !user.headImgUrl.isEmpty()) {
				imageLoader.displayImage(user.headImgUrl, header, options);
			}
			LinearLayout stepContainer = (LinearLayout) convertView
					.findViewById(R.id.step_container);
			stepContainer.setVisibility(View.VISIBLE);
			TextView stepsview = (TextView) convertView
					.findViewById(R.id.steps_or_score);
			ImageView meview = (ImageView) convertView
					.findViewById(R.id.meview);
			// Matches the row's user id with the bound user id; on a match it records the row
			// index for the handler and shows the marker.
			if (user.ffUserId == User
					.getBindFFUserId(GameRealTimeRankActivity.this)) {
				myposition = position;
				meview.setVisibility(View.VISIBLE);
			} else {
				meview.setVisibility(View.GONE);
			}
			// hideStep is set only for the enrolment list (code 105), where the step column is
			// hidden; the other lists show firstStep followed by the step unit.
			if (hideStep) {
				stepsview.setVisibility(View.GONE);
			} else {
				stepsview.setText(new StringBuilder().append(user.firstStep)
						.append("步").toString());
			}
			return convertView;
		}

	}

}

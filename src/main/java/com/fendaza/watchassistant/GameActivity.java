/*
 * Displays the one active game fetched from a web service, keeping the last reply in game.json
 * under the app files directory and drawing every screen state from that file. onCreate either
 * draws the cached file through refreshgame or starts a GetGameThread to fetch it. Worker threads
 * report back through mHandler with the message codes declared below, and the handler writes
 * replies to disk before calling refreshgame or refreshgameaward again. A one-second TIMER_HANDLER
 * tick, running between onResume and onPause, redraws the countdown and re-fetches the game.
 * mCurrentGame, the views found in refreshgame and joininggamedialog are shared by the click
 * listeners and the handler, all on the UI thread.
 */
package com.fendaza.watchassistant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bluefay.android.BLUtils;
import com.bluefay.core.BLFile;
import com.fendaza.myview.TranslucentBarsMethod;
import com.fendaza.until.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lint warnings are suppressed for the locale-free SimpleDateFormat used in refreshgame and for
 * the non-static Handler subclass assigned to mHandler.
 */
@SuppressLint({ "SimpleDateFormat", "HandlerLeak" }) public class GameActivity
		extends Activity {
	// Each branch of onCreate and refreshgame makes exactly one of game_stutas1 (running game),
	// game_stutas2 (winners) and nogame visible.
	private LinearLayout game_begin_l, game_stutas1, game_stutas2;
	// remainTimeView stays null until refreshgame draws a status 1..7 game, and joingame until
	// refreshgame first runs, so the timer and handler check them for null before use.
	private TextView remainTimeView, targetView, joinCondition, likecount,
			status2_likecount, megamestatus, nogame,joingame;
	private ImageView likebtn, status2_ilike;
	// Parsed contents of game.json, or null when no file exists; null makes the history link do
	// nothing and puts the timer on its 30 second retry branch.
	private Game mCurrentGame;
	// One progress dialog shared by join and like requests; every result case that handles those
	// requests dismisses it and clears the reference.
	private ProgressDialog joininggamedialog = null;
	// Time of the last getactivegame request started by the timer; starting at 0 makes the first
	// tick fetch at once, since now minus 0 exceeds any gap.
	private long lastRefreshTime = 0;

	// Memory and disk caching with RGB_565 bitmaps, used when loading winners' avatars in
	// refreshgameaward.
	DisplayImageOptions options;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_begin);
		game_begin_l = (LinearLayout) findViewById(R.id.game_begin_l);
		TranslucentBarsMethod.initSystemBar(GameActivity.this, game_begin_l, R.color.titlebgcolor);
		Log.d("test",
				" 60dp " + Utils.dip2px(this, 60) + " 48dp "
						+ Utils.dip2px(this, 48));
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		TextView history = (TextView) findViewById(R.id.viewhistory);
		history.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View arg0) {
				// The history page needs the game id and status, so the link is inert until a game
				// has been parsed.
				if (mCurrentGame == null) return;
				Intent intent = new Intent();
				intent.setClass(GameActivity.this, GameHistoryActivity.class);
				intent.putExtra("gameid", mCurrentGame.getId());
				intent.putExtra("gamestate", mCurrentGame.getStatus());
				startActivity(intent);
			}
		});
		nogame = (TextView) findViewById(R.id.nogame);
		game_stutas1 = (LinearLayout) findViewById(R.id.game_stutas1);
		game_stutas2 = (LinearLayout) findViewById(R.id.game_stutas2);

		// Whether the cache file exists decides the start state: a cached game is drawn at once
		// and later re-fetched by the timer, otherwise the nogame text shows while the active game
		// is requested.
		File f = this.getFilesDir();
		String file = f.getAbsolutePath() + "/game.json";
		File gameFile = new File(file);
		if (gameFile.exists()) {
			game_stutas1.setVisibility(View.VISIBLE);
			game_stutas2.setVisibility(View.GONE);
			nogame.setVisibility(View.GONE);
			Log.d("game", " game.json exist");
			// This read only feeds the log line; refreshgame reads and parses the file again.
			String str = BLFile.getString(gameFile, null);
			Log.d("game", " get str " + str);
			refreshgame();
		} else {
			game_stutas1.setVisibility(View.GONE);
			game_stutas2.setVisibility(View.GONE);
			nogame.setVisibility(View.VISIBLE);
			String url = "http://wx.vendor.example/game.do?method=getactivegame&ffuserid="
					+ User.getBindFFUserId(GameActivity.this);
			// The thread gets the handler plus the codes to post; GET_GAME_SUCCESS saves the reply
			// as game.json and redraws, GET_GAME_FAILED acts only on code 3, and
			// GET_GAME_OTHER_FAILED has no case in the handler, so that reply is dropped.
			GetGameThread thread = new GetGameThread(mHandler,
					GameActivity.this, url, GET_GAME_SUCCESS, GET_GAME_FAILED,
					GET_GAME_OTHER_FAILED);
			thread.start();
			Log.d("game", " game.json  not exist");
		}

	}

	// Rebuilds the whole screen from game.json rather than from memory, so a change made to
	// mCurrentGame in memory, such as the optimistic join below, is replaced by the file's values
	// on each call. All click listeners are attached again on every call, replacing the earlier
	// ones. It runs from onCreate and from the handler after a fetch, a failed join or a code-3
	// failure.
	private void refreshgame() {
		TextView nogame = (TextView) findViewById(R.id.nogame);
		joingame = (TextView) findViewById(R.id.joingame);
		File f = this.getFilesDir();
		String file = f.getAbsolutePath() + "/game.json";
		File gameFile = new File(file);
		if (gameFile.exists()) {
			game_stutas1.setVisibility(View.VISIBLE);
			game_stutas2.setVisibility(View.GONE);
			nogame.setVisibility(View.GONE);
			Log.d("game", " game.json exist");
			String str = BLFile.getString(gameFile, null);
			Log.d("game", " get str " + str);
			// parseGameJson never returns null; a malformed file yields a Game holding only the
			// fields read before the failing key.
			mCurrentGame = parseGameJson(str);
			int status = mCurrentGame.getStatus();
			int meStatus = mCurrentGame.getMeStatus();
			TextView gameName = (TextView) findViewById(R.id.game_name);
			gameName.setText(mCurrentGame.getGameName());
			TextView pkcount1 = (TextView) findViewById(R.id.pkcount1);
			TextView pkcount2 = (TextView) findViewById(R.id.pkcount2);
			// The asset font is loaded on each refresh and applied to both count views and,
			// further down, to the rank views.
			Typeface tf = Typeface.createFromAsset(
					this.getAssets(),
					"fonts/numberttf.ttf");
			pkcount1.setTypeface(tf);
			pkcount1.setTextColor(getResources().getColor(
					R.color.titlebgcolor));
			pkcount2.setTextColor(getResources().getColor(
					R.color.linecolor));
			// Concatenating with an empty string matters here: setText with a bare int would be
			// taken as a string resource id.
			pkcount1.setText(mCurrentGame.getLeftNum() + "");
			pkcount2.setTypeface(tf);
			pkcount2.setText(mCurrentGame.getJoinNum() + "");

			likebtn = (ImageView) findViewById(R.id.ilike);
			status2_ilike = (ImageView) findViewById(R.id.status2_ilike);
			likecount = (TextView) findViewById(R.id.likecount);
			status2_likecount = (TextView) findViewById(R.id.status2_likecount);
			likecount.setText(mCurrentGame.getLikeCount()
					+ getString(R.string.like_count_text));
			// A Liked value of 1 disables the button and attaches no listener; otherwise a click
			// sends likegame with like=1 through ProcessCommonResThread, which is given
			// LIKE_GAME_FAILED for both of its failure codes.
			if (mCurrentGame.isLiked() == 1) {
				likebtn.setEnabled(false);

			} else {
				likebtn.setEnabled(true);
				likebtn.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View arg0) {
						String url = "http://wx.vendor.example/game.do?method=likegame&ffuserid="
								+ User.getBindFFUserId(GameActivity.this)
								+ "&gameid="
								+ mCurrentGame.getId()
								+ "&like=1";
						joininggamedialog = new ProgressDialog(
								GameActivity.this);
						joininggamedialog
								.setMessage(getString(R.string.saveing));
						joininggamedialog.setCanceledOnTouchOutside(false);
						joininggamedialog.show();
						Log.d("game", " join game url " + url);
						ProcessCommonResThread thread = new ProcessCommonResThread(
								mHandler, GameActivity.this, url,
								LIKE_GAME_SUCCESS, LIKE_GAME_FAILED,
								LIKE_GAME_FAILED);
						thread.start();
					}
				});
			}
			status2_likecount.setText(mCurrentGame.getLikeCount()
					+ getString(R.string.like_count_text));
			// The winners panel has its own like button sending the same request, but
			// LIKE_GAME_SUCCESS only disables likebtn.
			if (mCurrentGame.isLiked() == 1) {
				status2_ilike.setEnabled(false);
			} else {
				status2_ilike.setEnabled(true);
				status2_ilike.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View arg0) {
						String url = "http://wx.vendor.example/game.do?method=likegame&ffuserid="
								+ User.getBindFFUserId(GameActivity.this)
								+ "&gameid="
								+ mCurrentGame.getId()
								+ "&like=1";
						joininggamedialog = new ProgressDialog(
								GameActivity.this);
						joininggamedialog
								.setMessage(getString(R.string.saveing));
						joininggamedialog.setCanceledOnTouchOutside(false);
						joininggamedialog.show();
						Log.d("game", " join game url " + url);
						ProcessCommonResThread thread = new ProcessCommonResThread(
								mHandler, GameActivity.this, url,
								LIKE_GAME_SUCCESS, LIKE_GAME_FAILED,
								LIKE_GAME_FAILED);
						thread.start();
					}
				});
			}
			// Joining is only possible while the game status is 1; any other status just shows a
			// toast.
			joingame.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View arg0) {
					Log.d("game", "mCurrentGame.getStatus():"
							+ mCurrentGame.getStatus());
					Log.d("game", "mCurrentGame.getAlreadyin():"
							+ mCurrentGame.getAlreadyin());
					if (mCurrentGame.getStatus() == 1) {
						// Optimistic update before the server answers: the button is disabled,
						// both counts show one higher (LeftNum 10 and JoinNum 4 display as 11 and
						// 5) and Alreadyin becomes 1 in memory. A failed join then calls
						// refreshgame, which re-reads game.json and brings back the cached counts
						// and button state.
						if (mCurrentGame.getAlreadyin() == 0) {
							joingame.setText(getString(R.string.has_baoming));
							joingame.setEnabled(false);
							joingame.setBackgroundResource(R.drawable.baoming_bg_normal);
							pkcount1.setText((mCurrentGame.getLeftNum() + 1)
									+ "");
							pkcount2.setText((mCurrentGame.getJoinNum() + 1)
									+ "");
							mCurrentGame.setAlreadyin(1);
						}
						joininggamedialog = new ProgressDialog(
								GameActivity.this);
						joininggamedialog
								.setMessage(getString(R.string.joining_game));
						joininggamedialog.setCanceledOnTouchOutside(false);
						joininggamedialog.show();
						String url = "http://wx.vendor.example/game.do?method=joingame&ffuserid="
								+ User.getBindFFUserId(GameActivity.this)
								+ "&gameid="
								+ mCurrentGame.getId();
						Log.d("game", " join game url " + url);
						// Result codes go to the handler: JOIN_GAME_FAILED carries an Integer
						// error code, JOIN_GAME_OTHER_FAILED reloads the screen with a generic
						// message.
						ProcessCommonResThread thread = new ProcessCommonResThread(
								mHandler, GameActivity.this, url,
								JOIN_GAME_SUCESS, JOIN_GAME_FAILED,
								JOIN_GAME_OTHER_FAILED);
						thread.start();
					} else {
						Toast.makeText(GameActivity.this,
								getString(R.string.game_not_join),
								Toast.LENGTH_LONG).show();
					}

				}
			});
			// Button states: joined in any status gives a disabled "has_baoming" button; status 1
			// and not joined gives the enabled red button; any other status and not joined gives a
			// disabled visitors_watch button.
			if (status == 1) {
				if (mCurrentGame.getAlreadyin() == 1) {
					joingame.setText(getString(R.string.has_baoming));
					joingame.setEnabled(false);
					joingame.setBackgroundResource(R.drawable.baoming_bg_normal);
				} else {
					joingame.setText(getString(R.string.baoming));
					joingame.setEnabled(true);
					joingame.setBackgroundResource(R.drawable.baoming_red);
				}
			} else {
				if (mCurrentGame.getAlreadyin() == 1) {
					joingame.setText(getString(R.string.has_baoming));
					joingame.setEnabled(false);
					joingame.setBackgroundResource(R.drawable.baoming_bg_normal);
				} else {
					joingame.setText(getString(R.string.visitors_watch));
					joingame.setEnabled(false);
					joingame.setBackgroundResource(R.drawable.baoming_bg_press);
				}
			}
			LinearLayout pkicon = (LinearLayout) findViewById(R.id.pkicon);
			pkicon.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View arg0) {
					// Both ranking pages require a network connection, checked before launch.
					// Their extras use different keys: GameRankActivity receives "GameStatus" and
					// "GameId", GameRealTimeRankActivity receives "gameid" and "gamestate".
					if (BLUtils.isNetworkConnected(GameActivity.this)) {
						Intent intent = new Intent(GameActivity.this,
								GameRankActivity.class);
						intent.putExtra("GameStatus",
								mCurrentGame.getStatus());
						intent.putExtra("GameId", mCurrentGame.getId());
						startActivity(intent);
					} else {
						Toast.makeText(
								GameActivity.this,
								getResources().getText(R.string.no_network),
								Toast.LENGTH_LONG).show();
					}
				}
			});
			LinearLayout joinstate = (LinearLayout) findViewById(R.id.joinstate);
			joinstate.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View arg0) {
					if (BLUtils.isNetworkConnected(GameActivity.this)) {
						Intent intent = new Intent(GameActivity.this,
								GameRealTimeRankActivity.class);
						intent.putExtra("gameid", mCurrentGame.getId());
						intent.putExtra("gamestate", mCurrentGame.getStatus());
						startActivity(intent);
					} else {
						Toast.makeText(
								GameActivity.this,
								getResources().getText(R.string.no_network),
								Toast.LENGTH_LONG).show();
					}
				}
			});
			// The rank strip is hidden for status 1, 2 and 7; otherwise it shows only when
			// MeStatus is 4 or 6, with rank1 set to CurrentRank and rank2 fixed to "2" for status
			// 6 and "3" for the rest.
			if (status == 1 || status == 2 || status == 7) {
				joinstate.setVisibility(View.GONE);
			} else {
				if (meStatus == 4 || meStatus == 6) {
					joinstate.setVisibility(View.VISIBLE);
					TextView rank1 = (TextView) findViewById(R.id.rank1);
					TextView rank2 = (TextView) findViewById(R.id.rank2);
					rank1.setTypeface(tf);
					rank1.setTextColor(getResources().getColor(
							R.color.titlebgcolor));
					rank2.setTextColor(getResources().getColor(
							R.color.linecolor));
					rank1.setText(mCurrentGame.getCurrentRank() + "");
					rank2.setTypeface(tf);
					if (status == 6) {
						rank2.setText("2");
					} else {
						rank2.setText("3");
					}

				} else {
					joinstate.setVisibility(View.GONE);
				}

			}
			// The award, rules and sponsor buttons hand text or a link from the parsed game to
			// viewer activities; mCurrentGame is read at click time, so they follow the latest
			// refresh.
			TextView awardplan = (TextView) findViewById(R.id.awardplan_btn);
			awardplan.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(GameActivity.this, TextViewActivity.class);
					intent.putExtra("title", getString(R.string.bonus_plan));
					intent.putExtra("content",
							mCurrentGame.getAwardDescription());
					startActivity(intent);
				}
			});
			TextView rules = (TextView) findViewById(R.id.gamerule_btn);
			rules.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(GameActivity.this, TextViewActivity.class);
					intent.putExtra("title",
							getString(R.string.competition_rules));
					intent.putExtra("content",
							mCurrentGame.getRulesDescription());
					startActivity(intent);
				}
			});
			TextView support = (TextView) findViewById(R.id.supporter_btn);
			support.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(GameActivity.this, WebViewActivity.class);
					intent.putExtra("title", getString(R.string.sponsor) + "("
							+ mCurrentGame.getSupporterName() + ")");
					intent.putExtra("url", mCurrentGame.getSupporterLink());
					startActivity(intent);
				}
			});
			TextView nextgame = (TextView) findViewById(R.id.nextgame_btn);
			nextgame.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(GameActivity.this, ImageViewActivity.class);
					intent.putExtra("title", getString(R.string.underline));
					// parseGameJson always fills NextGameUrl, falling back to a fixed address when
					// the key is absent.
					intent.putExtra("url", mCurrentGame.getNextGameUrl());
					startActivity(intent);
				}
			});
			Log.d("game", "status " + status);
			// Statuses 1 to 7 draw the running-game panel; any other status switches to the
			// winners panel and forces the award data to match the current game.
			if (status >= 1 && status <= 7) {

				// Status 1 shows an empty target, a tip chosen by Alreadyin and the entry
				// conditions instead of progress.
				if (status == 1) {
					joinCondition = (TextView) findViewById(R.id.join_condition);
					remainTimeView = (TextView) findViewById(R.id.remain_time);
					targetView = (TextView) findViewById(R.id.current_target);
					megamestatus = (TextView) findViewById(R.id.me_game_status);
					targetView.setText("");
					if (mCurrentGame.getAlreadyin() == 0) {
						megamestatus.setText(getString(R.string.game_tips1));
					} else {
						megamestatus.setText(getString(R.string.game_tips2));
					}
					// Countdown example: 3,725,000 ms left gives hour 1, remainder 125,000 gives
					// minute 2, then 5,000 gives second 5, shown as "1:2:5" without zero padding;
					// a deadline already passed shows "00:00:00". The same arithmetic is repeated
					// in the other branch and in the timer tick.
					long now = new Date().getTime();

					if (now < mCurrentGame.getCurrentTerminateTime()) {
						long hour = (mCurrentGame.getCurrentTerminateTime()
								- now)
								/ (60 * 60 * 1000);
						long minute = (mCurrentGame
								.getCurrentTerminateTime()
								- now)
								% (60 * 60 * 1000)
								/ (60 * 1000);
						long second = ((mCurrentGame
								.getCurrentTerminateTime()
								- now)
								% (60 * 60 * 1000))
								% (60 * 1000) / 1000;
						remainTimeView.setText(hour + ":" + minute + ":"
								+ second);
					} else {
						remainTimeView.setText("00:00:00");
					}
					// Level 0 means the game_limit text, otherwise the level number plus
					// game_level_text; fee 0 means free_registration, otherwise the fee plus
					// health_point. Level 3 with fee 10 gives "3", the level text, "10", the
					// health text.
					String conditionstr = "";
					if (mCurrentGame.getLimitLevel() == 0) {
						conditionstr = conditionstr
								+ getString(R.string.game_limit);
					} else {
						conditionstr = conditionstr
								+ mCurrentGame.getLimitLevel()
								+ getString(R.string.game_level_text);
					}
					if (mCurrentGame.getEntryFee() == 0) {
						conditionstr = conditionstr
								+ getString(R.string.free_registration);
					} else {
						conditionstr = conditionstr
								+ mCurrentGame.getEntryFee()
								+ getString(R.string.health_point);
					}
					joinCondition.setText(conditionstr);
				} else {
					// Statuses 2 to 7 show the current target from the JSON, or the game_pk_text
					// fallback set by parseGameJson.
					megamestatus = (TextView) findViewById(R.id.me_game_status);
					remainTimeView = (TextView) findViewById(R.id.remain_time);
					targetView = (TextView) findViewById(R.id.current_target);
					long now = new Date().getTime();

					if (now < mCurrentGame.getCurrentTerminateTime()) {
						long hour = (mCurrentGame.getCurrentTerminateTime()
								- now)
								/ (60 * 60 * 1000);
						long minute = (mCurrentGame
								.getCurrentTerminateTime()
								- now)
								% (60 * 60 * 1000)
								/ (60 * 1000);
						long second = ((mCurrentGame
								.getCurrentTerminateTime()
								- now)
								% (60 * 60 * 1000))
								% (60 * 1000) / 1000;
						remainTimeView.setText(hour + ":" + minute + ":"
								+ second);
					} else {
						remainTimeView.setText("00:00:00");
					}
					targetView.setText(mCurrentGame.getCurrentTarget());
					if (mCurrentGame.getAlreadyin() == 0) {
						megamestatus
								.setText(getString(R.string.not_participating));
					} else {
						// Progress text by status: 2 shows steps and rank, 3 to 5 show score and
						// rank, 6 and 7 show steps and rank with the statusstr7 prefix; the parts
						// are joined with a comma.
						String statusstr = "";
						if (status == 2) {
							statusstr = getString(R.string.statusstr1)
									+ mCurrentGame.getCurrentSteps() + ","
									+ getString(R.string.statusstr2)
									+ mCurrentGame.getCurrentRank()
									+ getString(R.string.statusstr3);
						} else if (status >= 3 && status <= 5) {
							statusstr = getString(R.string.statusstr4)
									+ mCurrentGame.getCurrentScore() + ","
									+ getString(R.string.statusstr5)
									+ mCurrentGame.getCurrentRank()
									+ getString(R.string.statusstr6);

						} else if (status == 6 || status == 7) {
							statusstr = getString(R.string.statusstr7)
									+ mCurrentGame.getCurrentSteps() + ","
									+ getString(R.string.statusstr5)
									+ mCurrentGame.getCurrentRank()
									+ getString(R.string.statusstr6);
						}
						megamestatus.setText(statusstr);
					}
				}
				// Times are epoch milliseconds formatted in the device's default time zone as
				// "MM/dd HH:mm"; the state line reads GameStatus, then "(", up_to, the terminate
				// time and ")".
				SimpleDateFormat dateformat = new SimpleDateFormat(
						"MM/dd HH:mm");
				String starttime = dateformat.format(new Date(mCurrentGame
						.getStartTime()));
				String endtime = dateformat.format(new Date(mCurrentGame
						.getEndTime()));
				String dateshow = starttime + " - " + endtime;
				TextView dateshowview = (TextView) findViewById(R.id.game_time_gap);
				dateshowview.setText(dateshow);
				TextView currentState = (TextView) findViewById(R.id.current_state);
				String statestr = "";
				statestr = statestr + mCurrentGame.getGameStatus();
				statestr = statestr + "(" + getString(R.string.up_to);
				String timestr = dateformat.format(new Date(mCurrentGame
						.getCurrentTerminateTime()));
				statestr = statestr + timestr;
				statestr = statestr + ")";
				currentState.setText(statestr);
			} else {
				// Any status outside 1 to 7 hides the running-game panel; forcedownload true makes
				// refreshgameaward fetch the winners if the cached file is missing or belongs to
				// another game.
				game_stutas1.setVisibility(View.GONE);
				game_stutas2.setVisibility(View.VISIBLE);
				refreshgameaward(true);
			}

		} else {
			// Clearing mCurrentGame here disables the history link and switches the timer to
			// fetching every 30 seconds.
			mCurrentGame = null;
			game_stutas1.setVisibility(View.GONE);
			game_stutas2.setVisibility(View.GONE);
			nogame.setVisibility(View.VISIBLE);
			Log.d("game", " game.json  not exist");
		}

	}

	// Keys read with get* are required: if Status, Id, the times, the text fields,
	// CurrentTerminateTime or JoinNum is missing or mistyped, a JSONException is thrown, logged
	// and swallowed, and the fields after it keep the Game defaults. Keys guarded by has() are
	// optional, and GameStatus, CurrentTarget and NextGameUrl get fallback values when absent. Key
	// names are case-sensitive, and "description" is the only lowercase one.
	private Game parseGameJson(String str) {
		Game game = new Game();
		try {
			JSONObject gamejson = new JSONObject(str);
			mCurrentGame = new Game();
			int status = gamejson.getInt("Status");
			game.setStatus(status);
			game.setId(gamejson.getLong("Id"));
			game.setStartTime(gamejson.getLong("StartTime"));
			game.setEndTime(gamejson.getLong("EndTime"));
			game.setDescription(gamejson.getString("description"));
			game.setRulesDescription(gamejson.getString("RulesDescription"));
			game.setAwardDescription(gamejson.getString("AwardDescription"));
			game.setBgUrl(gamejson.getString("BgUrl"));
			game.setSupporterName(gamejson.getString("SupporterName"));
			game.setSupporterLink(gamejson.getString("SupporterLink"));
			game.setGameName(gamejson.getString("GameName"));
			game.setCurrentTerminateTime(gamejson
					.getLong("CurrentTerminateTime"));
			game.setJoinNum(gamejson.getInt("JoinNum"));

			if (gamejson.has("LeftNum")) {
				game.setLeftNum(gamejson.getInt("LeftNum"));
			}
			if (gamejson.has("GameStatus")) {
				game.setGameStatus(gamejson.getString("GameStatus"));
			} else {
				game.setGameStatus(getString(R.string.baominging));
			}
			if (gamejson.has("CurrentTarget")) {
				game.setCurrentTarget(gamejson.getString("CurrentTarget"));
			} else {
				game.setCurrentTarget(getString(R.string.game_pk_text));
			}
			if (gamejson.has("LimitLevel")) {
				game.setLimitLevel(gamejson.getInt("LimitLevel"));
			}
			if (gamejson.has("Liked")) {
				game.setLiked(gamejson.getInt("Liked"));
			}
			if (gamejson.has("LikeCount")) {
				game.setLikeCount(gamejson.getInt("LikeCount"));
			}
			if (gamejson.has("LeftNum")) {
				game.setLeftNum(gamejson.getInt("LeftNum"));
			}
			if (gamejson.has("GameStatus")) {
				game.setGameStatus(gamejson.getString("GameStatus"));
			}
			if (gamejson.has("CurrentTarget")) {
				game.setCurrentTarget(gamejson.getString("CurrentTarget"));
			}
			if (gamejson.has("CurrentRank")) {
				game.setCurrentRank(gamejson.getLong("CurrentRank"));
			}
			if (gamejson.has("CurrentSteps")) {
				game.setCurrentSteps(gamejson.getLong("CurrentSteps"));
			}
			if (gamejson.has("CurrentScore")) {
				game.setCurrentScore(gamejson.getInt("CurrentScore"));
			}
			if (gamejson.has("MeStatus")) {
				game.setMeStatus(gamejson.getInt("MeStatus"));
			}
			if (gamejson.has("Alreadyin")) {
				game.setAlreadyin(gamejson.getInt("Alreadyin"));
			}
			if (gamejson.has("NextGameUrl")) {
				game.setNextGameUrl(gamejson.getString("NextGameUrl"));
			} else {
				game.setNextGameUrl("http://www.vendor.example");
			}
		} catch (JSONException e) {
			Log.e("game", " json ex :" + e.getMessage());
		}

		// The caller always gets a Game, even a partly filled one after a parse error.
		return game;
	}

	@Override protected void onResume() {
		super.onResume();
		// The first tick comes one second after resuming; each tick posts the next, so the loop
		// runs until onPause removes the pending message.
		mHandler.sendEmptyMessageDelayed(TIMER_HANDLER, 1000);
	}

	@Override protected void onPause() {
		super.onPause();
		// Without this removal the tick would keep redrawing and polling the server while the
		// activity is not in front.
		mHandler.removeMessages(TIMER_HANDLER);
	}

	// Message codes shared by this handler and the worker threads, which are told which code to
	// post for success and each failure. GET_GAME_OTHER_FAILED and GET_GAME_AWARD_FAILED have no
	// case in the switch, so those replies are ignored.
	public static final int JOIN_GAME_SUCESS = 100;
	public static final int JOIN_GAME_FAILED = 101;
	public static final int JOIN_GAME_OTHER_FAILED = 102;
	public static final int GET_GAME_SUCCESS = 103;
	public static final int GET_GAME_FAILED = 104;
	public static final int GET_GAME_AWARD_SUCCESS = 105;
	public static final int GET_GAME_AWARD_FAILED = 106;
	public static final int LIKE_GAME_SUCCESS = 107;
	public static final int LIKE_GAME_FAILED = 108;
	public static final int TIMER_HANDLER = 109;
	public static final int GET_GAME_OTHER_FAILED = 110;
	// Built with the no-argument constructor while the activity is being created, so messages run
	// on the main looper, where the views can be touched.
	private Handler mHandler = new Handler() {
		@Override public void handleMessage(Message msg) {
			switch (msg.what) {
				// A successful join only disables the button; counts and status come from the
				// cached file until the timer's next fetch replaces it.
				case JOIN_GAME_SUCESS: {
					if (joininggamedialog != null) {
						joininggamedialog.dismiss();
						joininggamedialog = null;
					}

					Toast.makeText(GameActivity.this,
							getString(R.string.join_game_success),
							Toast.LENGTH_LONG).show();
					if (joingame != null) {
						joingame.setEnabled(false);
					}

					break;
				}
				case JOIN_GAME_FAILED: {
					if (joininggamedialog != null) {
						joininggamedialog.dismiss();
						joininggamedialog = null;
					}
					// The error code arrives as an Integer in msg.obj. Code 6 keeps the current
					// screen and disables the button; every other code reloads from game.json
					// first. Code 1 and unknown codes append the number to the message.
					int errcode = (Integer) msg.obj;
					if (errcode != 6) {
						refreshgame();
					}
					switch (errcode) {
						case 1: {
							Toast.makeText(
									GameActivity.this,
									getString(R.string.join_game1) + errcode,
									Toast.LENGTH_LONG).show();
							break;
						}
						case 2: {
							Toast.makeText(GameActivity.this,
									getString(R.string.join_game2),
									Toast.LENGTH_LONG).show();
							break;
						}
						case 3: {
							Toast.makeText(GameActivity.this,
									getString(R.string.join_game3),
									Toast.LENGTH_LONG).show();
							break;
						}
						case 4: {
							Toast.makeText(GameActivity.this,
									getString(R.string.join_game4),
									Toast.LENGTH_LONG).show();
							break;
						}
						case 5: {
							Toast.makeText(GameActivity.this,
									getString(R.string.join_game5),
									Toast.LENGTH_LONG).show();
							break;
						}
						case 6: {
							Toast.makeText(GameActivity.this,
									getString(R.string.join_game7),
									Toast.LENGTH_LONG).show();
							if (joingame != null) {
								joingame.setEnabled(false);
							}
							break;
						}
						case 8: {
							Toast.makeText(GameActivity.this,
									getString(R.string.join_game6),
									Toast.LENGTH_LONG).show();
							break;
						}
						case 9: {
							Toast.makeText(GameActivity.this,
									getString(R.string.join_game8),
									Toast.LENGTH_LONG).show();
							break;
						}
						default: {
							Toast.makeText(
									GameActivity.this,
									getString(R.string.join_game9) + errcode,
									Toast.LENGTH_LONG).show();
							break;
						}
					}
					break;
				}
				case JOIN_GAME_OTHER_FAILED: {
					if (joininggamedialog != null) {
						joininggamedialog.dismiss();
						joininggamedialog = null;
					}
					refreshgame();
					Toast.makeText(GameActivity.this,
							getString(R.string.join_game10), Toast.LENGTH_LONG)
							.show();
					break;
				}
				case GET_GAME_SUCCESS: {
					// The reply string overwrites game.json using the platform default charset; a
					// write error is only logged, and refreshgame then draws whatever file is
					// present.
					Log.d("game", " GET_GAME_SUCCESS " + (String) msg.obj);
					String game = (String) msg.obj;
					File f = GameActivity.this.getFilesDir();
					String file = f.getAbsolutePath() + "/game.json";
					File gameFile = new File(file);
					try {
						FileOutputStream outStream;

						outStream = new FileOutputStream(gameFile);

						outStream.write(game.getBytes());
						outStream.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					refreshgame();
					break;
				}
				case GET_GAME_FAILED: {
					// Codes other than 3 leave the cached files and the screen unchanged.
					Log.d("game", "getActive game failed "
							+ (Integer) msg.obj);
					// error code 3: no active game, drop the cached files
					if (((Integer) msg.obj).intValue() == 3) {
						File f = GameActivity.this.getFilesDir();
						String file = f.getAbsolutePath() + "/game.json";
						File gameFile = new File(file);
						if (gameFile.exists()) {
							gameFile.delete();
						}
						file = f.getAbsolutePath() + "/game_award.json";
						gameFile = new File(file);
						if (gameFile.exists()) {
							gameFile.delete();
						}
						// With game.json gone, refreshgame clears mCurrentGame and shows nogame.
						refreshgame();
					}
					break;
				}
				case LIKE_GAME_SUCCESS: {
					if (joininggamedialog != null) {
						joininggamedialog.dismiss();
						joininggamedialog = null;
					}
					Toast.makeText(GameActivity.this,
							getString(R.string.save_success), Toast.LENGTH_LONG)
							.show();
					// Only likebtn is disabled here; status2_ilike keeps its enabled state until
					// the next refresh reads the Liked value.
					if (likebtn != null) {
						likebtn.setEnabled(false);
					}
					break;
				}
				case LIKE_GAME_FAILED: {
					if (joininggamedialog != null) {
						joininggamedialog.dismiss();
						joininggamedialog = null;
					}
					Toast.makeText(GameActivity.this,
							getString(R.string.save_failed), Toast.LENGTH_LONG)
							.show();
					break;
				}
				case GET_GAME_AWARD_SUCCESS: {
					// The award reply is saved as game_award.json, then drawn with forcedownload
					// false so that a GameId differing from the current game cannot start another
					// download and loop.
					String game = (String) msg.obj;
					Log.d("game", "game data " + game);
					File f = GameActivity.this.getFilesDir();
					String file = f.getAbsolutePath() + "/game_award.json";
					File gameFile = new File(file);
					try {
						FileOutputStream outStream;

						outStream = new FileOutputStream(gameFile);

						outStream.write(game.getBytes());
						outStream.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					refreshgameaward(false);
					break;
				}
				case TIMER_HANDLER: {
					// once a second: update the countdown and periodically re-fetch the active game
					Log.d("game", " remainTimeView " + remainTimeView
							+ " mCurrentGame " + mCurrentGame);
					// Polling gap: 30,000 ms once the user has joined, 300,000 ms otherwise, and
					// 30,000 ms while no game is cached. After a fetch at time t, the next starts
					// on the first tick more than the gap later, about 31 seconds for a joined
					// user. The now > lastRefreshTime check skips fetching if the clock moves
					// backwards.
					long now = new Date().getTime();
					if (mCurrentGame != null) {

						if (remainTimeView != null) {
							if (now < mCurrentGame
									.getCurrentTerminateTime()) {
								long hour = (mCurrentGame
										.getCurrentTerminateTime() - now)
										/ (60 * 60 * 1000);
								long minute = (mCurrentGame
										.getCurrentTerminateTime()
										- now)
										% (60 * 60 * 1000)
										/ (60 * 1000);
								long second = ((mCurrentGame
										.getCurrentTerminateTime()
										- now)
										% (60 * 60 * 1000))
										% (60 * 1000) / 1000;
								remainTimeView.setText(hour + ":" + minute
										+ ":" + second);
							} else {
								remainTimeView.setText("00:00:00");
							}
						}
						long gap = 30000;
						if (mCurrentGame.getAlreadyin() == 0) {
							gap = 5 * 60 * 1000;
						}
						if (now > lastRefreshTime
								&& ((now - lastRefreshTime) > gap)) {
							Log.d("game", " refresh game home page");
							String url = "http://wx.vendor.example/game.do?method=getactivegame&ffuserid="
									+ User.getBindFFUserId(GameActivity.this);
							GetGameThread thread = new GetGameThread(
									mHandler, GameActivity.this, url,
									GET_GAME_SUCCESS, GET_GAME_FAILED,
									GET_GAME_OTHER_FAILED);
							thread.start();
							lastRefreshTime = now;
						}
					} else {
						if (now > lastRefreshTime
								&& ((now - lastRefreshTime) > 30 * 1000)) {
							Log.d("game", " refresh game home page");
							String url = "http://wx.vendor.example/game.do?method=getactivegame&ffuserid="
									+ User.getBindFFUserId(GameActivity.this);
							GetGameThread thread = new GetGameThread(
									mHandler, GameActivity.this, url,
									GET_GAME_SUCCESS, GET_GAME_FAILED,
									GET_GAME_OTHER_FAILED);
							thread.start();
							lastRefreshTime = now;
						}
					}
					// Posted at the end of each tick so one tick is pending at a time, until
					// onPause removes it.
					mHandler.sendEmptyMessageDelayed(TIMER_HANDLER, 1000);
					break;
				}
			}

		}

	};

	// Fills three winner slots from the "data" array by Rank 1, 2 or 3; other ranks are skipped,
	// and a slot with no entry keeps its layout text. With forcedownload true it requests
	// getgameaward when no file exists or the file's GameId, 0 if absent, differs from the current
	// game's id. mCurrentGame is only dereferenced when forcedownload is true, and only
	// refreshgame passes true, with a game already parsed.
	private void refreshgameaward(boolean forcedownload) {
		File f = GameActivity.this.getFilesDir();
		String file = f.getAbsolutePath() + "/game_award.json";
		File awardFile = new File(file);
		if (awardFile.exists()) {
			Log.d("game", "game award file exist");
			try {
				GameAward gameAward = new GameAward();
				String str = BLFile.getString(awardFile, null);
				JSONObject award = new JSONObject(str);
				JSONArray array = award.getJSONArray("data");
				ImageView header1 = (ImageView) findViewById(R.id.header_img1);
				TextView nick_name1 = (TextView) findViewById(R.id.nick_name1);
				TextView number_game1 = (TextView) findViewById(R.id.number_game1);
				TextView number_people1 = (TextView) findViewById(R.id.number_people1);

				ImageView header2 = (ImageView) findViewById(R.id.header_img2);
				TextView nick_name2 = (TextView) findViewById(R.id.nick_name2);
				TextView number_game2 = (TextView) findViewById(R.id.number_game2);
				TextView number_people2 = (TextView) findViewById(R.id.number_people2);

				ImageView header3 = (ImageView) findViewById(R.id.header_img3);
				TextView nick_name3 = (TextView) findViewById(R.id.nick_name3);
				TextView number_game3 = (TextView) findViewById(R.id.number_game3);
				TextView number_people3 = (TextView) findViewById(R.id.number_people3);
				ImageLoader imageLoader = ImageLoader.getInstance();
				long gameid = 0;
				if (award.has("GameId")) {
					gameid = award.getLong("GameId");
				}
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					GameAwardUser gau = new GameAwardUser();
					gau.setFfUserId(obj.getLong("FfUserId"));
					gau.setGameNum(obj.getInt("GameNum"));
					gau.setHeader_image_url(obj.getString("HeadImgUrl"));
					gau.setNickName(obj.getString("Nickname"));
					gau.setKillPeopleNum(obj.getInt("KillPeopleNum"));
					int rank = obj.getInt("Rank");
					if (rank == 1) {
						gameAward.setUser1(gau);
						// An avatar is requested only for a non-empty URL, using the caching
						// options set in onCreate.
						if (imageLoader != null
								&& gau.getHeader_image_url() != null
								&& !gau.getHeader_image_url().isEmpty())
							imageLoader.displayImage(
									gau.getHeader_image_url(), header1,
									options);
						nick_name1.setText(gau.getNickName());
						// GameNum 12 shows as "PK12" followed by the chang text.
						number_game1.setText("PK" + gau.getGameNum()
								+ getString(R.string.chang));
						number_people1.setText(getString(R.string.last_gasp)
								+ gau.getKillPeopleNum()
								+ getString(R.string.people));
					} else if (rank == 2) {
						gameAward.setUser2(gau);
						if (imageLoader != null
								&& gau.getHeader_image_url() != null
								&& !gau.getHeader_image_url().isEmpty())
							imageLoader.displayImage(
									gau.getHeader_image_url(), header2,
									options);
						nick_name2.setText(gau.getNickName());
						number_game2.setText("PK" + gau.getGameNum()
								+ getString(R.string.chang));
						number_people2.setText(getString(R.string.last_gasp) 
								+ gau.getKillPeopleNum()
								+ getString(R.string.people));
					} else if (rank == 3) {
						gameAward.setUser3(gau);
						if (imageLoader != null
								&& gau.getHeader_image_url() != null
								&& !gau.getHeader_image_url().isEmpty())
							imageLoader.displayImage(
									gau.getHeader_image_url(), header3,
									options);
						nick_name3.setText(gau.getNickName());
						number_game3.setText("PK" + gau.getGameNum()
								+ getString(R.string.chang));
						number_people3.setText(getString(R.string.last_gasp)
								+ gau.getKillPeopleNum()
								+ getString(R.string.people));
					}
				}
				// cached award data belongs to another game: download again
				if (forcedownload && gameid != mCurrentGame.getId()) {
					String url = "http://wx.vendor.example/game.do?method=getgameaward&ffuserid="
							+ User.getBindFFUserId(GameActivity.this)
							+ "&gameid=" + mCurrentGame.getId();
					GetGameThread thread = new GetGameThread(mHandler,
							GameActivity.this, url, GET_GAME_AWARD_SUCCESS,
							GET_GAME_AWARD_FAILED, GET_GAME_AWARD_FAILED);
					thread.setmGetArray(true);
					thread.start();
				}
			} catch (JSONException e) {
				Log.d("game", " json ex " + e.getMessage());
			}

		} else {
			Log.d("game",
					" download the game award file forcedownload "
							+ forcedownload);
			// Without a cached file the download starts only when forced and a game is loaded; the
			// reply comes back as GET_GAME_AWARD_SUCCESS.
			if (mCurrentGame != null && forcedownload == true) {
				String url = "http://wx.vendor.example/game.do?method=getgameaward&ffuserid="
						+ User.getBindFFUserId(GameActivity.this)
						+ "&gameid=" + mCurrentGame.getId();
				GetGameThread thread = new GetGameThread(mHandler,
						GameActivity.this, url, GET_GAME_AWARD_SUCCESS,
						GET_GAME_AWARD_FAILED, GET_GAME_AWARD_FAILED);
				thread.setmGetArray(true);
				thread.start();
			}
		}

	}
}

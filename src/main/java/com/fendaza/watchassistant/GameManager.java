/*
 * Process-wide singleton that owns one Alarm and arms a single next reminder for the current game.
 * setGameAlarm loads the game from game.json through getGame. If the user has joined and the game
 * has started, it walks a fixed ladder of offsets from startTime and arms the first one still
 * ahead. It records which rung was chosen with User.setGameAlarmStatus. The hassetalarm flag makes
 * repeat calls return early until it is cleared with setHassetalarm(false).
 */
package com.fendaza.watchassistant;

import android.content.Context;
import android.util.Log;

import com.bluefay.core.BLFile;
import com.fendaza.alarm.Alarm;

import java.io.File;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class GameManager {
	private Game mCurrentGame;
	/**
	 * Alarm-kind codes recorded through User.setGameAlarmStatus, so whoever handles the alarm can
	 * tell which reminder fired; values 1 to 11 follow the ladder order.
	 */
	public static final int GAMEALARM_BEFORE_ELIMINATE_21_00 =	1;
	public static final int GAMEALARM_ELIMINATE_08_00 = 2;
	public static final int GAMEALARM_ELIMINATE_20_20 = 3;
	public static final int GAMEALARM_PK_SYNC_REMIND = 4;
	
	public static final int GAMEALARM_PK_FIRST_ROUND = 5;
	public static final int GAMEALARM_PK_SECOND_ROUND = 6;
	public static final int GAMEALARM_PK_THIRD_ROUND = 7;
	public static final int GAMEALARM_PK_FORLAST = 8;
	public static final int GAMEALARM_LAST_REMIND_SYNC = 9;
	public static final int GAMEALARM_LAST_SHOW_RESULT_1 = 10;
	public static final int GAMEALARM_LAST_SHOW_RESULT_2 = 11;
	private static GameManager sGameManagerInstance;
	/**
	 * Once true, setGameAlarm skips rescheduling; only setHassetalarm(false) re-enables it.
	 */
	private boolean hassetalarm = false;
	/**
	 * Private; the Alarm is built from whichever Context reaches the first getInstance call.
	 */
	private GameManager(Context context){
		mAlarmNotification = new Alarm(context, 3);
	}
	private Alarm mAlarmNotification;
	
	public Alarm getById(int id){
		return mAlarmNotification;
	}
	public static GameManager getsGameManagerInstance() {
		return sGameManagerInstance;
	}

	public static void setsGameManagerInstance(
			GameManager sGameManagerInstance) {
		GameManager.sGameManagerInstance = sGameManagerInstance;
	}
	/**
	 * Lazily creates the instance on first call; later calls ignore their context and return the
	 * same object. getsGameManagerInstance stays null until this has run once.
	 */
	public static GameManager getInstance(Context context){
		Log.d("game", " sGameManagerInstance=="+sGameManagerInstance);
		if(sGameManagerInstance == null){
			sGameManagerInstance = new GameManager(context);
		}
		return sGameManagerInstance;
	}
	public boolean isHassetalarm() {
		return hassetalarm;
	}
	public void setHassetalarm(boolean hassetalarm) {
		this.hassetalarm = hassetalarm;
	}
	
	public void setGameAlarm(Context context){
		mCurrentGame = GameManager.getGame(context);
		// mCurrentGame is refreshed from disk even when this early return is taken.
		if(isHassetalarm()){
			Log.d("game", " alreay exist alarm!!");
			return ;
		}
		// Cancelling first leaves at most one pending reminder before the new one is armed.
		mAlarmNotification.cancel();
		setHassetalarm(true);
		long currentTime = new Date().getTime();
		// schedule the next reminder relative to the game's start day
		if(mCurrentGame!=null&&mCurrentGame.getAlreadyin()==1&&currentTime>mCurrentGame.getStartTime()){
			// 86400000 + 75600000 ms is 1 day 21 h after start. If now is 30 h after start, 30 h <
			// 45 h, so the alarm goes at start + 45 h with status 1.
			if(currentTime<mCurrentGame.getStartTime()+86400000+75600000){
				Log.d("game", " tip tommorow will begin run, set alarm to "+(mCurrentGame.getStartTime()+86400000+75600000));
				mAlarmNotification.setOnce(mCurrentGame.getStartTime()+86400000+75600000);
				User.setGameAlarmStatus(context, GAMEALARM_BEFORE_ELIMINATE_21_00);
				
			}else if(currentTime<mCurrentGame.getStartTime()+2*86400000+ 28800000){
				Log.d("game", " set eliminate alarm: "+(mCurrentGame.getStartTime()+2*86400000+ 28800000));
				mAlarmNotification.setOnce(mCurrentGame.getStartTime()+2*86400000+ 28800000);
				User.setGameAlarmStatus(context, GAMEALARM_ELIMINATE_08_00);
				
			}else if(currentTime<mCurrentGame.getStartTime()+2*86400000+72000000+1200000){
				mAlarmNotification.setOnce(mCurrentGame.getStartTime()+2*86400000+72000000+1200000);
				Log.d("game", "eliminate tip "+(mCurrentGame.getStartTime()+2*86400000+72000000+1200000));
				User.setGameAlarmStatus(context, GAMEALARM_ELIMINATE_20_20);
				
			}else if(currentTime<mCurrentGame.getStartTime()+3*86400000+32400000+3000000){
				
				mAlarmNotification.setOnce(mCurrentGame.getStartTime()+3*86400000+32400000+3000000);
				User.setGameAlarmStatus(context, GAMEALARM_PK_SYNC_REMIND);
				
			}else if(currentTime<mCurrentGame.getStartTime()+3*86400000+36000000+1200000){
				mAlarmNotification.setOnce(mCurrentGame.getStartTime()+3*86400000+36000000+1200000);
				User.setGameAlarmStatus(context, GAMEALARM_PK_FIRST_ROUND);
				
			}else if(currentTime<mCurrentGame.getStartTime()+3*86400000+50400000+1200000){
				mAlarmNotification.setOnce(mCurrentGame.getStartTime()+3*86400000+50400000+1200000);
				User.setGameAlarmStatus(context, GAMEALARM_PK_SECOND_ROUND);
				
			}else if(currentTime<mCurrentGame.getStartTime()+3*86400000+72000000+1200000){
				mAlarmNotification.setOnce(mCurrentGame.getStartTime()+3*86400000+72000000+1200000);
				User.setGameAlarmStatus(context, GAMEALARM_PK_THIRD_ROUND);
				
			}else if(currentTime<mCurrentGame.getStartTime()+4*86400000+46800000+3000000){
				mAlarmNotification.setOnce(mCurrentGame.getStartTime()+4*86400000+46800000+3000000);
				User.setGameAlarmStatus(context, GAMEALARM_LAST_REMIND_SYNC);
				
			}else if(currentTime<mCurrentGame.getStartTime()+4*86400000+50400000+1200000){
				mAlarmNotification.setOnce(mCurrentGame.getStartTime()+4*86400000+50400000+1200000);
				User.setGameAlarmStatus(context, GAMEALARM_LAST_SHOW_RESULT_1);
				
			}else if(currentTime<mCurrentGame.getStartTime()+4*86400000+72000000+1200000){
				mAlarmNotification.setOnce(mCurrentGame.getStartTime()+4*86400000+72000000+1200000);
				User.setGameAlarmStatus(context, GAMEALARM_LAST_SHOW_RESULT_2);
				
			}
		}

		if(mCurrentGame!=null){
			switch (mCurrentGame.getStatus()) {
			case Game.GAME_ELIMINATE:
				
				break;
			case Game.GAME_FINAL:
				
				break;
			case Game.GAME_PK1:
				break;
			case Game.GAME_PK2:
				break;
			case Game.GAME_PK3:
				break;
			case Game.GAME_START_BEGIN:
				break;
			case Game.GAME_AWARD:
				break;
			default:
				break;
			}
		}
		
	}
	/**
	 * Returns null when game.json is missing from the app files dir. Because game is created
	 * before the required reads, a JSONException returns a partly filled Game. For example, a
	 * missing "Id" leaves status set and everything else at its defaults.
	 */
	public static Game getGame(Context context) {
		Game game = null;
		File dir = context.getFilesDir();
		String filename = dir.getAbsolutePath()+"/game.json";
		File f = new File(filename);
		if(f.exists()){
			String str = BLFile.getString(f, null);
			try {
				JSONObject json = new JSONObject(str);
				game = new Game();
				// The keys read with bare getInt, getLong or getString are required; any missing
				// one throws and stops all later reads.
				int status = json.getInt("Status");
				game.setStatus(status);
				game.setId(json.getLong("Id"));
				
				game.setStartTime(json.getLong("StartTime"));
				game.setEndTime(json.getLong("EndTime"));
				game.setDescription(json.getString("description"));
				game.setRulesDescription(json.getString("RulesDescription"));
				game.setAwardDescription(json.getString("AwardDescription"));
				game.setBgUrl(json.getString("BgUrl"));
				game.setSupporterName(json.getString("SupporterName"));
				game.setSupporterLink(json.getString("SupporterLink"));
				game.setGameName(json.getString("GameName"));
				game.setCurrentTerminateTime(json.getLong("CurrentTerminateTime"));
				game.setJoinNum(json.getInt("JoinNum"));
				// Optional keys are checked with has first, so their absence keeps the default or
				// the fallback given in the else branch.
				if(json.has("LeftNum")){
					game.setLeftNum(json.getInt("LeftNum"));
				}
				if(json.has("GameStatus")){
					game.setGameStatus(json.getString("GameStatus"));
				}else{
					game.setGameStatus("报名中");
				}
				if(json.has("CurrentTarget")){
					game.setCurrentTarget(json.getString("CurrentTarget"));
				}else{
					game.setCurrentTarget("击败同组对手");
				}
				if(json.has("LimitLevel")){
					game.setLimitLevel(json.getInt("LimitLevel"));
				}
				if(json.has("Liked"))
					game.setLiked(json.getInt("Liked"));
				if(json.has("LeftNum")){
					game.setLeftNum(json.getInt("LeftNum"));
				}
				if(json.has("GameStatus")){
					game.setGameStatus(json.getString("GameStatus"));
				}
				if(json.has("CurrentTarget")){
					game.setCurrentTarget(json.getString("CurrentTarget"));
				}
				if(json.has("CurrentRank")){
					game.setCurrentRank(json.getLong("CurrentRank"));
				}
				if(json.has("CurrentSteps")){
					game.setCurrentSteps(json.getLong("CurrentSteps"));
				}
				if(json.has("CurrentScore")){
					game.setCurrentScore(json.getInt("CurrentScore"));
				}
				if(json.has("MeStatus")){
					game.setMeStatus(json.getInt("MeStatus"));
				}
				if(json.has("Alreadyin")){
					game.setAlreadyin(json.getInt("Alreadyin"));
				}
				if(json.has("NextGameUrl")){
					game.setNextGameUrl(json.getString("NextGameUrl"));
				}else {
					game.setNextGameUrl("http://www.watchapp.example");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d("game", " json ex "+e);
			}
		}
		return game;
	
	}
}

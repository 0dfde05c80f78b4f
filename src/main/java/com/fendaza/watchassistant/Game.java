/*
 * Plain data holder for one game, filled field by field by GameManager.getGame from the locally
 * stored JSON. It carries the schedule timestamps, descriptive texts, entry settings and the
 * current player's standing. Its int constants are the stage codes that the status field holds. It
 * has no logic, and setters store values without checks. Any field whose key is missing from the
 * JSON keeps its Java default of 0 or null.
 */
package com.fendaza.watchassistant;

public class Game {
	//开始
	public static final int GAME_START_BEGIN = 1;
	//淘汰
	public static final int GAME_ELIMINATE = 2;
	//第一次PK
	public static final int GAME_PK1 = 3;
	//第二次PK
	public static final int GAME_PK2 = 4;
	//第三次pk
	public static final int GAME_PK3 = 5;
	//决赛
	public static final int GAME_FINAL = 6;
	/**
	 * GameManager's status switch has no case for this code, so a game in this stage takes the
	 * default branch.
	 */
	public static final int GAME_FINAL_MIDDLE = 7;
	
	/**
	 * Stage code for the award phase; the prize holders are modelled separately by GameAward.
	 */
	public static final int GAME_AWARD = 8;
	/**
	 * Loaded from the required "Id" key, so a Game from getGame always has it unless parsing
	 * stopped earlier.
	 */
	private long id;
	//活动开始时间
	private long startTime;
	//活动结束时间
	private long endTime;
	//活动简介
	private String description;
	//比赛状态
	private int status;
	//规则描述
	private String rulesDescription;
	//奖励简介
	private String awardDescription;
	//报名费用
	private int entryFee;
	//创建时间
	private long createTime;
	//游戏名称
	private String gameName;
	//游戏背景图
	private String bgUrl;
	//游戏赞助商
	private String supporterName;
	//游戏赞助商点击的链接
	private String supporterLink;
	//游戏参与者等级限制
	private int limitLevel;
	
	//报名总人数
	private int joinNum;
	
	//游戏状态
	private String gameStatus;
	//状态 0未喜欢 1已喜欢
	private int liked;
	//喜欢次数
	private int likecount;
	
	/**
	 * getGame never fills likecount, so it stays 0 unless a caller sets it.
	 */
	public int getLikeCount() {
		return likecount;
	}

	public void setLikeCount(int likecount) {
		this.likecount = likecount;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Epoch milliseconds, compared directly with new Date().getTime(). Every reminder offset in
	 * GameManager.setGameAlarm is added to this value.
	 */
	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getRulesDescription() {
		return rulesDescription;
	}

	public void setRulesDescription(String rulesDescription) {
		this.rulesDescription = rulesDescription;
	}

	public String getAwardDescription() {
		return awardDescription;
	}

	public void setAwardDescription(String awardDescription) {
		this.awardDescription = awardDescription;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public int getEntryFee() {
		return entryFee;
	}

	public void setEntryFee(int entryFee) {
		this.entryFee = entryFee;
	}

	public String getGameName() {
		return gameName;
	}

	public void setGameName(String gameName) {
		this.gameName = gameName;
	}

	public String getBgUrl() {
		return bgUrl;
	}

	public void setBgUrl(String bgUrl) {
		this.bgUrl = bgUrl;
	}

	public String getSupporterName() {
		return supporterName;
	}

	public void setSupporterName(String supporterName) {
		this.supporterName = supporterName;
	}

	public String getSupporterLink() {
		return supporterLink;
	}

	public void setSupporterLink(String supporterLink) {
		this.supporterLink = supporterLink;
	}

	public int getLimitLevel() {
		return limitLevel;
	}

	public void setLimitLevel(int limitLevel) {
		this.limitLevel = limitLevel;
	}


	public int getJoinNum() {
		return joinNum;
	}

	public void setJoinNum(int joinNum) {
		this.joinNum = joinNum;
	}

	/**
	 * Despite the boolean-style name, this returns the int flag: 0 means not liked and 1 means
	 * liked, per the field comment.
	 */
	public int isLiked() {
		return liked;
	}

	public void setLiked(int liked) {
		this.liked = liked;
	}
	
	/**
	 * Set only when the JSON has "LeftNum", so 0 may mean either zero players left or the key was
	 * absent.
	 */
	private int leftNum;
	/**
	 * Read from the required "CurrentTerminateTime" key; parsing fails if that key is missing.
	 */
	private long currentTerminateTime;

	public int getLeftNum() {
		return leftNum;
	}

	public void setLeftNum(int leftNum) {
		this.leftNum = leftNum;
	}

	public String getCurrentTarget() {
		return currentTarget;
	}

	public void setCurrentTarget(String currentTarget) {
		this.currentTarget = currentTarget;
	}

	/**
	 * getGame fills this with a fixed Chinese default label when "CurrentTarget" is missing, so
	 * after a successful load it is never null.
	 */
	private String currentTarget;

	/**
	 * Free-text stage label, separate from the numeric status; getGame supplies a default label
	 * when the key is absent.
	 */
	public String getGameStatus() {
		return gameStatus;
	}

	public void setGameStatus(String gameStatus) {
		this.gameStatus = gameStatus;
	}

	/**
	 * GameManager.setGameAlarm schedules reminders only when this equals 1, so any other value
	 * turns reminders off.
	 */
	public int getAlreadyin() {
		return alreadyin;
	}

	public void setAlreadyin(int alreadyin) {
		this.alreadyin = alreadyin;
	}

	public long getCurrentRank() {
		return currentRank;
	}

	public void setCurrentRank(long currentRank) {
		this.currentRank = currentRank;
	}

	public long getCurrentSteps() {
		return currentSteps;
	}

	public void setCurrentSteps(long currentSteps) {
		this.currentSteps = currentSteps;
	}

	public int getCurrentScore() {
		return currentScore;
	}

	public void setCurrentScore(int currentScore) {
		this.currentScore = currentScore;
	}

	private int alreadyin;
	private long currentRank;
	private long currentSteps;
	private int currentScore;

	public long getCurrentTerminateTime() {
		return currentTerminateTime;
	}

	public void setCurrentTerminateTime(long currentTerminateTime) {
		this.currentTerminateTime = currentTerminateTime;
	}

	public int getMeStatus() {
		return meStatus;
	}

	public void setMeStatus(int meStatus) {
		this.meStatus = meStatus;
	}

	/**
	 * Loaded from "MeStatus" when present; otherwise it stays 0.
	 */
	private int meStatus;
	//下一个游戏的url
	public String getNextGameUrl() {
		return nextGameUrl;
	}

	public void setNextGameUrl(String nextGameUrl) {
		this.nextGameUrl = nextGameUrl;
	}

	/**
	 * getGame supplies a fixed fallback address when "NextGameUrl" is absent, so a loaded game
	 * always has a value.
	 */
	private String nextGameUrl;
}

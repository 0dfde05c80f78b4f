/*
 * Holds one awarded player's details: id, nickname, game count, kill count, step total and header
 * image URL. It exposes them through unchecked getters and setters, and GameAward keeps three of
 * these.
 */
package com.fendaza.watchassistant;

public class GameAwardUser {
	//用户ID
	private long ffUserId;
	//昵称
	private String nickName;
	/**
	 * Count of games for this user; no range check is applied when it is set.
	 */
	private int gameNum;
	//杀人数目
	private int killPeopleNum;
	//步数
	private long steps;
	private String header_image_url;
	public String getHeader_image_url() {
		return header_image_url;
	}
	public void setHeader_image_url(String header_image_url) {
		this.header_image_url = header_image_url;
	}
	public long getFfUserId() {
		return ffUserId;
	}
	public void setFfUserId(long ffUserId) {
		this.ffUserId = ffUserId;
	}
	public String getNickName() {
		return nickName;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	public int getGameNum() {
		return gameNum;
	}
	public void setGameNum(int gameNum) {
		this.gameNum = gameNum;
	}
	public int getKillPeopleNum() {
		return killPeopleNum;
	}
	public void setKillPeopleNum(int killPeopleNum) {
		this.killPeopleNum = killPeopleNum;
	}
	public long getSteps() {
		return steps;
	}
	public void setSteps(long steps) {
		this.steps = steps;
	}
}

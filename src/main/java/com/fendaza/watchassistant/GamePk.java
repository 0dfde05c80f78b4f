/*
 * Plain holder of one PK player: nickname, steps, score and head picture url. Each is kept exactly
 * as set, with no checks or derived values.
 */
package com.fendaza.watchassistant;

/**
 * One player of a PK group (points round).
 */
public class GamePk {
	private String nickName;
	private long steps;
	private int score;
	private String headImgUrl;

	public String getNickName() {
		return nickName;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	public long getSteps() {
		return steps;
	}
	public void setSteps(long steps) {
		this.steps = steps;
	}
	public int getScore() {
		return score;
	}
	public void setScore(int score) {
		this.score = score;
	}
	public String getHeadImgUrl() {
		return headImgUrl;
	}
	public void setHeadImgUrl(String headImgUrl) {
		this.headImgUrl = headImgUrl;
	}
}

/*
 * Plain holder of one finals player: nickname, step count and head picture url. Each is read and
 * written through a getter and setter, with no checks.
 */
package com.fendaza.watchassistant;

/**
 * One player of a final group.
 */
public class GameFinals {
	private String nickName;
	private long steps;
	private long totalSteps;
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
	public void setTotalSteps(long totalSteps) {
		this.totalSteps = totalSteps;
	}
	public String getHeadImgUrl() {
		return headImgUrl;
	}
	public void setHeadImgUrl(String headImgUrl) {
		this.headImgUrl = headImgUrl;
	}
}

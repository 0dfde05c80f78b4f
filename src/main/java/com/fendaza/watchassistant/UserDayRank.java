/*
 * Plain data holder for one user's daily step ranking: the rank, step count, rank time, total and
 * record ids. Each of the seven long fields has a getter and setter with no checks or logic, and
 * every field is 0 until set.
 */
package com.fendaza.watchassistant;

public class UserDayRank {
	private long id;
	private long createTime;
	private long ffUserId;
	private long rank;
	private long steps;
	private long rankTime;
	private long total;
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getCreateTime() {
		return createTime;
	}
	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
	public long getFfUserId() {
		return ffUserId;
	}
	public void setFfUserId(long ffUserId) {
		this.ffUserId = ffUserId;
	}
	public long getRank() {
		return rank;
	}
	public void setRank(long rank) {
		this.rank = rank;
	}
	public long getSteps() {
		return steps;
	}
	public void setSteps(long steps) {
		this.steps = steps;
	}
	public long getRankTime() {
		return rankTime;
	}
	public void setRankTime(long rankTime) {
		this.rankTime = rankTime;
	}
	public long getTotal() {
		return total;
	}
	public void setTotal(long total) {
		this.total = total;
	}

}

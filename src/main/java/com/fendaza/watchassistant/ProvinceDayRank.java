/*
 * Carries one row of the province_day_rank table, filled column by column by
 * StepFacade.getProvinceDayRankList. Each field is a plain long or String, and none of the setters
 * checks its value.
 */
package com.fendaza.watchassistant;

/**
 * One province's daily activity rank. activeLevel is 0..100.
 */
public class ProvinceDayRank {
	/**
	 * Together with rankTime this forms the table's unique key, so one object stands for one
	 * province at one rankTime.
	 */
	private long provinceId;
	private String provinceName;
	private long activeLevel;
	private long rank;
	/**
	 * Compared as a plain number against the begin and end bounds in getProvinceDayRankList. The
	 * code here gives it no unit.
	 */
	private long rankTime;
	private long likeNum;

	public long getProvinceId() {
		return provinceId;
	}
	public void setProvinceId(long provinceId) {
		this.provinceId = provinceId;
	}
	public String getProvinceName() {
		return provinceName;
	}
	public void setProvinceName(String provinceName) {
		this.provinceName = provinceName;
	}
	public long getActiveLevel() {
		return activeLevel;
	}
	public void setActiveLevel(long activeLevel) {
		this.activeLevel = activeLevel;
	}
	public void setRank(long rank) {
		this.rank = rank;
	}
	public long getRankTime() {
		return rankTime;
	}
	public void setRankTime(long rankTime) {
		this.rankTime = rankTime;
	}
	public void setLikeNum(long likeNum) {
		this.likeNum = likeNum;
	}
}

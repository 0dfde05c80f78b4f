/*
 * Plain Serializable record of public fields for one person: ids, nickname, head image URL,
 * today's steps, sleep time, sign and message texts, a remark and relative values.
 */
package com.fendaza.watchassistant;

import java.io.Serializable;

public class Relative implements Serializable{
	private static final long serialVersionUID = 814277484313366390L;
	public long updateTime;
	public long userId;
	public String nickName;
	public String headImagUrl;
	public int todaySteps;
	public int sleepTime;
	public String signtext;
	public String messageText;
	public int messageType;
	public String remark;
	public int relative;
	public long relativeId;
}

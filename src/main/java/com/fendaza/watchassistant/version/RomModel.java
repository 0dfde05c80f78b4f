/*
 * Plain data holder for one firmware query reply, filled field by field through its setters and
 * read back through its getters. It does no checks, so each field keeps its default of 0 or null
 * until it is set.
 */
package com.fendaza.watchassistant.version;

/**
 * The server's answer about the latest watch firmware (queryrom).
 */
public class RomModel {
	private int retCode;
	private int version;
	private String url;
	private String desc;
	private String createtime;

	public int getRetCode() {
		return retCode;
	}
	public void setRetCode(int retCode) {
		this.retCode = retCode;
	}
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}
}

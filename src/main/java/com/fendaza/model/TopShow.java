/*
 * Holds one banner item as a LitePal row: a type, texts, a picture URL and a link, all plain
 * fields.
 */
package com.fendaza.model;

import org.litepal.crud.DataSupport;

/**
 * A cached banner item of the moments page, stored with LitePal.
 */
public class TopShow extends DataSupport {
	/**
	 * Stored as the int given. Nothing in this class says what each value means.
	 */
	private int showType;
	private String title;
	private String subTitle;
	private String imageUrl;
	private String link;

	public int getShowType() {
		return showType;
	}
	public void setShowType(int showType) {
		this.showType = showType;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	/**
	 * subTitle can only be set here and has no getter.
	 */
	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
}

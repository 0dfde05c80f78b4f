/*
 * Plain holder for one medal's level, names, icon URLs, texts and creation time.
 */
package com.fendaza.watchassistant;

public class UserMedal {
	int level;
	String medal_name;
	String medal_iconUrl;
	String medal_disableIconUrl;
	String medal_description;
	String medal_howToGet;
	String get_description;
	long createTime;
}

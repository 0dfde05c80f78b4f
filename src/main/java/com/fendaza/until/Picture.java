/*
 * Plain data record for one picture with its ids, start time, device MAC and URL.
 */
package com.fendaza.until;

public class Picture {
	public long id;
	public long ff_user_id;
	public long starttime;
	public String devices_mac;
	public String picUrl;
}

/*
 * Holds one user's profile, step counts, social counters, targets, device list and album list as
 * plain fields that other code in the package reads and writes directly, with no methods of its
 * own.
 */
package com.fendaza.watchassistant;

import java.util.ArrayList;

public class FFUser
{
	long id;
	public String nickname;
	public String headImgUrl;
	public int level;

	public int admin;
	String currentMac;
	String phonenumber;
	String email;
	ArrayList<Device> mDeviceList;
	long totalSteps;
	public long todaySteps;

	int ifollowcount;
	int followmecount;
	int medalcount;
	int healthpoint;
	int followed;
	int liked;
	int likecount;

	int sex;
	String signtext;
	String userPass;
	String birthday;
	String country;
	String province;
	String city;
	String hobby;
	int height;
	int weight;
	int stepsTarget;
	int sleepTarget;
	long nextleveldistance;
	
	ArrayList<Album> albumlist;
}

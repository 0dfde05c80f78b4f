/*
 * Each accessor fetches the default preferences through prefs and reads or writes one key. A read
 * returns the default written in it whenever that key is absent, so a removed key reads back as
 * its default. Each setter builds its own editor and calls apply, which changes the values held in
 * memory at once and writes to disk in the background. The two clear methods differ in reach:
 * clearUserData empties the whole store, while clearDeviceData removes only the DEVICE_KEYS list.
 */
package com.fendaza.watchassistant;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The signed-in user's values and the app's settings, kept in the default SharedPreferences (the
 * store com.bluefay.android.BLUtils uses too: "bindmacaddr" and "last_download_step_time" are
 * shared keys). Every process reads one in-memory copy, so a value set on one thread is seen by the
 * next read on any other. String getters never return null.
 */
public class User {

	/**
	 * The keys of the bound watch and of what was synced from it; clearDeviceData removes them.
	 */
	private static final String[] DEVICE_KEYS = { "bindmacaddr", "bindserial", "devicemodel",
			"deviceserverversion", "romdesc", "haveupdaterom", "sureupdaterom",
			"sureupdateromtodaynoremind", "romnoremindtime", "queryservertime", "synctime",
			"cachetodaytime", "syncdevicesdatatime", "last_download_step_time", "lastuploadstepdata",
			"lastuploadstep", "lastuploadsleephour", "lastuploaddaydatatime",
			"downloaddaysportsdatatime", "uploaddaysportsdatatime", "parsedataflag", "getolddataflag",
			"oldwalkmileage", "oldrunmileage", "oldgonglishu", "olddaycarlorie", "oldstepstotal",
			"oldwalksteps", "oldrunsteps", "alarmhour", "alarmminute", "alarmisopen", "alarmdetail" };

	/**
	 * Fetched on every call rather than held in a field. The default store is named after the
	 * package, so any Context of the app reaches the same values.
	 */
	private static SharedPreferences prefs(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c);
	}

	/**
	 * Logout: forgets everything stored here, so getBindFFUserId gives 0 and the next start shows
	 * the login screen. Values with no stored entry give their defaults again.
	 */
	public static void clearUserData(Context c) {
		// No put follows clear in this editor, so every key goes, including those outside
		// DEVICE_KEYS such as "tencenttoken", the remind flags and the rank cache.
		prefs(c).edit().clear().apply();
	}

	/**
	 * Forgets the bound watch and the sync bookkeeping of its data; the account stays.
	 */
	public static void clearDeviceData(Context c) {
		SharedPreferences.Editor editor = prefs(c).edit();
		// Removing an absent key does nothing, so a second call, or a call before any watch was
		// bound, changes nothing.
		for (String key : DEVICE_KEYS) {
			editor.remove(key);
		}
		// One apply covers all removals, so a reader never sees some device keys gone while others
		// are still set.
		editor.apply();
	}

	/**
	 * The server's sex number: 2 is "Female", anything else "Male".
	 */
	public static String sexintToString(int sex) {
		// So sexintToString(0) and sexintToString(1) both give "Male".
		return sex == 2 ? "Female" : "Male";
	}

	public static int sexstrToInt(String sex) {
		// Any input other than "Female" in any case gives 1, null included. So "female" gives 2
		// and "" gives 1.
		return "Female".equalsIgnoreCase(sex) ? 2 : 1;
	}

	// Account and profile, stored at login and register
	public static long getBindFFUserId(Context c) { return prefs(c).getLong("ffuserid", 0L); }
	/**
	 * Written with putLong, so "ffuserid" must also be read as a long; getInt on this key would
	 * throw ClassCastException. The same holds for every key here: getter and setter must keep one
	 * type.
	 */
	public static void setBindFFUserId(Context c, long value) { prefs(c).edit().putLong("ffuserid", value).apply(); }
	/**
	 * Reads 0 until set; like every account key it is not in DEVICE_KEYS, so only clearUserData
	 * resets it.
	 */
	public static int getBindFFUserAdmin(Context c) { return prefs(c).getInt("ffuseradmin", 0); }
	public static void setBindFFUserAdmin(Context c, int value) { prefs(c).edit().putInt("ffuseradmin", value).apply(); }
	/**
	 * Reads "" rather than null when absent.
	 */
	public static String getBindNickname(Context c) { return prefs(c).getString("nickname", ""); }
	public static void setBindNickname(Context c, String value) { prefs(c).edit().putString("nickname", value).apply(); }
	/**
	 * Only a setter exists here; "phonenumber" is removed only by clearUserData.
	 */
	public static void setBindPhoneNumber(Context c, String value) { prefs(c).edit().putString("phonenumber", value).apply(); }
	/**
	 * Holds the string form; the default "Male" matches the fallback of sexintToString, and
	 * sexstrToInt turns the string into the server number.
	 */
	public static String getSex(Context c) { return prefs(c).getString("sex", "Male"); }
	public static void setSex(Context c, String value) { prefs(c).edit().putString("sex", value).apply(); }
	/**
	 * Reads 170 until set, and survives clearDeviceData.
	 */
	public static int getHeight(Context c) { return prefs(c).getInt("height", 170); }
	public static void setHeight(Context c, int value) { prefs(c).edit().putInt("height", value).apply(); }
	/**
	 * Reads 60 until set, and survives clearDeviceData.
	 */
	public static int getWeight(Context c) { return prefs(c).getInt("weight", 60); }
	public static void setWeight(Context c, int value) { prefs(c).edit().putInt("weight", value).apply(); }
	/**
	 * Reads 10000 until set.
	 */
	public static int getStepTarget(Context c) { return prefs(c).getInt("steptarget", 10000); }
	public static void setStepTarget(Context c, int value) { prefs(c).edit().putInt("steptarget", value).apply(); }
	/**
	 * Reads 480 until set.
	 */
	public static int getSleepTarget(Context c) { return prefs(c).getInt("sleeptarget", 480); }
	public static void setSleepTarget(Context c, int value) { prefs(c).edit().putInt("sleeptarget", value).apply(); }
	public static String getHeadImgUrl(Context c) { return prefs(c).getString("headimgurl", ""); }
	public static void setHeadImgUrl(Context c, String value) { prefs(c).edit().putString("headimgurl", value).apply(); }
	/**
	 * Health points and medal count both read 0 when absent.
	 */
	public static int getHealthPoint(Context c) { return prefs(c).getInt("healthpoint", 0); }
	public static void setHealthPoint(Context c, int value) { prefs(c).edit().putInt("healthpoint", value).apply(); }
	public static int getMedalCount(Context c) { return prefs(c).getInt("medalcount", 0); }
	public static void setMedalCount(Context c, int value) { prefs(c).edit().putInt("medalcount", value).apply(); }
	public static String getUserProvince(Context c) { return prefs(c).getString("province", ""); }
	public static void setUserProvince(Context c, String value) { prefs(c).edit().putString("province", value).apply(); }
	public static String getUserCity(Context c) { return prefs(c).getString("city", ""); }
	public static void setUserCity(Context c, String value) { prefs(c).edit().putString("city", value).apply(); }
	/**
	 * Stored as a long, unlike the int step counts further down.
	 */
	public static long getTotalSteps(Context c) { return prefs(c).getLong("totalsteps", 0L); }
	public static void setTotalSteps(Context c, long value) { prefs(c).edit().putLong("totalsteps", value).apply(); }
	public static int getUserLevel(Context c) { return prefs(c).getInt("level", 0); }
	public static void setUserLevel(Context c, int value) { prefs(c).edit().putInt("level", value).apply(); }
	public static long getNextLevelDistance(Context c) { return prefs(c).getLong("nextleveldistance", 0L); }
	public static void setNextLevelDistance(Context c, long value) { prefs(c).edit().putLong("nextleveldistance", value).apply(); }
	public static int getBindFFUserAttention(Context c) { return prefs(c).getInt("attention", 0); }
	public static void setBindFFUserAttention(Context c, int value) { prefs(c).edit().putInt("attention", value).apply(); }
	public static int getBindFFUserFans(Context c) { return prefs(c).getInt("fans", 0); }
	public static void setBindFFUserFans(Context c, int value) { prefs(c).edit().putInt("fans", value).apply(); }
	/**
	 * Only a setter exists here for "logintime".
	 */
	public static void setLoginTime(Context c, long value) { prefs(c).edit().putLong("logintime", value).apply(); }
	/**
	 * Reads false until set.
	 */
	public static boolean getClientIdFlag(Context c) { return prefs(c).getBoolean("clientidflag", false); }
	public static void setClientIdFlag(Context c, boolean value) { prefs(c).edit().putBoolean("clientidflag", value).apply(); }
	/**
	 * Reads true until it is set to false, and reads true again after clearUserData.
	 */
	public static boolean getFastfoxLoginFlag(Context c) { return prefs(c).getBoolean("fastfoxloginflag", true); }
	public static void setFastfoxLoginFlag(Context c, boolean value) { prefs(c).edit().putBoolean("fastfoxloginflag", value).apply(); }

	// Bound watch, ROM update and sync bookkeeping
	public static String getBindMac(Context c) { return prefs(c).getString("bindmacaddr", ""); }
	/**
	 * Stores the mac as given; StepFacade passes every mac through Utils.removemao before storing
	 * or comparing it.
	 */
	public static void setBindMac(Context c, String value) { prefs(c).edit().putString("bindmacaddr", value).apply(); }
	public static void setBindSerial(Context c, String value) { prefs(c).edit().putString("bindserial", value).apply(); }
	public static String getDeviceModel(Context c) { return prefs(c).getString("devicemodel", ""); }
	public static void setDeviceModel(Context c, String value) { prefs(c).edit().putString("devicemodel", value).apply(); }
	/**
	 * Read and written as an int under "deviceserverversion"; reads 0 when absent.
	 */
	public static int getDeviceServerVersion(Context c) { return prefs(c).getInt("deviceserverversion", 0); }
	public static void setDeviceServerVersion(Context c, int value) { prefs(c).edit().putInt("deviceserverversion", value).apply(); }
	public static String getRomDesc(Context c) { return prefs(c).getString("romdesc", ""); }
	public static void setRomDesc(Context c, String value) { prefs(c).edit().putString("romdesc", value).apply(); }
	/**
	 * Reads false when absent, so a freshly bound watch starts with no pending update.
	 */
	public static boolean getHaveUpdateRomFlag(Context c) { return prefs(c).getBoolean("haveupdaterom", false); }
	public static void setHaveUpdateRomFlag(Context c, boolean value) { prefs(c).edit().putBoolean("haveupdaterom", value).apply(); }
	/**
	 * Only a setter exists here; "sureupdaterom" is in DEVICE_KEYS.
	 */
	public static void setIsSureUpdateRomFlag(Context c, boolean value) { prefs(c).edit().putBoolean("sureupdaterom", value).apply(); }
	/**
	 * This flag and "romnoremindtime" are both in DEVICE_KEYS, so unbinding resets them to false
	 * and 0.
	 */
	public static boolean getIsSureUpdateRomTodayNoRemidFlag(Context c) { return prefs(c).getBoolean("sureupdateromtodaynoremind", false); }
	public static void setIsSureUpdateRomTodayNoRemidFlag(Context c, boolean value) { prefs(c).edit().putBoolean("sureupdateromtodaynoremind", value).apply(); }
	public static long getRomNoRemindTime(Context c) { return prefs(c).getLong("romnoremindtime", 0L); }
	public static void setRomNoRemindTime(Context c, long value) { prefs(c).edit().putLong("romnoremindtime", value).apply(); }
	public static long getQueryServerTime(Context c) { return prefs(c).getLong("queryservertime", 0L); }
	public static void setQueryServerTime(Context c, long value) { prefs(c).edit().putLong("queryservertime", value).apply(); }
	/**
	 * No setter exists here for "checktimeflag" or "debugsensor"; they read false while absent,
	 * and clearDeviceData leaves them.
	 */
	public static boolean getCheckTimeFlag(Context c) { return prefs(c).getBoolean("checktimeflag", false); }
	public static boolean getDebugSensor(Context c) { return prefs(c).getBoolean("debugsensor", false); }
	/**
	 * Key "synctime" differs from "synclasttime", read by getSyncLastTime.
	 */
	public static long getSyncTime(Context c) { return prefs(c).getLong("synctime", 0L); }
	public static void setSyncTime(Context c, long value) { prefs(c).edit().putLong("synctime", value).apply(); }
	public static long getCacheTodayTime(Context c) { return prefs(c).getLong("cachetodaytime", 0L); }
	public static void setCacheTodayTime(Context c, long value) { prefs(c).edit().putLong("cachetodaytime", value).apply(); }
	public static long getSyncDevicesDataTime(Context c) { return prefs(c).getLong("syncdevicesdatatime", 0L); }
	public static void setSyncDevicesDataTime(Context c, long value) { prefs(c).edit().putLong("syncdevicesdatatime", value).apply(); }
	/**
	 * getStepEndTime and setStepEndTime use the key "last_download_step_time". Since the store is
	 * shared, any rename must keep that string.
	 */
	public static long getStepEndTime(Context c) { return prefs(c).getLong("last_download_step_time", 0L); }
	public static void setStepEndTime(Context c, long value) { prefs(c).edit().putLong("last_download_step_time", value).apply(); }
	public static long getLastUploadStepData(Context c) { return prefs(c).getLong("lastuploadstepdata", 0L); }
	public static void setLastUploadStepData(Context c, long value) { prefs(c).edit().putLong("lastuploadstepdata", value).apply(); }
	/**
	 * An int under "lastuploadstep", while "lastuploadstepdata" holds a long; the two keys are
	 * separate.
	 */
	public static int getLastUploadStep(Context c) { return prefs(c).getInt("lastuploadstep", 0); }
	public static void setLastUploadStep(Context c, int value) { prefs(c).edit().putInt("lastuploadstep", value).apply(); }
	public static int getLastUploadSleepHour(Context c) { return prefs(c).getInt("lastuploadsleephour", 0); }
	public static void setLastUploadSleepHour(Context c, int value) { prefs(c).edit().putInt("lastuploadsleephour", value).apply(); }
	public static long getLastUploadDayDataTime(Context c) { return prefs(c).getLong("lastuploaddaydatatime", 0L); }
	/**
	 * Writes "lastuploaddaydatatime", which getLastUploadDayDataTime reads back.
	 */
	public static void seLastUploadDayDataTime(Context c, long value) { prefs(c).edit().putLong("lastuploaddaydatatime", value).apply(); }
	/**
	 * Only setters exist here for the download and upload day times; both keys are in DEVICE_KEYS.
	 */
	public static void setDownloadDaySportsDataTime(Context c, long value) { prefs(c).edit().putLong("downloaddaysportsdatatime", value).apply(); }
	public static void setUploadDaySportsDataTime(Context c, long value) { prefs(c).edit().putLong("uploaddaysportsdatatime", value).apply(); }
	/**
	 * Reads false when absent.
	 */
	public static boolean getParseDataFlag(Context c) { return prefs(c).getBoolean("parsedataflag", false); }
	public static void setParseDataFlag(Context c, boolean value) { prefs(c).edit().putBoolean("parsedataflag", value).apply(); }
	/**
	 * Reads true by default and is not in DEVICE_KEYS, so clearDeviceData leaves it as last set.
	 */
	public static boolean getCopyDeviceDataFlag(Context c) { return prefs(c).getBoolean("copydevicedataflag", true); }
	public static void setCopyDeviceDataFlag(Context c, boolean value) { prefs(c).edit().putBoolean("copydevicedataflag", value).apply(); }
	/**
	 * Reads true by default and is in DEVICE_KEYS, so after clearDeviceData it reads true again.
	 */
	public static boolean getGetOldDataFlag(Context c) { return prefs(c).getBoolean("getolddataflag", true); }
	public static void setGetOldDataFlag(Context c, boolean value) { prefs(c).edit().putBoolean("getolddataflag", value).apply(); }
	/**
	 * This and the other "old" values below are ints that read 0 when absent, and all are removed
	 * by clearDeviceData.
	 */
	public static int getOldWalkMileage(Context c) { return prefs(c).getInt("oldwalkmileage", 0); }
	public static void setOldWalkMileage(Context c, int value) { prefs(c).edit().putInt("oldwalkmileage", value).apply(); }
	public static int getOldRunMileage(Context c) { return prefs(c).getInt("oldrunmileage", 0); }
	public static void setOldRunMileage(Context c, int value) { prefs(c).edit().putInt("oldrunmileage", value).apply(); }
	public static int getOldGongLiShu(Context c) { return prefs(c).getInt("oldgonglishu", 0); }
	public static void setOldGongLiShu(Context c, int value) { prefs(c).edit().putInt("oldgonglishu", value).apply(); }
	public static int getOldDayCarlorie(Context c) { return prefs(c).getInt("olddaycarlorie", 0); }
	public static void setOldDayCarlorie(Context c, int value) { prefs(c).edit().putInt("olddaycarlorie", value).apply(); }
	/**
	 * Stored under "oldstepstotal", separate from the long "totalsteps".
	 */
	public static int getOldStepsTotal(Context c) { return prefs(c).getInt("oldstepstotal", 0); }
	public static void setOldStepsTotal(Context c, int value) { prefs(c).edit().putInt("oldstepstotal", value).apply(); }
	public static int getOldWalkSteps(Context c) { return prefs(c).getInt("oldwalksteps", 0); }
	public static void setOldWalkSteps(Context c, int value) { prefs(c).edit().putInt("oldwalksteps", value).apply(); }
	public static int getOldRunSteps(Context c) { return prefs(c).getInt("oldrunsteps", 0); }
	public static void setOldRunSteps(Context c, int value) { prefs(c).edit().putInt("oldrunsteps", value).apply(); }
	/**
	 * Only a setter exists here; "stepimgurl" survives clearDeviceData.
	 */
	public static void setStepImgUrl(Context c, String value) { prefs(c).edit().putString("stepimgurl", value).apply(); }

	// Today's rank, cached
	public static long getRankTime(Context c) { return prefs(c).getLong("ranktime", 0L); }
	/**
	 * None of the four rank keys is in DEVICE_KEYS, so the cached rank stays across unbinding
	 * until clearUserData.
	 */
	public static void setRankTime(Context c, long value) { prefs(c).edit().putLong("ranktime", value).apply(); }
	public static int getRankStep(Context c) { return prefs(c).getInt("rankstep", 0); }
	public static void setRankStep(Context c, int value) { prefs(c).edit().putInt("rankstep", value).apply(); }
	public static int getRankTotal(Context c) { return prefs(c).getInt("ranktotal", 0); }
	public static void setRankTotal(Context c, int value) { prefs(c).edit().putInt("ranktotal", value).apply(); }
	/**
	 * Reads 0 when absent.
	 */
	public static int getRankMiss(Context c) { return prefs(c).getInt("rankmiss", 0); }
	public static void setRankMiss(Context c, int value) { prefs(c).edit().putInt("rankmiss", value).apply(); }

	// Watch settings and reminders
	public static int getAlarmHour(Context c) { return prefs(c).getInt("alarmhour", 0); }
	/**
	 * The alarm keys are in DEVICE_KEYS, but the remind keys below are not. So after
	 * clearDeviceData the alarm reads 0:00 and closed, while the reminders keep their settings.
	 */
	public static void setAlarmHour(Context c, int value) { prefs(c).edit().putInt("alarmhour", value).apply(); }
	public static int getAlarmMinute(Context c) { return prefs(c).getInt("alarmminute", 0); }
	public static void setAlarmMinute(Context c, int value) { prefs(c).edit().putInt("alarmminute", value).apply(); }
	public static boolean getAlarmIsOpen(Context c) { return prefs(c).getBoolean("alarmisopen", false); }
	public static void setAlarmIsOpen(Context c, boolean value) { prefs(c).edit().putBoolean("alarmisopen", value).apply(); }
	public static int getAlarmDetail(Context c) { return prefs(c).getInt("alarmdetail", 0); }
	public static void setAlarmDetail(Context c, int value) { prefs(c).edit().putInt("alarmdetail", value).apply(); }
	/**
	 * Each remind flag reads false when absent.
	 */
	public static boolean getPhoneRemindFlag(Context c) { return prefs(c).getBoolean("phoneremind", false); }
	public static void setPhoneRemindFlag(Context c, boolean value) { prefs(c).edit().putBoolean("phoneremind", value).apply(); }
	public static boolean getSMSRemindFlag(Context c) { return prefs(c).getBoolean("smsremind", false); }
	public static void setSMSRemindFlag(Context c, boolean value) { prefs(c).edit().putBoolean("smsremind", value).apply(); }
	public static boolean getQQRemindFlag(Context c) { return prefs(c).getBoolean("qqremind", false); }
	public static void setQQRemindFlag(Context c, boolean value) { prefs(c).edit().putBoolean("qqremind", value).apply(); }
	public static boolean getWechatRemindFlag(Context c) { return prefs(c).getBoolean("wechatremind", false); }
	public static void setWechatRemindFlag(Context c, boolean value) { prefs(c).edit().putBoolean("wechatremind", value).apply(); }
	/**
	 * Both colors read the string "REMIND_COLOR_RED" when absent.
	 */
	public static String getPhoneRemindColor(Context c) { return prefs(c).getString("phoneremindcolor", "REMIND_COLOR_RED"); }
	public static void setPhoneRemindColor(Context c, String value) { prefs(c).edit().putString("phoneremindcolor", value).apply(); }
	public static String getSMSRemindColor(Context c) { return prefs(c).getString("smsremindcolor", "REMIND_COLOR_RED"); }
	public static void setSMSRemindColor(Context c, String value) { prefs(c).edit().putString("smsremindcolor", value).apply(); }
	public static boolean getOpenSeatRemind(Context c) { return prefs(c).getBoolean("openseatremind", false); }
	public static void setOpenSeatRemind(Context c, boolean value) { prefs(c).edit().putBoolean("openseatremind", value).apply(); }
	public static boolean getOpenScreen(Context c) { return prefs(c).getBoolean("openscreen", false); }
	public static void setOpenScreen(Context c, boolean value) { prefs(c).edit().putBoolean("openscreen", value).apply(); }
	public static boolean getSelfPicOpen(Context c) { return prefs(c).getBoolean("selfpicopen", false); }
	public static void setSelfPicOpen(Context c, boolean value) { prefs(c).edit().putBoolean("selfpicopen", value).apply(); }
	/**
	 * Reads 0 when absent; "gamealarmstatus" is not in DEVICE_KEYS.
	 */
	public static int getGameAlarmStatus(Context c) { return prefs(c).getInt("gamealarmstatus", 0); }
	public static void setGameAlarmStatus(Context c, int value) { prefs(c).edit().putInt("gamealarmstatus", value).apply(); }

	// QQ health binding
	public static String getBindTencentOpenId(Context c) { return prefs(c).getString("tencentopenid", ""); }
	/**
	 * Open id, token and expiry are all kept as strings and read "" when absent; clearDeviceData
	 * leaves them.
	 */
	public static void setBindTencentOpenId(Context c, String value) { prefs(c).edit().putString("tencentopenid", value).apply(); }
	public static String getBindTencentToken(Context c) { return prefs(c).getString("tencenttoken", ""); }
	public static void setBindTencentToken(Context c, String value) { prefs(c).edit().putString("tencenttoken", value).apply(); }
	public static String getBindTencentExpires(Context c) { return prefs(c).getString("tencentexpires", ""); }
	public static void setBindTencentExpires(Context c, String value) { prefs(c).edit().putString("tencentexpires", value).apply(); }
	/**
	 * Only a getter exists here for "tencentfrom".
	 */
	public static String getBindTencentFrom(Context c) { return prefs(c).getString("tencentfrom", ""); }
	/**
	 * Reads false when absent.
	 */
	public static boolean getSyncQQHealthyFlag(Context c) { return prefs(c).getBoolean("syncqqhealthy", false); }
	public static void setSyncQQHealthyFlag(Context c, boolean value) { prefs(c).edit().putBoolean("syncqqhealthy", value).apply(); }

	// Moments, groups and other users
	public static long getMomentsEndTime(Context c) { return prefs(c).getLong("momentsendtime", 0L); }
	/**
	 * Reads 0 until set.
	 */
	public static void setMomentsEndTime(Context c, long value) { prefs(c).edit().putLong("momentsendtime", value).apply(); }
	/**
	 * Only a getter exists here; "synclasttime" is separate from "othersynclasttime" below.
	 */
	public static long getSyncLastTime(Context c) { return prefs(c).getLong("synclasttime", 0L); }
	/**
	 * The other-user moment times use their own keys, so they never overwrite the signed-in user's
	 * times.
	 */
	public static long getOtherMomentsEndTime(Context c) { return prefs(c).getLong("othermomentsendtime", 0L); }
	public static void setOtherMomentsEndTime(Context c, long value) { prefs(c).edit().putLong("othermomentsendtime", value).apply(); }
	public static long getOtherSyncLastTime(Context c) { return prefs(c).getLong("othersynclasttime", 0L); }
	public static void setOtherSyncLastTime(Context c, long value) { prefs(c).edit().putLong("othersynclasttime", value).apply(); }
	/**
	 * Reads 0 when absent.
	 */
	public static int getUnReadCount(Context c) { return prefs(c).getInt("unreadcount", 0); }
	public static void setUnReadCount(Context c, int value) { prefs(c).edit().putInt("unreadcount", value).apply(); }
	/**
	 * One value per key, whichever user it came from: each write replaces the value stored before.
	 */
	public static int getOthersUserFans(Context c) { return prefs(c).getInt("othersfans", 0); }
	public static void setOthersUserFans(Context c, int value) { prefs(c).edit().putInt("othersfans", value).apply(); }
	public static int getOthersUserAttention(Context c) { return prefs(c).getInt("othersattention", 0); }
	public static void setOthersUserAttention(Context c, int value) { prefs(c).edit().putInt("othersattention", value).apply(); }
	public static int getOthersUserhealthPoints(Context c) { return prefs(c).getInt("othershealthpoints", 0); }
	public static void setOthersUserhealthPoints(Context c, int value) { prefs(c).edit().putInt("othershealthpoints", value).apply(); }
	public static int getOthersUserlevel(Context c) { return prefs(c).getInt("otherslevel", 0); }
	public static void setOthersUserlevel(Context c, int value) { prefs(c).edit().putInt("otherslevel", value).apply(); }
	/**
	 * Reads 0 until set.
	 */
	public static long getGetTopShowTime(Context c) { return prefs(c).getLong("gettopshowtime", 0L); }
	public static void setGetTopShowTime(Context c, long value) { prefs(c).edit().putLong("gettopshowtime", value).apply(); }
	/**
	 * Only a getter exists here; it reads 0 while "groupquerytime" is absent.
	 */
	public static long getGroupQueryTime(Context c) { return prefs(c).getLong("groupquerytime", 0L); }
}

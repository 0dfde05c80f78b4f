/*
 * The home-screen calls of the replacement app server (host glue, not part of the app): a day's
 * summary, walk/run segments, hourly steps and sleep segments going up after a sync and coming
 * back down on a phone's first sign-in (summary.do), the watch's raw step records
 * (appsubmit.do?method=submitstep) and the step ranks of users and provinces (rank.do,
 * register.do?method=apprank and likeuserdayrank; the moments page's top-show items are
 * MomentsApi's). Uploads are kept per user (the raw step records per watch mac), so a second phone
 * signing in as the same user gets them back. A day is keyed by its local midnight. Each answer
 * holds exactly the keys that its caller in the app reads (named beside each method). Success is
 * code 0 in "RetCode", except submitstep, where it is 1.
 */
package com.fendaza.host;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeApi implements AppServer.Api {

	static final int OK = 0;
	/** A value is missing or out of range. */
	static final int FAILED = 1;
	/** No such user. */
	static final int NO_USER = 3;
	/** submitstep's success code. */
	static final int STEPS_OK = 1;
	/** submitstep's failure code. */
	static final int STEPS_FAILED = 0;

	private static final long DAY = 86400000L;

	private static final String[] CALLS = {
		"/summary.do?method=submitdaysummary",
		"/summary.do?method=submitdaysummarymore",
		"/summary.do?method=submitdaysummarydetail",
		"/summary.do?method=submitsleepsummarydetail",
		"/summary.do?method=downloaddaysummary",
		"/summary.do?method=downloaddaysammarymoreres",
		"/summary.do?method=downloaddaysummarydetail",
		"/summary.do?method=downloadsleepsummarydetail",
		"/appsubmit.do?method=submitstep",
		"/register.do?method=apprank",
		"/register.do?method=likeuserdayrank",
		"/rank.do?method=getuserdayrank",
		"/rank.do?method=allprovincedayrank",
	};

	private static final Map<AppServer, HomeApi> APIS = new WeakHashMap<AppServer, HomeApi>();

	/** What one user uploaded: rows as posted (JSON objects with the app's keys). */
	static class Uploads {
		/** Day summaries by local midnight. */
		final Map<Long, JSONObject> days = new HashMap<Long, JSONObject>();
		/** Walk/run segments, keyed by summary_date and start_time. */
		final List<JSONObject> segments = new ArrayList<JSONObject>();
		/** Steps per hour, keyed by summary_date and summary_hour. */
		final List<JSONObject> hours = new ArrayList<JSONObject>();
		/** Sleep segments, keyed by summary_date and begin_time. */
		final List<JSONObject> sleeps = new ArrayList<JSONObject>();
	}

	private final AppStore store;
	private final Map<Long, Uploads> uploads = new HashMap<Long, Uploads>();
	/** Raw step records by watch mac (upper case, no ':'), each with its serverId. */
	private final Map<String, List<JSONObject>> steps = new HashMap<String, List<JSONObject>>();
	private long nextStepId = 1;
	/** Who liked whom on which day: "day/userId" to the ids of those who liked. */
	private final Map<String, Set<Long>> likes = new HashMap<String, Set<Long>>();
	/** Province ids, given in the order the provinces are first ranked. */
	private final Map<String, Long> provinceIds = new HashMap<String, Long>();

	HomeApi(AppServer server) {
		this.store = server.store();
	}

	void addTo(AppServer server) {
		server.on(this, CALLS);
		synchronized (APIS) {
			APIS.put(server, this);
		}
	}

	/** The home calls of a server. */
	public static HomeApi of(AppServer server) {
		synchronized (APIS) {
			return APIS.get(server);
		}
	}

	/** The day summary a user uploaded for the day holding time (JSON with the app's keys), or null. */
	public JSONObject day(long userId, long time) {
		synchronized (store) {
			Uploads u = uploads.get(userId);
			return u == null ? null : u.days.get(midnight(time));
		}
	}

	/** What a user uploaded, or null. */
	Uploads uploads(long userId) {
		synchronized (store) {
			return uploads.get(userId);
		}
	}

	/** The rows of a kind ("segments", "hours" or "sleeps") a user uploaded (JSON with the app's keys). */
	public List<JSONObject> rows(long userId, String kind) {
		synchronized (store) {
			Uploads u = uploads.get(userId);
			if (u == null) {
				return new ArrayList<JSONObject>();
			}
			return new ArrayList<JSONObject>(kind.equals("segments") ? u.segments : kind.equals("hours") ? u.hours : u.sleeps);
		}
	}

	/** The raw step records uploaded for a watch (mac without ':'), in the order they came. */
	public List<JSONObject> steps(String mac) {
		synchronized (store) {
			List<JSONObject> list = steps.get(mac.toUpperCase());
			return list == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(list);
		}
	}

	@Override
	public String answer(AppCall call) throws Exception {
		switch (call.name()) {
		case "/summary.do?method=submitdaysummary":
			return submitDays(call);
		case "/summary.do?method=submitdaysummarymore":
			return submitRows(call, "segments", "start_time");
		case "/summary.do?method=submitdaysummarydetail":
			return submitRows(call, "hours", "summary_hour");
		case "/summary.do?method=submitsleepsummarydetail":
			return submitRows(call, "sleeps", "begin_time");
		case "/summary.do?method=downloaddaysummary":
			return downloadDays(call);
		case "/summary.do?method=downloaddaysammarymoreres":
			return downloadSegments(call);
		case "/summary.do?method=downloaddaysummarydetail":
			return downloadHours(call);
		case "/summary.do?method=downloadsleepsummarydetail":
			return downloadSleeps(call);
		case "/appsubmit.do?method=submitstep":
			return submitSteps(call);
		case "/register.do?method=apprank":
			return todayRank(call);
		case "/register.do?method=likeuserdayrank":
			return like(call);
		case "/rank.do?method=getuserdayrank":
			return userDayRanks(call);
		case "/rank.do?method=allprovincedayrank":
			return provinceDayRanks(call);
		default:
			throw new IllegalStateException("not a home call: " + call.name());
		}
	}

	/*
	 * submitdaysummary (SubmitDaySportsDataTask, POST): devicemac, ffuserid, platform; body
	 * {"data":[{summary_date, summary_date_str, day_steps, ... sleep_duration, ...}]}. A day sent
	 * again replaces the one stored. RetCode 0 stored; 3 no such user; 1 bad body.
	 */
	private String submitDays(AppCall call) throws Exception {
		Uploads u = uploadsOf(call);
		if (u == null) {
			return ret(NO_USER);
		}
		JSONArray data = data(call);
		if (data == null) {
			return ret(FAILED);
		}
		for (int i = 0; i < data.length(); i++) {
			JSONObject day = data.getJSONObject(i);
			u.days.put(midnight(day.getLong("summary_date")), day);
		}
		return ret(OK);
	}

	/*
	 * submitdaysummarymore (SubmitDetailDataTask: summary_date, start_time, end_time, duration,
	 * distance, speed, pace, sport_type, calorie, steps), submitdaysummarydetail
	 * (SubmitHourDataTask: summary_date, summary_hour, steps) and submitsleepsummarydetail
	 * (SubmitDaySleepDetailDataTask: summary_date, begin_time, end_time, sleep_type); POST, query
	 * devicemac, ffuserid, platform. A row with the same summary_date and key replaces the one
	 * stored. RetCode 0 stored; 3 no such user; 1 bad body.
	 */
	private String submitRows(AppCall call, String kind, String key) throws Exception {
		Uploads u = uploadsOf(call);
		if (u == null) {
			return ret(NO_USER);
		}
		JSONArray data = data(call);
		if (data == null) {
			return ret(FAILED);
		}
		List<JSONObject> rows = kind.equals("segments") ? u.segments : kind.equals("hours") ? u.hours : u.sleeps;
		for (int i = 0; i < data.length(); i++) {
			JSONObject row = data.getJSONObject(i);
			for (int j = rows.size() - 1; j >= 0; j--) {
				JSONObject old = rows.get(j);
				if (old.getLong("summary_date") == row.getLong("summary_date") && old.getLong(key) == row.getLong(key)) {
					rows.remove(j);
				}
			}
			rows.add(row);
		}
		return ret(OK);
	}

	/*
	 * downloaddaysummary (DownloadDaySummaryDataTask): devicemac, ffuserid, startSearchTime,
	 * endSearchTime, downloadlimit. RetCode 0 with Mac (the devicemac asked for) and data[] of the
	 * days whose summary_date lies in the range, newest first: summaryDate, summaryDateStr,
	 * dayDistance, dayCalorie, walkDistance, walkCalorie, runDistance, runCalorie, walkDuration,
	 * runDuration, deepSleepDuration, sleepDuration, walkSteps, runSteps, lastWeekAvgSteps,
	 * sleepBeginTime, sleepEndTime, daySteps; 3 (with Mac) no such user.
	 */
	private String downloadDays(AppCall call) throws Exception {
		Uploads u = uploadsOf(call);
		if (u == null) {
			return new JSONObject().put("RetCode", NO_USER).put("Mac", mac(call)).toString();
		}
		List<JSONObject> days = new ArrayList<JSONObject>();
		for (JSONObject day : u.days.values()) {
			if (inRange(call, day.getLong("summary_date"))) {
				days.add(day);
			}
		}
		sort(days, "summary_date", null);
		JSONArray data = new JSONArray();
		for (JSONObject day : limit(call, days)) {
			data.put(new JSONObject()
					.put("summaryDate", day.getLong("summary_date"))
					.put("summaryDateStr", day.optString("summary_date_str", ""))
					.put("dayDistance", day.getDouble("day_distance"))
					.put("dayCalorie", day.getDouble("day_calorie"))
					.put("walkDistance", day.getDouble("walk_distance"))
					.put("walkCalorie", day.getDouble("walk_calorie"))
					.put("runDistance", day.getDouble("run_distance"))
					.put("runCalorie", day.getDouble("run_calorie"))
					.put("walkDuration", day.getInt("walk_duration"))
					.put("runDuration", day.getInt("run_duration"))
					.put("deepSleepDuration", day.getDouble("deep_sleep_duration"))
					.put("sleepDuration", day.getDouble("sleep_duration"))
					.put("walkSteps", day.getInt("walk_steps"))
					.put("runSteps", day.getInt("run_steps"))
					.put("lastWeekAvgSteps", day.getInt("last_week_avg_steps"))
					.put("sleepBeginTime", day.getLong("sleep_begin_time"))
					.put("sleepEndTime", day.getLong("sleep_end_time"))
					.put("daySteps", day.getInt("day_steps")));
		}
		return new JSONObject().put("RetCode", OK).put("Mac", mac(call)).put("data", data).toString();
	}

	/*
	 * downloaddaysammarymoreres (DownloadDaySummaryMoreTask), same query: RetCode 0 with data[] of
	 * summaryDate, startTime, endTime, duration, distance, speed, pace, sport_type, calorie, steps;
	 * newest day first, each day's segments in time order. 3 no such user.
	 */
	private String downloadSegments(AppCall call) throws Exception {
		Uploads u = uploadsOf(call);
		if (u == null) {
			return ret(NO_USER);
		}
		JSONArray data = new JSONArray();
		for (JSONObject row : rows(call, u.segments, "start_time")) {
			data.put(new JSONObject()
					.put("summaryDate", row.getLong("summary_date"))
					.put("startTime", row.getLong("start_time"))
					.put("endTime", row.getLong("end_time"))
					.put("duration", row.getInt("duration"))
					.put("distance", row.getDouble("distance"))
					.put("speed", row.getDouble("speed"))
					.put("pace", row.getInt("pace"))
					.put("sport_type", row.getString("sport_type"))
					.put("calorie", row.getDouble("calorie"))
					.put("steps", row.getInt("steps")));
		}
		return new JSONObject().put("RetCode", OK).put("data", data).toString();
	}

	/*
	 * downloaddaysummarydetail (DownloadDayHourDataTask), same query: RetCode 0 with data[] of
	 * summaryDate, SummaryHour, steps; newest day first, each day's hours in order. 3 no such user.
	 */
	private String downloadHours(AppCall call) throws Exception {
		Uploads u = uploadsOf(call);
		if (u == null) {
			return ret(NO_USER);
		}
		JSONArray data = new JSONArray();
		for (JSONObject row : rows(call, u.hours, "summary_hour")) {
			data.put(new JSONObject()
					.put("summaryDate", row.getLong("summary_date"))
					.put("SummaryHour", row.getInt("summary_hour"))
					.put("steps", row.getInt("steps")));
		}
		return new JSONObject().put("RetCode", OK).put("data", data).toString();
	}

	/*
	 * downloadsleepsummarydetail (DownloadDaySleepDetailDataTask), same query: RetCode 0 with
	 * data[] of summaryDate, beginTime, endTime, sleepType; newest day first, each night's segments
	 * in time order. 3 no such user.
	 */
	private String downloadSleeps(AppCall call) throws Exception {
		Uploads u = uploadsOf(call);
		if (u == null) {
			return ret(NO_USER);
		}
		JSONArray data = new JSONArray();
		for (JSONObject row : rows(call, u.sleeps, "begin_time")) {
			data.put(new JSONObject()
					.put("summaryDate", row.getLong("summary_date"))
					.put("beginTime", row.getLong("begin_time"))
					.put("endTime", row.getLong("end_time"))
					.put("sleepType", row.getString("sleep_type")));
		}
		return new JSONObject().put("RetCode", OK).put("data", data).toString();
	}

	/*
	 * submitstep (SubmitDataTask, POST): devicemac, platform; body {"data":[{start_time, end_time,
	 * steps, step_type}], "last_sync_time"}. RetCode 1 with data[] of startTime, endTime, serverId
	 * for each record (a record sent again keeps its serverId); 0 no mac or bad body.
	 */
	private String submitSteps(AppCall call) throws Exception {
		String mac = mac(call);
		JSONArray data = data(call);
		if (mac.isEmpty() || data == null) {
			return ret(STEPS_FAILED);
		}
		List<JSONObject> list = steps.get(mac);
		if (list == null) {
			list = new ArrayList<JSONObject>();
			steps.put(mac, list);
		}
		JSONArray ids = new JSONArray();
		for (int i = 0; i < data.length(); i++) {
			JSONObject record = data.getJSONObject(i);
			JSONObject stored = null;
			for (JSONObject old : list) {
				if (old.getLong("start_time") == record.getLong("start_time")
						&& old.getLong("end_time") == record.getLong("end_time")) {
					stored = old;
				}
			}
			if (stored == null) {
				stored = record.put("serverId", nextStepId++);
				list.add(stored);
			}
			ids.put(new JSONObject().put("startTime", stored.getLong("start_time"))
					.put("endTime", stored.getLong("end_time")).put("serverId", stored.getLong("serverId")));
		}
		return new JSONObject().put("RetCode", STEPS_OK).put("data", ids).toString();
	}

	/*
	 * apprank (Helper.getRank and getRankList): ffuserid, begintime, endtime (a day). RetCode 0
	 * with data[] of the users who uploaded that day, most steps first: UserId, PhoneNumber,
	 * TodaySteps, Nickname, headImgUrl, LikeCount (likes got that day), Liked (1 when the asker
	 * gave one of them); 3 no such user.
	 */
	private String todayRank(AppCall call) throws Exception {
		AppStore.User asker = store.user(call.number("ffuserid"));
		if (asker == null) {
			return ret(NO_USER);
		}
		long day = midnight(call.number("begintime"));
		JSONArray data = new JSONArray();
		for (AppStore.User user : ranked(day)) {
			Set<Long> likers = likes.get(day + "/" + user.id);
			data.put(new JSONObject()
					.put("UserId", user.id)
					.put("PhoneNumber", user.phone)
					.put("TodaySteps", stepsOn(user.id, day))
					.put("Nickname", user.nickname)
					.put("headImgUrl", user.headImgUrl)
					.put("LikeCount", likers == null ? 0 : likers.size())
					.put("Liked", likers != null && likers.contains(asker.id) ? 1 : 0));
		}
		return new JSONObject().put("RetCode", OK).put("data", data).toString();
	}

	/*
	 * likeuserdayrank (FastfoxRankActivity via ProcessCommonResThread): wholikeid, ffuserid (who is
	 * liked), likeflag=1. A like for today's rank; a second like from the same user counts once.
	 * RetCode 0 liked; 3 no such user; 1 other likeflag.
	 */
	private String like(AppCall call) throws Exception {
		AppStore.User who = store.user(call.number("wholikeid"));
		AppStore.User liked = store.user(call.number("ffuserid"));
		if (who == null || liked == null) {
			return ret(NO_USER);
		}
		if (call.number("likeflag") != 1) {
			return ret(FAILED);
		}
		String key = midnight(System.currentTimeMillis()) + "/" + liked.id;
		Set<Long> likers = likes.get(key);
		if (likers == null) {
			likers = new HashSet<Long>();
			likes.put(key, likers);
		}
		likers.add(who.id);
		return ret(OK);
	}

	/*
	 * getuserdayrank (QueryUserRankThread): ffuserid, startSearchTime, endSearchTime. RetCode 0 with
	 * data[] of the user's rank on each day in the range on which the user uploaded, among the
	 * users who uploaded that day: UserId, Rank (1 = most steps), Steps, RankTime (noon of the
	 * day), Total; 3 no such user.
	 */
	private String userDayRanks(AppCall call) throws Exception {
		AppStore.User user = store.user(call.number("ffuserid"));
		if (user == null) {
			return ret(NO_USER);
		}
		JSONArray data = new JSONArray();
		for (long day : days(call)) {
			List<AppStore.User> ranked = ranked(day);
			int index = ranked.indexOf(user);
			if (index >= 0) {
				data.put(new JSONObject()
						.put("UserId", user.id)
						.put("Rank", index + 1)
						.put("Steps", stepsOn(user.id, day))
						.put("RankTime", day + DAY / 2)
						.put("Total", ranked.size()));
			}
		}
		return new JSONObject().put("RetCode", OK).put("data", data).toString();
	}

	/*
	 * allprovincedayrank (QueryProvinceRankThread): ffuserid, startSearchTime, endSearchTime.
	 * RetCode 0 with data[] for each day in the range and each province (the user's profile
	 * province) of the users who uploaded that day: ProvinceId, ProvinceName, ActiveLevel (the
	 * average of each user's steps as a percentage of their target, at most 100), Rank (1 = most
	 * active), RankTime (noon of the day), LikeNum; 3 no such user.
	 */
	private String provinceDayRanks(AppCall call) throws Exception {
		if (store.user(call.number("ffuserid")) == null) {
			return ret(NO_USER);
		}
		JSONArray data = new JSONArray();
		for (long day : days(call)) {
			final Map<String, long[]> levels = new HashMap<String, long[]>();
			for (AppStore.User user : ranked(day)) {
				if (user.province == null || user.province.isEmpty()) {
					continue;
				}
				long[] sum = levels.get(user.province);
				if (sum == null) {
					sum = new long[2];
					levels.put(user.province, sum);
				}
				long target = Math.max(1, user.stepsTarget);
				sum[0] += Math.min(100, stepsOn(user.id, day) * 100L / target);
				sum[1]++;
			}
			List<String> provinces = new ArrayList<String>(levels.keySet());
			Collections.sort(provinces, new Comparator<String>() {
				@Override
				public int compare(String a, String b) {
					return Long.compare(levels.get(b)[0] / levels.get(b)[1], levels.get(a)[0] / levels.get(a)[1]);
				}
			});
			for (int i = 0; i < provinces.size(); i++) {
				String name = provinces.get(i);
				if (!provinceIds.containsKey(name)) {
					provinceIds.put(name, (long) provinceIds.size() + 1);
				}
				long[] sum = levels.get(name);
				data.put(new JSONObject()
						.put("ProvinceId", provinceIds.get(name))
						.put("ProvinceName", name)
						.put("ActiveLevel", sum[0] / sum[1])
						.put("Rank", i + 1)
						.put("RankTime", day + DAY / 2)
						.put("LikeNum", 0));
			}
		}
		return new JSONObject().put("RetCode", OK).put("data", data).toString();
	}

	/** The uploads of the call's ffuserid (made on first use), or null for no such user. */
	private Uploads uploadsOf(AppCall call) {
		long id = call.number("ffuserid");
		if (store.user(id) == null) {
			return null;
		}
		Uploads u = uploads.get(id);
		if (u == null) {
			u = new Uploads();
			uploads.put(id, u);
		}
		return u;
	}

	/** The body's "data" array, or null when the body is not JSON with one. */
	private static JSONArray data(AppCall call) {
		try {
			return new JSONObject(call.bodyText()).getJSONArray("data");
		} catch (Exception e) {
			return null;
		}
	}

	/** The call's devicemac, upper case without ':'; "" when absent. */
	private static String mac(AppCall call) {
		String mac = call.param("devicemac");
		return mac == null ? "" : mac.replace(":", "").toUpperCase();
	}

	private static boolean inRange(AppCall call, long time) {
		return time >= call.number("startSearchTime") && time <= call.number("endSearchTime");
	}

	/** The rows whose summary_date lies in the call's range: newest day first, then by key; at most downloadlimit. */
	private static List<JSONObject> rows(AppCall call, List<JSONObject> all, String key) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject row : all) {
			if (inRange(call, row.getLong("summary_date"))) {
				list.add(row);
			}
		}
		sort(list, "summary_date", key);
		return limit(call, list);
	}

	/** Sorts by the first key, newest first, then by the second, ascending. */
	private static void sort(List<JSONObject> list, final String date, final String key) {
		Collections.sort(list, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				int c = Long.compare(b.optLong(date), a.optLong(date));
				return c != 0 || key == null ? c : Long.compare(a.optLong(key), b.optLong(key));
			}
		});
	}

	private static List<JSONObject> limit(AppCall call, List<JSONObject> list) {
		long limit = call.number("downloadlimit");
		return limit >= 0 && limit < list.size() ? list.subList(0, (int) limit) : list;
	}

	/** The midnights of the days whose noon lies in the call's search range, oldest first. */
	private static List<Long> days(AppCall call) {
		List<Long> days = new ArrayList<Long>();
		long start = call.number("startSearchTime");
		long end = call.number("endSearchTime");
		for (long day = midnight(start); day + DAY / 2 <= end; day = midnight(day + DAY + DAY / 2)) {
			if (day + DAY / 2 >= start) {
				days.add(day);
			}
		}
		return days;
	}

	/** The users who uploaded the day, most steps first. */
	private List<AppStore.User> ranked(final long day) {
		List<AppStore.User> list = new ArrayList<AppStore.User>();
		for (AppStore.User user : store.users.values()) {
			if (stepsOn(user.id, day) >= 0) {
				list.add(user);
			}
		}
		Collections.sort(list, new Comparator<AppStore.User>() {
			@Override
			public int compare(AppStore.User a, AppStore.User b) {
				return Integer.compare(stepsOn(b.id, day), stepsOn(a.id, day));
			}
		});
		return list;
	}

	/** The day's steps a user uploaded, or -1 when none. */
	private int stepsOn(long userId, long day) {
		Uploads u = uploads.get(userId);
		JSONObject summary = u == null ? null : u.days.get(day);
		return summary == null ? -1 : summary.optInt("day_steps");
	}

	/** Local midnight of the day holding time. */
	static long midnight(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	private static String ret(int code) throws Exception {
		return new JSONObject().put("RetCode", code).toString();
	}
}

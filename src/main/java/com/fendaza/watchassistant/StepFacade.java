/*
 * Static methods share one SQLiteOpenHelper, rebuilt when the application context changes; each
 * method opens the writable database through db() and runs one insert, update, delete or query.
 * Readers copy cursor rows into Steps, Picture, UserDayRank or ProvinceDayRank objects and close
 * the cursor in a finally block. On the picture and rank tables, uniqueness comes from ON CONFLICT
 * REPLACE in the schema, so a plain insert acts as an upsert. The steps table has no such
 * constraint, so inserting the same span twice gives two rows; checkStepExist tests for a span
 * first.
 */
package com.fendaza.watchassistant;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fendaza.until.Picture;
import com.fendaza.until.Utils;

import java.util.ArrayList;
import java.util.Date;

/**
 * Local store (SQLite database "step.db") of the watch's step records, the pictures taken for them,
 * and the cached user and province day ranks. Macs are kept without ':' and compared ignoring case.
 * A step record with server_id 0 has not been uploaded yet.
 */
public class StepFacade {

	/**
	 * The helper is shared by every caller in the process and is reached only through the
	 * synchronized db().
	 */
	private static DbHelper sHelper;
	private static Context sHelperContext;

	private static class DbHelper extends SQLiteOpenHelper {
		DbHelper(Context context) {
			// Version 1 with an empty onUpgrade: onCreate runs only when step.db does not exist
			// yet, so edits to these CREATE statements do not reach an existing database.
			super(context, "step.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE steps (_id INTEGER PRIMARY KEY AUTOINCREMENT, mac TEXT, start_time INTEGER,"
					+ " end_time INTEGER, step_type INTEGER, steps INTEGER, server_id INTEGER DEFAULT 0)");
			// Under REPLACE, a second row for the same mac and start_time deletes the old row and
			// inserts a new one, which gets a new _id.
			db.execSQL("CREATE TABLE step_picture (_id INTEGER PRIMARY KEY AUTOINCREMENT, mac TEXT, start_time INTEGER,"
					+ " ff_user_id INTEGER, pic_url TEXT, UNIQUE (mac, start_time) ON CONFLICT REPLACE)");
			// One cached rank per user per rank_time; a later insert for the same pair overwrites
			// steps, total and create_time.
			db.execSQL("CREATE TABLE user_day_rank (_id INTEGER PRIMARY KEY AUTOINCREMENT, ff_user_id INTEGER, rank INTEGER,"
					+ " steps INTEGER, rank_time INTEGER, total INTEGER, create_time INTEGER,"
					+ " UNIQUE (ff_user_id, rank_time) ON CONFLICT REPLACE)");
			db.execSQL("CREATE TABLE province_day_rank (_id INTEGER PRIMARY KEY AUTOINCREMENT, province_id INTEGER,"
					+ " province_name TEXT, active_level INTEGER, rank_time INTEGER, rank INTEGER, like_num INTEGER,"
					+ " liked INTEGER, UNIQUE (province_id, rank_time) ON CONFLICT REPLACE)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/**
	 * Context is compared by identity of its application context. The first call, or a different
	 * application context, builds a new helper; getWritableDatabase creates the file and runs
	 * onCreate when it is missing.
	 */
	private static synchronized SQLiteDatabase db(Context context) {
		if (sHelper == null || sHelperContext != context.getApplicationContext()) {
			sHelperContext = context.getApplicationContext();
			sHelper = new DbHelper(sHelperContext);
		}
		return sHelper.getWritableDatabase();
	}

	public static void addStep(Context context, String mac, long startTime, long endTime, int stepType, int steps) {
		// serverId 0 marks the row as not uploaded, so it shows up in getAllStepsListAlone until
		// fillServerId sets an id.
		addServerStep(context, mac, startTime, endTime, stepType, steps, 0);
	}

	public static void addServerStep(Context context, String mac, long startTime, long endTime, int stepType,
			int steps, long serverId) {
		ContentValues values = new ContentValues();
		values.put("mac", Utils.removemao(mac));
		values.put("start_time", startTime);
		values.put("end_time", endTime);
		values.put("step_type", stepType);
		values.put("steps", steps);
		values.put("server_id", serverId);
		db(context).insert("steps", null, values);
	}

	/**
	 * Matches on both times alone, across every mac. The result is true when at least one row has
	 * exactly this start and end.
	 */
	public static boolean checkStepExist(Context context, long startTime, long endTime) {
		Cursor c = db(context).rawQuery("SELECT _id FROM steps WHERE start_time = ? AND end_time = ?",
				new String[] { String.valueOf(startTime), String.valueOf(endTime) });
		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	/**
	 * Updates every row with exactly these times, whatever its mac; if no row matches, nothing
	 * changes.
	 */
	public static void fillServerId(Context context, long startTime, long endTime, long serverId) {
		ContentValues values = new ContentValues();
		values.put("server_id", serverId);
		db(context).update("steps", values, "start_time = ? AND end_time = ?",
				new String[] { String.valueOf(startTime), String.valueOf(endTime) });
	}

	/**
	 * The records of one watch lying within [startTime, endTime], earliest first.
	 */
	public static ArrayList<Steps> getStepsList(Context context, String mac, long startTime, long endTime) {
		// A record must lie wholly inside the range. With 1000..2000, a record 900..1100 is left
		// out because it starts before 1000.
		return querySteps(context, "mac = ? COLLATE NOCASE AND start_time >= ? AND end_time <= ?", new String[] {
				Utils.removemao(mac), String.valueOf(startTime), String.valueOf(endTime) });
	}

	/**
	 * Returns every watch's rows, uploaded or not.
	 */
	public static ArrayList<Steps> getAllStepsList(Context context) {
		return querySteps(context, null, null);
	}

	/**
	 * The records not uploaded yet, earliest first.
	 */
	public static ArrayList<Steps> getAllStepsListAlone(Context context) {
		// The filter covers all macs.
		return querySteps(context, "server_id = 0", null);
	}

	/**
	 * Orders by start_time, then by _id, so rows with equal start times come back in insertion
	 * order. Cursor indices 0..3 follow the projection array, so changing one means changing the
	 * other.
	 */
	private static ArrayList<Steps> querySteps(Context context, String where, String[] args) {
		ArrayList<Steps> list = new ArrayList<Steps>();
		Cursor c = db(context).query("steps", new String[] { "start_time", "end_time", "step_type", "steps" },
				where, args, null, null, "start_time, _id");
		try {
			while (c.moveToNext()) {
				Steps s = new Steps();
				s.startTime = c.getLong(0);
				s.endTime = c.getLong(1);
				s.stepType = c.getInt(2);
				s.steps = c.getInt(3);
				list.add(s);
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * Deletes the records that ended before time.
	 */
	public static void deleteSteps(Context context, long time) {
		// Strict less-than: a record ending exactly at time is kept.
		db(context).delete("steps", "end_time < ?", new String[] { String.valueOf(time) });
	}

	/**
	 * Empties the whole store (logout, unbinding the watch).
	 */
	public static void deleteAll(Context context) {
		// The four deletes are not wrapped in a transaction; each one takes effect on its own.
		SQLiteDatabase db = db(context);
		db.delete("steps", null, null);
		db.delete("step_picture", null, null);
		db.delete("user_day_rank", null, null);
		db.delete("province_day_rank", null, null);
	}

	/**
	 * A later picture for the same watch and start time replaces the earlier one.
	 */
	public static void addUserStepPicture(Context context, String mac, long startTime, long ffuserid, String url) {
		ContentValues values = new ContentValues();
		values.put("mac", Utils.removemao(mac));
		values.put("start_time", startTime);
		values.put("ff_user_id", ffuserid);
		values.put("pic_url", url);
		db(context).insert("step_picture", null, values);
	}

	public static ArrayList<Picture> getStepPictureList(Context context, String mac) {
		ArrayList<Picture> list = new ArrayList<Picture>();
		// Picture fields are filled by column position in this SELECT, and rows are ordered by
		// start_time ascending.
		Cursor c = db(context).rawQuery("SELECT _id, ff_user_id, start_time, mac, pic_url FROM step_picture"
				+ " WHERE mac = ? COLLATE NOCASE ORDER BY start_time", new String[] { Utils.removemao(mac) });
		try {
			while (c.moveToNext()) {
				Picture p = new Picture();
				p.id = c.getLong(0);
				p.ff_user_id = c.getLong(1);
				p.starttime = c.getLong(2);
				p.devices_mac = c.getString(3);
				p.picUrl = c.getString(4);
				list.add(p);
			}
		} finally {
			c.close();
		}
		return list;
	}

	public static void addUserDayRank(Context context, long rank, long steps, long rankTime, long ffuserid,
			long total) {
		ContentValues values = new ContentValues();
		values.put("ff_user_id", ffuserid);
		values.put("rank", rank);
		values.put("steps", steps);
		values.put("rank_time", rankTime);
		values.put("total", total);
		// Taken from the phone's clock at insert time, in milliseconds since the epoch.
		values.put("create_time", new Date().getTime());
		db(context).insert("user_day_rank", null, values);
	}

	/**
	 * The ranks with rankTime within [begin, end], newest first. Note the order: end, then begin.
	 */
	public static ArrayList<UserDayRank> getUserDayRankList(Context context, long end, long begin) {
		ArrayList<UserDayRank> list = new ArrayList<UserDayRank>();
		// The bind array puts begin first to match rank_time >= ?. If a caller passes begin later
		// than end, the list comes back empty.
		Cursor c = db(context).rawQuery("SELECT _id, create_time, ff_user_id, rank, steps, rank_time, total"
				+ " FROM user_day_rank WHERE rank_time >= ? AND rank_time <= ? ORDER BY rank_time DESC",
				new String[] { String.valueOf(begin), String.valueOf(end) });
		try {
			while (c.moveToNext()) {
				UserDayRank r = new UserDayRank();
				r.setId(c.getLong(0));
				r.setCreateTime(c.getLong(1));
				r.setFfUserId(c.getLong(2));
				r.setRank(c.getLong(3));
				r.setSteps(c.getLong(4));
				r.setRankTime(c.getLong(5));
				r.setTotal(c.getLong(6));
				list.add(r);
			}
		} finally {
			c.close();
		}
		return list;
	}

	public static void addProvinceDayRank(Context context, long provinceId, String provinceName, long activeLevel,
			long rankTime, long rank, long likeNum, int liked) {
		ContentValues values = new ContentValues();
		values.put("province_id", provinceId);
		values.put("province_name", provinceName);
		values.put("active_level", activeLevel);
		values.put("rank_time", rankTime);
		values.put("rank", rank);
		values.put("like_num", likeNum);
		values.put("liked", liked);
		db(context).insert("province_day_rank", null, values);
	}

	/**
	 * The province ranks with rankTime within [begin, end].
	 */
	public static ArrayList<ProvinceDayRank> getProvinceDayRankList(Context context, long begin, long end) {
		ArrayList<ProvinceDayRank> list = new ArrayList<ProvinceDayRank>();
		// Unlike getUserDayRankList, the parameters here come as begin, end. Rows are ordered by
		// rank ascending.
		Cursor c = db(context).rawQuery("SELECT province_id, province_name, active_level, rank_time, rank, like_num"
				+ " FROM province_day_rank WHERE rank_time >= ? AND rank_time <= ? ORDER BY rank",
				new String[] { String.valueOf(begin), String.valueOf(end) });
		try {
			while (c.moveToNext()) {
				ProvinceDayRank r = new ProvinceDayRank();
				r.setProvinceId(c.getLong(0));
				r.setProvinceName(c.getString(1));
				r.setActiveLevel(c.getLong(2));
				r.setRankTime(c.getLong(3));
				r.setRank(c.getLong(4));
				r.setLikeNum(c.getLong(5));
				list.add(r);
			}
		} finally {
			c.close();
		}
		return list;
	}
}

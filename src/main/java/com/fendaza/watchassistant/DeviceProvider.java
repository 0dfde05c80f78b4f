/*
 * Serves one SQLite table of bound watches through a content provider. onCreate opens the database
 * once and keeps the writable handle in mDb for every later call. Each query, insert, update and
 * delete first passes checkUri, which admits only the table uri. Writes notify observers, and
 * query registers its cursor on the uri, so open cursors learn of later changes.
 */
package com.fendaza.watchassistant;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The old device store behind DeviceFacade: one table of bound watches, keyed by mac.
 */
public class DeviceProvider extends ContentProvider {
	public static final String AUTHORITY = "com.fendaza.providers.deviceprovider";
	public static final String DATABASE_NAME = "device.db";
	private static final int DATABASE_VERSION = 1;
	public static final String TABLE_NAME = "device";

	/**
	 * Callers pass exactly this uri for every operation. The row uri that insert returns has an id
	 * appended, so it does not match sUriMatcher and checkUri refuses it.
	 */
	public static final Uri CONTENT_DEVICE_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

	private static final int URI_MATCH_DEVICE = 0;

	/**
	 * Columns read by DeviceFacade. Values are read back with getString and parsed, so the
	 * numeric ones only need to hold numbers.
	 */
	public static final String DEVICE_CREATE_TABLE = " CREATE TABLE " + TABLE_NAME
			+ " ( " + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "device_id TEXT, "
			+ "device_type TEXT, "
			+ "mac TEXT, "
			+ "firm_ver TEXT, "
			+ "battery INTEGER, "
			+ "device_group TEXT, "
			+ "create_time BIGINT);";

	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sUriMatcher.addURI(AUTHORITY, TABLE_NAME, URI_MATCH_DEVICE);
	}

	private SQLiteDatabase mDb;

	/**
	 * Creates device.db at version 1. onUpgrade drops the table and recreates it, so raising
	 * DATABASE_VERSION discards every stored watch.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DEVICE_CREATE_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate() {
		mDb = new DatabaseHelper(getContext()).getWritableDatabase();
		return true;
	}

	/**
	 * Throws IllegalArgumentException for any uri other than CONTENT_DEVICE_URI, including one
	 * with a row id appended.
	 */
	private void checkUri(Uri uri) {
		if (sUriMatcher.match(uri) != URI_MATCH_DEVICE) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		checkUri(uri);
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TABLE_NAME);
		// Selection and args are passed straight through with no grouping, so a null selection
		// returns every row.
		Cursor c = qb.query(mDb, projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		checkUri(uri);
		// SQLite insert returns -1 on failure. A positive id becomes the row uri, e.g. id 5 gives
		// .../device/5, and that uri is both notified and returned.
		long rowID = mDb.insert(TABLE_NAME, null, values);
		if (rowID > 0) {
			Uri insertUri = ContentUris.withAppendedId(uri, rowID);
			getContext().getContentResolver().notifyChange(insertUri, null);
			return insertUri;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		checkUri(uri);
		int count = mDb.update(TABLE_NAME, values, selection, selectionArgs);
		// Observers hear only when at least one row changed; a selection matching nothing just
		// returns 0.
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		checkUri(uri);
		int count = mDb.delete(TABLE_NAME, selection, selectionArgs);
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}

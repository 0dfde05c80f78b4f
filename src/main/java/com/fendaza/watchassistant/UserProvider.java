/*
 * Exposes four SQLite tables (moments, their comments, likes and pictures) through a
 * ContentProvider whose URIs are the authority plus a table name. onCreate opens one writable
 * database through DatabaseHelper, which builds the tables from the CREATE strings and rebuilds
 * them on most upgrades; each CRUD method then works on the shared mDb field. A UriMatcher maps
 * each table path to a code equal to that table's index in TABLE_NAMES, so delete and update can
 * index the array directly. Writes that change rows notify a URI, and query cursors watch their
 * URI so observers can reload.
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
import android.util.Log;

public class UserProvider extends ContentProvider
{
	/**
	 * Set once in onCreate; the CRUD methods assume it is already open.
	 */
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	private Context mContext;
	public static final String AUTHORITY = "com.fendaza.providers.userprovider";
	public static final String DATABASE_NAME = "user.db";
	private static final int DATABASE_VERSION = 15;
	/**
	 * Order matters: the MOMENTS to MOMENTS_PIC indices, the match codes and the CREATE statements
	 * all address tables by position in this array.
	 */
	public static final String[] TABLE_NAMES = { "moments","moments_comment","moments_like","moments_pic"};
	
	public static final int MOMENTS = 0;
	public static final int MOMENTS_COMMENT = 1;
	public static final int MOMENTS_LIKE = 2;
	public static final int MOMENTS_PIC = 3;
	
	public static final Uri CONTENT_MOMENTS_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + TABLE_NAMES[MOMENTS] );
	public static final Uri CONTENT_MOMENTS_COMMENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + TABLE_NAMES[MOMENTS_COMMENT] );
	public static final Uri CONTENT_MOMENTS_LIKE_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + TABLE_NAMES[MOMENTS_LIKE] );
	public static final Uri CONTENT_MOMENTS_PIC_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + TABLE_NAMES[MOMENTS_PIC] );
	
	/**
	 * These codes equal the table indices above; delete and update rely on that by using
	 * TABLE_NAMES[match].
	 */
	private static final int URI_MATCH_MOMENTS = 0;
	private static final int URI_MATCH_MOMENTS_COMMENT = 1;
	private static final int URI_MATCH_MOMENTS_LIKE = 2;
	private static final int URI_MATCH_MOMENTS_PIC = 3;
	
	
	/**
	 * Column names for the moments table; the CREATE string below is built from them, so renaming
	 * a constant renames the column the next time the table is created.
	 */
	public static class ColumnsMoments
	{
		public static final String _ID = BaseColumns._ID;
		public static final String FF_USER_ID = "ff_user_id";
		public static final String MOMENTS_ID = "moments_id";
		public static final String TEXT_CONTENT = "text_content";
		public static final String CREATE_TIME = "create_time";
		public static final String NICK_NAME = "nick_name";
		public static final String COMMENT_COUNT = "comment_count";
		public static final String LIKE_COUNT = "like_count";
		public static final String LIKED = "liked";
		public static final String HEADER_IMAGE_URL = "header_image_url";
		public static final String LEVEL_UP = "level_up";
	}
	public static class ColumnMometsComment
	{
		public static final String _ID = BaseColumns._ID;
		public static final String FROM_NICKNAME ="from_nickname";
		public static final String TO_NICKNAME ="to_nickname";
		public static final String TEXT_COMMENT ="text_comment";
		public static final String CTREATE_TIME ="create_time";
		public static final String FROM_USERID ="from_userid";
		public static final String TO_URSERID ="to_userid";
		public static final String COMMENT_ID ="comment_id";
		public static final String FROM_HEADERURL ="from_headerurl";
		public static final String TO_HEADERURL ="to_headerurl";
		public static final String MOMENT_ID = "moment_id";
	}
	public static class ColumnMomentsLike
	{
		public static final String _ID = BaseColumns._ID;
		public static final String MOMENTS_ID = "moments_id";
		public static final String FF_USER_ID = "ff_user_id";
		/**
		 * The stored column name is create_tiem, which differs from the create_time used by the
		 * moments and comment tables.
		 */
		public static final String CREATE_TIME = "create_tiem";
	}
	public static class ColumnMomentsPic
	{
		public static final String _ID = BaseColumns._ID;
		public static final String MOMENTS_ID = "moments_id";
		public static final String PIC_URL = "pic_url";
		public static final String PIC_ID = "pic_id";
		public static final String PIC_INDEX = "pic_index";
	}
	
	/**
	 * Each _ID is a local autoincrement row id, separate from moments_id and the other id columns.
	 */
	public static final String MOMENTS_CREATE_TABLE = " CREATE TABLE " + UserProvider.TABLE_NAMES[0]  
		                                             + " ( " + UserProvider.ColumnsMoments._ID 
		                                             + " INTEGER PRIMARY KEY AUTOINCREMENT, "
		                                             + UserProvider.ColumnsMoments.FF_USER_ID 
		                                             + " BIGINT, "  
		                                             + UserProvider.ColumnsMoments.MOMENTS_ID 
		                                             + " BIGINT, " 
		                                             + UserProvider.ColumnsMoments.TEXT_CONTENT
		                                             + " TEXT, " 
		                                             + UserProvider.ColumnsMoments.CREATE_TIME 
		                                             + " BIGINT, " 
		                                             + UserProvider.ColumnsMoments.NICK_NAME
		                                             + " TEXT, "
		                                             + UserProvider.ColumnsMoments.COMMENT_COUNT 
		                                             + " BIGINT, "  
		                                             + UserProvider.ColumnsMoments.LIKE_COUNT 
		                                             + " BIGINT, "
		                                             + UserProvider.ColumnsMoments.LIKED 
		                                             + " BIGINT, " 
		                                             + UserProvider.ColumnsMoments.HEADER_IMAGE_URL
		                                             + " TEXT, " 
		                                             + UserProvider.ColumnsMoments.LEVEL_UP 
		                                             + " BIGINT );";
	public static final String MOMENTS_COMMENT_CREATE_TABLE = " CREATE TABLE " + UserProvider.TABLE_NAMES[1]  
                                             + " ( " + UserProvider.ColumnMometsComment._ID 
                                             + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                                             + UserProvider.ColumnMometsComment.FROM_NICKNAME 
                                             + " TEXT, "  
                                             + UserProvider.ColumnMometsComment.TO_NICKNAME 
                                             + " TEXT, " 
                                             + UserProvider.ColumnMometsComment.TEXT_COMMENT
                                             + " TEXT, " 
                                             + UserProvider.ColumnMometsComment.CTREATE_TIME 
                                             + " BIGINT, " 
                                             + UserProvider.ColumnMometsComment.FROM_USERID
                                             + " BIGINT, "
                                             + UserProvider.ColumnMometsComment.TO_URSERID 
                                             + " BIGINT, "  
                                             + UserProvider.ColumnMometsComment.COMMENT_ID 
                                             + " BIGINT, "
                                             + UserProvider.ColumnMometsComment.FROM_HEADERURL
                                             + " TEXT, " 
                                             + UserProvider.ColumnMometsComment.TO_HEADERURL 
                                             + " TEXT, " 
                                             + UserProvider.ColumnMometsComment.MOMENT_ID 
	                                         + " BIGINT);";
	public static final String MOMENTS_LIKE_CREATE_TABLE = " CREATE TABLE " + UserProvider.TABLE_NAMES[2]  
                                             + " ( " + UserProvider.ColumnMomentsLike._ID 
                                             + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                                             + UserProvider.ColumnMomentsLike.MOMENTS_ID 
                                             + " BIGINT, "  
                                             + UserProvider.ColumnMomentsLike.FF_USER_ID 
                                             + " BIGINT, " 
                                             + UserProvider.ColumnMomentsLike.CREATE_TIME
                                             + " BIGINT);";
	/**
	 * pic_id is also the column that the 13 to 14 upgrade adds with ALTER TABLE, so fresh and
	 * migrated databases have the same columns.
	 */
	public static final String MOMENTS_PIC_CREATE_TABLE = " CREATE TABLE " + UserProvider.TABLE_NAMES[3]  
            + " ( " +UserProvider.ColumnMomentsPic._ID 
            + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + UserProvider.ColumnMomentsPic.MOMENTS_ID 
            + " BIGINT, "  
            + UserProvider.ColumnMomentsPic.PIC_URL 
            + " TEXT, "
			+ UserProvider.ColumnMomentsPic.PIC_ID 
            + " BIGINT, "
			+ UserProvider.ColumnMomentsPic.PIC_INDEX 
            + " BIGINT);";
	/**
	 * Opens user.db at DATABASE_VERSION; SQLiteOpenHelper calls onCreate for a new file and
	 * onUpgrade when the stored version is lower.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		public DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			Log.d("UserProvider", "---create user database---");
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			Log.d("UserProvider",
					"################## database Create!!!!");
			// Creation order does not matter here, since none of the tables declares a foreign
			// key.
			db.execSQL(MOMENTS_CREATE_TABLE);
			db.execSQL(MOMENTS_COMMENT_CREATE_TABLE);
			db.execSQL(MOMENTS_LIKE_CREATE_TABLE);
			db.execSQL(MOMENTS_PIC_CREATE_TABLE);
		}
		// Only 13 -> 14 is migrated in place; every other upgrade recreates all tables
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			Log.d("UserProvider",
					"################## database onUpgrade oldVersion-!!!!"+oldVersion+" newVersion"+newVersion);
			// Example: 14 to 15 matches the second test, which leaves didUpgrade false, so all
			// four tables are dropped and recreated; 13 to 15 matches neither test and also
			// recreates. Rows in these tables are lost on that path.
			boolean didUpgrade = false;
			if (oldVersion == 13 && newVersion == 14)
			{
				db.execSQL("ALTER TABLE " + TABLE_NAMES[3] + " ADD column pic_id BIGINT default 0");
				didUpgrade = true;
			}
			
			if (oldVersion == 14 && newVersion == 15)
			{
				
				didUpgrade = false;
			}
			
			if (!didUpgrade)
			{
				for (int i = 0 ; i < TABLE_NAMES.length; ++i)
				{
					// IF EXISTS keeps the drop from failing when a table was never created.
					db.execSQL("DROP TABLE IF EXISTS "+ TABLE_NAMES[i]);
				}
				// Rebuilds the tables from the current CREATE strings within the same upgrade.
				onCreate(db);
			}
		}
	}
	/**
	 * Only the four bare table paths are added, so anything else, including a URI with a row id
	 * appended, yields NO_MATCH.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	static
	{
		sUriMatcher.addURI(AUTHORITY, TABLE_NAMES[MOMENTS], URI_MATCH_MOMENTS);
		sUriMatcher.addURI(AUTHORITY, TABLE_NAMES[MOMENTS_COMMENT], URI_MATCH_MOMENTS_COMMENT);
		sUriMatcher.addURI(AUTHORITY, TABLE_NAMES[MOMENTS_LIKE], URI_MATCH_MOMENTS_LIKE);
		sUriMatcher.addURI(AUTHORITY, TABLE_NAMES[MOMENTS_PIC], URI_MATCH_MOMENTS_PIC);
	}
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		int match = sUriMatcher.match(uri);
		switch (match)
		{
			case URI_MATCH_MOMENTS:
			case URI_MATCH_MOMENTS_COMMENT:
			case URI_MATCH_MOMENTS_LIKE:
			case URI_MATCH_MOMENTS_PIC:
			{
				// The selection and its arguments pass straight to SQLiteDatabase.delete against
				// the table picked by the match code.
				int count = mDb.delete(TABLE_NAMES[match], selection,
						selectionArgs);
				// Observers are notified only when at least one row was removed.
				if ((count > 0))
				{
					mContext.getContentResolver().notifyChange(uri, null);
				}
				
				return count;
			}
			default:
				throw new IllegalArgumentException("Unknown URL " + uri);
		}
		
	}
	@Override
	public String getType(Uri uri)
	{
		// Returns null for every URI, matched or not.
		return null;
	}
	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		Uri insertUri;
		int match = sUriMatcher.match(uri);
		long rowID = 0;
		
		switch (match)
		{
			case URI_MATCH_MOMENTS:
			{
				rowID = mDb.insert(TABLE_NAMES[MOMENTS], null, values);
				
			}
			break;
			case URI_MATCH_MOMENTS_COMMENT:
			{
				rowID = mDb.insert(TABLE_NAMES[MOMENTS_COMMENT], null, values);
			}
			break;
			case URI_MATCH_MOMENTS_LIKE:
			{
				rowID = mDb
						.insert(TABLE_NAMES[MOMENTS_LIKE], null, values);
			}
			break;
			case URI_MATCH_MOMENTS_PIC:
			{
				rowID = mDb
						.insert(TABLE_NAMES[MOMENTS_PIC], null, values);
			}
			break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (rowID > 0)
		{
			insertUri = ContentUris.withAppendedId(uri, rowID);
			
			mContext.getContentResolver().notifyChange(insertUri, null);
			return insertUri;
		} else
		{
			throw new SQLException("Failed to insert row into " + uri);
		}
	}
	@Override
	public boolean onCreate()
	{
		mContext = getContext();
		// Assumes that any failures will be reported by a thrown exception.
		mDbHelper = new DatabaseHelper(mContext);
		// The first getWritableDatabase call is what runs DatabaseHelper.onCreate or onUpgrade, so
		// schema work happens when the provider starts.
		mDb = mDbHelper.getWritableDatabase();
		// Write-ahead logging lets reads on this database proceed while a write is in progress.
		mDb.enableWriteAheadLogging();
		return true;
	}
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder)
	{
		int mchType = sUriMatcher.match(uri);
		
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		switch (mchType)
		{
			case URI_MATCH_MOMENTS:
			{
				qb.setTables(TABLE_NAMES[MOMENTS]);
			}
			break;
			case URI_MATCH_MOMENTS_COMMENT:
			{
				qb.setTables(TABLE_NAMES[MOMENTS_COMMENT]);
			}
			break;
			case URI_MATCH_MOMENTS_LIKE:
			{
				qb.setTables(TABLE_NAMES[MOMENTS_LIKE]);
			}
			break;
			case URI_MATCH_MOMENTS_PIC:
			{
				qb.setTables(TABLE_NAMES[MOMENTS_PIC]);
			}
			break;
			// Unregistered URIs come back as UriMatcher.NO_MATCH and are rejected here before any
			// query runs.
			case UriMatcher.NO_MATCH:
			{
				throw new IllegalArgumentException("Unknown URL");
				
			}
			default:
				break;
		}
		// No grouping or having; projection, selection and sort order pass through unchanged.
		Cursor c = qb.query(mDb, projection, selection, selectionArgs, null,
				null, sortOrder);
		// The cursor watches the queried table URI, so the notifyChange calls in insert, update
		// and delete can signal it to reload.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs)
	{
		int match = sUriMatcher.match(uri);
		
		switch (match)
		{
			case URI_MATCH_MOMENTS:
			case URI_MATCH_MOMENTS_COMMENT:
			case URI_MATCH_MOMENTS_LIKE:
			case URI_MATCH_MOMENTS_PIC:
			{
				// Same index-by-match scheme as delete; observers hear only about updates that
				// touched at least one row.
				int count = mDb.update(TABLE_NAMES[match], values,
						selection, selectionArgs);
				if ((count > 0))
				{
					mContext.getContentResolver().notifyChange(uri, null);
				}
				
				return count;
			}
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
	}
	
}

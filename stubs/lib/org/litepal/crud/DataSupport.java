/*
 * Replacement of the LitePal library's org.litepal.crud.DataSupport: a small ORM on Android's
 * SQLite, for exactly the calls this app makes (findAll, where/order/limit/find, deleteAll,
 * delete, save, update, setToDefault).
 * - One table per model class, named by the lower-case simple name, created on first use: an
 *   "id INTEGER PRIMARY KEY AUTOINCREMENT" column plus one column per non-static, non-transient
 *   field of a type the app's models use (int/long as INTEGER, double as REAL, String as TEXT).
 *   A field named id gets the row id on save() and on find.
 * - Values always go in as parameters. Condition arguments come as strings; SQLite's column
 *   affinity compares them as numbers against the INTEGER/REAL columns.
 * - update(id) writes only the fields that hold a non-default value, plus the fields named in
 *   setToDefault, which it writes as 0/null.
 * - Un-ordered results come in insertion (id) order; an empty result is an empty list.
 * - Every database step runs under one lock, so the store is safe from several threads.
 * Database: "litepal.db" in the context kept by LitePalApplication.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.litepal.LitePalApplication;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class DataSupport {
	private static final String DB_NAME = "litepal.db";
	private static final Object LOCK = new Object();
	private static SQLiteOpenHelper sHelper;
	private static Context sHelperContext;
	private static final Set<String> sTables = new HashSet<String>();
	private static final Map<Class<?>, List<Field>> sColumns = new HashMap<Class<?>, List<Field>>();

	private final transient Set<String> mFieldsToSetToDefault = new HashSet<String>();

	public static <T> List<T> findAll(Class<T> modelClass) {
		return query(modelClass, null, null, null);
	}

	public static ClusterQuery where(String... conditions) {
		ClusterQuery query = new ClusterQuery();
		query.mConditions = conditions;
		return query;
	}

	public static ClusterQuery order(String column) {
		return new ClusterQuery().order(column);
	}

	public static int deleteAll(Class<?> modelClass) {
		synchronized (LOCK) {
			return db(modelClass).delete(tableName(modelClass), null, null);
		}
	}

	public static int delete(Class<?> modelClass, long id) {
		synchronized (LOCK) {
			return db(modelClass).delete(tableName(modelClass), "id = ?", new String[] { String.valueOf(id) });
		}
	}

	/** Inserts this object as a new row and fills its id field. */
	public boolean save() {
		synchronized (LOCK) {
			long id = db(getClass()).insert(tableName(getClass()), "id", values(false));
			if (id == -1) {
				return false;
			}
			Field idField = idField(getClass());
			try {
				if (idField != null) {
					if (idField.getType() == int.class) {
						idField.setInt(this, (int) id);
					} else {
						idField.setLong(this, id);
					}
				}
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
			mFieldsToSetToDefault.clear();
			return true;
		}
	}

	/** Updates row id with the fields that hold non-default values and those set to default. */
	public int update(long id) {
		synchronized (LOCK) {
			ContentValues values = values(true);
			mFieldsToSetToDefault.clear();
			if (values.size() == 0) {
				return 0;
			}
			return db(getClass()).update(tableName(getClass()), values, "id = ?", new String[] { String.valueOf(id) });
		}
	}

	public void setToDefault(String fieldName) {
		mFieldsToSetToDefault.add(fieldName.toLowerCase(Locale.US));
	}

	static <T> List<T> query(Class<T> modelClass, String[] conditions, String orderBy, String limit) {
		String selection = null;
		String[] args = null;
		if (conditions != null && conditions.length > 0) {
			selection = conditions[0];
			args = Arrays.copyOfRange(conditions, 1, conditions.length);
		}
		synchronized (LOCK) {
			Cursor cursor = db(modelClass).query(tableName(modelClass), null, selection, args, null, null,
					orderBy == null ? "id" : orderBy, limit);
			try {
				List<T> list = new ArrayList<T>();
				while (cursor.moveToNext()) {
					list.add(load(modelClass, cursor));
				}
				return list;
			} finally {
				cursor.close();
			}
		}
	}

	private static <T> T load(Class<T> modelClass, Cursor cursor) {
		try {
			Constructor<T> constructor = modelClass.getDeclaredConstructor();
			constructor.setAccessible(true);
			T obj = constructor.newInstance();
			for (Field f : columns(modelClass)) {
				int i = cursor.getColumnIndex(f.getName());
				if (i < 0 || cursor.isNull(i)) {
					continue;
				}
				Class<?> t = f.getType();
				if (t == String.class) {
					f.set(obj, cursor.getString(i));
				} else if (t == int.class) {
					f.setInt(obj, cursor.getInt(i));
				} else if (t == long.class) {
					f.setLong(obj, cursor.getLong(i));
				} else {
					f.setDouble(obj, cursor.getDouble(i));
				}
			}
			Field idField = idField(modelClass);
			if (idField != null) {
				long id = cursor.getLong(cursor.getColumnIndex("id"));
				if (idField.getType() == int.class) {
					idField.setInt(obj, (int) id);
				} else {
					idField.setLong(obj, id);
				}
			}
			return obj;
		} catch (Exception e) {
			throw new RuntimeException("cannot load " + modelClass.getName(), e);
		}
	}

	/** The column values of this object; with partial, only non-default ones and forced defaults. */
	private ContentValues values(boolean partial) {
		ContentValues values = new ContentValues();
		try {
			for (Field f : columns(getClass())) {
				String name = f.getName();
				if (mFieldsToSetToDefault.contains(name.toLowerCase(Locale.US))) {
					if (f.getType() == String.class) {
						values.putNull(name);
					} else {
						values.put(name, 0L);
					}
					continue;
				}
				Object v = f.get(this);
				if (v == null) {
					if (!partial) {
						values.putNull(name);
					}
				} else if (v instanceof Double) {
					if (!partial || ((Number) v).doubleValue() != 0) {
						values.put(name, ((Number) v).doubleValue());
					}
				} else if (v instanceof Number) {
					if (!partial || ((Number) v).longValue() != 0) {
						values.put(name, ((Number) v).longValue());
					}
				} else {
					values.put(name, (String) v);
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		return values;
	}

	/** The open database, with the model's table created on first use. Callers hold LOCK. */
	private static SQLiteDatabase db(Class<?> modelClass) {
		Context context = LitePalApplication.getContext();
		if (sHelper == null || sHelperContext != context) {
			if (sHelper != null) {
				sHelper.close();
			}
			sHelper = new SQLiteOpenHelper(context, DB_NAME, null, 1) {
				@Override
				public void onCreate(SQLiteDatabase db) {
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
			sHelperContext = context;
			sTables.clear();
		}
		SQLiteDatabase db = sHelper.getWritableDatabase();
		String table = tableName(modelClass);
		if (!sTables.contains(table)) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table)
					.append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
			for (Field f : columns(modelClass)) {
				Class<?> t = f.getType();
				sql.append(", ").append(f.getName()).append(t == String.class ? " TEXT"
						: t == double.class ? " REAL" : " INTEGER");
			}
			db.execSQL(sql.append(')').toString());
			sTables.add(table);
		}
		return db;
	}

	private static String tableName(Class<?> modelClass) {
		return modelClass.getSimpleName().toLowerCase(Locale.US);
	}

	/** The mapped fields of a model class (without id), in declaration order, superclasses first. */
	private static List<Field> columns(Class<?> modelClass) {
		synchronized (sColumns) {
			List<Field> list = sColumns.get(modelClass);
			if (list == null) {
				list = new ArrayList<Field>();
				for (Class<?> c = modelClass; c != null && c != DataSupport.class && c != Object.class; c = c.getSuperclass()) {
					List<Field> own = new ArrayList<Field>();
					for (Field f : c.getDeclaredFields()) {
						int m = f.getModifiers();
						Class<?> t = f.getType();
						if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.getName().equalsIgnoreCase("id")
								|| !(t == String.class || t == int.class || t == long.class || t == double.class)) {
							continue;
						}
						f.setAccessible(true);
						own.add(f);
					}
					list.addAll(0, own);
				}
				sColumns.put(modelClass, list);
			}
			return list;
		}
	}

	/** The model's own id field (long or int), or null. */
	private static Field idField(Class<?> modelClass) {
		for (Class<?> c = modelClass; c != null && c != DataSupport.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getName().equalsIgnoreCase("id") && !Modifier.isStatic(f.getModifiers())
						&& (f.getType() == long.class || f.getType() == int.class)) {
					f.setAccessible(true);
					return f;
				}
			}
		}
		return null;
	}
}

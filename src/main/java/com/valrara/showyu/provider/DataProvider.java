/*
 * Serves a local SQLite database of ten tables through a ContentProvider under the authority
 * com.valrara.showyu. Every call first turns its URI into a code through matchUri. Codes 0 to 9
 * name a whole table and index TABLE_NAMES and CONTENT_URIS directly. Codes 10 to 19 name one row,
 * whose table is the code minus ten and whose _id is the last path segment. DatabaseHelper owns
 * the schema and opens the file for every read and write, and bulkInsert adds per-table rules that
 * clear old rows before a new batch goes in.
 */
package com.valrara.showyu.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.support.libs.storage.PrefsStore;
import com.support.libs.util.TraceLog;
import com.valrara.showyu.config.AppPaths;

public final class DataProvider extends ContentProvider {

	/**
	 * For whole-table URIs its codes must equal each table's TABLE_NAMES index, and for single-row
	 * URIs that index plus ten, as registered in the static block.
	 */
	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	/**
	 * A table's position here is its URI code, so the order must line up with CONTENT_URIS and
	 * with the codes in the static block.
	 */
	private static final String[] TABLE_NAMES = new String[] { 
		"user", 
		"city",
		"article", 
		"article_reply", 
		"address", 
		"store",
		"banner", 
		"message", 
		"duihuan_record", 
		"zhishi_top_record", 
		};

	/**
	 * Same order as TABLE_NAMES, so CONTENT_URIS[code] is the notification URI of
	 * TABLE_NAMES[code]; insert indexes it that way.
	 */
	public static final Uri[] CONTENT_URIS = new Uri[] { 
		ShowyuContract.UserTable.TABLE_URI, 
		ShowyuContract.CityTable.TABLE_URI, 
		ShowyuContract.ArticleTable.TABLE_URI,
		ShowyuContract.ArticleReplyTable.TABLE_URI, 
		ShowyuContract.AddressTable.TABLE_URI, 
		ShowyuContract.StoreTable.TABLE_URI, 
		ShowyuContract.BannerTable.TABLE_URI,
		ShowyuContract.MessageTable.TABLE_URI, 
		ShowyuContract.DuihuanRecordTable.TABLE_URI, 
		ShowyuContract.ZhishiTopRecordTable.TABLE_URI,
			};

	private static final class DatabaseHelper extends SQLiteOpenHelper {

		private static final String DATABASE_NAME = "tdd_showyu.db";
		private static final int DATABASE_VERSION = 1;
		/**
		 * Kept so onDowngrade can pass it to PrefsStore.
		 */
		private Context context;

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			if (AppPaths.debugMode)
				TraceLog.info("SY.dev","Creating database ...");
			createTables(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (AppPaths.debugMode)
				TraceLog.info("SY.dev","Upgrading database from version " + oldVersion + " to " + newVersion + " ...");
			// Tables are created here only for a database older than version 1; any other upgrade
			// leaves the schema unchanged.
			if (oldVersion < 1) {
				createTables(db);
			}
		}

		/**
		 * Overriding this keeps SQLiteOpenHelper's default, which throws on a downgrade, from
		 * running; instead the stored request time is cleared and table creation runs again on the
		 * existing file.
		 */
		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			PrefsStore.clearRequestTime(context);
			createTables(db);
		}

		private void createTables(SQLiteDatabase db) {
			ShowyuContract.UserTable.createTable(db);
			ShowyuContract.ArticleTable.createTable(db);
			ShowyuContract.StoreTable.createTable(db);
			ShowyuContract.AddressTable.createTable(db);
			ShowyuContract.BannerTable.createTable(db);
			ShowyuContract.CityTable.createTable(db);
			ShowyuContract.ArticleReplyTable.createTable(db);
			ShowyuContract.MessageTable.createTable(db);
			ShowyuContract.DuihuanRecordTable.createTable(db);
			ShowyuContract.ZhishiTopRecordTable.createTable(db);
			createOptionalTables(db);
		}

		private void createOptionalTables(SQLiteDatabase db) {
		}
	}

	static {
		// Whole-table paths get codes 0 to 9 matching TABLE_NAMES; for example "article" is 2
		// because TABLE_NAMES[2] is "article".
		URI_MATCHER.addURI("com.valrara.showyu", "user", 0);
		URI_MATCHER.addURI("com.valrara.showyu", "article", 2);
		URI_MATCHER.addURI("com.valrara.showyu", "store", 5);
		URI_MATCHER.addURI("com.valrara.showyu", "address", 4);
		URI_MATCHER.addURI("com.valrara.showyu", "banner", 6);
		URI_MATCHER.addURI("com.valrara.showyu", "city", 1);
		URI_MATCHER.addURI("com.valrara.showyu", "article_reply",3);
		URI_MATCHER.addURI("com.valrara.showyu", "message", 7);
		URI_MATCHER.addURI("com.valrara.showyu", "duihuan_record", 8);
		URI_MATCHER.addURI("com.valrara.showyu", "zhishi_top_record", 9);

		// Single-row paths get the table code plus 10, so "article/42" gives 12, which maps back
		// to TABLE_NAMES[12 - 10].
		URI_MATCHER.addURI("com.valrara.showyu", "user" + "/*", 10);
		URI_MATCHER.addURI("com.valrara.showyu", "article" + "/*", 12);
		URI_MATCHER.addURI("com.valrara.showyu", "store" + "/*", 15);
		URI_MATCHER.addURI("com.valrara.showyu", "address" + "/*", 14);
		URI_MATCHER.addURI("com.valrara.showyu", "banner" + "/*", 16);
		URI_MATCHER.addURI("com.valrara.showyu", "city" + "/*", 11);
		URI_MATCHER.addURI("com.valrara.showyu", "article_reply" + "/*", 13);
		URI_MATCHER.addURI("com.valrara.showyu", "message" + "/*", 17);
		URI_MATCHER.addURI("com.valrara.showyu", "duihuan_record" + "/*", 18);
		URI_MATCHER.addURI("com.valrara.showyu", "zhishi_top_record" + "/*", 19);
	}

	private DatabaseHelper dbHelper;

	@Override
	public boolean onCreate() {
		// SQLiteOpenHelper opens the file only when a readable or writable handle is first
		// requested, so this does no disk work.
		dbHelper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * Queries a whole table for codes 0 to 9, or a single row for codes 10 to 19. A failed query
	 * is logged and returns null, while an unknown URI or a missing database returns an empty
	 * cursor.
	 */
	@Override
	public Cursor query(Uri url, String[] projectionIn, String selection, String[] selectionArgs, String sortOrder) {
		int flag = matchUri(url);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		if (db != null && flag >= 0) {
			if (flag < TABLE_NAMES.length) {
				try {
					cursor = db.query(TABLE_NAMES[flag], projectionIn, selection, selectionArgs, null, null, sortOrder);
				} catch (Exception e) {
					Log.e("SY.dev", "select from " + TABLE_NAMES[flag] + " where " + selection + " " + selectionArgs + " failed: ", e);
				}
			} else {
				// 一般是以 _id 或某个特定字段拼接成参数。
				String table = TABLE_NAMES[flag - TABLE_NAMES.length];
				// The row test is built from the URI's last segment quoted by sqlEscapeString and
				// ANDed to any caller selection, so "article/42" with no selection gives _id =
				// '42'; selectionArgs pass through and fill only the caller's placeholders.
				String where;
				if (TextUtils.isEmpty(selection)) {
					where = BaseColumns._ID + " = " + DatabaseUtils.sqlEscapeString(url.getLastPathSegment());
				} else {
					where = selection + " AND " + BaseColumns._ID + " = " + DatabaseUtils.sqlEscapeString(url.getLastPathSegment());
				}
				String[] args = selectionArgs;
				try {
					cursor = db.query(table, projectionIn, where, args, null, null, sortOrder);
				} catch (Exception e) {
					Log.d("SY.dev", "update " + table + " where " + where + " " + args + " failed: " + e);
				}
			}
			if (cursor != null) {
				// 设置在这个游标上看到指定的数据的申请者是否需要通知。
				cursor.setNotificationUri(getContext().getContentResolver(), url);
			}
		} else {
			// Zero-row cursor with the requested columns, or just _id when none were given.
			cursor = new MatrixCursor(projectionIn == null ? new String[] { BaseColumns._ID } : projectionIn, 1);
		}
		return cursor;
	}

	/**
	 * Returns 0 for an empty array or a row URI. Most tables first delete old rows keyed only by
	 * values from values[0], then hand the array to the base bulkInsert, which calls insert for
	 * each row, and notify once when the count is above 0.
	 */
	@Override
	public int bulkInsert(Uri url, ContentValues[] values) {
		int numInsert = 0;
		if (values.length > 0) {
			int flag = matchUri(url);
			if (flag < 0 || flag >= TABLE_NAMES.length) {
				return numInsert;
			}
			switch (flag) {
			// User rows use one transaction. Rows with values[0]'s phone are removed, then each
			// row with a non-empty user_id updates the matching row or, when none changed, is
			// inserted; rows without a user_id are skipped and not counted.
			case 0:{
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				try {
					db.beginTransaction();
					String phone = values[0].getAsString("phone");
					db.delete(TABLE_NAMES[flag], "phone =? ", new String[] { phone });
					for (ContentValues value : values) {
						String userId = value.getAsString("user_id");
						if (!TextUtils.isEmpty(userId)) {
							if (db.update(TABLE_NAMES[flag], value, "user_id =? ", new String[] { userId }) > 0) {
								numInsert++;
							} else if (0 < db.insert(TABLE_NAMES[flag], BaseColumns._ID, value)) {
								numInsert++;
							}
						}

						// When another thread is waiting, this commits the rows so far and begins
						// a new transaction, so a later failure rolls back only rows after the
						// last yield.
						db.yieldIfContendedSafely();
					}
					db.setTransactionSuccessful();
				} catch (Exception e) {
					Log.e("SY.dev", "bulkInsert " + TABLE_NAMES[flag] + " failed: ", e);
				} finally {
					db.endTransaction();
				}
				if (numInsert > 0) {
					getContext().getContentResolver().notifyChange(url, null);
				}
			}break;
			// Banner rows sharing values[0]'s place are cleared first; a failed delete is only
			// logged and the batch is still inserted.
			case 6:{
				try {
					SQLiteDatabase db = dbHelper.getWritableDatabase();
					String place = values[0].getAsString("place");
					db.delete(TABLE_NAMES[flag], "place =? ", new String[] { place });
				} catch (Exception e) {
					Log.d("SY.dev", "delete from " + TABLE_NAMES[flag] + " failed: ", e);
				}
				// insert sends no notification for banners, so this method sends it.
				numInsert = super.bulkInsert(url, values);
				if (numInsert > 0) {
					getContext().getContentResolver().notifyChange(url, null);
				}
			} break;
			// Article rows with values[0]'s appid are cleared before the batch goes in.
			case 2:{
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				try {
					String appId = values[0].getAsString("appid");
					db.delete(TABLE_NAMES[flag], "appid =? ", new String[] { appId });
				} catch (Exception e) {
					Log.e("SY.dev", "delete from " + TABLE_NAMES[flag] + " failed: ", e);
				}
				numInsert = super.bulkInsert(url, values);
				if (numInsert > 0) {
					getContext().getContentResolver().notifyChange(url, null);
				}
			} break;
			// Replies are cleared only when values[0] carries the first_page key, which removes
			// rows with its article_id and app_id. The key is then taken out so insert does not
			// write it as a column, and batches without it are simply appended.
			case 3:{
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				try {
					String articleId = values[0].getAsString("article_id");
					String appId = values[0].getAsString("app_id");
					if (values[0].containsKey("first_page")) {
						db.delete(TABLE_NAMES[flag], "article_id=? AND app_id =? ",new String[] { articleId, appId });
						values[0].remove("first_page");
					}
				} catch (Exception e) {
					Log.e("SY.dev", "delete from " + TABLE_NAMES[flag] + " failed: ", e);
				}
				numInsert = super.bulkInsert(url, values);
				if (numInsert > 0) {
					getContext().getContentResolver().notifyChange(url, null);
				}
			} break;
			// Every address row is deleted, so the batch replaces the whole table.
			case 4:{
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				try {
					db.delete(TABLE_NAMES[flag], null, null);
				} catch (Exception e) {
					Log.e("SY.dev", "delete from " + TABLE_NAMES[flag] + " failed: ", e);
				}
				numInsert = super.bulkInsert(url, values);
				if (numInsert > 0) {
					getContext().getContentResolver().notifyChange(url, null);
				}
			} break;
			// Cases 9, 8 and 7 share one rule: a first_page key on values[0] is stripped and that
			// user_id's rows are deleted before the batch is inserted. Only values[0] is checked.
			case 9: {
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				try {
					if (values[0].containsKey("first_page")) {
						values[0].remove("first_page");
						db.delete(TABLE_NAMES[flag], "user_id =? ", new String[] { values[0].getAsString("user_id") });
					}
				} catch (Exception e) {
					Log.e("SY.dev", "delete from " + TABLE_NAMES[flag] + " failed: ", e);
				}
				numInsert = super.bulkInsert(url, values);
				if (numInsert > 0) {
					getContext().getContentResolver().notifyChange(url, null);
				}
			} break;
			case 8: {
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				try {	
					if (values[0].containsKey("first_page")) {
						values[0].remove("first_page");
						db.delete(TABLE_NAMES[flag], "user_id =? ", new String[] { values[0].getAsString("user_id") });
					}
				} catch (Exception e) {
					Log.e("SY.dev", "delete from " + TABLE_NAMES[flag] + " failed: ", e);
				}
				numInsert = super.bulkInsert(url, values);
				if (numInsert > 0) {
					getContext().getContentResolver().notifyChange(url, null);
				}
			} break;
			case 7: {
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				try {
					if (values[0].containsKey("first_page")) {
						values[0].remove("first_page");
						db.delete(TABLE_NAMES[flag], "user_id =? ", new String[] { values[0].getAsString("user_id") });
					}
				} catch (Exception e) {
					Log.e("SY.dev", "delete from " + TABLE_NAMES[flag] + " failed: ", e);
				}
				numInsert = super.bulkInsert(url, values);
				if (numInsert > 0) {
					getContext().getContentResolver().notifyChange(url, null);
				}
			}break;
			// City and store rows are inserted with no prior delete, and because insert only
			// notifies for user and address, no notification is sent for them.
			default:
				numInsert = super.bulkInsert(url, values);
			}
		}
		return numInsert;
	}

	/**
	 * Accepts only whole-table URIs and returns the URI with the new row id appended, or null.
	 * Optional control entries can turn a failed insert into an update keyed on a named column.
	 */
	@Override
	public Uri insert(Uri url, ContentValues values) {
		Uri resultUri = null;
		int flag = matchUri(url);
		if (flag >= 0 && flag < TABLE_NAMES.length) {

			boolean dupCheck = false;
			String dupKey = null;
			String dupKeyValue = null;
			// Both control entries are removed so they are not written as columns. For example,
			// true, key "user_id" and user_id "u1" give dupKey user_id and dupKeyValue u1.
			if (values.containsKey("update_on_insert_failure")) {
				dupCheck = values.getAsBoolean("update_on_insert_failure");
				values.remove("update_on_insert_failure");
				dupKey = values.getAsString("update_on_insert_failure_key");
				dupKeyValue = values.getAsString(dupKey);
				values.remove("update_on_insert_failure_key");
			}

			SQLiteDatabase db = dbHelper.getWritableDatabase();
			if (db == null)
				return null;

			try {
				ContentResolver resolver = getContext().getContentResolver();
				switch (flag) {
				case 0:
				case 4:
					// Only user and address inserts notify, and they use CONTENT_URIS[flag] as the
					// URI.
					long rowId = db.insert(TABLE_NAMES[flag], BaseColumns._ID, values);
					if (rowId > 0) {
						resolver.notifyChange(CONTENT_URIS[flag], null);
						return url.buildUpon().appendPath(String.valueOf(rowId)).build();
					}
					break;

				default:
					rowId = db.insert(TABLE_NAMES[flag], BaseColumns._ID, values);
					if (rowId > 0) {
						return url.buildUpon().appendPath(String.valueOf(rowId)).build();
					}
					break;
				}
			} catch (Exception e) {
				// With the fallback on, the exception is not logged and the update below is tried.
				if (!dupCheck)
					Log.e("SY.dev","insert into " + TABLE_NAMES[flag] + " failed: " + e);
			}

			// Reached after an exception or a non-positive row id. The update matches dupKey =
			// dupKeyValue, notifies only for the user table, and returns the URI with the key
			// value appended, such as .../user/u1, rather than a row id.
			if (dupCheck && !TextUtils.isEmpty(dupKey) && !TextUtils.isEmpty(dupKeyValue)) {
				try {
					if (db.update(TABLE_NAMES[flag], values, dupKey + "=?", new String[] { dupKeyValue }) > 0) {
						switch (flag) {
						case 0:
							getContext().getContentResolver().notifyChange(ShowyuContract.UserTable.TABLE_URI, null);
							break;
						}
						return url.buildUpon().appendPath(dupKeyValue).build();
					}
				} catch (Exception e) {
					Log.e("SY.dev","update " + TABLE_NAMES[flag] + " failed: " + e);
				}
			}
		}
		return resultUri;
	}

	/**
	 * A whole-table URI deletes by the caller's selection and notifies when any rows were deleted.
	 * A row URI adds the same _id test as query and sends no notification. Returns the deleted
	 * count, or 0 on an unknown URI or an error.
	 */
	@Override
	public int delete(Uri url, String selection, String[] selectionArgs) {
		int count = 0;
		int flag = matchUri(url);
		if (flag >= 0) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			if (db != null) {
				if (flag < TABLE_NAMES.length) {
					try {
						count = db.delete(TABLE_NAMES[flag], selection, selectionArgs);
						if (count > 0) {
							getContext().getContentResolver().notifyChange(url, null);
						}
					} catch (Exception e) {
						Log.e("SY.dev", "delete from " + TABLE_NAMES[flag] + " where " + selection + " " + selectionArgs + " failed: " + e);
					}
				} else {
					String table = TABLE_NAMES[flag - TABLE_NAMES.length];
					String where;
					if (TextUtils.isEmpty(selection)) {
						where = BaseColumns._ID + " = " + DatabaseUtils.sqlEscapeString(url.getLastPathSegment());
					} else {
						where = selection + " AND " + BaseColumns._ID + " = " + DatabaseUtils.sqlEscapeString(url.getLastPathSegment());
					}
					String[] args = selectionArgs;
					try {
						count = db.delete(table, where, args);
					} catch (Exception e) {
						Log.e("SY.dev", "delete from " + table + " where " + where + " " + args + " failed: " + e);
					}
				}
			}
		}
		return count;
	}

	/**
	 * Works like delete: the whole-table path notifies when rows changed, the row path ANDs the
	 * escaped _id test and sends no notification, and errors are logged and return 0.
	 */
	@Override
	public int update(Uri url, ContentValues values, String selection, String[] selectionArgs) {
		int count = 0;
		int flag = matchUri(url);
		if (flag >= 0) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			if (db != null) {
				if (flag < TABLE_NAMES.length) {
					try {
						count = db.update(TABLE_NAMES[flag], values, selection, selectionArgs);
						if (count > 0) {
							getContext().getContentResolver().notifyChange(url, null);
						}
					} catch (Exception e) {
						Log.d("SY.dev","update " + TABLE_NAMES[flag] + " where " + selection + " " + selectionArgs + " failed: " + e);
					}
				} else {
					String table = TABLE_NAMES[flag - TABLE_NAMES.length];
					String where;
					if (TextUtils.isEmpty(selection)) {
						where = BaseColumns._ID + " = " + DatabaseUtils.sqlEscapeString(url.getLastPathSegment());
					} else {
						where = selection + " AND " + BaseColumns._ID + " = " + DatabaseUtils.sqlEscapeString(url.getLastPathSegment());
					}
					String[] args = selectionArgs;
					try {
						count = db.update(table, values, where, args);
					} catch (Exception e) {
						Log.d("SY.dev","update " + table + " where " + where + " " + args + " failed: " + e);
					}
				}
			}
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Returns the matcher code only within 0 to 19, the range every caller indexes with; anything
	 * else, including an unmatched URI or a thrown exception, is logged and returns -1.
	 */
	private int matchUri(Uri uri) {
		try {
			int flag = URI_MATCHER.match(uri);
			if (flag >= 0 && flag < TABLE_NAMES.length * 2) {
				return flag;
			} else {
				Log.w("SY.dev","Unknown URI: " + uri);
			}
		} catch (Throwable e) {
			Log.w("SY.dev","validateUrl failed", e);
		}
		return -1;
	}
}

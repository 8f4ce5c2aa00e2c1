/*
 * Opens the SQLite file "download.db" at schema version 1 and creates the download_info table,
 * which holds one row per download piece: its thread id, byte range, completed size and URL.
 */
package com.valrara.showyu.download.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DownloadDbHelper extends SQLiteOpenHelper {

	public DownloadDbHelper(Context context) {
		super(context, "download.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// 增加DOWNLOAD_INFO表，放置下载文件的信息       
        db.execSQL("CREATE TABLE if NOT EXISTS download_info (" +
                "_id INTEGER PRIMARY KEY, thread_id INTEGER, " +
                "start_pos INTEGER, end_pos INTEGER, complete_size INTEGER, url TEXT )");
	}

	/**
	 * The body is empty, so raising the version passed to the constructor leaves the existing
	 * table and its rows as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}

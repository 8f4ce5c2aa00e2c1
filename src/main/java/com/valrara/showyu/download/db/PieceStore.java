/*
 * Keeps download pieces in the download_info table. Pieces are inserted as a batch, read back by
 * URL, have their completed size rewritten per thread and URL, and are deleted by URL. Each of the
 * four operations opens its own database through DownloadDbHelper and closes it in finally. They
 * are static synchronized methods on one class, so they share the class lock and calls from
 * several threads run one at a time. Exceptions inside the operations are printed and swallowed,
 * except that queryPieces returns null when it fails.
 */
package com.valrara.showyu.download.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valrara.showyu.download.model.PieceInfo;

import java.util.ArrayList;
import java.util.List;

public class PieceStore {
	
	/**
	 * If opening throws, the exception is swallowed and the method returns null.
	 */
	public static SQLiteDatabase openDatabase(Context context){
		SQLiteDatabase db = null;
		try {
			DownloadDbHelper dbHelper = new DownloadDbHelper(context);
			db = dbHelper.getReadableDatabase();
		} catch (Exception e) {
		}
		return db;
	}

	public static synchronized void insertPieces(Context context,List<PieceInfo> pieces){
		SQLiteDatabase db = openDatabase(context);
		try {
			// Each piece is a separate insert on the one open connection. _id is left out, so
			// SQLite assigns it.
			for(PieceInfo piece : pieces){
				db.execSQL("insert into download_info(thread_id,start_pos,end_pos,complete_size,url) values (?,?,?,?,?)"
				, new Object[]{piece.threadId,piece.startPos,piece.endPos,piece.completeSize,piece.url});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(db != null){
				db.close();
			}
		}
	}

	/**
	 * Returns an empty list when no row has the URL, and null when the query throws.
	 */
	public static synchronized List<PieceInfo> queryPieces(Context context, String url){
		SQLiteDatabase db = openDatabase(context);
		Cursor cursor = null;
		List<PieceInfo> pieces = null;
		try {
			cursor = db.rawQuery("select thread_id,start_pos,end_pos,complete_size,url " +
						"from download_info where url=?", new String[]{url});
			pieces = new ArrayList<PieceInfo>();
			while(cursor.moveToNext()){
				// The select lists its columns in constructor order: thread id, start, end,
				// completed size, URL.
				PieceInfo piece = new PieceInfo(cursor.getLong(0), cursor.getLong(1), cursor.getLong(2),
						cursor.getLong(3), cursor.getString(4));
				pieces.add(piece);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}finally{
			if(db!=null){
				db.close();
			}
			if(cursor != null){
				cursor.close();
			}
		}
		return pieces;
	}
	
	/**
	 * Matches on thread id together with URL. Every matching row gets value as its new
	 * complete_size, which replaces the stored number rather than adding to it.
	 */
	public static synchronized void updateCompleteSize(Context context,long threadId, long value, String url){
		SQLiteDatabase db = openDatabase(context);
		try {
			db.execSQL("update download_info set complete_size=? where thread_id=? and url=?"
			, new Object[]{value, threadId, url});
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(db != null){
				db.close();
			}
		}
	}
	
	public static synchronized void deletePieces(Context context,String url){
		SQLiteDatabase db = openDatabase(context);
		try {
			db.delete("download_info", "url=?", new String[]{url});
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(db != null){
				db.close();
			}
		}
	}
}

package com.evmelio.animal.morph.ads;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The saved-GIF history and the local face history.
 * saved: uid, path, date (ms), width, height, smooth.
 * local: _id, path, reg_date (ms), points, width, height, type, memo, extra.
 */
public class HistoryDatabase extends SQLiteOpenHelper {
	static final String SAVED_COLUMNS = "uid, path, date, width, height, smooth";
	SQLiteDatabase db;

	public HistoryDatabase( Context context ) {
		super( context, "history.db", null, 1 );
	}

	@Override
	public void onCreate( SQLiteDatabase db ) {
		db.execSQL( "CREATE TABLE saved (uid INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT, date INTEGER, width INTEGER, height INTEGER, smooth INTEGER)" );
		db.execSQL( "CREATE TABLE local (_id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT, reg_date INTEGER, points TEXT, width INTEGER, height INTEGER, type INTEGER, memo TEXT, extra TEXT)" );
	}

	@Override
	public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
	}

	public HistoryDatabase open() {
		db = getWritableDatabase();
		return this;
	}

	public void addGifHistory( String path, int width, int height, int quality ) {
		ContentValues v = new ContentValues();
		v.put( "path", path );
		v.put( "date", System.currentTimeMillis() );
		v.put( "width", width );
		v.put( "height", height );
		v.put( "smooth", quality );
		db.insert( "saved", null, v );
	}

	public Cursor getAllSaved() {
		return db.rawQuery( "SELECT " + SAVED_COLUMNS + " FROM saved ORDER BY uid DESC", null );
	}

	/**
	 * The row saved just before uid, or none.
	 */
	public Cursor getSavedBefore( int uid ) {
		return db.rawQuery( "SELECT " + SAVED_COLUMNS + " FROM saved WHERE uid < ? ORDER BY uid DESC LIMIT 1", new String[]{ String.valueOf( uid ) } );
	}

	/**
	 * The row saved just after uid, or none.
	 */
	public Cursor getSavedAfter( int uid ) {
		return db.rawQuery( "SELECT " + SAVED_COLUMNS + " FROM saved WHERE uid > ? ORDER BY uid ASC LIMIT 1", new String[]{ String.valueOf( uid ) } );
	}

	public void deleteSaved( String path ) {
		db.delete( "saved", "path = ?", new String[]{ path } );
	}

	/**
	 * With replace set, an earlier row of the same path and type gives way to the new one.
	 */
	public void saveLocal( String path, String data, int width, int height, int type, String memo, boolean replace, String extra ) {
		if( replace ) deleteLocal( path, type );
		ContentValues v = new ContentValues();
		v.put( "path", path );
		v.put( "reg_date", System.currentTimeMillis() );
		v.put( "points", data );
		v.put( "width", width );
		v.put( "height", height );
		v.put( "type", type );
		v.put( "memo", memo );
		v.put( "extra", extra );
		db.insert( "local", null, v );
	}

	/**
	 * Newest first.
	 */
	public Cursor getLocalHistory( int type ) {
		return db.rawQuery( "SELECT * FROM local WHERE type = ? ORDER BY _id DESC", new String[]{ String.valueOf( type ) } );
	}

	public Cursor getLocalByPath( String path, int type ) {
		return db.rawQuery( "SELECT * FROM local WHERE path = ? AND type = ? ORDER BY _id DESC", new String[]{ path, String.valueOf( type ) } );
	}

	public void deleteLocal( String path, int type ) {
		db.delete( "local", "path = ? AND type = ?", new String[]{ path, String.valueOf( type ) } );
	}
}

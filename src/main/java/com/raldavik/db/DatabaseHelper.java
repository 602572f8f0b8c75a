/*
 * Creates and versions the SQLite file that backs the download and favorites code, with three
 * tables: info holds one downloaded-length row per path and thread, musicinfo holds song records
 * with an isdownloading flag, and favoritemusic holds favorited songs. A schema upgrade drops all
 * three tables and recreates them, so every stored row is lost whenever the version changes.
 */
package com.raldavik.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static final int VERSION = 18;					//版本
	private static final String DATABASENAME = "downloadFile.db";	//数据库名称
	/**
	 * The name, factory and version arguments are ignored, so this behaves exactly like the
	 * one-argument constructor.
	 */
	public DatabaseHelper(Context context, String name,	SQLiteDatabase.CursorFactory factory, int version) {
		super(context, DATABASENAME, null, VERSION);
	}
	public DatabaseHelper(Context context) {
		super(context, DATABASENAME, null, VERSION);	
	}
	public void onCreate(SQLiteDatabase db) {
		String sql = "create table info (_id integer primary key,local_id int,path text, threadid int , downloadlength int )";
	    db.execSQL(sql);	
	    String sql2 = "create table musicinfo (_id integer primary key,local_id int,album_logo text, song_name text ,artist_name text,favorite text,song_play text,song_unfold text,song_location text,song_local_location text,isdownloading int )";
	    db.execSQL(sql2);
	    String sql3 = "create table favoritemusic (_id integer primary key,local_id int,album_logo text, song_name text ,artist_name text,album_name text,duration int,size long,type text,display_name text, song_unfold text,song_location text,islocal int,bitrate int )";
	    db.execSQL(sql3);
	}
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String sql = "drop table if exists info";
		db.execSQL(sql);
		String sql2 = "drop table if exists musicinfo";
		db.execSQL(sql2);
		String sql3 = "drop table if exists favoritemusic";
		db.execSQL(sql3);
		// Recreating the tables after the drops leaves the schema matching onCreate, with all
		// tables empty.
		onCreate(db);
	}
}

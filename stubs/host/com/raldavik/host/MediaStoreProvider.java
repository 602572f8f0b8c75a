package com.raldavik.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore.Audio.Media;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.Locale;

/**
 * Stands in for the device's media store (authority "media"): its audio table lists the MP3 files
 * of a folder, added as they appear there, and keeps a row until it is deleted. Register it with
 * Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
public class MediaStoreProvider extends ContentProvider {
	/** The folder whose MP3 files the audio table lists. */
	public static File folder;
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE audio (" + Media._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + Media.TITLE
				+ " TEXT, " + Media.TITLE_KEY + " TEXT, " + Media.ARTIST + " TEXT, " + Media.ALBUM + " TEXT, "
				+ Media.ALBUM_ID + " INTEGER, " + Media.DURATION + " INTEGER, " + Media.SIZE + " INTEGER, "
				+ Media.DATA + " TEXT UNIQUE, " + Media.DISPLAY_NAME + " TEXT, " + Media.MIME_TYPE + " TEXT)");
		return true;
	}

	/** Adds a row for each MP3 file of the folder that has none yet. */
	private synchronized void scan() {
		for (Song s : Song.list(folder)) {
			String path = s.file.getAbsolutePath();
			ContentValues v = new ContentValues();
			v.put(Media.TITLE, s.title);
			v.put(Media.TITLE_KEY, s.title.toLowerCase(Locale.ROOT));
			v.put(Media.ARTIST, s.artist == null ? "<unknown>" : s.artist);
			v.put(Media.ALBUM, s.album == null ? "<unknown>" : s.album);
			v.put(Media.ALBUM_ID, s.album == null ? 0 : s.album.hashCode() & 0x7fffffff);
			v.put(Media.DURATION, s.length);
			v.put(Media.SIZE, s.file.length());
			v.put(Media.DATA, path);
			v.put(Media.DISPLAY_NAME, s.file.getName());
			v.put(Media.MIME_TYPE, "audio/mpeg");
			db.insertWithOnConflict("audio", null, v, SQLiteDatabase.CONFLICT_IGNORE);
			// What the device's metadata retriever reads from the file (bits per second).
			ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_BITRATE,
					Integer.toString(s.bitrate * 1000));
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		scan();
		return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete("audio", selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}

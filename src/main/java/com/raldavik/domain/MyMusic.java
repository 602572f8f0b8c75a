/*
 * Holds one song's data as a Serializable bean of fields with getters and setters. It carries a
 * song through the lists, the play queue and the database. Only the download handler is transient,
 * so it is lost when a song is serialized.
 */
package com.raldavik.domain;

import android.os.Handler;

import java.io.Serializable;

import raldavik.RaldaVik;

/**
 * One song, local or online, as the lists, the play queue and the database pass it around.
 */
public class MyMusic implements Serializable {
	/**
	 * A fixed version id, so serialized songs still read back after compatible changes to the
	 * class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The song's local id. AlbumFragment matches favorite broadcasts against this field.
	 */
	private int local_id;
	private int song_id;
	private String song_name;
	private String artist_name;
	private String album_name;
	private String album_logo;
	private String song_location;
	private String song_local_location;
	private String display_name;
	private String type;
	private int duration;
	private long size;
	private int bitrate;
	private int islocal;
	/**
	 * An int, not a boolean. AlbumFragment stores the broadcast's "action" extra here, 2 when the
	 * extra is absent.
	 */
	private int isFavorite;
	private int isdownloading;
	/**
	 * A boolean kept apart from the int isdownloading; each has its own setter, and neither
	 * updates the other.
	 */
	private boolean downloading;
	// The download row's progress handler; not part of the song, so not serialized.
	private transient Handler handler;
	/** The song's row in the search list, for the download progress messages. */
	public int position;

	/**
	 * Every field keeps its default (0, null or false) until a setter fills it.
	 */
	public MyMusic() {
	}

	/**
	 * Leaves song_id, song_local_location, islocal, isFavorite, isdownloading and downloading at
	 * their defaults, so callers must set these afterwards if they need them.
	 */
	public MyMusic(int local_id, String song_location, String song_name, String artist_name, String album_name,
			int duration, long size, String display_name, String type, String album_logo, int bitrate) {
		this.local_id = local_id;
		this.song_location = song_location;
		this.song_name = song_name;
		this.artist_name = artist_name;
		this.album_name = album_name;
		this.duration = duration;
		this.size = size;
		this.display_name = display_name;
		this.type = type;
		this.album_logo = album_logo;
		this.bitrate = bitrate;
	}

	/** The lyric file PlayActivity looks for: RaldaVik.Lyric + song name + ".lrc". */
	public String getLrc_path() {
		// A null song_name gives the text "null" in the path, because that is how string
		// concatenation treats null.
		return RaldaVik.Lyric + song_name + ".lrc";
	}

	public int getLocal_id() {
		return local_id;
	}

	public void setLocal_id(int local_id) {
		this.local_id = local_id;
	}

	public int getSong_id() {
		return song_id;
	}

	public void setSong_id(int song_id) {
		this.song_id = song_id;
	}

	public String getSong_name() {
		return song_name;
	}

	public void setSong_name(String song_name) {
		this.song_name = song_name;
	}

	public String getArtist_name() {
		return artist_name;
	}

	public void setArtist_name(String artist_name) {
		this.artist_name = artist_name;
	}

	public String getAlbum_name() {
		return album_name;
	}

	public void setAlbum_name(String album_name) {
		this.album_name = album_name;
	}

	public String getAlbum_logo() {
		return album_logo;
	}

	public void setAlbum_logo(String album_logo) {
		this.album_logo = album_logo;
	}

	public String getSong_location() {
		return song_location;
	}

	public void setSong_location(String song_location) {
		this.song_location = song_location;
	}

	public String getSong_local_location() {
		return song_local_location;
	}

	public void setSong_local_location(String song_local_location) {
		this.song_local_location = song_local_location;
	}

	public String getDisplay_name() {
		return display_name;
	}

	public void setDisplay_name(String display_name) {
		this.display_name = display_name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public int getBitrate() {
		return bitrate;
	}

	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}

	public int getIslocal() {
		return islocal;
	}

	public void setIslocal(int islocal) {
		this.islocal = islocal;
	}

	public int getIsFavorite() {
		return isFavorite;
	}

	public void setIsFavorite(int isFavorite) {
		this.isFavorite = isFavorite;
	}

	public int getIsdownloading() {
		return isdownloading;
	}

	public void setIsdownloading(int isdownloading) {
		this.isdownloading = isdownloading;
	}

	public boolean isDownloading() {
		return downloading;
	}

	public void setDownloading(boolean downloading) {
		this.downloading = downloading;
	}

	/**
	 * Null until setHandler is called, and always null after deserialization because the field is
	 * transient.
	 */
	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}
}

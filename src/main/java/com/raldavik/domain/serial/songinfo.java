/*
 * Gson fills these fields from JSON keys of the same spelling. A key missing from the answer
 * leaves its field null, or 0 for song_id.
 */
package com.raldavik.domain.serial;

/** A song's details: names, picture links (several sizes) and its lyric link. */
public class songinfo {
	private int song_id;
	private String title;
	private String author;
	private String album_title;
	private String pic_big;
	private String pic_huge;
	private String pic_premium;
	private String pic_radio;
	private String pic_small;
	/**
	 * Null when the song has no lyric file on the server.
	 */
	private String lrclink;

	public int getSong_id() {
		return song_id;
	}

	public String getTitle() {
		return title;
	}

	public String getAuthor() {
		return author;
	}

	public String getAlbum_title() {
		return album_title;
	}

	public String getPic_big() {
		return pic_big;
	}

	public String getPic_huge() {
		return pic_huge;
	}

	public String getPic_premium() {
		return pic_premium;
	}

	public String getPic_radio() {
		return pic_radio;
	}

	public String getPic_small() {
		return pic_small;
	}

	public String getLrclink() {
		return lrclink;
	}
}

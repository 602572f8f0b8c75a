package com.raldavik.domain.serial;

import com.raldavik.R;

import java.util.List;

import raldavik.RaldaVik;

/**
 * The music server's two endpoints. The server's address is the string resource
 * R.string.music_server, ending in "/" (e.g. "http://127.0.0.1:8090/"). Both answer JSON in
 * UTF-8, read with Gson, so the JSON names are the field names of the classes in this package.
 * <ul>
 * <li>Search: {@code <server>search?key=<key>&page=<page>&size=<size>}. key is the text typed,
 * already percent-encoded from GB2312 bytes by the caller (URLEncoder.encode(key, "gb2312"),
 * space as "+"; it may be empty); page counts from 1 and size is the page length. A song
 * matches when its title, singer or album contains the key. Answer (search_common_response):
 * {@code {"song_list":[{"song_id":123}, ...]}}, an empty list when nothing matches.</li>
 * <li>Song details: {@code <server>song?id=<song_id>&bit=<bit>&size=<size>}. bit is the highest
 * bitrate wanted in kbps ("320"), size the most bitrate entries wanted. Answer
 * (song_downWeb_response): {@code {"songinfo":{"song_id":123,"title":"..","author":"..",
 * "album_title":"..","pic_big":url,"pic_huge":url,"pic_premium":url,"pic_radio":url,
 * "pic_small":url,"lrclink":url},"bitrate":[{"file_link":url,"file_size":bytes,
 * "file_extension":"mp3","file_bitrate":kbps}, ...]}}. A missing field reads as null or 0;
 * lrclink is the song's .lrc file (absent when it has none), file_link the audio file; every
 * url is absolute and served by the same server.</li>
 * </ul>
 */
public class MusicInterface_Util {

	/**
	 * Read from the resources on every call; nothing is cached here.
	 */
	private static String server() {
		return RaldaVik.getInstance().getString(R.string.music_server);
	}

	/** The search URL; key must be URL-encoded already. */
	public static String getQueryMusicUrl(String key, int page, int size) {
		// For example, key "abc", page 2 and size 20 give <server>search?key=abc&page=2&size=20.
		return server() + "search?key=" + key + "&page=" + page + "&size=" + size;
	}

	/** The song details URL: its info and its files by bitrate. */
	public static String getQueryMusicDownloadUrl(int songId, String bit, int size) {
		// For example, song 123, bit "320" and size 5 give <server>song?id=123&bit=320&size=5.
		return server() + "song?id=" + songId + "&bit=" + bit + "&size=" + size;
	}

	/**
	 * Picks the file a song is played and downloaded from: the highest bitrate among the
	 * entries that have a link; null when none has.
	 */
	public static bitrate_elt returnBitrate_elt(List<bitrate_elt> list) {
		bitrate_elt best = null;
		for (bitrate_elt be : list) {
			// Null entries and null or empty links are skipped. The test is a strict >, so among
			// entries with equal bitrate the first in the list wins. The list itself must not be
			// null.
			if (be != null && be.getFile_link() != null && !be.getFile_link().equals("")
					&& (best == null || be.getFile_bitrate() > best.getFile_bitrate())) {
				best = be;
			}
		}
		return best;
	}
}

/*
 * Gson target for the song details answer: the song's info paired with its files, one per bitrate.
 */
package com.raldavik.domain.serial;

import java.util.List;

/** The song details answer: {"songinfo":{..},"bitrate":[{..}, ...]}. */
public class song_downWeb_response {
	private songinfo songinfo;
	private List<bitrate_elt> bitrate;

	public songinfo getSonginfo() {
		return songinfo;
	}

	public List<bitrate_elt> getBitrate() {
		return bitrate;
	}
}

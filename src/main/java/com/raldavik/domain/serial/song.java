package com.raldavik.domain.serial;

/** One search hit: {"song_id":..}. */
public class song {
	/**
	 * 0 when the hit has no song_id, since Gson leaves the default.
	 */
	private int song_id;

	public int getSong_id() {
		return song_id;
	}
}

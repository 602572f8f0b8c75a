/*
 * Gson target for the search answer; song_list holds one song id per hit.
 */
package com.raldavik.domain.serial;

import java.util.List;

/** The search answer: {"song_list":[{"song_id":..}, ...]}. */
public class search_common_response {
	private List<song> song_list;

	public List<song> getSong_list() {
		return song_list;
	}
}

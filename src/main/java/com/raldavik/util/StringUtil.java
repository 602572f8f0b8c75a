package com.raldavik.util;

import com.raldavik.service.MusicService;

public class StringUtil {
	/** Milliseconds as mm:ss, or h:mm:ss from an hour on. */
	public static String makeTimeString(long milliSecs) {
		// Formatting lives in MusicService; this only forwards to it.
		return MusicService.makeTimeString(milliSecs);
	}
}

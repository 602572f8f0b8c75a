/*
 * Sends a line of debug text to the Android log under the tag "MusicUtils".
 */
package MusicUtils;

import android.util.Log;

/**
 * Debug output.
 */
public class MusicUtils_2 {

	public static void println(String s) {
		Log.d("MusicUtils", s);
	}
}

/*
 * Checks that returnBitrate_elt, given a Gson-decoded list, picks the element with the highest
 * file_bitrate among those with a non-empty file_link, and returns null when none has one.
 */
package com.raldavik.domain.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;

import java.util.List;

public class MusicInterface_UtilTest {
	private static List<bitrate_elt> list(String json) {
		return new Gson().fromJson(json, new TypeToken<List<bitrate_elt>>() {
		}.getType());
	}

	@Test
	public void picksTheHighestBitrateThatHasALink() {
		// The 320 entry has no link and the 256 entry has an empty one, so 192 beats 128 and 64.
		bitrate_elt be = MusicInterface_Util.returnBitrate_elt(list("[{\"file_link\":\"http://s/a64\",\"file_bitrate\":64},"
				+ "{\"file_link\":\"http://s/a192\",\"file_bitrate\":192},{\"file_bitrate\":320},"
				+ "{\"file_link\":\"\",\"file_bitrate\":256},{\"file_link\":\"http://s/a128\",\"file_bitrate\":128}]"));
		assertEquals("http://s/a192", be.getFile_link());
		assertNull(MusicInterface_Util.returnBitrate_elt(list("[{\"file_bitrate\":320},{\"file_link\":\"\"}]")));
		assertNull(MusicInterface_Util.returnBitrate_elt(list("[]")));
	}
}

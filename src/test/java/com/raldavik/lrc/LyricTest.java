/*
 * Writes an .lrc file named after the song under RaldaVik.Lyric and checks that Lyric turns it
 * into entries ordered by start time in milliseconds, with an empty list when the file is absent.
 */
package com.raldavik.lrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldavik.domain.MyMusic;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import raldavik.RaldaVik;

public class LyricTest {
	@Test
	public void readsTimeTagsInTimeOrder() throws Exception {
		File file = new File(RaldaVik.Lyric + "LyricTest.lrc");
		file.getParentFile().mkdirs();
		// Lines that are dropped: the [ti:] header, the untagged line, the non-numeric minute and
		// the tag after text. The line with two tags gives two entries, and text is trimmed.
		Files.write(file.toPath(), ("[ti:Test]\n[00:05.50][01:02]chorus\n[00:01.2]first\nno tag\n[0a:10.00]bad\n"
				+ "late [00:04.00]tag\n[00:03.00]  spaced  \n[00:07.123]\n").getBytes(StandardCharsets.UTF_8));
		MyMusic music = new MyMusic();
		music.setSong_name("LyricTest");
		Lyric lyric = new Lyric(music);
		// [00:01.2] reads as 1200 ms, [00:07.123] as 7123 ms and [01:02] as 62000 ms; the
		// empty-text tag still counts.
		long[] times = { 1200, 3000, 5500, 7123, 62000 };
		String[] texts = { "first", "spaced", "chorus", "", "chorus" };
		assertEquals(times.length, lyric.list.size());
		for (int i = 0; i < times.length; i++) {
			assertEquals(times[i], lyric.list.get(i).getFromTime());
			assertEquals(texts[i], lyric.list.get(i).getContent());
		}
		file.delete();
		assertTrue(new Lyric(music).list.isEmpty());
	}
}

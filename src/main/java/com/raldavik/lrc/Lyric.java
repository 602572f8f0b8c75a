package com.raldavik.lrc;

import com.raldavik.domain.MyMusic;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A song's lyric, read from its .lrc file (MyMusic.getLrc_path()). Each line starting with one
 * or more [mm:ss.xx] tags gives one sentence per tag; other lines (tags such as [ti:..],
 * malformed ones) are skipped. No file gives an empty list.
 */
public class Lyric {
	/**
	 * Matches [01:23], [01:23.4] or [01:23.456]. The minutes may have any number of digits.
	 */
	private static final Pattern TAG = Pattern.compile("\\[(\\d+):(\\d{1,2}(?:\\.\\d{1,3})?)\\]");

	/** The sentences in time order. */
	public List<Sentence> list = new ArrayList<Sentence>();

	public Lyric(MyMusic music) {
		try {
			// The file is read as UTF-8.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(music.getLrc_path()), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				parseLine(line.trim());
			}
			reader.close();
		} catch (IOException e) {
			// no lyric file: the list stays empty
		}
		// Needed because one line may carry several times. Collections.sort is stable, so equal
		// times keep their file order.
		Collections.sort(list, new Comparator<Sentence>() {
			@Override
			public int compare(Sentence a, Sentence b) {
				return Long.compare(a.getFromTime(), b.getFromTime());
			}
		});
	}

	private void parseLine(String line) {
		Matcher m = TAG.matcher(line);
		List<Long> times = new ArrayList<Long>();
		int end = 0;
		// Only tags at the very start of the line count, each directly after the last. For
		// example, "[00:12.00][01:05.50]Hi" gives two "Hi" sentences.
		while (m.find() && m.start() == end) {
			// For example, [01:05.50] gives 1*60000 + round(5.5*1000) = 65500 ms.
			times.add(Long.parseLong(m.group(1)) * 60000 + Math.round(Double.parseDouble(m.group(2)) * 1000));
			end = m.end();
		}
		String content = line.substring(end).trim();
		for (long time : times) {
			list.add(new Sentence(time, content));
		}
	}
}

package com.raldavik.host;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** One MP3 file with its ID3 title, artist and album (null where the tag has none), length and bitrate. */
class Song {
	final File file;
	final String title;
	final String artist;
	final String album;
	final long length;
	final int bitrate;

	Song(File file) throws Exception {
		Mp3File mp3 = new Mp3File(file.getPath());
		ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
		String name = file.getName().substring(0, file.getName().lastIndexOf('.'));
		this.file = file;
		title = tag == null || tag.getTitle() == null ? name : tag.getTitle();
		artist = tag == null ? null : tag.getArtist();
		album = tag == null ? null : tag.getAlbum();
		length = mp3.getLengthInMilliseconds();
		bitrate = mp3.getBitrate();
	}

	/** The MP3 files of dir, by file name; files that are no MP3 are left out. */
	static List<Song> list(File dir) {
		List<Song> songs = new ArrayList<Song>();
		File[] files = dir.listFiles();
		if (files == null) {
			return songs;
		}
		Arrays.sort(files);
		for (File f : files) {
			if (f.getName().endsWith(".mp3")) {
				try {
					songs.add(new Song(f));
				} catch (Exception e) {
					System.out.println("not an MP3: " + f + " (" + e + ")");
				}
			}
		}
		return songs;
	}

	/** The file beside this one with the same name and another extension. */
	File beside(String extension) {
		String name = file.getName();
		return new File(file.getParentFile(), name.substring(0, name.lastIndexOf('.')) + extension);
	}
}

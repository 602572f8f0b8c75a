package com.raldavik.domain.serial;

/** One file of a song: its link, size in bytes, extension and bitrate in kbps. */
public class bitrate_elt {
	/**
	 * Each field is named as its JSON key because Gson maps by field name. Renaming a field drops
	 * its value.
	 */
	private String file_link;
	private long file_size;
	private String file_extension;
	private int file_bitrate;

	public String getFile_link() {
		return file_link;
	}

	public long getFile_size() {
		return file_size;
	}

	public String getFile_extension() {
		return file_extension;
	}

	public int getFile_bitrate() {
		return file_bitrate;
	}
}

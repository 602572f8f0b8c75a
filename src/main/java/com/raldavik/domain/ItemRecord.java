package com.raldavik.domain;

/**
 * One row of the info table: how much of a download thread's part is already saved.
 */
public class ItemRecord {
	public final String path;
	public final int threadid;
	/**
	 * Bytes of this thread's part already written to the file. FileDownloader resumes from this
	 * count.
	 */
	public final int downloadlength;

	public ItemRecord(String path, int threadid, int downloadlength) {
		this.path = path;
		this.threadid = threadid;
		this.downloadlength = downloadlength;
	}
}

package com.raldavik.lrc;

/**
 * One lyric line and the time it starts at.
 */
public class Sentence {
	/**
	 * Lyric sorts by this, and LyricView compares it with the play position.
	 */
	private final long fromTime;
	private final String content;

	public Sentence(long fromTime, String content) {
		this.fromTime = fromTime;
		this.content = content;
	}

	/** Start time in milliseconds. */
	public long getFromTime() {
		return fromTime;
	}

	public String getContent() {
		return content;
	}
}

package com.raldavik.interfaces;

import com.raldavik.domain.MyMusic;

import java.util.ArrayList;
import java.util.List;

/**
 * Playback control contract; positions and seek values are in milliseconds, and play(int) indexes
 * into the queue returned by getQueue.
 */
public interface IMediaPlaybackService {
	/**
	 * Stops playback.
	 */
	void stop();

	/**
	 * Pauses playback (call play() to resume)
	 */
	void pause();

	/**
	 * Starts or resumes playback. If playback had previously been paused, playback will continue
	 * from where it was paused. If playback had been stopped, it will continue from the beginning.
	 */
	void play();

	/**
	 * Starts playing the track at the given position in the queue.
	 * 
	 * @param whichfile The position in the queue of the track that will be played.
	 */
	void play(int whichfile);

	/**
	 * Returns the name of the current song
	 * 
	 * @return The name of the current song.
	 */
	String getSong_name();
	/**
	 * Returns the artist of the current song, alongside getSong_name.
	 */
	String getSong_singer();

	/**
	 * Returns the current song
	 * 
	 * @return The current song.
	 */
	MyMusic getPlayMediaFile();

	/**
	 * Skips to the previous track.
	 */
	void prev();

	/**
	 * Skips to the next track.
	 */
	void next();

	/**
	 * Gets the queue
	 */
	ArrayList<MyMusic> getQueue();

	/**
	 * Gets the playlist
	 */
	ArrayList<MyMusic> getPlayList();

	/**
	 * Returns the current play list number
	 */
	public int getQueuePosition();

	/**
	 * Checks whether audio is currently playing.
	 * 
	 * @return true if something is playing, false otherwise.
	 */
	boolean isPlaying();

	/**
	 * Queries the audio session ID.
	 * 
	 * @return The audio session ID.
	 */
	int getAudioSessionId();

	/**
	 * Queries the current position in the current song.
	 * 
	 * @return The current playback position in milliseconds.
	 */
	long position();

	/**
	 * Queries the total playing time of the current song.
	 * 
	 * @return The total playing time of the current song.
	 */
	long duration();

	/**
	 * Seeks to the specified time.
	 * 
	 * @param pos The time in milliseconds to seek to.
	 */
	void seek(long pos);

	/**
	 * Returns true if this is prepared
	 */
	boolean isPrepared();

	/**
	 * Checks the percentage of the buffered data.
	 * 
	 * @return The percentage of the buffered data.
	 */
	int percent();

	/**
	 * Adds multiple MyMusic items to the playback queue.
	 * 
	 * @param list Contains MyMusic items that will be added to the playback queue.
	 */
	void enqueue(List<MyMusic> list, boolean isPlayVisible, int playPage);

	/**
	 * Returns the media player play mode
	 */
	int getMediaPlayMode();

	/**
	 * Sets the media player play mode
	 * 
	 * @param playMode The play mode that will be used for all songs in the playlist
	 */
	void setMediaPlayMode(int playMode);
}

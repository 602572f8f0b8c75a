/*
 * Two shared display settings for the universal image loader, each built once: both cache pictures
 * in memory and on disk, and both show one fixed drawable while loading, for an empty address and
 * on failure.
 */
package com.raldavik.util;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.raldavik.R;

/**
 * Display options for the list covers (options) and the player's cover (playoptions).
 */
public class ImageLoaderCfg {
	/**
	 * The list covers fall back to the music_online drawable.
	 */
	public static final DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.music_online).showImageForEmptyUri(R.drawable.music_online)
			.showImageOnFail(R.drawable.music_online).cacheInMemory(true).cacheOnDisk(true).build();

	/**
	 * The player's cover falls back to the app icon instead.
	 */
	public static final DisplayImageOptions playoptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.icon).showImageForEmptyUri(R.drawable.icon)
			.showImageOnFail(R.drawable.icon).cacheInMemory(true).cacheOnDisk(true).build();
}

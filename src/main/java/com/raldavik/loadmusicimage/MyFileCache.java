package com.raldavik.loadmusicimage;

import android.content.Context;

import java.io.File;

/**
 * Downloaded images in the app's cache folder, one file per url (named by its hash code).
 */
public class MyFileCache {
	private File cacheDir;

	public MyFileCache(Context context) {
		cacheDir = context.getCacheDir();
	}

	public File getFile(String url) {
		// For example, a url whose hashCode is -12 is stored in a file named "-12".
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}
}

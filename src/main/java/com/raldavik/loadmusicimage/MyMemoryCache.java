package com.raldavik.loadmusicimage;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Bitmaps by url, held softly so the system may reclaim them; a null bitmap may be stored.
 */
public class MyMemoryCache {
	/**
	 * Synchronized so that several threads may call get and put.
	 */
	private Map<String, SoftReference<Bitmap>> cache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

	public Bitmap get(String url) {
		SoftReference<Bitmap> ref = cache.get(url);
		// Returns null both when the url was never put and when its bitmap was reclaimed.
		return ref == null ? null : ref.get();
	}

	public void put(String url, Bitmap bitmap) {
		cache.put(url, new SoftReference<Bitmap>(bitmap));
	}
}

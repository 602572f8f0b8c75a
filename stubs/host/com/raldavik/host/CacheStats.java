package com.raldavik.host;

import android.content.Context;

import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

/**
 * Stands in for the device's package size statistics: the app's cache size is what its cache
 * folders hold. The package manager hands the same stats object to each query, so a test that
 * changes the folders calls update again before the main looper delivers the answer.
 */
public class CacheStats {
	private static final android.content.pm.PackageStats stats = new android.content.pm.PackageStats("com.raldavik");

	public static void update(Context context) {
		stats.cacheSize = size(context.getCacheDir()) + size(context.getExternalCacheDir());
		Map<String, android.content.pm.PackageStats> map = ReflectionHelpers.getStaticField(ShadowPackageManager.class,
				"packageStatsMap");
		map.put(context.getPackageName(), stats);
	}

	private static long size(File file) {
		if (file == null) {
			return 0;
		}
		File[] files = file.listFiles();
		if (files == null) {
			return file.length();
		}
		long size = 0;
		for (File f : files) {
			size += size(f);
		}
		return size;
	}
}

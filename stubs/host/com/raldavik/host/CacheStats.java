package com.raldavik.host;

import android.app.ApplicationPackageManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

/**
 * Stands in for the device's package size statistics: the app's cache size is what its cache
 * folders hold, measured again for each getPackageSizeInfo request, as a phone does. Given to
 * every run through robolectric.properties.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class CacheStats extends ShadowApplicationPackageManager {
	private static final android.content.pm.PackageStats stats = new android.content.pm.PackageStats("com.raldavik");

	@Implementation
	@Override
	protected void getPackageSizeInfoAsUser(String packageName, int userId, Object observer) {
		update(RuntimeEnvironment.getApplication());
		super.getPackageSizeInfoAsUser(packageName, userId, observer);
	}

	private static void update(Context context) {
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

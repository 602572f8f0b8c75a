package com.raldavik.host;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * Stands in for the device's media decoder: ShadowMediaPlayer learns each data source's length
 * from the MP3 it names (a file path, or a music link of MusicServer). Call start() in each test.
 */
public class MediaInfo {
	public static void start() {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				String path = ReflectionHelpers.getField(source, "dataSource");
				File file = path.startsWith("http") ? MusicServer.fileFor(path) : new File(path);
				try {
					return new ShadowMediaPlayer.MediaInfo((int) new Song(file).length, 0);
				} catch (Exception e) {
					// Unknown media: setDataSource fails as on a device.
					return null;
				}
			}
		});
	}
}

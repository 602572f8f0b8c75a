package com.raldavik.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.raldavik.activity.BaseActivity;
import com.raldavik.activity.DownloadActivity;
import com.raldavik.activity.EQActivity;
import com.raldavik.activity.HelpActivity;
import com.raldavik.activity.ModeActivity;
import com.raldavik.activity.MusicListActivity1;
import com.raldavik.activity.PitchActivity;
import com.raldavik.activity.PlayActivity;
import com.raldavik.activity.RelatedActivity;
import com.raldavik.service.MusicService;
import com.raldavik.widget.ArcSeekBar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import raldavik.RaldaVik;

/**
 * Stands in for the phone around the app; call setUp() in a Robolectric test before the app's
 * activities start: no sdk-sandbox check (so an ActivityGroup hosts its pages), its MusicService for
 * bindService, the card (external storage) at mnt/sdcard with the songs and the lyric where the player
 * looks, the music server, the media store and media info. Paths are relative to the working directory
 * target/run.
 */
public class Host {
	/** The songs, lyric and pictures of stubs/music. */
	public static final File CATALOGUE = new File("../../stubs/music");

	/** Sets everything up and returns the MusicService that bindService hands out. */
	public static MusicService setUp() throws IOException, InterruptedException {
		// ActivityThread's sdk-sandbox check calls a package manager method Robolectric lacks.
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);

		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, MusicService.class);
		MusicService service = Robolectric.buildService(MusicService.class, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));

		freshProcess();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageDirectory(new File("mnt/sdcard").getAbsoluteFile().toPath());
		delete(new File("mnt"));
		copy(".mp3", new File(RaldaVik.Music));
		copy(".lrc", new File(RaldaVik.Lyric));
		MusicServer.start(CATALOGUE);
		MediaStoreProvider.folder = new File(RaldaVik.Music);
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		MediaInfo.start();
		return service;
	}

	/** The app's static state as a new process has it (the test JVM keeps statics between tests). */
	private static void freshProcess() throws InterruptedException {
		// ends the lyric threads of an earlier run's player page and lets what its threads post run
		PlayActivity.isupdatalrc = false;
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		BaseActivity.mediaPlaybackService = null;
		RaldaVik.PLAYING_PAGE = RaldaVik.PLAYING_TYPE = RaldaVik.PLAYING_LOCAL_ID = -1;
		MusicService.playIndex = -1;
		MusicService.mMediaPlayer = null;
		MusicService.localListCache.clear();
		MusicService.onlineListCache.clear();
		MusicListActivity1.musicPathList.clear();
		PlayActivity.isupdatalrc = true;
		ModeActivity.isOn = EQActivity.eqIsOn = ArcSeekBar.isOpen = false;
		ModeActivity.modeType = -1;
		RelatedActivity.isOnTop = HelpActivity.isOnTop = PitchActivity.isOnTop = false;
		RelatedActivity.currentItem = HelpActivity.currentItem = 0;
		DownloadActivity.myhandler = null;
	}

	/** The card's files as a new phone has them: none. */
	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	private static void copy(String extension, File to) throws IOException {
		to.mkdirs();
		for (File f : CATALOGUE.listFiles()) {
			if (f.getName().endsWith(extension)) {
				Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}

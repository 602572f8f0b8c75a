/*
 * Sets up process-wide state when the app starts: a music preference store, a saved language
 * applied to the app's resources and to each activity's resources, a crash handler, the image
 * loader, and a headset receiver that pauses playback on unplug. Static fields hold storage
 * folders, tab names and icons, playing state and sound presets that activities read and write
 * directly. getInstance returns the object assigned during onCreate, so it is null before that.
 * The download and main-screen handlers are kept here so other components can reach them, and stay
 * null until their setters run.
 */
package raldavik;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.raldavik.R;
import com.raldavik.activity.BaseActivity;
import com.raldavik.activity.DownloadActivity;
import com.raldavik.crash.CrashHandler;
import com.raldavik.util.MusicPreference;

import java.util.Locale;

@SuppressWarnings({ "unused" })
public class RaldaVik extends Application {

	// Storage folders for music, pitch, lyric, temporary and album files, each ending in a slash
	// so a file name can be appended directly.
	public static final String Music = "mnt/sdcard/RaldaVik/Music/";
	public static final String Pitch = "mnt/sdcard/RaldaVik/Pitch/";
	public static final String Lyric = "mnt/sdcard/RaldaVik/Lyric/";
	public static final String Temp = "mnt/sdcard/RaldaVik/Temp/";
	public static final String Album = "mnt/sdcard/RaldaVik/Album/";
	// Index order is shared with both icon arrays and the index constants below, e.g. PLAYACTIVITY
	// 5 gives "PlayActivity", R.drawable.player and R.drawable.player2; index 9,
	// "MoremenuActivity", has no constant.
	public static final String[] ContentActivityname = { "RelatedActivity",
			"SearchMusicActivity", "DownloadActivity", "MusicListActivity1",
			"FavoriteActivity", "PlayActivity", "PitchActivity",
			"EQActivity", "ModeActivity", "MoremenuActivity" };
	public static final int[] mTabIconArray = { R.drawable.related,
			R.drawable.search, R.drawable.cloud, R.drawable.local,
			R.drawable.favorite_guide, R.drawable.player, R.drawable.pitch,
			R.drawable.eq, R.drawable.mode, R.drawable.more };
	public static final int[] mTabPressedIconArray = { R.drawable.related2,
			R.drawable.search2, R.drawable.cloud2, R.drawable.local2,
			R.drawable.favorite2_guide, R.drawable.player2, R.drawable.pitch2,
			R.drawable.eq2, R.drawable.mode2, R.drawable.more2 };

	// -1 is the starting value, distinct from the 0-based page indices and the 100 to 103 type
	// codes.
	public static int PLAYING_PAGE = -1;
	public static int PLAYING_TYPE = -1;
	public static int PLAYING_LOCAL_ID = -1;
	public static final int PLAYINGLOCAL = 100;
	public static final int PLAYINGSEARCH = 101;
	public static final int PLAYINGFAVORITE = 102;
	public static final int PLAYINGDOWNLOAD = 103;
	public static final int ONLINE = 0;
	public static final int LOCAL = 1;
	public static int RELATEDACTIVITY = 0;
	public static int SEARCHMUSICACTIVITY = 1;
	public static int DOWNLOADACTIVITY = 2;
	public static int MUSICLISTACTIVITY = 3;
	public static int FAVORITEACTIVITY = 4;
	public static int PLAYACTIVITY = 5;
	public static int PITCHACTIVITY = 6;
	public static int EQACTIVITY = 7;
	public static int MODEACTIVITY = 8;
	
	// These arrays are public and not final, so a write to an element changes the preset for every
	// reader.
	public static int[] SURROUND={1000,1000};
	public static int[] ROOM={1000,0};
	public static int[] NORMAL={0,0};
	public static int[] FREE={0,1000};
	private Context mContext;
	private static RaldaVik instance;
	public static MusicPreference musicPreference;
	public static ImageView OLD_PLAY_BTN;
	// Built in onCreate, which runs on the main thread, so work posted to it runs on the main
	// looper.
	private Handler mHandler;
	// 下载管理的消息处理器
	private DownloadActivity.MyHandler handler = null;
	// 主界面的消息处理器
	private MainActivity.MainHandler mainhandler = null;

	public static RaldaVik getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this.getApplicationContext();
		mHandler = new Handler();
		musicPreference = new MusicPreference(this);
		// Runs before instance is set, so the lifecycle callbacks are in place before any activity
		// is created.
		applyLocale();
		instance = this;
		// 注册监听广播
		IntentFilter headsetFilter = new IntentFilter();
		initImageLoader(getApplicationContext());
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(mContext);
		headsetFilter.addAction(Intent.ACTION_HEADSET_PLUG); // 耳机的状态
		// ACTION_HEADSET_PLUG is a sticky broadcast, so registering can deliver the current state
		// at once and pause playback if no headset is connected.
		registerReceiver(receiver, headsetFilter);
	}

	// 启动时恢复LanguageActivity保存的语言, and give it to each window as it is created (a window's
	// resources start from the system's language)
	private void applyLocale() {
		applyLocale(getResources());
		// Activities receive their own Resources, so the saved language is applied again as each
		// one is created.
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle state) {
				applyLocale(activity.getResources());
			}
			public void onActivityStarted(Activity activity) {}
			public void onActivityResumed(Activity activity) {}
			public void onActivityPaused(Activity activity) {}
			public void onActivityStopped(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
			public void onActivityDestroyed(Activity activity) {}
		});
	}

	private void applyLocale(Resources resources) {
		// A missing key or unknown value leaves the system language in place.
		String keep = getSharedPreferences("com.raldavik", MODE_PRIVATE).getString("locale", null);
		// For example, "simplechinese" gives Locale.SIMPLIFIED_CHINESE, while null matches no
		// branch and yields null.
		Locale locale = "english".equals(keep) ? Locale.ENGLISH : "simplechinese".equals(keep)
				? Locale.SIMPLIFIED_CHINESE : "traditionalchinese".equals(keep) ? Locale.TRADITIONAL_CHINESE : null;
		if (locale != null) {
			// Also changes the JVM default used for formatting text, dates and numbers.
			Locale.setDefault(locale);
			Configuration config = resources.getConfiguration();
			// The configuration is modified in place and only takes effect when passed back
			// through updateConfiguration.
			config.locale = locale;
			resources.updateConfiguration(config, resources.getDisplayMetrics());
		}
	}

	public Context getMContext() {
		return mContext;
	}

	// 设置下载管理的消息处理器
	public void setHandler(DownloadActivity.MyHandler handler) {
		this.handler = handler;
	}

	/**
	 * 获取下载管理的消息处理器
	 */
	public DownloadActivity.MyHandler getHandler() {
		return handler;
	}

	public Handler getMHandler() {
		return mHandler;
	}

	// 获取主界面的消息处理器
	public MainActivity.MainHandler getMainhandler() {
		return mainhandler;
	}

	// 设置主界面的消息处理器
	public void setMainhandler(MainActivity.MainHandler mainhandler) {
		this.mainhandler = mainhandler;
	}

	// 耳机状态广播接收者
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Defaulting to 1 treats an intent without the extra as plugged in, so it does not
			// pause.
			int state = intent.getIntExtra("state", 1);//获取当前的耳机状态
			if (state == 0) {
				//拔出了耳机
				if (BaseActivity.mediaPlaybackService != null) {
					BaseActivity.mediaPlaybackService.pause();
				}
			}
		}
	};
	public static void initImageLoader(Context context) {
	    @SuppressWarnings("deprecation")
		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
	    // Thread.NORM_PRIORITY is 5, so loader threads run at priority 3, below the UI thread.
	    config.threadPriority(Thread.NORM_PRIORITY - 2);
	    // Keeps only one decoded size per image URI in the memory cache.
	    config.denyCacheImageMultipleSizesInMemory();
	    // Names disk cache files by the MD5 hash of the image URI.
	    config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
	    // 50 × 1024 × 1024 = 52,428,800 bytes.
	    config.diskCacheSize(50 * 1024 * 1024); // 50 MiB
	    // The newest request is loaded first, so images that just came into view do not wait
	    // behind older requests.
	    config.tasksProcessingOrder(QueueProcessingType.LIFO);
	    config.writeDebugLogs(); // Remove for release app

	    // Initialize ImageLoader with configuration.
	    ImageLoader.getInstance().init(config.build());
	}
}

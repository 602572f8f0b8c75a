/*
 * Shows the device's local music in four swipeable pages (songs, singers, albums, folders) and
 * rescans the media store on request. When onInitEnd runs or the scan view is tapped, the handler
 * starts a background thread. That thread reads audio rows and posts each kept track onto the UI
 * thread into the shared static musicPathList. In one final UI-thread step it then marks
 * favorites, rebuilds the pager, queues the list in the playback service, notifies the favorites
 * screen and broadcasts a refresh. A static flag stops a new scan thread from starting while one
 * runs, and a progress dialog stays up until that final step dismisses it.
 */
package com.raldavik.activity;

import MusicUtils.MusicUtils_2;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.view.ViewHelper;
import com.raldavik.R;
import com.raldavik.db.DatabaseUtil;
import com.raldavik.domain.MyMusic;
import com.raldavik.fragment.AlbumFragment;
import com.raldavik.fragment.FolderFragment;
import com.raldavik.fragment.SearchFragment.SearchListener;
import com.raldavik.fragment.SingerFragment;
import com.raldavik.fragment.SongFragment;

import java.util.ArrayList;
import java.util.List;

import raldavik.RaldaVik;

/*
 * 本地音乐界面
 * 
 */
public class MusicListActivity1 extends BaseActivity implements OnClickListener {

	/**
	 * Number of pages and tabs; setIndicatorSize divides the screen width by it, and it matches
	 * the four fragments that initViewPager adds.
	 */
	private static final int PAGERCOUNT = 4;
	private ProgressDialog progressDialog;
	/**
	 * Width in pixels of one tab slot, set by setIndicatorSize; the indicator's offset is always a
	 * multiple of it plus a fraction of it.
	 */
	private int indicatorWidth;

	private static ViewPager vp_localmusic;
	private View view_localindicator;
	@SuppressWarnings("unused")
	private int top, index;
	/**
	 * Page to show after a rescan, taken from a REFRESHLIST message's obj; when null, the final
	 * scan step skips setCurrentItem.
	 */
	private Integer item;

	/**
	 * Shared scan result read by the pages and handed to the playback service and favorites
	 * screen; in this class it is cleared, filled and updated only inside runnables run on the UI
	 * thread.
	 */
	public static ArrayList<MyMusic> musicPathList = new ArrayList<MyMusic>();
	public static View local_back, rl_scan;

	/**
	 * Static, so shared by all instances; while true, the handler starts no new scan thread.
	 */
	private static boolean musicIsRefreshing = false;
	SharedPreferences sharedPreferences;
	/**
	 * Static so other code can ask for a rescan; it is created in init on the UI thread, so its
	 * messages are handled there.
	 */
	public static MusicListHandler mlisthandler;
	GetSDCardMusicThread refreshMusicThread;
	private SearchListener searchListener;

	public static final String REMOVE_ONLINE_MUSIC = "com.raldavik.music.remove";
	/**
	 * Message code for a rescan; unlike code 10086 from onInitEnd, it also re-shows the dialog and
	 * reads a target page from obj.
	 */
	public static final int REFRESHLIST = 10010;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_localmusic);
		local_back = findViewById(R.id.local_back);
		rl_scan = findViewById(R.id.rl_scan);
		local_back.setOnClickListener(this);
		rl_scan.setOnClickListener(this);
		vp_localmusic = (ViewPager) findViewById(R.id.vp_localmusic);
		TextView tv_ablum = (TextView) findViewById(R.id.tv_ablum);
		TextView tv_singer = (TextView) findViewById(R.id.tv_singer);
		TextView tv_song = (TextView) findViewById(R.id.tv_song);
		TextView tv_folder = (TextView) findViewById(R.id.tv_folder);
		tv_ablum.setOnClickListener(this);
		tv_singer.setOnClickListener(this);
		tv_song.setOnClickListener(this);
		tv_folder.setOnClickListener(this);
		view_localindicator = findViewById(R.id.view_localindicator);
		setIndicatorSize(PAGERCOUNT);
		// viewpager 视图滑动监听
		vp_localmusic.setOnPageChangeListener(onPageChangeListener);
		vp_localmusic.setOffscreenPageLimit(1);
		init();
	}

	public void initview() {
		RelativeLayout rl_scan = (RelativeLayout) findViewById(R.id.rl_scan);
		rl_scan.setOnClickListener(this);
	}

	private void init() {
		sharedPreferences = getSharedPreferences("com.raldavik", MODE_PRIVATE);
		mlisthandler = new MusicListHandler();
		// The dialog is shown before any scan starts, cannot be cancelled, and is dismissed only
		// by the scan thread's final UI step.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.searchingmusic));
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		// 显示进度对话框
		progressDialog.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Starts the first scan: code 10086 makes the handler start a scan thread unless one is
	 * already running.
	 */
	@Override
	protected void onInitEnd() {
		// 服务和ActivityGroup初始化完毕
		mlisthandler.sendEmptyMessage(10086);
	}

	@Override
	public void onVisible() {
	}

	@Override
	public void onInvisible() {
	}

	/**
	 * Builds a fresh adapter each time a scan finishes; the fragment order fixes the page indices
	 * used by onClick: 0 songs, 1 singers, 2 albums, 3 folders.
	 */
	@SuppressWarnings("deprecation")
	private void initViewPager() {
		ArrayList<Fragment> list = new ArrayList<Fragment>();
		list.add(new SongFragment());
		list.add(new SingerFragment());
		list.add(new AlbumFragment());
		list.add(new FolderFragment());
		LocalMusicPagerAdapter adapter = new LocalMusicPagerAdapter(this.getSupportFragmentManager(), list);
		vp_localmusic.setAdapter(adapter);
	}

	/**
	 * Runs on the scan thread and is synchronized on the activity, so two scans cannot query at
	 * once. Rows come in title-key order; each kept track is posted to the UI thread rather than
	 * added here. An exception outside the bitrate read stops the loop, leaving the tracks already
	 * posted.
	 */
	@SuppressLint("NewApi")
	private synchronized void getMusicPathList() {
		Cursor cursor = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Audio.Media.TITLE_KEY);
			while (cursor.moveToNext()) {
				long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
				// 单位转换 跳过小于0.8MB的音频
				double sizemb = size / 1024.0 / 1024.0;
				if (sizemb < 0.8) {
					continue;
				}
				int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
				String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
				// Missing artists and the media store's "<unknown>" placeholder both become the
				// R.string.none text; albums get the same treatment below.
				if (artist == null || artist.equals("<unknown>")) {
					artist = getResources().getString(R.string.none);
				}
				String album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
				if (album == null || album.equals("<unknown>")) {
					album = getResources().getString(R.string.none);
				}
				int albumid = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
				String url = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
				MusicUtils_2.println(url);
				String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
				int duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
				final String display_name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));
				String type = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));
				// Keeps only the part after the slash, so "audio/mpeg" becomes "mpeg"; with no
				// slash, indexOf gives -1 and the whole string is kept.
				type = type.substring(type.indexOf("/") + 1);
				// The cover path is built from the title alone, so tracks with the same title
				// share one path.
				String albumArt = "mnt/sdcard/RaldaVik/Album/" + title + ".jpg";
				int bitrate = 0;
				try {
					if (!url.contains(".ape")) {
						retriever.setDataSource(url);
						// The retriever reports bits per second, and dividing by 1000 gives kbps,
						// so 320000 becomes 320. Paths containing ".ape" are not opened, and any
						// failure here leaves 0 without stopping the scan.
						bitrate = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)) / 1000;
					}
				} catch (Exception e) {
				}
				final MyMusic mediaFile = new MyMusic(id, url, title, artist, album, duration, size, display_name, type, albumArt, bitrate);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// 去掉后缀为“-转码”
						if (!TextUtils.isEmpty(display_name) && !display_name.contains("-转码")) {
							musicPathList.add(mediaFile);
						}
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// One retriever serves every row and is released once here; the IOException that
			// release declares is ignored.
			try {
				retriever.release();
			} catch (java.io.IOException e) {
			}
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Fixed-list adapter: page i is list.get(i) and the page count is the list size.
	 */
	class LocalMusicPagerAdapter extends FragmentPagerAdapter {
		ArrayList<Fragment> list;

		public LocalMusicPagerAdapter(FragmentManager fm, ArrayList<Fragment> list) {
			super(fm);
			this.list = list;
		}

		@Override
		public Fragment getItem(int position) {
			return list.get(position);
		}

		@Override
		public int getCount() {
			return list.size();
		}
	}

	private void scrollIndicator(int index, float offset) {
		// Example: with indicatorWidth 270, page 1 halfway to page 2 (offset 0.5) gives 270 + 135
		// = 405 pixels.
		int translationX = (int) (indicatorWidth * index + (indicatorWidth * offset));
		ViewHelper.setTranslationX(view_localindicator, translationX);
	}

	private OnPageChangeListener onPageChangeListener = new OnPageChangeListener() {
		public void onPageSelected(int position) {
			if (position == 0) {
				vp_localmusic.setCurrentItem(0);
			}
		}

		// Moves the indicator as the pager scrolls, so tab clicks and swipes animate it the same
		// way.
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			scrollIndicator(position, positionOffset);

			int translationX = (int) (indicatorWidth * position + (indicatorWidth * positionOffset));
			ViewHelper.setTranslationX(view_localindicator, translationX);
		}

		public void onPageScrollStateChanged(int state) {
		}
	};

	private void setIndicatorSize(int pagerCount) {
		int screenWidth = getScreenWidth(this);
		ViewGroup.LayoutParams params = view_localindicator.getLayoutParams();
		if (pagerCount != 0) {
			// Example: a 1080-pixel screen and 4 pages give 270; a count of 0 leaves both the
			// indicator width and indicatorWidth unchanged.
			indicatorWidth = screenWidth / pagerCount;
			params.width = indicatorWidth;
			view_localindicator.requestLayout();
		}
	}

	@SuppressWarnings("deprecation")
	public int getScreenWidth(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		return display.getWidth();
	}

	/**
	 * Tabs map to the page indices set by initViewPager. The back view sends RaldaVik.PLAYACTIVITY
	 * to the main handler. The scan view asks for a rescan with no obj, so item becomes null and
	 * the page is left as it is afterwards.
	 */
	@Override
	public void onClick(View v) {
		Message msg;
		switch (v.getId()) {
		case R.id.tv_song:
			vp_localmusic.setCurrentItem(0);
			break;
		case R.id.tv_singer:
			vp_localmusic.setCurrentItem(1);
			break;
		case R.id.tv_ablum:
			vp_localmusic.setCurrentItem(2);
			break;
		case R.id.tv_folder:
			vp_localmusic.setCurrentItem(3);
			break;
		case R.id.local_back:
			msg = new Message();
			msg.what = RaldaVik.PLAYACTIVITY;
			getMainHandler().sendMessage(msg);
			break;
		case R.id.rl_scan:
			mlisthandler.sendEmptyMessage(REFRESHLIST);
			break;
		default:
			break;
		}
	}

	/**
	 * For both request codes, a new GetSDCardMusicThread starts either when none exists yet or
	 * when the static flag shows no scan running; otherwise the request is dropped.
	 */
	public class MusicListHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 10086) {
				if (refreshMusicThread == null) {
					refreshMusicThread = new GetSDCardMusicThread();
					refreshMusicThread.start();
				} else {
					if (!musicIsRefreshing) {
						refreshMusicThread = new GetSDCardMusicThread();
						refreshMusicThread.start();
					}
				}
			}
			if (msg.what == REFRESHLIST) {
				// A null obj, as sent by rl_scan, sets item to null; a non-Integer obj would throw
				// ClassCastException.
				item = (Integer) msg.obj;
				progressDialog.show();
				if (refreshMusicThread == null) {
					refreshMusicThread = new GetSDCardMusicThread();
					refreshMusicThread.start();
				} else {
					if (!musicIsRefreshing) {
						refreshMusicThread = new GetSDCardMusicThread();
						refreshMusicThread.start();
					}
				}

			}
		}

	}

	/**
	 * Each run clears the list, scans, then finishes on the UI thread; all three steps go through
	 * runOnUiThread from this thread, so they run there in that order.
	 */
	class GetSDCardMusicThread extends Thread {
		protected static final String TAG = "GetSDCardMusicThread";

		@Override
		public void run() {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Set after the 500 ms pause; the final UI step clears it again.
			musicIsRefreshing = true;
			// Cleared on the UI thread, where the pages read the list, ahead of the rows that
			// getMusicPathList posts there.
			runOnUiThread(new Runnable() {
				public void run() {
					if (!musicPathList.isEmpty()) {
						musicPathList.clear();
					}
				}
			});
			getMusicPathList();
			// Runs after every row posted by getMusicPathList, since those were queued on the UI
			// thread first.
			runOnUiThread(new Runnable() {
				public void run() {
					DatabaseUtil db = new DatabaseUtil(MusicListActivity1.this);
					// Favorite flags are matched to tracks by index; if the returned list is
					// shorter, the loop throws, the remaining tracks stay unset and a toast
					// reports it, but the rest of this step still runs.
					List<Integer> isFavorites = db.queryIfIsFavorite(musicPathList);
					try {
						for (int i = 0; i < musicPathList.size(); i++) {
							musicPathList.get(i).setIsFavorite(isFavorites.get(i));
						}
					} catch (Exception e) {
						Toast.makeText(MusicListActivity1.this, getResources().getString(R.string.getstorefail), 2000).show();
					}
					initViewPager();
					// Hands the full new list to the playback service from the base activity,
					// marked RaldaVik.PLAYINGLOCAL.
					mediaPlaybackService.enqueue(musicPathList, true, RaldaVik.PLAYINGLOCAL);
					Message m = new Message();
					m.what = 1;
					Bundle b = new Bundle();
					// The favorites screen gets the list as message code 1 only when its static
					// handler exists.
					b.putSerializable("list", musicPathList);
					m.setData(b);
					if (FavoriteActivity.fhandler != null) {
						FavoriteActivity.fhandler.sendMessage(m);
					}
					// Clearing the flag here lets the next request start a new scan.
					musicIsRefreshing = false;
					if (item != null) {
						vp_localmusic.setCurrentItem(item);
					}
					progressDialog.dismiss();
					// Tells listeners of this action that the local list changed, after the dialog
					// is gone.
					Intent intent = new Intent("com.raldavik.refresh.local_list");
					sendBroadcast(intent);
					Toast.makeText(MusicListActivity1.this, getString(R.string.scanned), Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
}

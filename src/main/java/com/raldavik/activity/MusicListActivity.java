/*
 * Shows local audio from MediaStore in an expandable list, with favourite flags merged in. init
 * shows a progress dialog, creates MusicListHandler and registers a receiver; onInitEnd sends
 * 10086, and the handler starts a GetSDCardMusicThread unless a load is running. The thread reads
 * MediaStore rows in the background but adds each row to musicPathList through runOnUiThread. A
 * final UI-thread step then merges favourites, builds the adapter, passes the list to the playback
 * service and FavoriteActivity, and dismisses the dialog. Message 10010 and the "remove_favorite"
 * broadcast both update one row's favourite flag by local_id.
 */
package com.raldavik.activity;

import MusicUtils.MusicUtils_2;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.raldavik.R;
import com.raldavik.adapter.LocalMusicAdapter;
import com.raldavik.db.DatabaseUtil;
import com.raldavik.domain.MyMusic;

import java.util.ArrayList;
import java.util.List;

import raldavik.RaldaVik;

/**
 * 本地音乐列表：扫描媒体库中的音乐并显示，同步收藏状态
 */
public class MusicListActivity extends BaseActivity {

	/**
	 * Replaced on every init; other classes post 10086 or 10010 to it through this static field.
	 */
	public static MusicListHandler mlistHandler;
	// 音乐列表list路径
	private ArrayList<MyMusic> musicPathList = new ArrayList<MyMusic>();
	// 记录刷新音乐列表状态，默认为false
	private static boolean musicIsRefreshing = false;

	GetSDCardMusicThread refreshMusicThread;

	private static ExpandableListView listView;
	private LocalMusicAdapter exadapter;
	public static final String REMOVE_ONLINE_MUSIC = "com.raldavik.music.remove";
	SharedPreferences sharedPreferences;

	@Override
	protected void onInitEnd() {
			// Starts the first load; relies on init having already created mlistHandler.
			mlistHandler.sendEmptyMessage(10086);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_localmusic_activity);

		listView = (ExpandableListView) findViewById(R.id.localmusic_list);

		init();
	}

	private void init() {
		sharedPreferences = getSharedPreferences("com.raldavik",MODE_PRIVATE);
		mlistHandler = new MusicListHandler();
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.searchingmusic));
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		// Non-cancelable, and dismissed only at the end of the load's final UI step.
		progressDialog.show();

		// The refresh action only redraws the list. "remove_favorite" finds the first row whose
		// local_id equals the "local_id" extra (default -1) and sets its favourite value from the
		// "action" extra (default 2).
		infoBroadcastReceiver = new BroadcastReceiver() {
			

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals("com.raldavik.refresh.local_list")) {
					exadapter.notifyDataSetChanged();
				} else if (action.equals("com.raldavik.remove_favorite")) {
					for (int i = 0; i < musicPathList.size(); i++) {
						if (musicPathList.get(i).getLocal_id() == intent.getIntExtra("local_id", -1)) {
							musicPathList.get(i).setIsFavorite(intent.getIntExtra("action", 2));
							exadapter.setData(musicPathList);
							exadapter.notifyDataSetChanged();
							break;
						}
					}
				}
			}

		};
		infoFilter.addAction("com.raldavik.refresh.local_list");
		infoFilter.addAction("com.raldavik.remove_favorite");
		registerReceiver(infoBroadcastReceiver, infoFilter);
	}
	
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in init.
		unregisterReceiver(infoBroadcastReceiver);
	
	}

	/**
	 * 通过album_id到数据库中读取专辑图片存放的地址
	 * 
	 * @return String
	 * @param album_id 专辑ID
	 */
	private String getAlbumArt(int album_id) {
		// The album id is appended to the albums URI, for example album_id 12 gives
		// ".../albums/12". The result is null when there is no cursor, no rows or columns, or the
		// read throws.
		String mUriAlbums = "content://media/external/audio/albums";
		String[] projection = new String[] { "album_art" };
		Cursor cur = this.getContentResolver().query(
				Uri.parse(mUriAlbums + "/" + Integer.toString(album_id)),
				projection, null, null, null);
		String album_art = null;
		if (cur != null) {
			try {
				if (cur.getCount() > 0 && cur.getColumnCount() > 0) {
					cur.moveToNext();
					album_art = cur.getString(0);
				}
			} catch (Exception e) {
				return null;
			}
			cur.close();
		}
		return album_art;
	}

	
	private View v;
	private int index;
	private int top;

	@Override
	public void onVisible() {
		listView.setSelectionFromTop(index, top);
	}

	@Override
	public void onInvisible() {
		// Saves the first visible position and its child's pixel offset so onVisible can restore
		// them. For example, row 5 scrolled 40 px up is saved as index 5, top -40.
		index = listView.getFirstVisiblePosition();
		v = listView.getChildAt(0);
		top = (v == null) ? 0 : v.getTop();
	}

	class GetSDCardMusicThread extends Thread {
		protected static final String TAG = "GetSDCardMusicThread";

		public GetSDCardMusicThread() {
		}

		@Override
		public void run() {
			// Set before any work, so a second 10086 arriving during the scan starts no second
			// thread.
			musicIsRefreshing = true;
			// Cleared on the UI thread, like the rows added below, since the adapter reads the
			// list there.
			MusicListActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					if (!musicPathList.isEmpty())
						musicPathList.clear();
				}
			});

			Cursor cursor = null;
			// One retriever is reused for every file and released in the finally block.
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				cursor = getContentResolver().query(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null,
						null, MediaStore.Audio.Media.TITLE_KEY);// 最后一个参数是排序方式

				while (cursor.moveToNext()) {
					long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
					// Sizes are converted from bytes to MiB; anything under 0.8 MiB (about 838,861
					// bytes) is skipped. A 716,800-byte file gives 0.68 and is dropped.
					float sizeM = size / 1024f / 1024f;
					if (sizeM < 0.8) // 所有小于800k的歌曲被过滤掉
						continue;

					int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
					String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
					if (artist == null || artist.equals("<unknown>")) // 当前手机sdcard上面的mp3没有作者信息时，MediaStore会返回一个"<unknown>"
													// 在当前手机上面。则将作者设为"未知艺术家"
						artist = getResources().getString(R.string.none);

					String album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
					if (album == null || album.equals("<unknown>")) // 当前手机sdcard上面的mp3没有专辑信息时，MediaStore会返回一个"<unknown>"
													// 在当前手机上面。则将专辑设为"未知专辑"
						album = getResources().getString(R.string.none);

					int album_id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
					String url = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
					MusicUtils_2.println(url);
					String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
					int duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
					final String display_name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));
					String mimeType = cursor.getString(
									cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));
					// Keeps the MIME subtype: "audio/mpeg" becomes "mpeg". With no slash, indexOf
					// returns -1 and the whole string is kept.
					String type = mimeType.substring(mimeType.indexOf("/") + 1);
					String album_art = getAlbumArt(album_id);

					int bitrate = 0;
					try {
						if(!url.contains(".ape")){
							retriever.setDataSource(url);
							// The bitrate comes back in bits per second and is divided to kbps, so
							// 320000 becomes 320. A null metadata value makes parseInt throw,
							// which leaves 0; .ape paths are never opened.
							bitrate = Integer.parseInt(retriever
									.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)) / 1000;
						}
					} catch (Exception e) {
						// 读取比特率失败时保持为0
					}
					final MyMusic mediaFile = new MyMusic(id, url, title,
							artist, album, duration, size, display_name, type,
							album_art, bitrate);

					MusicListActivity.this.runOnUiThread(new Runnable() {// 相当于以前的handler
																			// 在线程中修改UI

								public void run() {
									// 过滤掉转码的音频
									if (!display_name.contains("-转码")) {
										// Added on the UI thread because the adapter reads the
										// same list there.
										musicPathList.add(mediaFile);
									}
								}
							});
				}
			} catch (Exception e) {
				// An exception ends the loop early; rows already posted stay, and the final UI
				// step below still runs.
				e.printStackTrace();
			} finally {

				try {
					retriever.release();
				} catch (java.io.IOException e) {
				}
				if (cursor != null) {
					cursor.close();
				}
			}
			// runOnUiThread from this worker thread queues behind every row Runnable posted
			// earlier, so the list is complete when this runs.
			MusicListActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					DatabaseUtil db = new DatabaseUtil(
							MusicListActivity.this);
					// The favourite values are matched to rows by index. A shorter result throws
					// on get(i), which is caught and shown as a toast.
					List<Integer> isFavorites = db.queryIfIsFavorite(musicPathList);
					try {
						for (int i = 0;i < musicPathList.size();i++){
							musicPathList.get(i).setIsFavorite(isFavorites.get(i));
						}
					} catch (Exception e) {
						Toast.makeText(MusicListActivity.this, getResources().getString(R.string.getstorefail),
		                        2000).show();
					}
					
					listView.setGroupIndicator(null);
					listView.setDivider(null);
					exadapter = new LocalMusicAdapter(musicPathList,MusicListActivity.this ,listView);
					for (MyMusic myMusic : musicPathList) {
						String album_logo = myMusic.getAlbum_logo();
						Log.i(TAG, "album_logo="+album_logo);
					}
					exadapter.notifyDataSetChanged();
					listView.setAdapter(exadapter);
					// Returning true consumes group clicks, so groups never collapse or expand on
					// tap.
					listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
						@Override
						public boolean onGroupClick(ExpandableListView parent,
								View v, int groupPosition, long id) {
							return true;
						}
					});
					//将新的作者专辑列表传到服务中
					mediaPlaybackService.enqueue(musicPathList, true,RaldaVik.PLAYINGLOCAL);
					
					// Sends the full list, serialized in a Bundle under "list", as what=1, but
					// only if FavoriteActivity has created its handler.
					Message m = new Message();
					m.what = 1;
					Bundle b = new Bundle();
					b.putSerializable("list", musicPathList);
					m.setData(b);
					if(FavoriteActivity.fhandler != null)
					{
						FavoriteActivity.fhandler.sendMessage(m);
					}
					
					// Cleared only after the adapter and service are updated, so a new 10086 can
					// start a load only after this one finishes.
					musicIsRefreshing = false;
					progressDialog.dismiss();
				}
			});
		}
	}

	public class MusicListHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 10086) {
				if (refreshMusicThread == null) {
					refreshMusicThread = new GetSDCardMusicThread();
					refreshMusicThread.start();
				} else if (!musicIsRefreshing) {
					
					refreshMusicThread = new GetSDCardMusicThread();
					refreshMusicThread.start();
				}
			} else if (msg.what == 10010) {

				for (int i = 0; i < musicPathList.size(); i++) {
					if (musicPathList.get(i).getLocal_id() == msg.arg1) {
						musicPathList.get(i).setIsFavorite(msg.arg2);
						exadapter.setData(musicPathList);
						exadapter.notifyDataSetChanged();
						break;
					}
				}
			}
		}
	}

	private ProgressDialog progressDialog;
}

/*
 * Drives one song's download row. The constructor starts the download on a background thread, and
 * progress arrives as messages on a main-looper Handler that updates the ProgressBar and text and
 * forwards percentages to the song's own Handler. When the completion callback fires, that same
 * Handler records the local file path in the database and swaps the download button for an expand
 * toggle. Clicks on the button pause or resume the download.
 */
package com.raldavik.listener;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raldavik.R;
import com.raldavik.activity.DownloadActivity;
import com.raldavik.activity.MusicListActivity1;
import com.raldavik.db.DatabaseUtil;
import com.raldavik.domain.MyMusic;
import com.raldavik.downloader.FileDownloader;

/**
 * 
 * 异步下载功能--辅助类 <br>
 * 由于数据库里的每首歌均不一样，故这里须要进行设置每个数据库的下载状态<br>
 * downAddress==0 表示当前歌曲处于未下载的状态 downAddress==1 表示当前歌曲处于未下载完成的状态
 * downAddress==2 表示当前歌曲处于已下载完成的状态
 * 
 */
public class DownloadListiner implements View.OnClickListener {
	private MyMusic musicinfo;
	private ProgressBar pb;
	private TextView tv;
	private Context mContext;
	private View linearLayout;
	private String DOWNLOADSTOP = "downloadstop";
	private String DOWNLOADCONTINUE = "downloadcontinue";
	private final int CHANGE_BACK_GROUND = 3;
	private int DOWNLOAING = 1;
	private int DOWNLOAFINISHED = 2;
	private DatabaseUtil databaseUtil;

	/** 子布局是否处于展开状态 **/
	private boolean childLayoutIsOn = false;

	/**
	 * DownloadActivity.context must be set before construction, because the handler field is built
	 * first with its main looper. percentageHandler is taken from musicinfo, not from shandler,
	 * and only when shandler is non-null.
	 */
	public DownloadListiner(MyMusic musicinfo, ProgressBar pb, TextView tv, Context context, LinearLayout linearLayout,
			Handler shandler, Boolean isNew) {
		this.pb = pb;
		this.tv = tv;
		this.musicinfo = musicinfo;
		this.linearLayout = linearLayout;
		mContext = context;
		if (shandler != null) {
			this.percentageHandler = musicinfo.getHandler();
		}
		name = musicinfo.getSong_name();
		// The completion callback sends 10086 to the music list's handler and CHANGE_BACK_GROUND
		// to this handler, so the finishing work runs on the main thread.
		new Thread() {
			public void run() {
				try {
					fileDownloader = new FileDownloader(musicinfo, musicinfo.getSong_location(), name, handler, mContext);
					fileDownloader.Download(new CompleteListener() {
						public void isComplete(int size) {
							MusicListActivity1.mlisthandler.sendEmptyMessage(10086);
							handler.sendEmptyMessage(CHANGE_BACK_GROUND);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}.start();
	}

	/**
	 * Message 0 carries the total length under "filelength" and message 1 the bytes so far under
	 * "currentlength". percentageHandler is sent what 1 with the percentage and list position, 2
	 * while the length is unknown, 3 with the percentage on completion, and 4 when current and
	 * total are both zero.
	 */
	public Handler handler = new Handler(DownloadActivity.context.getMainLooper()) {
		// 文件总长度，在多条消息之间保留
		int fileLength = 1;

		public void handleMessage(android.os.Message msg) {
			int currentLength;
			switch (msg.what) {
			case 0:
				fileLength = msg.getData().getInt("filelength");
				Log.e("-----DownloadListener-----", "当前歌曲最大长度--" + fileLength);
				pb.setMax(fileLength);
				break;
			case 1:
				currentLength = msg.getData().getInt("currentlength");
				Log.e("-----DownloadListener-----", currentLength + "");
				pb.setProgress(currentLength);
				// 当fileLength为0时说明没有获取到文件长度
				if (fileLength != 0) {
					// Example: 1,500,000 of 3,000,000 bytes gives 50. The product is taken in long.
					int percentage = (int) (currentLength * 100L / fileLength);
					tv.setText(name + "  " + percentage + "%");
					if (percentageHandler != null) {
						// 下载中
						Message m = new Message();
						m.what = DOWNLOAING;
						m.arg1 = percentage;
						m.arg2 = musicinfo.position;
						percentageHandler.sendMessage(m);
					}

				} else {
					tv.setText(name + "Loading");
					if (percentageHandler != null) {
						Message m = new Message();
						m.what = 2;
						percentageHandler.sendMessage(m);
					}
				}
				// Completion is detected by equality: 3,000,000 of 3,000,000 gives 100% and asks
				// DownloadActivity to refresh its downloading data. This requires mContext to be a
				// DownloadActivity.
				if (currentLength == fileLength) {
					if (fileLength != 0) {
						int percentage = (int) (currentLength * 100L / fileLength);
						tv.setText(name + mContext.getString(R.string.downloaded) + ":" + percentage + "%");
						DownloadActivity da = (DownloadActivity) mContext;
						da.updateDownloadingData(musicinfo);
						if (percentageHandler != null) {
							Message m = new Message();
							// 下载完成状态
							m.what = 3;
							m.arg1 = percentage;
							percentageHandler.sendMessage(m);
						}
					} else {
						tv.setText(name + "Loading");
						if (percentageHandler != null) {
							Message m = new Message();
							m.what = 4;
							percentageHandler.sendMessage(m);
						}
					}

				}
				break;
			case CHANGE_BACK_GROUND:
				// 下载完成：更新数据库中的歌曲路径，并把下载按钮换成展开按钮
				databaseUtil = new DatabaseUtil(mContext);
				// The stored row, found by its old location, and the in-memory MyMusic both get
				// the same sdcard path built from the song name, with state 2 for finished.
				databaseUtil.updateSong_location(musicinfo.getSong_location(), "mnt/sdcard/RaldaVik/Music/" + name + ".mp3", DOWNLOAFINISHED);
				musicinfo.setSong_location("mnt/sdcard/RaldaVik/Music/" + name + ".mp3");
				tv.setText("");
				pb.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.item));
				ImageView iv = (ImageView) linearLayout.findViewById(R.id.musicdownload);
				iv.setImageDrawable(mContext.getResources().getDrawable(R.drawable.unfold_selector));
				// The new click handler shows or hides child 1 of the row layout, and
				// childLayoutIsOn remembers which, starting collapsed.
				iv.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (!childLayoutIsOn) {
							((LinearLayout) linearLayout).getChildAt(1).setVisibility(View.VISIBLE);
							childLayoutIsOn = true;
						} else {
							((LinearLayout) linearLayout).getChildAt(1).setVisibility(View.GONE);
							childLayoutIsOn = false;
						}
					}
				});
				break;
			}
		};
	};
	private Handler percentageHandler;
	private FileDownloader fileDownloader;
	/**
	 * name is assigned before the download thread starts, so the handler can use it in every
	 * message.
	 */
	private String name;

	/**
	 * The clicked view's tag must be set, and it picks the action. "downloadstop" pauses, once the
	 * downloader exists, and switches to "downloadcontinue". "downloadcontinue" resumes on a new
	 * thread with the same completion steps as the constructor. A stop click before the
	 * constructor's thread has built the downloader does nothing.
	 */
	@Override
	public void onClick(View v) {
		ImageView iv = (ImageView) v;
		if (iv.getTag().equals(DOWNLOADSTOP) && fileDownloader != null) {
			fileDownloader.setPause();
			iv.setSelected(false);
			iv.setTag(DOWNLOADCONTINUE);
		} else if (iv.getTag().equals(DOWNLOADCONTINUE)) {
			iv.setSelected(true);
			iv.setTag(DOWNLOADSTOP);
			new Thread() {
				public void run() {
					try {
						fileDownloader.setResume(new CompleteListener() {
							public void isComplete(int size) {
								MusicListActivity1.mlisthandler.sendEmptyMessage(10086);
								handler.sendEmptyMessage(CHANGE_BACK_GROUND);
							}
						});

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}
}

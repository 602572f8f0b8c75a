/*
 * Runs a bound Android service that owns one MediaPlayer and a queue of MyMusic songs, and drives
 * playback for the app's pages. Pages fill the queue with enqueue, which also records the playing
 * page in RaldaVik.PLAYING_PAGE; play(pos) then loads a song through setDataSourceAsync, which
 * rebuilds the player and prepares it asynchronously. The prepared, completion and error listeners
 * carry the flow on: onPrepared starts playback only if mIsSupposedToBePlaying is set, completion
 * advances by play mode, and a server-died error schedules next after two seconds on mHandler.
 * Changes go out as broadcasts, and a receiver registered in onCreate turns play, pause, next and
 * prev broadcasts into the same calls.
 */
package com.raldavik.service;

import MusicUtils.MusicUtils_2;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.raldavik.activity.BaseActivity;
import com.raldavik.activity.PitchActivity;
import com.raldavik.activity.PlayActivity;
import com.raldavik.domain.MyMusic;
import com.raldavik.interfaces.IMediaPlaybackService;
import com.raldavik.util.MessageConst;
import com.raldavik.widget.VisualizerView;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import raldavik.RaldaVik;

/**
 * Bound clients reach this instance through MediaBinder, which onBind returns; mMediaPlayer and
 * playIndex are static, so every reader shares them.
 */
public class MusicService extends Service implements IMediaPlaybackService{
	// play modes
	public static final int MODE_LOOP_ALL = 0;
	/**
	 * MODE_LOOP_ONE restarts the song on completion, MODE_NEXT stops after the last index instead
	 * of wrapping, MODE_RANDOM draws indices through random(); MODE_LOOP_ALL takes the plain
	 * wrapping step.
	 */
	public static final int MODE_LOOP_ONE = 1;
	public static final int MODE_NEXT = 2;
	public static final int MODE_RANDOM = 3;
	
	public static final String ACTION_UPDATE = "com.example.action.UPDATE";
	public static final String ACTION_UPDATE_LRC = "com.example.action.UPDATE_LRC";
	
	
	/**
	 * Actions broadcast by notifyChange carry no extras; the four play, pause, next and prev
	 * actions are also received by playBroadcastReceiver.
	 */
	public static final String PLAY_BTN_CHANGED = "com.android.music.playbtnchanged";
	public static final String PLAY_BACK_NEXT = "com.raldavik.music.next";
	public static final String PLAY_BACK_PREV = "com.raldavik.music.prev";
	public static final String PLAY_BACK_PLAY = "com.raldavik.music.play";
	public static final String PLAY_BACK_PAUSE= "com.raldavik.music.pause";
	
	public static final String PLAY_META_CHANGED = "com.raldavik.music.metachanged";
	
	public static final String PLAY_BACK_COMPLETE = "com.raldavik.music.playbackcomplete";
	public static final String PLAY_DELETE_MUSIC = "com.raldavik.music.delete";
	
	public static final String PLAY_BACK_ERR = "com.raldavik.music.playbackerr";

	public static final String PLAY_BACK_OPEN_COMPLETE = "com.raldavik.music.asyncopencomplete";

	/**
	 * Shared by every makeTimeString call, which empties the builder first so the result holds
	 * only the latest formatting.
	 */
	private static StringBuilder	sFormatBuilder	= new StringBuilder();
	private static Formatter	mFormatter		= new Formatter(sFormatBuilder, Locale.getDefault());

	private int playMode = MusicService.MODE_LOOP_ALL;


	
	private ArrayList<MyMusic> playList = new ArrayList<MyMusic>();
	private MyMusic curMediaFile = new MyMusic();
	/**
	 * -1 means no song has been chosen, so play() starts from index 0.
	 */
	public static int playIndex = -1;
	

	private final IBinder mIBinder = new MediaBinder();
	/**
	 * Replaced for each song by setDataSourceAsync and set to null in onDestroy.
	 */
	public static MediaPlayer mMediaPlayer;
	private final Handler mHandler = new Handler();

	private String song_name;
	private String song_singer;
	// whether playback is meant to be running, even while still preparing
	private boolean mIsSupposedToBePlaying;
	/**
	 * False from setDataSourceAsync until onPrepared; meanwhile duration returns 0 and play and
	 * pause leave the player alone.
	 */
	public boolean isPrepared = false;
	
	/**
	 * After a local enqueue this holds a copy of the queue's contents; favoriteListCache holds the
	 * last favorites list handed in.
	 */
	public static ArrayList<MyMusic> localListCache = new ArrayList<MyMusic>();
	public static ArrayList<MyMusic> onlineListCache = new ArrayList<MyMusic>();
	private ArrayList<MyMusic> favoriteListCache = new ArrayList<MyMusic>();

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter commandFilter = new IntentFilter();
		commandFilter.addAction(PLAY_BACK_PLAY);
		commandFilter.addAction(PLAY_BACK_PAUSE);
		commandFilter.addAction(PLAY_BACK_NEXT);
		commandFilter.addAction(PLAY_BACK_PREV);
		// The receiver registered here is unregistered in onDestroy.
		registerReceiver(playBroadcastReceiver, commandFilter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(playBroadcastReceiver);
		// The player and a pending skip must not outlive the service either.
		removeNext();
		releaseMediaPlayer();
		mMediaPlayer = null;
	}
	@Override
	public IBinder onBind(Intent intent) {
		return mIBinder;
	}
	
	public class MediaBinder extends Binder {
		public IMediaPlaybackService getMediaPlaybackService() {
			return MusicService.this;
		}
	}
	
	/**
	 * Hours are split off first, so minutes stay below 60. Example: 3,725,000 ms gives 3725 s, so
	 * 5 s, 2 min, 1 h, and "1:02:05"; 95,000 ms gives "01:35".
	 */
	public static String makeTimeString(long milliSecs) {
		String durationformat = "%02d:%02d";
		long secs = milliSecs / 1000;

        int seconds = (int) (secs % 60);
        int minutes = (int) ((secs / 60) % 60);
        int hours   = (int) (secs / 3600);

        sFormatBuilder.setLength(0);
        return hours > 0 ? mFormatter.format(
                "%d:%02d:%02d", Integer.valueOf(hours), Integer.valueOf(minutes), Integer.valueOf(seconds)).toString()
                : mFormatter.format(durationformat, Integer.valueOf(minutes),
                        Integer.valueOf(seconds)).toString();
	}
	


	/**
	 * Adds songs to the play queue for the given page.
	 * @param list
	 */
	@Override
	public void enqueue(List<MyMusic> list, boolean isPlayVisible, int playPage) {
		// A visible play replaces the queue; otherwise songs are appended, except on the favorites
		// page, which only touches the queue when it is the page playing.
		if(isPlayVisible){
			playList.clear();
		}
		switch (playPage) {
		case RaldaVik.PLAYINGLOCAL:
			playList.addAll(list);
			localListCache.clear();
			localListCache.addAll(playList);
			break;
		case RaldaVik.PLAYINGSEARCH:
			playList.addAll(list);
			break;
		case RaldaVik.PLAYINGFAVORITE:
			favoriteListCache.clear();
			favoriteListCache.addAll(list);
			if(isPlayVisible){
				playList.addAll(list);
			}
			// the favorites page is the one playing, so the queue follows its list
			if (RaldaVik.PLAYING_PAGE == RaldaVik.PLAYINGFAVORITE) {
				playList.clear();
				playList.addAll(favoriteListCache);
			}
			break;
		case RaldaVik.PLAYINGDOWNLOAD:
			playList.addAll(list);
			break;
		default:
			break;
		}
		// old_PlayPage keeps the page played before, so play(pos) can tell a tap on the same index
		// of another page from a toggle.
		if(playPage != -1 && isPlayVisible){
			old_PlayPage = RaldaVik.PLAYING_PAGE;
			RaldaVik.PLAYING_PAGE = playPage;
		}
	}

	public int percent() {
		return 0;
	}
	
	public int getQueuePosition() {
		return playIndex;
	}

	public boolean isPlaying() {
		return mIsSupposedToBePlaying;
	}
	
	public boolean isPrepared() {
		return isPrepared;
	}

	/**
	 * Leaves mIsSupposedToBePlaying and isPrepared as they are.
	 */
	public void stop() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
		}
	}

	public void pause() {
		if (mMediaPlayer != null) {
			// A player still preparing can't pause; the cleared flag keeps onPrepared from starting it.
			if (isPrepared)
				mMediaPlayer.pause();
			mIsSupposedToBePlaying = false;
			notifyChange(PLAY_BTN_CHANGED);
		}
	}
	
	public void play() {
		// A player still preparing can't start; onPrepared starts it once it is ready.
		if (mMediaPlayer != null && isPrepared) {
			mMediaPlayer.start();
			notifyChange(PLAY_BTN_CHANGED);
			
		}
		if(playList != null && !playList.isEmpty()){
			// With playIndex at -1, play(0) takes its loading branch, since 0 differs from -1.
			if (playIndex == -1) {
				play(0);
			}
			mIsSupposedToBePlaying = true;
			
			if (isPrepared) {
				if (mMediaPlayer != null) {
					mMediaPlayer.start();
					notifyChange(PLAY_BTN_CHANGED);
					// Expects both static activity handlers to be set when a prepared player is
					// started here.
					PitchActivity.phandler.sendEmptyMessage(MessageConst.PITCH_Stop_play);
					PlayActivity.phandler.sendEmptyMessage(MessageConst.PLAY_Update_EQ_MODE);
				}else{
					play(playIndex);
				}
				
			}
		}
		
	}

	
	public void play(int pos){
		if(playList != null &&!playList.isEmpty()){
			// Cancels a pending error skip so it cannot override the song chosen now.
			removeNext();
			// same song on the same page toggles pause/play
			if(pos == playIndex && old_PlayPage == RaldaVik.PLAYING_PAGE ){
				if(isPlaying()){
					pause();
				}else{
					play();
				}
			}else{
				if (old_PlayPage != RaldaVik.PLAYING_PAGE) {
					old_PlayPage = RaldaVik.PLAYING_PAGE;
				}
				playIndex  = pos;
				mIsSupposedToBePlaying = true;
				// Any exception while loading, including a bad pos in get, is caught and shown as
				// a short toast.
				try{
					setDataSourceAsync(playList.get(pos));
				}catch(Exception e){
					Toast.makeText(getBaseContext(), "\u64ad\u653e\u6761\u76ee\u5f02\u5e38\uff01", Toast.LENGTH_SHORT).show();
				}
				//meta change
				notifyChange(PLAY_META_CHANGED);
			}
		}
		
	}
	
	/**
	 * Used by next and prev only when it is valid and differs from playIndex; next resets it to -1
	 * before drawing.
	 */
	private int randomIndex = -1;

	// picks a random index, trying to avoid the current one; -1 if fewer than two songs
	private int random() {
		int mRandomIndex = -1;
		// At most 16 draws: with two songs and playIndex 0, each draw avoids 0 half the time, and
		// after the 16th draw its value is returned even if it equals playIndex.
		if (playList.size() >= 2) {
			int times = 0;
			while (true) {
				times++;
				mRandomIndex = new Random().nextInt(playList.size());
				if (times > 15 || playIndex != mRandomIndex) {
					break;
				}
			}
		}
		return mRandomIndex;
	}

	@Override
	public void prev() {
		if(playList != null && !playList.isEmpty()){
			// A random pick returns early, so random mode sends no refresh broadcast; with fewer
			// than two songs random() gives -1 and the sequential step below runs.
			if (playMode == MODE_RANDOM) {
				if (randomIndex != -1 && randomIndex < playList.size() && randomIndex != playIndex) {
					play(randomIndex);
					return;
				} else {
					int index = random();
					if (index != -1) {
						play(index);
						return;
					}
				}
			}
			
			// Wraps backwards: playIndex 0 in a five-song queue gives -1, then 4; playIndex -1
			// also lands on 4.
			int index = playIndex;
			--index;
			if (index <= -1) {
				index = playList.size() - 1;
			}
			// With one song play(pos) only toggles it: a loaded song marked stopped plays on (from the
			// top once it has ended) rather than pausing.
			if (index == playIndex && isPrepared)
				mIsSupposedToBePlaying = false;
			play(index);
			notifyAndSetPrev();
		}
		
	}

	/**
	 * Defaults the page to the local page, records the current song's local id and broadcasts that
	 * page's refresh action; PLAYING_PAGE minus PLAYINGLOCAL must be an index inside
	 * REFRESH_ACTIONS.
	 */
	private void notifyAndSetPrev() {
		RaldaVik.PLAYING_PAGE = RaldaVik.PLAYING_PAGE == -1 ? RaldaVik.PLAYINGLOCAL
				: RaldaVik.PLAYING_PAGE;
		ArrayList<MyMusic> playList = getPlayList();
		int pos = getQueuePosition();
		if (playList != null && playList.size() > 0 && playList.size() - 1 >= pos) {
			RaldaVik.PLAYING_LOCAL_ID = playList.get(pos).getLocal_id();
			Intent refresh_intent = new Intent(BaseActivity.REFRESH_ACTIONS[RaldaVik.PLAYING_PAGE - RaldaVik.PLAYINGLOCAL]);
			sendBroadcast(refresh_intent);
		}
	}

	@Override
	public void next() {
		if(playList != null &&!playList.isEmpty()){
			if (playMode == MODE_RANDOM) {
				if (randomIndex != -1 && randomIndex < playList.size() && randomIndex != playIndex) {
					play(randomIndex);
					return;
				} else {
					randomIndex = -1;
					int index = random();
					if (index != -1) {
						play(index);
						return;
					}
				}
			}
			
			// Wraps forwards: playIndex 4 in a five-song queue gives 5, then 0.
			int index = playIndex;
			++index;
			if (index >= playList.size()) {
				index = 0;
			}
			// With one song play(pos) only toggles it: a loaded song marked stopped plays on (from the
			// top once it has ended) rather than pausing.
			if (index == playIndex && isPrepared)
				mIsSupposedToBePlaying = false;
			play(index);
			notifyAndSetNext();
		}
	}

	/**
	 * Same steps as notifyAndSetPrev, run after a sequential next.
	 */
	private void notifyAndSetNext() {
		RaldaVik.PLAYING_PAGE = RaldaVik.PLAYING_PAGE == -1 ? RaldaVik.PLAYINGLOCAL
				: RaldaVik.PLAYING_PAGE;
		ArrayList<MyMusic> playList = getPlayList();
		int pos = getQueuePosition();
		if (playList != null && playList.size() > 0 && playList.size() - 1 >= pos) {
			RaldaVik.PLAYING_LOCAL_ID = playList.get(pos).getLocal_id();
			Intent refresh_intent = new Intent(BaseActivity.REFRESH_ACTIONS[RaldaVik.PLAYING_PAGE - RaldaVik.PLAYINGLOCAL]);
			sendBroadcast(refresh_intent);
		}
	}

	public long duration() {
		// MediaPlayer has no valid duration before it is prepared, so 0 stands in until
		// onPrepared.
		if (mMediaPlayer != null && isPrepared()) {
			return mMediaPlayer.getDuration();
		}
		return 0;
	}

	
	public long position() {
		if (mMediaPlayer != null) {
			return mMediaPlayer.getCurrentPosition();
		}
		return 0;
	}

	
	public void seek(long pos) {
		if (mMediaPlayer != null) {
			// The long position is cut to int milliseconds.
			mMediaPlayer.seekTo((int) pos);
		}
	}

	
	/**
	 * Returns the live queue field, so callers see and change the same list the service plays
	 * from.
	 */
	public ArrayList<MyMusic> getQueue() {
		return playList;
	}


	@Override
	public int getMediaPlayMode() {
		return playMode;
	}

	@Override
	public void setMediaPlayMode(int mode) {
		this.playMode = mode;
	}

	
	public int getAudioSessionId() {
		if (mMediaPlayer != null) {
			return mMediaPlayer.getAudioSessionId();
		}
		return 0;
	}

	public MyMusic getPlayMediaFile() {

		return curMediaFile;
	}
	
	private void notifyChange(String what) {
		Intent intent = new Intent(what);
		sendBroadcast(intent);
	}
	
	// cancels a pending delayed skip to the next song
	private void removeNext() {
		mHandler.removeCallbacks(next);
	}
	
	
	/**
	 * Leaves the static field pointing at the released player; setDataSourceAsync replaces it next
	 * and onDestroy sets it to null.
	 */
	private void releaseMediaPlayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
		}
	}
	
	/**
	 * Posted two seconds after a server-died error and cancelled by removeNext.
	 */
	Runnable next = new Runnable() {
		@Override
		public void run() {
			next();
		}
	};
	
	/**
	 * isPrepared is cleared before the old player is released, and the listeners are set before
	 * prepareAsync, which returns at once and reports through onPrepared. A failure here runs the
	 * server-died error path, so the same delayed skip applies.
	 */
	private void setDataSourceAsync(MyMusic m) {
		curMediaFile = m;
		isPrepared = false;
		releaseMediaPlayer();
		mMediaPlayer = new MediaPlayer();

		try {
			setSong_name(m.getSong_name());
			setSong_singer(m.getArtist_name());
			mMediaPlayer.setDataSource(m.getSong_location());
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setOnPreparedListener(preparedlistener);
			mMediaPlayer.setOnErrorListener(errorlistener);
			mMediaPlayer.setOnCompletionListener(completionlistener);
			mMediaPlayer.prepareAsync();
		} catch (Exception e) {
			errorlistener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		}

	}
	
	MediaPlayer.OnCompletionListener completionlistener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
				// A completion at position 0 or below is not treated as a finished song and does
				// nothing.
				if (mp.getCurrentPosition() <= 0) {
					if(!isPrepared){

					}
				} else {
					if(playMode == MODE_LOOP_ONE){
						// isPrepared is still true, so play() starts the rewound player directly.
						seek(0);
						play();
					}else if(playMode == MODE_RANDOM){
						next();
					}else{
						// In MODE_NEXT, reaching the last index only clears the playing flag
						// and does not wrap to index 0.
						if(playIndex==(playList.size()-1) && playMode == MODE_NEXT){
							mIsSupposedToBePlaying = false;
						}else{
							next();
						}
					}
					try{
						// The visualizer is re-enabled after each completion; any exception is
						// logged and swallowed.
						VisualizerView.mVisualizer.setEnabled(true);
					}catch(Exception e){
						e.printStackTrace();
						MusicUtils_2.println("setEnabled() called in wrong state\u8349 \u5f04\u4ec0\u4e48\u82f1\u6587log?");
					}
					notifyChange(PLAY_BACK_COMPLETE);
				}
				
		}
	};
	
	MediaPlayer.OnPreparedListener preparedlistener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			isPrepared = true;
			// A pause during preparation has cleared the flag, so the song loads but does not
			// start.
			if (isPlaying()) {
				play();
			}
			notifyChange(PLAY_BACK_OPEN_COMPLETE);
		}
	};
	
	// on a failed song, skips to the next one after a delay
	MediaPlayer.OnErrorListener errorlistener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
				boolean result = false;
				// Only MEDIA_ERROR_SERVER_DIED is handled and returns true; other codes return
				// false, which makes MediaPlayer call the completion listener.
				switch (what) {
				case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
					result = true;
					isPrepared = false;
					notifyChange(PLAY_BACK_ERR);
					if (playIndex == (playList.size() - 1) && playMode == MODE_NEXT) {
						mIsSupposedToBePlaying = false;
					} else {
						// Removing first keeps a single skip pending even after repeated errors.
						removeNext();
						mHandler.postDelayed(next, 2000);
					}
					break;
				default:
					break;
				}
				return result;
			
		}
	};

	// page the queue was last played from
	private int old_PlayPage = RaldaVik.PLAYINGLOCAL;
	
	
	/**
	 * Maps the four actions registered in onCreate to pause, play, next and prev; any other action
	 * is ignored.
	 */
	private BroadcastReceiver playBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(MusicService.PLAY_BACK_PAUSE)) {
				pause();
			} else if (action.equals(MusicService.PLAY_BACK_PLAY)) {
				play();
			} else if (action.equals(MusicService.PLAY_BACK_NEXT)) {
				next();
			} else if (action.equals(MusicService.PLAY_BACK_PREV)) {
				prev();
			}

		}
	};

	/**
	 * Set by setDataSourceAsync from the song last loaded, even if it later fails to prepare.
	 */
	public String getSong_name() {
		return song_name;
	}

	public void setSong_name(String song_name) {
		this.song_name = song_name;
	}

	public String getSong_singer() {
		return song_singer;
	}

	public void setSong_singer(String song_singer) {
		this.song_singer = song_singer;
	}

	/**
	 * The same list getQueue returns; notifyAndSetPrev and notifyAndSetNext read it to find the
	 * current song.
	 */
	@Override
	public ArrayList<MyMusic> getPlayList() {
		return playList;
	}

}

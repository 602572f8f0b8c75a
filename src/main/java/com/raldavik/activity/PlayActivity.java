/*
 * Runs the player screen, which drives the shared playback service through its buttons, progress
 * and volume bars, play-mode toggle and lyric views. Track changes arrive as broadcasts:
 * updateTrackInfo saves and shows the new song, then a background thread runs two HTTP lookups and
 * posts the answer as message 10 to trackInfoHandler, which loads lyrics and cover from local
 * files or from the lookup. Progress text and bar come from refresRun, which reposts itself on
 * mHandler, while UIUpdateThread moves the lyric index every 50 ms. Both loops stop once onDestroy
 * sets paused. Play state is shared with other screens through RaldaVik's static playing page and
 * id.
 */
package com.raldavik.activity;

import MusicUtils.MusicUtils_2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.raldavik.R;
import com.raldavik.domain.MyMusic;
import com.raldavik.domain.serial.MusicInterface_Util;
import com.raldavik.domain.serial.search_common_response;
import com.raldavik.domain.serial.song_downWeb_response;
import com.raldavik.domain.serial.songinfo;
import com.raldavik.lrc.Lyric;
import com.raldavik.lrc.LyricView;
import com.raldavik.lrc.Sentence;
import com.raldavik.service.MusicService;
import com.raldavik.util.FastBlur;
import com.raldavik.util.HttpUtil;
import com.raldavik.util.ImageLoaderCfg;
import com.raldavik.util.MessageConst;
import com.raldavik.util.MusicPreference;
import com.raldavik.util.SavelrcTool;
import com.raldavik.util.StringUtil;
import com.raldavik.widget.ArcSeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import raldavik.RaldaVik;

/************************************************************
 * 播放页面，可以操作歌曲的播放、暂停、上歌曲、下一首以及调节音量等
 * 歌词的显示UI控制
 */
public class PlayActivity extends BaseActivity implements
        View.OnClickListener, LyricView.OnSeekLyricViewListener,
        SlidingDrawer.OnDrawerOpenListener, SeekBar.OnSeekBarChangeListener,
        SlidingDrawer.OnDrawerCloseListener, SlidingDrawer.OnDrawerScrollListener,
        View.OnLongClickListener {
    private static final String TAG = "PlayActivity";
    /**
     * Direction codes for lazyClick; any value other than PRE moves to the next track.
     */
    private static final int PRE = 1;
    private static final int NEXT = 2;
    SharedPreferences sharedPreferences;
    MusicPreference musicPreference;
    /**
     * Static, so the volume bar outlives this instance and is reachable without a reference to the
     * activity.
     */
    public static SeekBar soundSeekBar;
    private View btnPre, btnNext;
    public static View btnPlay;
    private View btnReplay;
    private TextView mSmallTime;
    private String result;
    search_common_response searchMusicResult;
    /**
     * Set by message 10 of trackInfoHandler and null when that lookup failed; ShowAlbumPic and the
     * message-1 lyric download both read it.
     */
    song_downWeb_response musicInfoResult;
    private TextView mSong_name, mSong_singer;
    public static View gotoSearch, gotoLocal;
    private TextView eq;
    private TextView concert;
    private TextView mPitch;
    private ImageView cd_cover;
    private LyricView lyricView;
    private TextView tvcurrlrc;
    private ExecutorService threadPool;
    /**
     * Page and id saved when play is paused, so a later play can restore RaldaVik's values after
     * the page was set to -1.
     */
    private int tempPlayingPage = RaldaVik.PLAYINGLOCAL;
    private int tempPlayingID=-1;
    private Boolean NORMAL = false;
    /**
     * Volatile because UIUpdateThread reads it on its own thread; once onDestroy sets it, both the
     * lyric loop and queueNextRefresh stop.
     */
    private volatile boolean paused;
    private int flag = 0;
    private final int LineRenderer = 0;
    private final int BarGraphRenderer = 1;
    private final int BitmapRenderer = 2;
    /**
     * Stays true until the first updateTrackInfo that finds the service; while true, the play
     * button first tries to resume the remembered song.
     */
    private boolean isFirst = true;
    /**
     * The first EQ-mode message reads the saved switches from preferences, and later messages read
     * the other screens' static flags instead.
     */
    private boolean firstLoad = true;
    private boolean firstShowTvTime=true;
    /**
     * Cleared on every track change and set only when a local lyric file is found; it gates lyric
     * scrolling and the current-line text.
     */
    public boolean ishavelrc = false;
    /**
     * Holds only the "clicktime" key, the time of the latest previous/next press, which every
     * pending lazyClick compares against.
     */
    static HashMap<String, Long> timeMap = new HashMap<String, Long>();
    /**
     * Created during construction, so it runs refresRun on the main thread, where the progress
     * views may be touched.
     */
    private Handler mHandler = new Handler();
    public static Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This preferences file holds the play mode, saved volume, last song name and singer, and
        // the EQ and mode switches read in AbloutPitchHandler.
        sharedPreferences = getSharedPreferences("com.raldavik", MODE_PRIVATE);
        paused = false;
        setContentView(R.layout.layout_play_activity);
        // One worker thread, so cover downloads run one at a time in the order they were queued.
        threadPool = Executors.newSingleThreadExecutor();
        musicPreference = RaldaVik.musicPreference;
        lyricView = (LyricView) findViewById(R.id.audio_lrc);
        tvcurrlrc = (TextView) findViewById(R.id.tvcrrent_lrc);

        // The bar works in thousandths of the track, 0 to 1000, and stays disabled until
        // updateTrackInfo or asyncopencomplete enables it.
        mProgress=(SeekBar) findViewById(R.id.sbProgress);
        mProgress.setEnabled(false);
        mProgress.setOnSeekBarChangeListener(this);
        mProgress.setMax(1000);
        btnPre = findViewById(R.id.btnPre);
        btnNext = findViewById(R.id.btnNext);
        btnPlay = findViewById(R.id.btnPlay);
        btnReplay = findViewById(R.id.btnReplay);
        gotoSearch=findViewById(R.id.gotoSearch);
        gotoLocal=findViewById(R.id.gotoLocal);
        eq=(TextView)findViewById(R.id.eq);
        eq.setText("EQ");
        eq.setVisibility(View.INVISIBLE);
        concert=(TextView)findViewById(R.id.concert);
        concert.setText("");
        // Restores only the icon for the saved mode; the service itself gets the saved mode in the
        // first updateTrackInfo. An unknown value leaves the background unchanged.
        int mode=sharedPreferences.getInt("Play_mode", MusicService.MODE_LOOP_ALL);
        if(mode==MusicService.MODE_LOOP_ALL){
            btnReplay.setBackgroundResource(R.drawable.replay_all_selector);//列表循环
        }else if(mode==MusicService.MODE_LOOP_ONE){
            btnReplay.setBackgroundResource(R.drawable.replay_one_selector);//单曲循环
        }else if(mode==MusicService.MODE_RANDOM){

            btnReplay.setBackgroundResource(R.drawable.shuffle_selector);//随机播放
        }

        mPitch = (TextView) findViewById(R.id.pitch);
        mPitch.setVisibility(View.INVISIBLE);
        mSong_name = (TextView) findViewById(R.id.textView2);
        // Shows the last saved song until the service reports the current one.
        mSong_name.setText(sharedPreferences.getString("lastSongName", getResources().getString(R.string.app_name)));
        mSong_singer = (TextView) findViewById(R.id.textView1);
        mSong_singer.setText(sharedPreferences.getString("lastSongSinger", getResources().getString(R.string.top_song_singer)));
        cd_cover = (ImageView) findViewById(R.id.cover);

        btnPre.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        btnPlay.setOnClickListener(this);
        btnReplay.setOnClickListener(this);
        gotoSearch.setOnClickListener(this);
        gotoLocal.setOnClickListener(this);
        tvcurrlrc.setOnClickListener(this);
        lyricView.setOnClickListener(this);
        lyricView.setOnSeekLyricViewListener(this);

        // Created before any onVisible call, which posts EQ and pitch updates to it.
        phandler=new AbloutPitchHandler();
        intent=new Intent("com.tarena.action.UPDATE_LRC");

        Typeface tf=Typeface.createFromAsset(getAssets(),"fonts/Arial.ttf");
        tvcurrlrc.setTypeface(tf);


        //调节音量的SeekBar
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mTvTime=(TextView) findViewById(R.id.tvTime);
        mSmallTime=(TextView) findViewById(R.id.smallTime);
        // Hardware volume keys then adjust the music stream, the same stream the volume bar sets.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final AudioManager audioManager=(AudioManager)getSystemService(AUDIO_SERVICE);
        final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Uses the saved bar value if there is one, otherwise the current system music volume.
        final int currentVolume = sharedPreferences.getInt("soundSeekBar", audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        soundSeekBar = (SeekBar) findViewById(R.id.sbVolume);
        soundSeekBar.setMax(maxVolume);
        // The listener is attached after this call, so restoring the saved value does not by
        // itself change the stream volume.
        soundSeekBar.setProgress(currentVolume);
        soundSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // The flag removes any queued feedback sound or vibration, so a change plays no tone.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                // Each move is saved with a synchronous commit, so onCreate can restore it next
                // time.
                sharedPreferences.edit().putInt("soundSeekBar", progress).commit();

            }
        });

        (new Thread(new UIUpdateThread())).start();
        // The lyric thread loops while this static flag stays true and until onDestroy sets paused.
        isupdatalrc = true;
        // Both calls do nothing while mediaPlaybackService is still null.
        updateTrackInfo();
        updatePlayRelated();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnPlay:
                boolean findLastMusic=false;
                // On the first press, scan the playlist for the entry whose name and singer match
                // the saved ones. If none matches, the last pass falls back to index 0. With three
                // entries and no match, i reaches 2 and play(0) runs. An empty playlist skips the
                // loop, so findLastMusic stays false and the normal toggle runs.
                if (isFirst) {
                    for (int i = 0; i < mediaPlaybackService.getPlayList()
                            .size(); i++) {
                        if (mediaPlaybackService.getPlayList().get(i)
                                .getSong_name()
                                .equals(sharedPreferences.getString("lastSongName", null))
                                && mediaPlaybackService.getPlayList().get(i)
                                .getArtist_name()
                                .equals(sharedPreferences.getString("lastSongSinger", null))) {
                            mediaPlaybackService.play(i);
                            // Marks playback as coming from the local list, with that entry's
                            // local id.
                            RaldaVik.PLAYING_PAGE = RaldaVik.PLAYINGLOCAL;
                            RaldaVik.PLAYING_LOCAL_ID = mediaPlaybackService.getPlayList().get(i).getLocal_id();
                            findLastMusic=true;
                            break;
                        } else if (i == mediaPlaybackService.getPlayList()
                                .size() - 1) {
                            mediaPlaybackService.play(0);
                            RaldaVik.PLAYING_PAGE = RaldaVik.PLAYINGLOCAL;
                            RaldaVik.PLAYING_LOCAL_ID = mediaPlaybackService.getPlayList().get(0).getLocal_id();
                            findLastMusic=true;
                        }
                    }
                }
                // When the remembered track (or the fallback index 0) was just started, skip the
                // toggle below so it is not paused right away.
                if(!findLastMusic){
                    if (mediaPlaybackService != null) {

                        if (mediaPlaybackService.isPlaying()) {
                            mediaPlaybackService.pause();// 暂停
                            // The page and id are kept before the page is set to -1, which marks
                            // the paused state for the restore below.
                            tempPlayingPage=RaldaVik.PLAYING_PAGE;
                            tempPlayingID=RaldaVik.PLAYING_LOCAL_ID;
                            RaldaVik.PLAYING_PAGE=-1;//暂停
                        } else {
                            mediaPlaybackService.play();
                            // Values are restored only when they still hold -1, so a page chosen
                            // elsewhere during the pause is kept.
                            if(RaldaVik.PLAYING_PAGE==-1)//暂停过
                                RaldaVik.PLAYING_PAGE=tempPlayingPage;
                            if(RaldaVik.PLAYING_LOCAL_ID==-1)//暂停过
                                RaldaVik.PLAYING_LOCAL_ID=tempPlayingID;
                            // Only the four pages from PLAYINGLOCAL upward send a refresh
                            // broadcast, with the offset as the array index. For example, page
                            // PLAYINGLOCAL+2 sends REFRESH_ACTIONS[2], while -1 or PLAYINGLOCAL+4
                            // send nothing.
                            if(RaldaVik.PLAYING_PAGE - RaldaVik.PLAYINGLOCAL<4&&RaldaVik.PLAYING_PAGE - RaldaVik.PLAYINGLOCAL>-1){
                                Intent intent = new Intent(REFRESH_ACTIONS[RaldaVik.PLAYING_PAGE - RaldaVik.PLAYINGLOCAL]);
                                sendBroadcast(intent);
                            }
                        }
                    }
                }

                break;
            case R.id.btnPre:
                // Goes through the delayed switch in lazyClick rather than calling the service
                // directly.
                lazyClick(PRE);

                break;
            case R.id.btnNext:
                lazyClick(NEXT);

                break;
            case R.id.gotoSearch:
                // Navigation is left to the main handler, which gets the target screen code in
                // what.
                Message m = new Message();
                m.what = RaldaVik.SEARCHMUSICACTIVITY;
                getMainHandler().sendMessage(m);

                break;

            case R.id.gotoLocal:
                Message ms = new Message();
                ms.what = RaldaVik.MUSICLISTACTIVITY;
                getMainHandler().sendMessage(ms);

                break;
            case R.id.btnReplay:
                // Cycles loop-all to loop-one to random and back to loop-all, with a toast and a
                // matching icon. Any other mode is left as it is but is still saved below.
                int mode = mediaPlaybackService.getMediaPlayMode();
                if (mode == MusicService.MODE_LOOP_ALL) {
                    mediaPlaybackService.setMediaPlayMode(MusicService.MODE_LOOP_ONE);
                    Toast.makeText(this, R.string.mode_loop_one,
                            Toast.LENGTH_SHORT).show();
                    btnReplay.setBackgroundResource(R.drawable.replay_one_selector);
                } else if (mode == MusicService.MODE_LOOP_ONE) {
                    mediaPlaybackService.setMediaPlayMode(MusicService.MODE_RANDOM);
                    Toast.makeText(this, R.string.mode_random,
                            Toast.LENGTH_SHORT).show();
                    btnReplay.setBackgroundResource(R.drawable.shuffle_selector);
                } else if (mode == MusicService.MODE_RANDOM) {
                    mediaPlaybackService.setMediaPlayMode(MusicService.MODE_LOOP_ALL);
                    Toast.makeText(this, R.string.mode_loop_all,
                            Toast.LENGTH_SHORT).show();
                    btnReplay.setBackgroundResource(R.drawable.replay_all_selector);
                }
                // Saved so that onCreate's icon and the first updateTrackInfo can restore the
                // mode.
                sharedPreferences.edit()
                        .putInt("Play_mode", mediaPlaybackService.getMediaPlayMode()).commit();
                break;


            // Tapping either lyric view swaps the one-line view for the full scrolling view or
            // back.
            case R.id.tvcrrent_lrc:
                lyricView.setVisibility(View.VISIBLE);
                tvcurrlrc.setVisibility(View.GONE);
                break;
            case R.id.audio_lrc:
                lyricView.setVisibility(View.GONE);
                tvcurrlrc.setVisibility(View.VISIBLE);
                break;
            default:
                break;

        }
    }

    /**
     * Draws bkg into a bitmap one eighth the view's size, offset by the view's position, then
     * blurs it with radius 2 and shows it. A 720x400 view gives a 90x50 bitmap. The view must
     * already be measured, and a side under 8 pixels gives a zero size, which createBitmap
     * rejects.
     */
    private void blur(Bitmap bkg, ImageView view) {
        long startMs = System.currentTimeMillis();

        float scaleFactor = 8;
        float radius = 2;


        Bitmap overlay = Bitmap.createBitmap((int) (view.getMeasuredWidth() / scaleFactor), (int) (view.getMeasuredHeight() / scaleFactor), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(overlay);
        // Translating before scaling puts the part of bkg under the view's top-left corner at the
        // bitmap origin, in reduced coordinates.
        canvas.translate(-view.getLeft() / scaleFactor, -view.getTop() / scaleFactor);
        canvas.scale(1 / scaleFactor, 1 / scaleFactor);
        Paint paint = new Paint();
        // Bitmap filtering smooths the downscale, so the blur starts from averaged pixels.
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(bkg, 0, 0, paint);

        overlay = FastBlur.doBlur(overlay, (int) radius, true);

        view.setImageDrawable(new BitmapDrawable(getResources(), overlay));

        Log.i(TAG, "模糊处理用时=" + (System.currentTimeMillis() - startMs) + "ms");
    }

    /**
     * 延时500ms后切歌，距最后一次点击不足250ms时不执行，避免连续点击重复切歌
     */
    private void lazyClick(final int direction) {
        // The press time is stored first; each pending switch later compares its wake-up time with
        // the latest stored press.
        timeMap.put("clicktime", System.currentTimeMillis());
        // Bound to the calling thread's looper, so the prev and next calls run on the thread that
        // handled the click.
        final Handler handler = new Handler() {
            long lastClickTime;

            @Override
            public void handleMessage(Message msg) {
                //延时完成的工作
                lastClickTime = timeMap.get("clicktime");
                long diffTime = System.currentTimeMillis() - lastClickTime;
                System.out.println("diffTime==" + diffTime);
                // A switch is dropped only when a later press landed more than 250 ms after it.
                // With presses at 0 and 300 ms, the first wakes at 500 and sees 200 ms, so it is
                // skipped; the second wakes at 800 and sees 500 ms, so exactly one switch happens.
                if (diffTime >= 250) {
                    if (mediaPlaybackService != null) {
                        if (direction == PRE) {

                            mediaPlaybackService.prev();
                        } else {
                            mediaPlaybackService.next();
                        }
                    }
                }
            }
        };
        Thread thread = new Thread() {
            public void run() {
                try {
                    Thread.sleep(500);
                    Message msg = Message.obtain();
                    handler.sendMessage(msg);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    @Override
    protected void onInitEnd() {


        // Listen for broadcast intents that fire when playback
        // status changes
        IntentFilter filter = new IntentFilter();
        // Service status broadcasts plus the lyric-line action; onDestroy unregisters this
        // receiver.
        filter.addAction("com.raldavik.music.playbackcomplete");
        filter.addAction("com.raldavik.music.playbackerr");
        filter.addAction("com.raldavik.music.asyncopencomplete");
        filter.addAction("com.raldavik.music.metachanged");
        filter.addAction("com.android.music.playbtnchanged");
        filter.addAction("com.tarena.action.UPDATE_LRC");
        this.registerReceiver(broadcastReceiver, filter);

        // Starts the self-rescheduling progress refresh.
        resume();

    }

    private void resume() {

        refresRun.run();

    }

    @Override
    protected void onDestroy() {
        // Set before anything else, so neither loop posts again while the activity is torn down.
        paused = true;
        super.onDestroy();

        // Unregister the receiver
        unregisterReceiver(broadcastReceiver);
        // Drops a refresh that is already queued; queueNextRefresh then refuses new ones because
        // paused is true.
        mHandler.removeCallbacks(refresRun);

    }

    @Override
    public void onScrollStarted() {

    }

    @Override
    public void onScrollEnded() {

    }

    private void updatePlayRelated() {
        if (PlayActivity.mediaPlaybackService != null) {
            if (PlayActivity.mediaPlaybackService.isPlaying()) {
                // The selected state of the play button shows whether the service is playing.
                btnPlay.setSelected(true);
            } else {
                btnPlay.setSelected(false);
            }
        }
    }

    /**
     * 加载当前歌曲的歌词
     */
    public void doshowlrc(String musicpath, String lrcpath) {

        // The Lyric is built from the current playlist entry and is shared through the static
        // mLyric; the sentence list is handed to the view only when parsing produced one.
        mLyric = new Lyric(mediaPlaybackService.getPlayList().get(mediaPlaybackService.getQueuePosition()));
        lyricView.setmLyric(mLyric);
        if (mLyric.list != null) {
            lyricView.setSentencelist(mLyric.list);
        }
    }

    private void ShowLyric(String path) {

        // Without a local .lrc file, message 1 asks trackInfoHandler to download one in the
        // background.
        if (new File(path).exists()) {
            doshowlrc(mediaPlaybackService.getPlayList().get(mediaPlaybackService.getQueuePosition())
                    .getLrc_path(), path);
            // This enables UIUpdateThread's scrolling and the current-line text for this track.
            ishavelrc = true;
        } else {
            tvcurrlrc.setText("");
            // Clears lines left over from the previous track while the download runs.
            lyricView.setSentencelist(null);

            Message m = new Message();
            m.what = 1;
            trackInfoHandler.sendMessage(m);
        }

    }

    /**
     * Prefers a saved local cover. Otherwise it shows the best URL from the lookup and saves it in
     * the background under the song name, so the next time the local file is used. When the lookup
     * failed, the previous cover stays on screen.
     */
    private void ShowAlbumPic(String path) {
        if (new File(path).exists()) {
            ImageLoader.getInstance().displayImage("file://"+new File(path).getAbsolutePath(), cd_cover,ImageLoaderCfg.playoptions);
        } else {
            if (musicInfoResult != null && musicInfoResult.getSonginfo() != null) {
                String albumUrl = getAlbumLogoUrl(musicInfoResult.getSonginfo());
                Log.d(TAG, "搜索出的专辑图片url=" + albumUrl + "是否为空" + TextUtils.isEmpty(albumUrl));
                if (!TextUtils.isEmpty(albumUrl)) {
                    ImageLoader.getInstance().displayImage(albumUrl, cd_cover,ImageLoaderCfg.playoptions);
                    MyMusic myMusic=mediaPlaybackService.getPlayList().get(mediaPlaybackService.getQueuePosition());
                    storeAlbumLogo(albumUrl,myMusic.getSong_name());
                }
            }
        }
    }

    /**
     * 存储专辑图片
     *
     * @param albumUrl
     * @param title
     */
    private void storeAlbumLogo(String albumUrl,String title) {
        threadPool.execute(new StoreAlbumLogoTask(albumUrl,title));
    }

    /**
     * 获取专辑封面url，共有大小5张图片可选择
     *
     * @param songinfo
     * @return
     */
    private String getAlbumLogoUrl(songinfo songinfo) {
        if (!TextUtils.isEmpty(songinfo.getPic_huge())) {
            return songinfo.getPic_huge();
        }
        if (!TextUtils.isEmpty(songinfo.getPic_big())) {
            return songinfo.getPic_big();
        }
        if (!TextUtils.isEmpty(songinfo.getPic_premium())) {
            return songinfo.getPic_premium();
        }
        if (!TextUtils.isEmpty(songinfo.getPic_radio())) {
            return songinfo.getPic_radio();
        }
        if (!TextUtils.isEmpty(songinfo.getPic_small())) {
            return songinfo.getPic_small();
        }
        return null;
    }

    /************************************************************
     * 对歌词进行相关的操作
     */

    public static Lyric mLyric;
    private SeekBar mProgress;
    private TextView mTvTime;
    /**
     * True while a finger drags the progress bar; changes then only preview the time and the seek
     * waits for the release.
     */
    boolean mFromTouch;
    /**
     * Time of the last progress change that was acted on, used to act on at most one change every
     * 250 ms.
     */
    long mLastSeekEventTime;
    /**
     * Position in milliseconds chosen by the user; -1 means none, and refresRun then reads the
     * service position.
     */
    long mPosOverride = -1;

    /**
     * Static, so any code can stop the lyric thread by clearing it; onCreate sets it back to true.
     */
    public static boolean isupdatalrc = true;

    /**
     * Runs on its own thread and every 50 ms moves the lyric index to the playback position, but
     * only while playing with lyrics loaded and not while the user drags the lyrics. The redraw is
     * posted to the main thread, and exceptions are caught so the loop keeps going.
     */
    public class UIUpdateThread implements Runnable {
        long time = 50l;

        @Override
        public void run() {
            AlphaAnimation aa = new AlphaAnimation(250, 0);
            aa.setFillAfter(true);
            while (isupdatalrc && !paused) {
                try {
                    if (PlayActivity.mediaPlaybackService != null
                            && PlayActivity.mediaPlaybackService.isPlaying()
                            && ishavelrc) {
                        if (!lyricView.isDragLyric()) {
                            lyricView
                                    .updateIndex(mediaPlaybackService.position());
                            // invalidate is posted through mlHandler so the redraw happens on the
                            // main thread.
                            mlHandler.post(mUpdateResults);
                        }

                    }
                    Thread.sleep(time);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    Handler mlHandler = new Handler();

    Runnable mUpdateResults = new Runnable() {

        @Override
        public void run() {
            lyricView.invalidate();
        }
    };


    String netlrcpath = null;//全局网络歌词路径

    /**
     * Message 10 comes from updateTrackInfo after the online lookup, whether it succeeded or
     * failed, with the lookup's queue position in arg1 and its answer in obj (null on failure). It
     * loads lyrics and cover only while that position is still the current one. Message 1 fetches
     * the lyric file.
     */
    Handler trackInfoHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:

                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // Message 1 runs on a new thread; the download URL query for the
                                // current song must return a non-empty value before the lyric file
                                // is fetched.
                                String tourl = MusicInterface_Util
                                        .getQueryMusicDownloadUrl(
                                                mediaPlaybackService
                                                        .getPlayList().get(
                                                        mediaPlaybackService
                                                                .getQueuePosition())
                                                        .getSong_id(),
                                                "320", 100);
                                if (!tourl.equals("") && tourl != null) {
                                    // The file is named after the current song and saved from the
                                    // lrclink of the last lookup answer; a null answer throws,
                                    // which the catch below logs.
                                    String lrcPath = "mnt/sdcard/RaldaVik/Lyric/"
                                            + mediaPlaybackService
                                            .getPlayList()
                                            .get(mediaPlaybackService
                                                    .getQueuePosition())
                                            .getSong_name()
                                            .toString() + ".lrc";
                                    // Canonical paths reject song names such as "../x" that would
                                    // place the file outside the lyric folder.
                                    if (isInsideFolder(new File("mnt/sdcard/RaldaVik/Lyric/"), new File(lrcPath))) {
                                        SavelrcTool
                                                .save(HttpUtil.getStream(
                                                                musicInfoResult.getSonginfo()
                                                                        .getLrclink(),
                                                                null, null, 1),
                                                        lrcPath,
                                                        trackInfoHandler);
                                    }

                                }

                            } catch (final Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();

                    break;
                case 10:
                    // A queue position of -1 means no current track, so there is nothing to load.
                    // The answer of a lookup for an earlier track is dropped.
                    if (mediaPlaybackService.getQueuePosition() != -1
                            && msg.arg1 == mediaPlaybackService.getQueuePosition()) {
                        musicInfoResult = (song_downWeb_response) msg.obj;
                        ShowLyric("mnt/sdcard/RaldaVik/Lyric/"
                                + mediaPlaybackService.getPlayList().get(mediaPlaybackService.getQueuePosition())
                                .getSong_name().toString() + ".lrc");
                        ShowAlbumPic("mnt/sdcard/RaldaVik/Album/"
                                + mediaPlaybackService.getPlayList().get(mediaPlaybackService.getQueuePosition())
                                .getSong_name().toString() + ".jpg");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public static AbloutPitchHandler phandler;

    public class AbloutPitchHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The first message after creation takes the mode and EQ switches from preferences;
            // later ones use the static flags of the pitch, EQ and mode screens plus the data
            // bundle.
            if (msg.what == MessageConst.PLAY_Update_EQ_MODE) {
                if (firstLoad) {
                    if (sharedPreferences.getBoolean("modeIsOn", false)) {
                        concert.setVisibility(View.VISIBLE);
                        int index = sharedPreferences.getInt("modeType", 0);
                        // A saved index of -1 shows the concert label without text.
                        if (index > -1) {
                            concert.setText(getResources().getStringArray(
                                    R.array.mode_type)[index]);
                        }
                    }
                    if (sharedPreferences.getBoolean("eqIsOn", false)) {
                        eq.setVisibility(View.VISIBLE);
                    }
                    firstLoad = false;
                } else {
                    if (ArcSeekBar.isOpen) {
                        mPitch.setVisibility(View.VISIBLE);
                        // The label reads the pitch mode name, a colon and the ratio, with 100
                        // when no ratio was sent, for example "name:100%".
                        mPitch.setText(getResources().getStringArray(
                                R.array.pitch_mode)[msg.getData().getInt(
                                "modeID")]
                                + ":" + msg.getData().getInt("ratio", 100)
                                + "%");
                    } else {
                        mPitch.setVisibility(View.GONE);
                    }
                    if (EQActivity.eqIsOn) {
                        eq.setVisibility(View.VISIBLE);
                    } else {
                        eq.setVisibility(View.INVISIBLE);
                    }
                    if (ModeActivity.isOn) {
                        concert.setVisibility(View.VISIBLE);
                        if (msg.getData().getInt("modeType") >= 0) {
                            concert.setText(getResources().getStringArray(
                                    R.array.mode_type)[msg.getData().getInt(
                                    "modeType")]);
                        }
                    } else {
                        concert.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Holds the latest search query URL; updateTrackInfo copies it into a final local, so a later
     * track change cannot alter a lookup already running.
     */
    private String tourl;

    /**
     * BroadcastReceiver that is called when playback status changes
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Completion needs no action here; a following track arrives as metachanged.
            if (action
                    .equals("com.raldavik.music.playbackcomplete")) {
            } else if (action
                    .equals("com.raldavik.music.playbackerr")) {
                Toast.makeText(PlayActivity.this,
                        getResources().getString(R.string.failtoplay),
                        Toast.LENGTH_SHORT).show();
            } else if (action
                    .equals("com.raldavik.music.asyncopencomplete")) {
                mProgress.setEnabled(true);

            } else if (action
                    .equals("com.raldavik.music.metachanged")) {
                updateTrackInfo();
            } else if (action.equals("com.android.music.playbtnchanged")) {
                updatePlayRelated();
            } else if (action.equals("com.tarena.action.UPDATE_LRC")) {

                String currLrc = intent.getStringExtra("lrccurr");

                // A line is shown only when it is non-empty and lyrics were found for the current
                // track; every other case blanks the text.
                if (currLrc != null && tvcurrlrc != null && !currLrc.equals("")) {
                    if (ishavelrc) {
                        tvcurrlrc.setText(currLrc);
                    } else {
                        tvcurrlrc.setText("");
                    }

                } else {
                    tvcurrlrc.setText("");
                }

            }
        }
    };

    private void updateTrackInfo() {
        if (mediaPlaybackService != null) {
            try {
                // The song is saved first, so onCreate and the first play press can find it again.
                sharedPreferences.edit()
                        .putString("lastSongName", mediaPlaybackService.getSong_name()).commit();
                sharedPreferences.edit()
                        .putString("lastSongSinger", mediaPlaybackService.getSong_singer()).commit();
                // The progress display is reset to zero before the new song's position is known.
                mProgress.setEnabled(true);
                mProgress.setProgress(0);
                mProgress.setSecondaryProgress(0);
                mTvTime.setText("00:00/00:00");
                mSmallTime.setText("00:00/00:00");

                mSong_name.setText(mediaPlaybackService.getSong_name());
                mSong_singer.setText(mediaPlaybackService.getSong_singer());

                // Stops lyric scrolling and line text until ShowLyric finds a file for the new
                // track.
                ishavelrc = false;

                try {
                    // The song name is URL-encoded as GB2312 for the search query.
                    tourl = MusicInterface_Util.getQueryMusicUrl(
                            URLEncoder.encode(
                                    mediaPlaybackService.getSong_name(),
                                    "gb2312"), 1, 30);

                    MusicUtils_2.println("link:" + tourl);
                } catch (Exception e1) {
                    MusicUtils_2.println("error:" + e1);
                }
                // Each lookup keeps its own query and queue position, since the track may change
                // while it runs; message 10 carries that position with the answer.
                final String queryUrl = tourl;
                final int position = mediaPlaybackService.getQueuePosition();
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String result = HttpUtil.getXMLInfo(queryUrl);
                            Gson gs = new Gson();
                            search_common_response searchMusicResult = gs.fromJson(
                                    result,
                                    new TypeToken<search_common_response>() {
                                    }.getType());
                            // Only for the local list (page 100): adopt the first search hit's
                            // song id for this lookup's entry, so the download query below uses it.
                            if (RaldaVik.PLAYING_PAGE == RaldaVik.PLAYINGLOCAL && searchMusicResult.getSong_list()!=null &&
                                    !searchMusicResult.getSong_list().isEmpty()) {
                                int song_id = searchMusicResult.getSong_list().get(0).getSong_id();
                                mediaPlaybackService.getPlayList()
                                        .get(position)
                                        .setSong_id(song_id);
                            }
                            String tourl = MusicInterface_Util.getQueryMusicDownloadUrl(
                                    mediaPlaybackService
                                            .getPlayList().get(position)
                                            .getSong_id(), "320", 10);
                            MusicUtils_2.println("get info" + tourl);


                            result = HttpUtil.getXMLInfo(tourl);
                            song_downWeb_response info = gs.fromJson(result,
                                    new TypeToken<song_downWeb_response>() {
                                    }.getType());

                            // arg1 holds the position this lookup was for; message 10 drops the
                            // answer if the track changed since.
                            trackInfoHandler.obtainMessage(10, position, 0, info).sendToTarget();

                        } catch (Exception e) {
                            // On failure the answer is null, which message 10 stores as
                            // musicInfoResult, so ShowAlbumPic then loads no remote cover.
                            trackInfoHandler.obtainMessage(10, position, 0, null).sendToTarget();
                            MusicUtils_2.println("error" + e);
                        }
                    }
                });
                t.start();
                // On the first call the saved play mode is applied to the service.
                if (isFirst) {

                    mediaPlaybackService.setMediaPlayMode(sharedPreferences.getInt("Play_mode", MusicService.MODE_LOOP_ALL));
                    isFirst = false;

                }
                refresRun.run();
            } catch (Exception e) {
                // Any exception while updating the track closes the screen.
                finish();
            }
        }
    }

    private Runnable refresRun = new Runnable() {
        @Override
        public void run() {
            // Retries every 500 ms until the service is available.
            if (mediaPlaybackService == null) {
                queueNextRefresh(500);
            } else {
                try {

                    int percent = mediaPlaybackService.percent();
                    mProgress.setSecondaryProgress(percent);

                    // During a drag the chosen position is shown instead of the playing one.
                    long pos = mPosOverride < 0 ? mediaPlaybackService
                            .position() : mPosOverride;
                    // Delay until the next whole second, so the clock ticks on second boundaries;
                    // at 12,340 ms it waits 660 ms.
                    long remaining = 1000 - (pos % 1000);
                    long duration = mediaPlaybackService.duration();

                    if (pos >= 0 && duration > 0) {
                        mSmallTime.setText(new StringBuilder(
                                StringUtil.makeTimeString(pos))
                                .append("/")
                                .append(StringUtil.makeTimeString(duration))
                                .toString());
                        // Scales to the 0 to 1000 bar; 90,000 ms into a 180,000 ms track gives
                        // 500. The multiplication is done in long, so it does not overflow.
                        int p = (int) ((pos * 1000) / duration);
                        mProgress.setProgress(p);
                    } else {
                        mSmallTime.setText("00:00/00:00");
                        mProgress.setProgress(0);
                    }

                    queueNextRefresh(remaining);
                } catch (Exception e) {
                    // Any failure while reading the service retries after 500 ms instead of
                    // stopping the loop.
                    queueNextRefresh(500);
                }
            }
        }
    };

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {

        // Only user changes count, since the refresh loop's own setProgress calls also arrive
        // here.
        if (!fromUser || (mediaPlaybackService == null)) {
            return;
        }


        long now = SystemClock.elapsedRealtime();
        if ((now - mLastSeekEventTime) > 250) {
            mLastSeekEventTime = now;

            // Turns the bar value back into milliseconds; progress 250 on a 240,000 ms track gives
            // 60,000.
            mPosOverride = (long) ((float) mediaPlaybackService.duration() * ((float) progress / 1000.0));
            mSmallTime.setText(new StringBuilder(StringUtil.makeTimeString(mPosOverride))
                    .append("/")
                    .append(StringUtil.makeTimeString(mediaPlaybackService.duration())).toString());
            // Changes made without a touch, such as from keys, seek at once and clear the
            // override; a touch seeks in onStopTrackingTouch.
            if (!mFromTouch) {
                mediaPlaybackService.seek(mPosOverride);
                refresRun.run();
                mPosOverride = -1;
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Zero lets the first move of this drag pass the 250 ms throttle.
        mLastSeekEventTime = 0;
        mFromTouch = true;
        // Halts the refresh loop so it does not move the thumb back while the user drags.
        mHandler.removeCallbacks(refresRun);

        if (firstShowTvTime) {
            RelativeLayout play_info = (RelativeLayout) findViewById(R.id.play_info);
            RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0,(int) (play_info.getTop()
                    - getResources().getDimension(
                    R.dimen.visual_view_close_size) / 2.0f - mTvTime
                    .getHeight()/2),0,0);

        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        try {
            // Seeks to the last position that passed the throttle; if none did, the value is still
            // -1 and is passed on as is. Exceptions are ignored.
            mediaPlaybackService.seek(mPosOverride);
        } catch (Exception e) {
        }

        mPosOverride = -1;
        mFromTouch = false;

        // Restarts the refresh loop, which was halted when the touch began.
        refresRun.run();

        mTvTime.setVisibility(View.INVISIBLE);
    }

    private void queueNextRefresh(long delay) {
        if (!paused) {
            // Any pending refresh is removed before posting, so only one refresh chain runs at a
            // time.
            mHandler.removeCallbacks(refresRun);
            mHandler.postDelayed(refresRun, delay);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        v.getId();
        // Returning true marks the long click as handled.
        return true;
    }

    @Override
    public void onVisible() {
        // With pitch, EQ and mode all off, an empty message is enough. Otherwise the current
        // ratio, pitch mode and mode type are sent along.
        if(!ArcSeekBar.isOpen&&!EQActivity.eqIsOn&&!ModeActivity.isOn){
            phandler.sendEmptyMessage(MessageConst.PLAY_Update_EQ_MODE);
        }else{
            Bundle b=new Bundle();
            b.putInt("ratio",PitchActivity.ratio);
            b.putInt("modeID",PitchActivity.modeID);
            b.putInt("modeType",ModeActivity.modeType);
            Message m=new Message();
            m.setData(b);
            m.what=MessageConst.PLAY_Update_EQ_MODE;
            phandler.sendMessage(m);
        }

    }

    @Override
    public void onInvisible() {
    }

    @Override
    public void onLrcSeeked(int newPosition, Sentence sentence) {
        // Seeks only when the sentence starts strictly after 0 and before the track's end, so a
        // line starting at 0 is ignored.
        if(sentence.getFromTime()<mediaPlaybackService.duration()&&sentence.getFromTime()>0){
            mediaPlaybackService.seek(sentence.getFromTime());
        }
    }

    @Override
    public void onDrawerClosed() {

    }

    @Override
    public void onDrawerOpened() {

    }

    private static boolean isInsideFolder(File base, File file) {
        try {
            // The trailing separator keeps a sibling folder whose name only starts the same, such
            // as Lyric2, from matching. Any IOException counts as outside.
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }
    /**
     * Runs on threadPool, saving the cover at albumUrl as the song-named JPEG in the album folder
     * that ShowAlbumPic checks first.
     */
    class StoreAlbumLogoTask implements Runnable{
        private String albumUrl;
        private String albumName;

        public StoreAlbumLogoTask(String albumUrl,String title){
            this.albumUrl = albumUrl;
            this.albumName=title;

        }

        @Override
        public void run() {
            try {
                URL url = new URL(albumUrl);
                MusicUtils_2.println("开始下载专辑封面图片=========="+albumName);
                URLConnection con = url.openConnection();
                // Only the connect wait is limited to 5 seconds; reads have no timeout set here.
                con.setConnectTimeout(5000);
                InputStream is = con.getInputStream();
                MusicUtils_2.println("covers is complete"+albumName);
                byte[] bs = new byte[1024];
                int len;
                File sf=new File("mnt/sdcard/RaldaVik/Album/");
                if(!sf.exists()){
                    sf.mkdirs();
                }
                String savedPicPath="mnt/sdcard/RaldaVik/Album/"+albumName+".jpg";
                // The song name could point outside the album folder, so the download is abandoned
                // and the input stream closed.
                if (!isInsideFolder(sf, new File(savedPicPath))) {
                    is.close();
                    return;
                }
                OutputStream os = new FileOutputStream(savedPicPath);
                // Copies in 1 KB chunks and closes both streams even when a read or write fails;
                // errors are only logged.
                try {
                    while ((len = is.read(bs)) != -1) {
                        os.write(bs, 0, len);
                    }
                } finally {
                    os.close();
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

}

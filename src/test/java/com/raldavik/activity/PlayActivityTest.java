/*
 * Robolectric tests of the player page (message 5) and MusicService, covering play and pause, next
 * and previous with wrap and shuffle, the cycle of play modes, the progress and volume bars, lyric
 * display and lyric-drag seeking, lyric and cover downloads, and the lyric loop's thread count.
 * start() saves the last song, singer and play mode, runs Host.setUp, builds MainActivity, waits
 * for the four-song local list and keeps the player page in a static field that all helpers use.
 * settle() moves real time and looper time together for the app's threads; idle() jumps the looper
 * clock by whole seconds, which is how the tests move playback through one-minute songs.
 */
package com.raldavik.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.raldavik.R;
import com.raldavik.host.Host;
import com.raldavik.service.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import raldavik.MainActivity;
import raldavik.RaldaVik;

/** The player page (page 5) and its service, from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {
	/**
	 * Static so the helpers can reach them; start() replaces all four for each test.
	 */
	public static MusicService service;
	public static PlayActivity play;
	static MainActivity main;
	static SharedPreferences prefs;

	/**
	 * Starts the program as a fresh process would, with lastSong/singer and mode saved by an earlier
	 * run, waits for the local list to reach the service and shows the player page.
	 */
	public static void start(String lastSong, String singer, int mode) throws Exception {
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.raldavik", 0);
		// These are the keys the player reads back: the saved song's name and singer, and the play
		// mode number.
		prefs.edit().putString("lastSongName", lastSong).putString("lastSongSinger", singer).putInt("Play_mode", mode)
				.commit();
		service = Host.setUp();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// until gives up silently after six seconds, so a list that never reaches four songs shows
		// up as later assertion failures.
		until(() -> service.getPlayList().size() == 4);
		RaldaVik.getInstance().getMainhandler().sendEmptyMessage(5);
		settle(2);
		// "PlayActivity" is the id the local activity manager holds the player page under.
		play = (PlayActivity) main.getLocalActivityManager().getActivity("PlayActivity");
	}

	/** Real time for the app's threads, the same time on the main looper's clock. */
	public static void settle(int tenths) throws InterruptedException {
		for (int i = 0; i < tenths; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** Waits up to 6 s for the app's threads to bring about c. */
	public static void until(BooleanSupplier c) throws InterruptedException {
		// At most 60 rounds of 100 ms; it returns without failing whether or not c became true.
		for (int i = 0; i < 60 && !c.getAsBoolean(); i++) {
			settle(1);
		}
	}

	public static void idle(int seconds) throws InterruptedException {
		// Only the looper clock jumps; settle(3) then gives threads real time to catch up with
		// what it ran.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		settle(3);
	}

	static void click(int id) {
		// No idle follows, so a test sees only what the click changed at once.
		play.findViewById(id).performClick();
	}

	static String text(int id) {
		return ((TextView) play.findViewById(id)).getText().toString();
	}

	static int icon() {
		// The resource id of the replay button's background tells which play-mode icon is shown.
		return shadowOf(play.findViewById(R.id.btnReplay).getBackground()).getCreatedFromResId();
	}

	/** Touches the view at (x0, y0) and drags it to (x, y), a little clock time between steps. */
	static void drag(View v, float x0, float y0, float x, float y) throws InterruptedException {
		// DOWN at the start point, then two MOVEs and an UP all at the end point, since f is 0
		// only for the first step.
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i < actions.length; i++) {
			float f = i == 0 ? 0 : 1;
			long t = SystemClock.uptimeMillis();
			v.dispatchTouchEvent(MotionEvent.obtain(down, t, actions[i], x0 + f * (x - x0), y0 + f * (y - y0), 0));
			// 300 ms of looper time after each event, so each event carries a later time than the
			// one before.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		}
	}

	static void dragBar(SeekBar bar, float fraction) throws InterruptedException {
		// Usable track width, without padding.
		int w = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
		float x = bar.getPaddingLeft() + fraction * w;
		// The touch starts a quarter of the track away from the target, toward the middle; for
		// example with w = 400 and fraction 0.2 the thumb is pressed 100 px right of the target
		// and dragged left onto it.
		drag(bar, x + (fraction < 0.5 ? w / 4 : -w / 4), bar.getHeight() / 2f, x, bar.getHeight() / 2f);
	}

	@Test
	public void playPausesAndResumesTheSavedSong() throws Exception {
		start("Night Train", "Carl Moss", 0);
		View btn = play.findViewById(R.id.btnPlay);
		click(R.id.btnPlay);
		settle(10);
		assertTrue(service.isPlaying());
		// The saved song is third in the local list.
		assertEquals(2, service.getQueuePosition());
		assertTrue(btn.isSelected());
		assertEquals("Night Train", text(R.id.textView2));
		assertEquals("Carl Moss", text(R.id.textView1));
		click(R.id.btnPlay);
		settle(2);
		// Position at pause; five seconds of looper time later it must not have moved.
		long at = service.position();
		assertFalse(btn.isSelected());
		idle(5);
		assertEquals(at, service.position());
		click(R.id.btnPlay);
		idle(2);
		assertTrue(btn.isSelected());
		assertEquals(2, service.getQueuePosition());
		// After resuming and two seconds of idle, playback is past the paused point by more than
		// 1.5 s.
		assertTrue(service.position() > at + 1500);
	}

	@Test
	public void nextAndPreviousWrapAndShuffle() throws Exception {
		start("Blue River", "Anna Lind", 0);
		click(R.id.btnPlay);
		settle(5);
		assertEquals(0, service.getQueuePosition());
		// The change is asynchronous: right after the click the queue position is still 0.
		click(R.id.btnPre);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, service.getQueuePosition());
		until(() -> service.getQueuePosition() != 0);
		// Previous from the first song wraps to the last, index 3.
		assertEquals(3, service.getQueuePosition());
		String last = service.getPlayList().get(3).getSong_name();
		assertEquals(last, text(R.id.textView2));
		// The new song's name and singer are saved as the last song.
		assertEquals(last, prefs.getString("lastSongName", null));
		assertEquals(service.getPlayList().get(3).getArtist_name(), prefs.getString("lastSongSinger", null));
		click(R.id.btnNext);
		until(() -> service.getQueuePosition() != 3);
		assertEquals(0, service.getQueuePosition());
		assertEquals("Blue River", text(R.id.textView2));
		// From mode 0 the cycle is 1 then 3, so two clicks turn on shuffle.
		click(R.id.btnReplay);
		click(R.id.btnReplay);
		for (int i = 0; i < 4; i++) {
			int was = service.getQueuePosition();
			click(i % 2 == 0 ? R.id.btnNext : R.id.btnPre);
			// In shuffle each next or previous must land on a different song and keep playing.
			until(() -> service.getQueuePosition() != was);
			assertNotEquals(was, service.getQueuePosition());
			assertTrue(service.isPlaying());
		}
	}

	@Test
	public void playModeCyclesIsSavedAndRulesCompletion() throws Exception {
		start("Night Train", "Carl Moss", 1);
		// Saved mode 1 shows the repeat-one icon at start.
		assertEquals(R.drawable.replay_one_selector, icon());
		click(R.id.btnPlay);
		settle(5);
		assertEquals(1, service.getMediaPlayMode());
		// 61 s passes the end of the one-minute song; in repeat one it starts again at the same
		// index.
		idle(61);
		assertEquals(2, service.getQueuePosition());
		assertTrue(service.isPlaying());
		assertTrue(service.position() < 5000);
		// The cycle from mode 1: 3, then 0, then back to 1, each with its toast, icon and saved
		// value.
		int[] modes = { 3, 0, 1 };
		int[] icons = { R.drawable.shuffle_selector, R.drawable.replay_all_selector, R.drawable.replay_one_selector };
		String[] toasts = { "Shuffle", "Repeat all", "Repeat one" };
		for (int i = 0; i < 3; i++) {
			click(R.id.btnReplay);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(icons[i], icon());
			assertEquals(modes[i], prefs.getInt("Play_mode", -1));
			assertEquals(modes[i], service.getMediaPlayMode());
			if (i == 1) {
				// loop all: on to the last song, and from its end to the first
				idle(61);
				assertEquals(3, service.getQueuePosition());
				assertTrue(service.isPlaying());
				idle(61);
				assertEquals(0, service.getQueuePosition());
				assertTrue(service.isPlaying());
			}
		}
	}

	@Test
	public void progressFollowsAndDragSeeks() throws Exception {
		start("Golden Field", "Bo Chen", 0);
		click(R.id.btnPlay);
		settle(5);
		idle(5);
		SeekBar bar = (SeekBar) play.findViewById(R.id.sbProgress);
		long pos = service.position();
		// The time shows as position and the song's total length, one minute.
		assertEquals(MusicService.makeTimeString(pos) + "/01:00", text(R.id.smallTime));
		// The bar runs from 0 to 1000: position * 1000 / duration, within 20.
		assertEquals(pos * 1000 / service.duration(), bar.getProgress(), 20);
		dragBar(bar, 0.5f);
		// Dragging to the middle seeks to half the duration, within 1.5 s.
		assertEquals(service.duration() / 2, service.position(), 1500);
		settle(10);
		// Another second of settle moves the clock from 30 to 31 seconds.
		assertEquals("00:31/01:00", text(R.id.smallTime));
		assertEquals(500, bar.getProgress(), 20);
	}

	@Test
	public void volumeBarSetsStreamVolume() throws Exception {
		start("Golden Field", "Bo Chen", 0);
		AudioManager audio = (AudioManager) play.getSystemService(Context.AUDIO_SERVICE);
		SeekBar bar = (SeekBar) play.findViewById(R.id.sbVolume);
		for (float f : new float[] { 0.2f, 0.8f }) {
			dragBar(bar, f);
			// Progress is the fraction of the bar's maximum within 1, and the music stream volume
			// equals it.
			assertEquals(Math.round(f * bar.getMax()), bar.getProgress(), 1);
			assertEquals(bar.getProgress(), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		}
	}

	/** The lines the lyric view draws, and the one it draws highlighted. */
	static List<String> drawn(View v, String[] current, float[] lineHeight) {
		final List<String> lines = new ArrayList<String>();
		final List<Integer> colors = new ArrayList<Integer>();
		final List<Float> ys = new ArrayList<Float>();
		// The Canvas subclass records each drawText call's text, colour and y instead of drawing
		// it.
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				lines.add(text);
				colors.add(paint.getColor());
				ys.add(y);
			}
		});
		for (int i = 0; i < lines.size(); i++) {
			// The highlighted line is the one whose colour appears only once; if several do, the
			// last one wins, and if none, current keeps its value.
			if (colors.indexOf(colors.get(i)) == colors.lastIndexOf(colors.get(i))) {
				current[0] = lines.get(i);
			}
		}
		// Line height is the gap between the first two baselines; with fewer than two lines it is
		// left as it was.
		if (ys.size() > 1) {
			lineHeight[0] = ys.get(1) - ys.get(0);
		}
		return lines;
	}

	@Test
	public void lyricFollowsTapsSwitchAndDragSeeks() throws Exception {
		start("Blue River", "Anna Lind", 0);
		click(R.id.btnPlay);
		until(() -> text(R.id.tvcrrent_lrc).length() > 0);
		// Twelve seconds in, the current line is a known one.
		idle(12);
		assertEquals("the morning comes slow", text(R.id.tvcrrent_lrc));
		// Tapping the single line swaps it for the full lyric view.
		click(R.id.tvcrrent_lrc);
		settle(2);
		View lyric = play.findViewById(R.id.audio_lrc);
		assertEquals(View.VISIBLE, lyric.getVisibility());
		assertEquals(View.GONE, play.findViewById(R.id.tvcrrent_lrc).getVisibility());
		String[] current = new String[1];
		float[] line = new float[1];
		List<String> lines = drawn(lyric, current, line);
		assertTrue(lines.contains("Down by the blue river") && lines.contains("boats on the water"));
		assertEquals("the morning comes slow", current[0]);
		// drag two lines up: the line two below the current one is picked
		float y = lyric.getHeight() / 2f;
		drag(lyric, 100, y, 100, y - 2 * line[0]);
		assertEquals(36500, service.position(), 1000);
		settle(3);
		drawn(lyric, current, line);
		assertEquals("where the cold winds blow", current[0]);
		// Tapping the full view hides it; the single line shows where the drag left off.
		click(R.id.audio_lrc);
		assertEquals(View.GONE, lyric.getVisibility());
		assertEquals("where the cold winds blow", text(R.id.tvcrrent_lrc));
		// a song without a lyric file shows no line
		click(R.id.btnNext);
		until(() -> service.getQueuePosition() == 1);
		assertEquals("Golden Field", text(R.id.textView2));
		// A song with no lyric file shows an empty line, and its full view draws no text.
		idle(10);
		assertEquals("", text(R.id.tvcrrent_lrc));
		click(R.id.tvcrrent_lrc);
		settle(2);
		assertTrue(drawn(lyric, current, line).isEmpty());
	}

	@Test
	public void lyricAndCoverComeFromTheServer() throws Exception {
		start("Blue River", "Anna Lind", 0);
		File lrc = new File(RaldaVik.Lyric + "Blue River.lrc");
		File cover = new File(RaldaVik.Album + "Blue River.jpg");
		// Both files are deleted, so they have to come from the server.
		lrc.delete();
		cover.delete();
		click(R.id.btnPlay);
		until(() -> lrc.exists() && cover.exists());
		settle(10);
		// Contents must equal the server's catalogue files byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(Host.CATALOGUE, "Blue River.lrc").toPath()),
				Files.readAllBytes(lrc.toPath()));
		assertArrayEquals(Files.readAllBytes(new File(Host.CATALOGUE, "cover.png").toPath()),
				Files.readAllBytes(cover.toPath()));
		idle(12);
		assertEquals("the morning comes slow", text(R.id.tvcrrent_lrc));
		ImageView view = (ImageView) play.findViewById(R.id.cover);
		// a picture from the server, not a resource (the placeholders)
		assertTrue(view.getDrawable() instanceof BitmapDrawable);
		// -1 means the drawable was not loaded from a resource.
		assertEquals(-1, shadowOf(view.getDrawable()).getCreatedFromResId());
	}

	/** The running threads of the player's lyric loop, of any page. */
	static int lyricThreads() {
		int n = 0;
		// Counts threads with a UIUpdateThread frame anywhere in their stack; break counts each
		// thread once.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement e : stack) {
				if (e.getClassName().equals(PlayActivity.UIUpdateThread.class.getName())) {
					n++;
					break;
				}
			}
		}
		return n;
	}

	@Test
	public void aPageMadeAgainLeavesOneLyricThread() throws Exception {
		start("Blue River", "Anna Lind", 0);
		// The count before the page is made again, so threads of other pages are counted on both
		// sides.
		int running = lyricThreads();
		LocalActivityManager pages = main.getLocalActivityManager();
		pages.destroyActivity("PlayActivity", true);
		pages.startActivity("PlayActivity", new Intent(play, PlayActivity.class));
		// The new page's loop may start before the old one ends, so the test waits up to six
		// seconds for the count to settle.
		until(() -> lyricThreads() == running);
		assertEquals(running, lyricThreads());
	}

	@Test
	public void aLookupAnsweredAfterTheSongChangedIsNotUsedForTheNextSong() throws Exception {
		start("Blue River", "Anna Lind", 0);
		click(R.id.btnPlay);
		// Blue River's lookup starts and ends; then Golden Field, which has no lyric, starts
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(1500);
		service.play(1);
		settle(30);
		assertEquals("Golden Field", text(R.id.textView2));
		// The first song's answer must not be saved as the second song's lyric file.
		assertFalse(new File(RaldaVik.Lyric + "Golden Field.lrc").exists());
	}
}

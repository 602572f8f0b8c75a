/*
 * Runs the whole program under Robolectric against the local music server that Host.setUp starts.
 * Each test begins through start, which also sets db, service, controller and main, so every
 * helper depends on it having run first. Tests search, press download, then compare the rows of
 * the download page's two lists, the DatabaseUtil records and the saved file with the catalogue
 * copy. idle, settle and waitFor move the main looper forward, while held and runUntil set how far
 * a running transfer may get.
 */
package com.raldavik.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raldavik.R;
import com.raldavik.db.DatabaseUtil;
import com.raldavik.domain.MyMusic;
import com.raldavik.downloader.FileDownloader;
import com.raldavik.fragment.SearchFragmentFactory;
import com.raldavik.host.Host;
import com.raldavik.service.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import raldavik.MainActivity;
import raldavik.RaldaVik;

/**
 * Downloads from a search result on the music server, from the program's start. A transfer runs
 * on its own thread and reports through the main looper; while a test holds the main looper's
 * queue (held) that thread stops at its next progress message, so the test decides how far it
 * gets.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
	private static final String SONG = "Golden Field";
	/**
	 * The place where the program saves the song; start deletes it so that each download begins
	 * from nothing.
	 */
	private final File file = new File(RaldaVik.Music + SONG + ".mp3");
	/**
	 * The server's copy of the song, used as the expected length and bytes.
	 */
	private final File original = new File(Host.CATALOGUE, SONG + ".mp3");
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private MusicService service;
	private DatabaseUtil db;

	/**
	 * The held block keeps the transfer between progress messages, so the checks below see a
	 * download that is still running.
	 */
	@Test
	public void downloadStartsFromSearchResult() throws Exception {
		View row = searchFor("Golden");
		TextView percentage = (TextView) row.findViewById(R.id.percentage);
		held(() -> {
			row.findViewById(R.id.musicdownload).performClick();
			runUntil(() -> progress() > 0);
			assertTrue(percentage.isShown());
			assertFalse(row.findViewById(R.id.musicdownload).isShown());
			showPage(RaldaVik.DOWNLOADACTIVITY);
			// The download page opens on its second tab, which holds the list of running
			// downloads.
			assertEquals(1, ((ViewPager) download().findViewById(R.id.vp_download_viewpager)).getCurrentItem());
			View item = downloading().getChildAt(0);
			assertEquals(SONG, ((TextView) item.findViewById(R.id.musicname)).getText().toString());
			ProgressBar bar = (ProgressBar) item.findViewById(R.id.progressBar2);
			// The bar's maximum equals the file length, so its progress counts bytes.
			assertEquals(original.length(), bar.getMax());
			int before = bar.getProgress();
			// Because the transfer is held, it has started but cannot have finished.
			assertTrue(before > 0 && before < bar.getMax());
			runUntil(() -> bar.getProgress() > before);
			// The search row shows the percentage with integer division: 150000 of 600000 bytes
			// shows "25%".
			assertEquals(bar.getProgress() * 100 / bar.getMax() + "%", percentage.getText().toString());
			// Pausing before the hold ends means the transfer does not run to the end once
			// released.
			item.findViewById(R.id.musicdownload).performClick();
			return null;
		});
		// Lets the messages queued during the hold run now that the queue is free.
		settle(3);
	}

	@Test
	public void pauseAndResumeGoOnFromWhereItStopped() throws Exception {
		View row = searchFor("Golden");
		showPage(RaldaVik.DOWNLOADACTIVITY);
		// Pausing only after more than 100000 bytes means the saved part is not trivial.
		View button = pauseAfter(row, 100000);
		// the transfer has stopped: its saved part stays as long as the record says
		int stopped = db.query(db.query("").get(0), 0).downloadlength;
		assertTrue(stopped < original.length());
		assertEquals(stopped, file.length());
		ProgressBar bar = (ProgressBar) downloading().getChildAt(0).findViewById(R.id.progressBar2);
		assertEquals(stopped, bar.getProgress());
		assertFalse(button.isSelected());

		// Cleared so that finish waits for the scan after this download, not the one start already
		// showed.
		ShadowToast.reset();
		held(() -> {
			button.performClick();
			assertTrue(button.isSelected());
			runUntil(() -> bar.getProgress() != stopped);
			// the first progress after the resume lies beyond the part already saved
			assertTrue(bar.getProgress() > stopped);
			return null;
		});
		// After the resume the download runs to its end, and the file must then match the
		// catalogue copy byte for byte.
		finish();
		assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(file.toPath()));
	}

	@Test
	public void aDownloadKeepsItsOwnRowWhenTheOneAboveItEnds() throws Exception {
		// This search returns two rows; rows 0 and 1 are started in order below.
		searchFor("coast");
		// start deletes only Golden Field, so the second song's file is removed here so that it
		// also downloads from nothing.
		new File(RaldaVik.Music + "Blue River.mp3").delete();
		// Cleared so that the scan toast waited for below is the one after Blue River ends.
		ShadowToast.reset();
		ListView results = (ListView) search().findViewById(R.id.ev_search_list);
		held(() -> {
			results.getChildAt(0).findViewById(R.id.musicdownload).performClick();
			results.getChildAt(1).findViewById(R.id.musicdownload).performClick();
			// Waits for both downloading rows and for progress on the second before that row is
			// paused.
			runUntil(() -> downloading().getChildCount() == 2 && progress(downloading().getChildAt(1)) > 0);
			downloading().getChildAt(1).findViewById(R.id.musicdownload).performClick();
			return null;
		});
		// Blue River ends and leaves the list, and the card is scanned; Golden Field, paused, moves up
		waitFor(() -> downloading().getCount() == 1 && ShadowToast.showedToast(main.getString(R.string.scanned)));
		settle(3);
		View item = downloading().getChildAt(0);
		assertEquals(SONG, ((TextView) item.findViewById(R.id.musicname)).getText().toString());
		ProgressBar bar = (ProgressBar) item.findViewById(R.id.progressBar2);
		// The bar matches the length stored for the only address left with a progress record.
		assertEquals(db.query(db.query("").get(0), 0).downloadlength, bar.getProgress());
		assertTrue(bar.getProgress() < bar.getMax());
		ShadowToast.reset();
		item.findViewById(R.id.musicdownload).performClick();
		finish();
		assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(file.toPath()));
	}

	@Test
	public void longPressOnADownloadingRowOpensItsActionsAndDoesNotPlay() throws Exception {
		// A threshold of 0 pauses at the first progress shown, so the row stays in the downloading
		// list.
		pauseAfter(searchFor("Golden"), 0);
		View item = downloading().getChildAt(0);
		View row = item.findViewById(R.id.rl_musicdownload);
		long t = SystemClock.uptimeMillis();
		// The down and up events share one start time and position, so they form a single press on
		// the row.
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Ten settles move the looper clock on by a second, longer than the long-press delay,
		// before the finger lifts.
		settle(10);
		row.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
		settle(3);
		assertEquals(View.VISIBLE, item.findViewById(R.id.rl_musicload_fb).getVisibility());
		// The long press must not also play the song from the row.
		assertFalse(service.isPlaying());
	}

	@Test
	public void finishedDownloadIsListedAsDownloaded() throws Exception {
		View row = searchFor("Golden");
		ShadowToast.reset();
		// No hold here, so the transfer runs freely until finish sees it end.
		row.findViewById(R.id.musicdownload).performClick();
		finish();
		assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(file.toPath()));
		assertEquals("100%", ((TextView) row.findViewById(R.id.percentage)).getText().toString());
		List<MyMusic> rows = db.queryMusicinfo();
		// Exactly one song record is added, with both its locations pointing at the saved file.
		assertEquals(1, rows.size());
		assertEquals(file.getPath(), rows.get(0).getSong_location());
		assertEquals(file.getPath(), rows.get(0).getSong_local_location());
		// A finished download leaves no address with a progress record.
		assertTrue(db.query("").isEmpty());
		showPage(RaldaVik.DOWNLOADACTIVITY);
		assertEquals(0, downloading().getChildCount());
		// Switches the download page to its finished tab.
		download().findViewById(R.id.tv_downloaded).performClick();
		settle(3);
		View item = downloaded().getChildAt(0);
		assertEquals(SONG, ((TextView) item.findViewById(R.id.musicname)).getText().toString());
		assertEquals(download().getString(R.string.downloaded),
				((TextView) item.findViewById(R.id.Progresstext)).getText().toString());
	}

	@Test
	public void downloadedSongPlaysFromDownloadedTab() throws Exception {
		// The song is recorded as downloaded before the program starts, so no transfer is needed.
		start(SONG);
		showPage(RaldaVik.DOWNLOADACTIVITY);
		downloaded().getChildAt(0).findViewById(R.id.musicplay).performClick();
		settle(3);
		assertTrue(service.isPlaying());
		assertEquals(RaldaVik.PLAYINGDOWNLOAD, RaldaVik.PLAYING_PAGE);
		MyMusic playing = service.getPlayList().get(service.getQueuePosition());
		// Local id 2 comes from start, which numbers the songs passed to it from 2.
		assertEquals(2, playing.getLocal_id());
		assertEquals(file.getPath(), playing.getSong_location());
	}

	@Test
	public void deleteKeepsOrRemovesTheFileAndInfoShowsTheSong() throws Exception {
		File other = new File(RaldaVik.Music + "Night Train.mp3");
		// The two songs get local ids 2 and 3, in this order.
		start(SONG, "Night Train");
		showPage(RaldaVik.DOWNLOADACTIVITY);
		View item = downloaded().getChildAt(0);
		item.findViewById(R.id.info).performClick();
		idle();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertTrue(((TextView) info.findViewById(R.id.dia_name)).getText().toString().endsWith(SONG));
		// "Artist" is the singer start writes for every song it records.
		assertTrue(((TextView) info.findViewById(R.id.dia_singer)).getText().toString().endsWith("Artist"));
		info.findViewById(R.id.dia_ok).performClick();
		assertFalse(info.isShowing());

		// With the box ticked, the delete removes the file as well as the song's row.
		Dialog dialog = delete(item, true);
		assertFalse(dialog.isShowing());
		assertFalse(file.exists());
		assertEquals(main.getString(R.string.delete_ok), ShadowToast.getTextOfLatestToast());
		assertEquals(1, downloaded().getChildCount());
		assertEquals(1, db.queryMusicinfo().size());

		// a new dialog's box starts unticked, whatever the last one had
		delete(downloaded().getChildAt(0), false);
		// The box was left unticked, so the second song's file stays on the card while its row
		// goes.
		assertTrue(other.exists());
		assertEquals(0, downloaded().getChildCount());
		assertEquals(0, db.queryMusicinfo().size());
	}

	@Test
	public void songBeingDownloadedOpensDownloadPage() throws Exception {
		pauseAfter(searchFor("Golden"), 0);
		String url = db.query("").get(0);
		// A state of 1 is recorded for the paused song's address.
		assertEquals(1, db.queryDownloadState(url));
		// searched again, the song's row shows its percentage in place of the download button
		ListView list = (ListView) search().findViewById(R.id.ev_search_list);
		// Each search sets a new adapter, so waiting for a different one stops the old rows being
		// read.
		Object before = list.getAdapter();
		search().findViewById(R.id.search_image).performClick();
		waitFor(() -> list.getAdapter() != before && list.getChildCount() > 0);
		View button = list.getChildAt(0).findViewById(R.id.musicdownload);
		assertFalse(button.isShown());
		assertTrue(list.getChildAt(0).findViewById(R.id.percentage).isShown());
		// and its download button, should it be pressed, opens the download page
		button.performClick();
		settle(3);
		// The press switches the main pager to the download page.
		assertEquals(RaldaVik.DOWNLOADACTIVITY, ((ViewPager) main.findViewById(R.id.main_pager)).getCurrentItem());
		// These counts show that the press started no second download and added no second record.
		assertEquals(1, downloading().getCount());
		assertEquals(1, db.queryMusicinfo().size());
		assertEquals(1, db.query("").size());
	}

	@Test
	public void closingTheWindowClosesTheDownloadPage() throws Exception {
		start();
		showPage(RaldaVik.DOWNLOADACTIVITY);
		Activity page = download();
		// Message 1002 makes MainHandler finish the main window.
		RaldaVik.getInstance().getMainhandler().sendEmptyMessage(1002);
		idle();
		// The controller takes the group through the rest of its lifecycle, and the check is that
		// the download page was destroyed along with it.
		controller.pause().stop().destroy();
		assertTrue(page.isDestroyed());
	}

	@Test
	public void transferGoesOnFromStoredLength() throws Exception {
		// No window is started; the downloader is driven on its own with a hand-made handler.
		Host.setUp();
		db = new DatabaseUtil(RuntimeEnvironment.getApplication());
		// The length of this address's file equals the catalogue copy's, as the checks below
		// require.
		String url = "http://127.0.0.1:8090/music/2.mp3";
		File part = new File(RaldaVik.Music + "Part.mp3");
		part.delete();
		int stored = 300000;
		// a marker where the saved part lies: a transfer from the start would overwrite it
		new RandomAccessFile(part, "rw").setLength(stored);
		// The progress record for local id 2 says that stored bytes are already saved.
		db.insert(2, url, 0, stored);
		MyMusic music = new MyMusic();
		music.setLocal_id(2);
		music.setSong_name("Part");
		List<Integer> progress = new ArrayList<Integer>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				Bundle data = msg.getData();
				// The size message (what 0) is stored as a negative number so it stays apart from
				// progress values, for example -600000 for a 600000-byte file.
				progress.add(msg.what == 0 ? -data.getInt("filelength") : data.getInt("currentlength"));
			}
		};
		int[] size = new int[1];
		new FileDownloader(music, url, "Part", handler, RuntimeEnvironment.getApplication())
				.Download(s -> size[0] = s);
		idle();
		int total = (int) original.length();
		assertEquals(total, size[0]);
		assertEquals(-total, (int) progress.get(0));
		// The first progress already lies beyond the stored length, so the transfer resumed rather
		// than starting from 0.
		assertTrue(progress.get(1) > stored);
		assertEquals(total, (int) progress.get(progress.size() - 1));
		byte[] bytes = Files.readAllBytes(part.toPath());
		byte[] song = Files.readAllBytes(original.toPath());
		// The bytes before the stored length are still the marker's, and the rest equals the
		// catalogue copy from the same offset.
		assertArrayEquals(new byte[stored], Arrays.copyOf(bytes, stored));
		assertArrayEquals(Arrays.copyOfRange(song, stored, total), Arrays.copyOfRange(bytes, stored, total));
		// the finished transfer keeps no progress record; the song's row points at the file
		assertNull(db.query(url, 0));
		assertEquals(part.getPath(), db.querySongLocalLocation(music));
		assertEquals(1, db.queryDownloadState(url));
	}

	/** Starts the program with the song not on the card and the given songs downloaded before. */
	private void start(String... downloaded) throws Exception {
		// Called before Host.setUp in each start, so each test begins with this cleared.
		SearchFragmentFactory.cleanHashMap();
		service = Host.setUp();
		db = new DatabaseUtil(RuntimeEnvironment.getApplication());
		// Tests that pass songs keep the file; the others start with no saved copy.
		if (downloaded.length == 0) {
			file.delete();
		}
		for (int i = 0; i < downloaded.length; i++) {
			String path = RaldaVik.Music + downloaded[i] + ".mp3";
			// Each song gets local id i + 2, with the same path as both of its locations.
			db.insertMusicInfo(i + 2, downloaded[i], "Artist", null, path, path, 2);
		}
		// Cleared before the window is built, so the wait below sees this start's scan and not an
		// earlier one.
		ShadowToast.reset();
		// setup takes the main window through create, start and resume.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		// the local music page scans the card at the start
		waitFor(() -> ShadowToast.showedToast(main.getString(R.string.scanned)));
	}

	/** Searches the server from the search page and returns the first result row. */
	private View searchFor(String key) throws Exception {
		start();
		showPage(RaldaVik.SEARCHMUSICACTIVITY);
		((EditText) search().findViewById(R.id.search_music)).setText(key);
		search().findViewById(R.id.search_image).performClick();
		ListView list = (ListView) search().findViewById(R.id.ev_search_list);
		// The results arrive from the server later, so the rows are waited for.
		waitFor(() -> list.getChildCount() > 0);
		return list.getChildAt(0);
	}

	/** Lets the download end and the local music page scan the card again. */
	private void finish() throws Exception {
		// Waits until the state recorded for the saved file's path becomes 2.
		waitFor(() -> db.queryDownloadState(file.getPath()) == 2);
		waitFor(() -> ShadowToast.showedToast(main.getString(R.string.scanned)));
	}

	/** Starts the row's download and pauses it once more than min bytes are shown; returns the pause button. */
	private View pauseAfter(View row, int min) throws Exception {
		// The whole step runs held, so the transfer cannot move on between reaching min and the
		// pause click.
		View button = held(() -> {
			row.findViewById(R.id.musicdownload).performClick();
			runUntil(() -> progress() > min);
			View pause = downloading().getChildAt(0).findViewById(R.id.musicdownload);
			pause.performClick();
			return pause;
		});
		// After the hold is released, the queued messages run and the pause takes effect.
		settle(5);
		return button;
	}

	/** The progress the first downloading row shows. */
	private int progress() {
		return progress(downloading().getChildAt(0));
	}

	private static int progress(View item) {
		// Returns 0 when there is no row, so waits can start before the downloading list has
		// filled.
		return item == null ? 0 : ((ProgressBar) item.findViewById(R.id.progressBar2)).getProgress();
	}

	/** While held: lets the transfer run in short slots until the condition holds. */
	private static void runUntil(BooleanSupplier condition) throws Exception {
		// wait needs the queue's monitor, which held provides. Each wait frees the monitor for up
		// to 2 ms, so the transfer thread can post one message, and idle then runs it. With at
		// most 5000 slots, the wait gives up after at least 10 seconds.
		Object queue = Looper.getMainLooper().getQueue();
		for (int i = 0; i < 5000 && !condition.getAsBoolean(); i++) {
			queue.wait(2);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private interface Step<T> {
		T run() throws Exception;
	}

	/** Runs the step holding the main looper's queue: a transfer stops at its next message. */
	private static <T> T held(Step<T> step) throws Exception {
		// MessageQueue locks this same object when a message is posted, so other threads block on
		// any post until the step returns.
		synchronized (Looper.getMainLooper().getQueue()) {
			return step.run();
		}
	}

	/** Opens the delete dialog of a downloaded row and confirms it, with the file box as given. */
	private Dialog delete(View item, boolean deleteFile) throws Exception {
		item.findViewById(R.id.delete).performClick();
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (deleteFile) {
			// Ticks the box that also deletes the file; otherwise the box stays as the dialog
			// opened it.
			dialog.findViewById(R.id.deletefile).performClick();
		}
		dialog.findViewById(R.id.positive).performClick();
		settle(2);
		return dialog;
	}

	private void showPage(int page) throws Exception {
		// MainHandler takes any what other than 1002 as the page index to show.
		RaldaVik.getInstance().getMainhandler().sendEmptyMessage(page);
		settle(3);
	}

	private Activity search() {
		// The page's local activity id is its class name, as MainActivity starts it.
		return main.getLocalActivityManager().getActivity("SearchMusicActivity");
	}

	private Activity download() {
		return main.getLocalActivityManager().getActivity("DownloadActivity");
	}

	private ListView downloading() {
		return (ListView) download().findViewById(R.id.lv_music_downloading);
	}

	private ListView downloaded() {
		return (ListView) download().findViewById(R.id.lv_music_downloaded);
	}

	private static void idle() {
		// Moves the paused main looper's clock on by 100 ms and runs every task that falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static void settle(int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			// The real sleep gives background threads time to work between looper runs.
			Thread.sleep(50);
			idle();
		}
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// After at most 600 rounds, at least 30 seconds of sleep, the test fails with "timed out".
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			settle(1);
		}
		if (!condition.getAsBoolean()) {
			fail("timed out");
		}
	}
}

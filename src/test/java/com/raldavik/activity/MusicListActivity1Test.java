/*
 * Tests the local music page over the host's media store of songs in RaldaVik.Music. Before each
 * test the host is set up and returns the MusicService, then MainActivity is built. The test waits
 * for the scan's closing toast, then opens the local page through the application's main handler.
 * Each tab is a pager fragment found by its tag. Assertions compare a list's shown texts in order,
 * so rows, counts and grouping are checked as the user sees them. Files a test adds to the music
 * folder are deleted afterwards, so each test starts from the same four songs.
 */
package com.raldavik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.mpatric.mp3agic.Mp3File;
import com.raldavik.R;
import com.raldavik.db.DatabaseUtil;
import com.raldavik.fragment.AlbumFragment;
import com.raldavik.fragment.FolderFragment;
import com.raldavik.host.Host;
import com.raldavik.host.MediaStoreProvider;
import com.raldavik.service.MusicService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import raldavik.MainActivity;
import raldavik.RaldaVik;

/** The local music page (page 3) as MainActivity joins it, over the host's media store. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class MusicListActivity1Test {
	/**
	 * The folder the host's media store lists. EXTRAS names the files tests add to it, which
	 * removeExtras deletes.
	 */
	static final File MUSIC = new File(RaldaVik.Music);
	static final String[] EXTRAS = { "Rain.mp3", "Short.mp3", "Night Train-转码.mp3" };
	/**
	 * Set afresh by start before every test.
	 */
	MusicService service;
	MainActivity main;
	MusicListActivity1 local;

	@Before
	public void start() throws Exception {
		service = Host.setUp();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		scanned();
		RaldaVik.getInstance().getMainhandler().sendEmptyMessage(RaldaVik.MUSICLISTACTIVITY);
		idle();
		local = (MusicListActivity1) main.getLocalActivityManager().getActivity("MusicListActivity1");
	}

	@After
	public void removeExtras() {
		for (String name : EXTRAS) {
			new File(MUSIC, name).delete();
		}
	}

	/** Waits for the scan's closing toast, then lets the pages lay out. */
	static void scanned() throws InterruptedException {
		String done = RuntimeEnvironment.getApplication().getString(R.string.scanned);
		// Polls up to 600 times with 50 ms of sleep and 50 ms of looper time, about 30 s, and
		// stops as soon as the toast shows. Resetting afterwards means the next wait needs a new
		// toast.
		for (int i = 0; i < 600 && !ShadowToast.showedToast(done); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertTrue(ShadowToast.showedToast(done));
		ShadowToast.reset();
		idle();
	}

	static void idle() {
		// Runs main-looper tasks due within 500 ms of looper time, without waiting in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	static void click(View v) {
		v.performClick();
		idle();
	}

	/** The list of tab i (0 songs, 1 singers, 2 albums, 3 folders) after tapping its title. */
	ExpandableListView tab(int i) {
		int[] titles = { R.id.tv_song, R.id.tv_singer, R.id.tv_ablum, R.id.tv_folder };
		click(local.findViewById(titles[i]));
		// A page is found by the tag Android's FragmentPagerAdapter gives it, made of
		// "android:switcher:", the pager id, ":" and the position; tab 3 ends in ":3".
		String tag = "android:switcher:" + R.id.vp_localmusic + ":" + i;
		View page = local.getSupportFragmentManager().findFragmentByTag(tag).getView();
		return (ExpandableListView) ((ViewGroup) page).getChildAt(0);
	}

	/** The texts shown under v, in order. */
	static List<String> texts(View v) {
		List<String> all = new ArrayList<String>();
		// Hidden views are skipped, so collapsed or gone labels do not count. The walk is
		// depth-first in child order.
		if (v instanceof TextView && v.isShown()) {
			all.add(((TextView) v).getText().toString());
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			all.addAll(texts(((ViewGroup) v).getChildAt(i)));
		}
		return all;
	}

	/** Draws v as the screen would. */
	static void draw(View v) {
		// Draws into a throwaway bitmap the size of v, so v must already have a non-zero width and
		// height.
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	static List<String> rows(String... texts) {
		return Arrays.asList(texts);
	}

	@Test
	public void scanListsTheFolderSongsForTheServiceAndFavourites() throws Exception {
		ExpandableListView songs = tab(0);
		// Each song row gives its title and then its singer; a song with no singer tag shows
		// "Unknown".
		assertEquals(rows("Blue River", "Anna Lind", "Golden Field", "Bo Chen", "Night Train", "Carl Moss", "小雨",
				"Unknown"), texts(songs));
		// The service's local cache holds the same four songs, and the playing page starts at 100.
		assertEquals(4, MusicService.localListCache.size());
		assertEquals(100, RaldaVik.PLAYING_PAGE);

		// a song without tags, one under 0.8 MB and a "-转码" copy; then the scan button
		Mp3File untagged = new Mp3File(new File(MUSIC, "Xiao Yu.mp3").getPath());
		// Rain.mp3 is Xiao Yu.mp3 with its ID3v2 tag removed. Short.mp3 is the first 700 KB of
		// Blue River.mp3, and the "-转码" copy is full length.
		untagged.removeId3v2Tag();
		untagged.save(new File(MUSIC, "Rain.mp3").getPath());
		byte[] song = Files.readAllBytes(new File(MUSIC, "Blue River.mp3").toPath());
		FileOutputStream small = new FileOutputStream(new File(MUSIC, "Short.mp3"));
		small.write(song, 0, 700 * 1024);
		small.close();
		Files.write(new File(MUSIC, "Night Train-转码.mp3").toPath(), song);
		DatabaseUtil db = new DatabaseUtil(local);
		// The first favourite points at a listed song's id. The second uses id 999, which no list
		// holds.
		db.insertFavorite(MusicListActivity1.musicPathList.get(0).getLocal_id(), "Blue River", "Anna Lind", "", "", 0,
				0, "", "mpeg", "", 1, 128);
		db.insertFavorite(999, "Gone", "Nobody", "", "", 0, 0, "", "mpeg", "", 1, 128);
		click(local.findViewById(R.id.rl_scan));
		// the scan thread leaves the list the page shows to the main thread
		Thread.sleep(1000);
		assertEquals(songs.getCount(), songs.getExpandableListAdapter().getGroupCount());
		scanned();
		songs = tab(0);
		// After the rescan, Rain appears with an "Unknown" singer, while Short.mp3 and the "-转码"
		// copy are not listed, which leaves five songs in both the list and the cache.
		assertEquals(rows("Blue River", "Anna Lind", "Golden Field", "Bo Chen", "Night Train", "Carl Moss", "Rain",
				"Unknown", "小雨", "Unknown"), texts(songs));
		// Album rows show the album name and then a song count.
		assertEquals(rows("City Lights", "1首歌曲", "Coastline", "2首歌曲", "Home Demos", "1首歌曲", "Unknown", "1首歌曲"),
				texts(tab(2)));
		assertEquals(5, MusicService.localListCache.size());
		Cursor all = local.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		// The media store holds all seven files (four plus three), so the page itself leaves out
		// the two songs it skips.
		assertEquals(7, all.getCount());
		all.close();
		// the favourites page reloaded with the new list: a local favourite not in it is left out
		assertEquals(rows("Blue River", "Anna Lind"), texts(favouritesPage()));
	}

	@Test
	public void singerAlbumAndFolderTabsGroupTheSongs() {
		ExpandableListView singers = tab(1);
		assertEquals(rows("Anna Lind", "1首歌曲", "Bo Chen", "1首歌曲", "Carl Moss", "1首歌曲", "Unknown", "1首歌曲"),
				texts(singers));
		ExpandableListView albums = tab(2);
		assertEquals(rows("City Lights", "1首歌曲", "Coastline", "2首歌曲", "Home Demos", "1首歌曲"), texts(albums));
		// Tapping group 1 expands Coastline, and its two song rows appear right after it.
		albums.performItemClick(albums.getChildAt(1), 1, 1);
		idle();
		assertEquals(rows("City Lights", "1首歌曲", "Coastline", "2首歌曲", "Blue River", "Anna Lind", "Golden Field",
				"Bo Chen", "Home Demos", "1首歌曲"), texts(albums));
		// The folder tab groups songs by the folder's absolute path.
		assertEquals(rows(MUSIC.getAbsolutePath(), "4首歌曲"), texts(tab(3)));
	}

	@Test
	public void folderTabGroupsAFolderWithBracketsInItsName() throws Exception {
		File live = new File(MUSIC, "Live (2)");
		live.mkdirs();
		for (String name : rows("Blue River.mp3", "Night Train.mp3")) {
			Files.copy(new File(MUSIC, name).toPath(), new File(live, name).toPath());
		}
		// The subfolder's name holds brackets. Pointing the host store at it makes the rescan add
		// its two copies, and they must form a second folder group.
		MediaStoreProvider.folder = live;
		click(local.findViewById(R.id.rl_scan));
		scanned();
		assertEquals(rows(MUSIC.getAbsolutePath(), "4首歌曲", live.getAbsolutePath(), "2首歌曲"), texts(tab(3)));
	}

	@Test
	public void playingARowPlaysItsSongAndSelectsItsButton() throws Exception {
		ExpandableListView songs = tab(0);
		// Child 2 is Night Train's row; its play button starts that song in the service's queue.
		click(songs.getChildAt(2).findViewById(R.id.musicplay));
		assertTrue(service.isPlaying());
		assertEquals("Night Train", service.getQueue().get(MusicService.playIndex).getSong_name());
		draw(songs);
		assertTrue(songs.getChildAt(2).findViewById(R.id.musicplay).isSelected());
		assertFalse(songs.getChildAt(0).findViewById(R.id.musicplay).isSelected());

		// Tapping a whole row also plays its song, and the selection moves to that row.
		click(songs.getChildAt(0));
		draw(songs);
		assertEquals("Blue River", service.getQueue().get(MusicService.playIndex).getSong_name());
		assertTrue(songs.getChildAt(0).findViewById(R.id.musicplay).isSelected());
		assertFalse(songs.getChildAt(2).findViewById(R.id.musicplay).isSelected());

		// a song row of a singer group plays its song in the same queue
		ExpandableListView singers = tab(1);
		// Expanding group 1 (Bo Chen) puts his song row at child 2.
		singers.performItemClick(singers.getChildAt(1), 1, 1);
		idle();
		View bo = singers.getChildAt(2);
		assertEquals(rows("Golden Field", "Bo Chen"), texts(bo));
		click(bo.findViewById(R.id.musicplay));
		assertEquals("Golden Field", service.getQueue().get(MusicService.playIndex).getSong_name());
		assertTrue(service.isPlaying());
	}

	@Test
	public void aTabListensOnlyWhileItsListIsThere() {
		// one page on each side is kept: going to the folders and back makes the lists again
		tab(3);
		tab(0);
		tab(3);
		// With the folders tab shown, only the album and folder fragments hold a receiver for the
		// refresh action. Each receiver's enclosing class shows which fragment it belongs to.
		List<Class<?>> listening = new ArrayList<Class<?>>();
		for (BroadcastReceiver r : shadowOf(RuntimeEnvironment.getApplication())
				.getReceiversForIntent(new Intent("com.raldavik.refresh.local_list"))) {
			listening.add(r.getClass().getEnclosingClass());
		}
		assertEquals(2, listening.size());
		assertTrue(listening.containsAll(Arrays.asList(AlbumFragment.class, FolderFragment.class)));
	}

	View favouritesPage() {
		// Shows the favourites page through the main handler and returns its whole window, so
		// texts reads everything it shows.
		RaldaVik.getInstance().getMainhandler().sendEmptyMessage(RaldaVik.FAVORITEACTIVITY);
		idle();
		return main.getLocalActivityManager().getActivity("FavoriteActivity").getWindow().getDecorView();
	}

	@Test
	public void favouringARowStoresItAndTellsTheOtherLists() {
		int id = MusicListActivity1.musicPathList.get(1).getLocal_id();
		DatabaseUtil db = new DatabaseUtil(local);
		ExpandableListView songs = tab(0);
		click(songs.getChildAt(1).findViewById(R.id.favorite));
		// A favourite is stored as 1 in the database and un-favouring stores 2, as the later check
		// shows.
		assertEquals(1, db.queryIfIsFavorite(id));
		assertTrue(songs.getChildAt(1).findViewById(R.id.favorite).isSelected());
		ExpandableListView singers = tab(1);
		singers.performItemClick(singers.getChildAt(1), 1, 1);
		idle();
		View bo = singers.getChildAt(2);
		// The singers tab shows the same song as favoured.
		assertTrue(bo.findViewById(R.id.favorite).isSelected());
		assertEquals(rows("Golden Field", "Bo Chen"), texts(favouritesPage()));

		// and off again from the singers tab
		click(bo.findViewById(R.id.favorite));
		assertEquals(2, db.queryIfIsFavorite(id));
		assertFalse(tab(0).getChildAt(1).findViewById(R.id.favorite).isSelected());
		// With no favourites left, the page shows only its empty message.
		assertEquals(rows(local.getString(R.string.li_no_favorite)), texts(favouritesPage()));
	}

	@Test
	public void rowActionsShowInfoShareUploadAndDelete() throws Exception {
		ExpandableListView songs = tab(0);
		File golden = new File(MusicListActivity1.musicPathList.get(1).getSong_location());
		int id = MusicListActivity1.musicPathList.get(1).getLocal_id();
		// Night Train plays and Golden Field is favoured. Unfolding row 1 then inserts its actions
		// row as child 2.
		click(songs.getChildAt(2).findViewById(R.id.musicplay));
		click(songs.getChildAt(1).findViewById(R.id.favorite));
		click(songs.getChildAt(1).findViewById(R.id.unfold));
		View actions = songs.getChildAt(2);

		click(actions.findViewById(R.id.info));
		List<String> info = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		// The info dialog must list each of these texts somewhere, with the size given as the
		// too_small string.
		for (String shown : rows("Golden Field", "Bo Chen", "Album: Coastline", "Duration: 1:00",
				"Size: " + local.getString(R.string.too_small), "Format: mpeg", "Bitrate: 128Kbps",
				"File: Golden Field.mp3", "Source: " + local.getString(R.string.local_music))) {
			assertTrue(shown + " in " + info, info.contains(shown));
		}
		ShadowDialog.getLatestDialog().dismiss();

		click(actions.findViewById(R.id.bluetooth));
		Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// Sharing sends the song file's URI as EXTRA_STREAM.
		assertEquals(Uri.fromFile(golden), share.getParcelableExtra(Intent.EXTRA_STREAM));

		click(actions.findViewById(R.id.upload));
		assertEquals(local.getString(R.string.upload_tip), ShadowToast.getTextOfLatestToast());

		click(actions.findViewById(R.id.delete));
		Dialog ask = ShadowDialog.getLatestDialog();
		// Confirming the delete closes the dialog and removes both the file and its media-store
		// row, while the playing song keeps playing.
		click(ask.findViewById(R.id.positive));
		assertFalse(ask.isShowing());
		assertFalse(golden.exists());
		Cursor row = local.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.Audio.Media._ID + "=" + id, null, null);
		assertEquals(0, row.getCount());
		row.close();
		assertEquals("Night Train", service.getQueue().get(MusicService.playIndex).getSong_name());
		scanned();
		songs = tab(0);
		assertEquals(rows("Blue River", "Anna Lind", "Night Train", "Carl Moss", "小雨", "Unknown"), texts(songs));
		// the song that plays on is still the local list's: its button pauses it
		click(songs.getChildAt(1).findViewById(R.id.musicplay));
		assertFalse(service.isPlaying());
		// Deleting the favoured song also empties the favourites page.
		assertEquals(rows(local.getString(R.string.li_no_favorite)), texts(favouritesPage()));
	}

	@Test
	public void favouritesPageListsNewestFirstPlaysAndRemoves() {
		String none = local.getString(R.string.li_no_favorite);
		assertEquals(rows(none), texts(favouritesPage()));
		ExpandableListView songs = tab(0);
		// Night Train is favoured before Blue River, yet Blue River is listed first, so the newest
		// favourite comes first.
		click(songs.getChildAt(2).findViewById(R.id.favorite));
		click(songs.getChildAt(0).findViewById(R.id.favorite));
		View page = favouritesPage();
		assertEquals(rows("Blue River", "Anna Lind", "Night Train", "Carl Moss"), texts(page));

		ExpandableListView list = (ExpandableListView) page.findViewById(R.id.favoritemusic_list);
		click(list.getChildAt(1).findViewById(R.id.musicplay));
		// Playing from the favourites page sets PLAYING_PAGE to PLAYINGFAVORITE.
		assertEquals(RaldaVik.PLAYINGFAVORITE, RaldaVik.PLAYING_PAGE);
		assertTrue(service.isPlaying());
		assertEquals("Night Train", service.getQueue().get(MusicService.playIndex).getSong_name());
		draw(list);
		assertTrue(list.getChildAt(1).findViewById(R.id.musicplay).isSelected());

		// Removing a favourite here updates the list at once and stores 2. The playing song is
		// left alone, and the mark on the songs tab is cleared.
		click(list.getChildAt(0).findViewById(R.id.favorite));
		assertEquals(rows("Night Train", "Carl Moss"), texts(page));
		assertEquals(2, new DatabaseUtil(local).queryIfIsFavorite(MusicListActivity1.musicPathList.get(0).getLocal_id()));
		assertEquals("Night Train", service.getQueue().get(MusicService.playIndex).getSong_name());
		assertFalse(tab(0).getChildAt(0).findViewById(R.id.favorite).isSelected());
		click(list.getChildAt(0).findViewById(R.id.favorite));
		assertEquals(rows(none), texts(page));
	}
}

/*
 * Checks two groups of DatabaseUtil methods. The musicinfo rows track a song's download state,
 * first under its link and then under its saved path, with 0 for no row or reset, 1 for
 * downloading and 2 for finished. The info rows hold each download thread's saved length. Each
 * test opens its own DatabaseUtil on the Robolectric application.
 */
package com.raldavik.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.raldavik.domain.ItemRecord;
import com.raldavik.domain.MyMusic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUtilTest {
	// ---- downloads: the musicinfo table's download states and the info table's progress records

	private static final String URL = "http://127.0.0.1:8090/music/2.mp3";

	@Test
	public void downloadStatesFollowASongFromStartToFinish() throws Exception {
		DatabaseUtil db = new DatabaseUtil(RuntimeEnvironment.getApplication());
		// A real file is needed because queryMusicinfo keeps only songs whose file exists. The
		// other song's "missing.mp3" does not exist.
		File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "saved.mp3");
		saved.createNewFile();
		String other = "http://127.0.0.1:8090/music/3.mp3";
		MyMusic song = new MyMusic();
		song.setLocal_id(2);
		// A link with no row gives state 0, and a song with no row gives an empty location rather
		// than null.
		assertEquals(0, db.queryDownloadState(URL));
		assertEquals("", db.querySongLocalLocation(song));
		// The arguments are id, name, artist, an unused null, the link, the saved path and the
		// state (1 = downloading).
		db.insertMusicInfo(2, "A", "a", null, URL, saved.getPath(), 1);
		db.insertMusicInfo(3, "B", "b", null, other, "missing.mp3", 1);
		assertEquals(1, db.queryDownloadState(URL));
		assertEquals(saved.getPath(), db.querySongLocalLocation(song));
		// finished: the row moves from the link to the saved file
		db.updateSong_location(URL, saved.getPath(), 2);
		assertEquals(0, db.queryDownloadState(URL));
		assertEquals(2, db.queryDownloadState(saved.getPath()));
		// a new start resets only the rows still marked as downloading
		db.updateAllState(0);
		assertEquals(0, db.queryDownloadState(other));
		assertEquals(2, db.queryDownloadState(saved.getPath()));
		db.updateState(other, 1);
		assertEquals(1, db.queryDownloadState(other));
		// the downloaded list holds only the songs whose file is there
		List<MyMusic> list = db.queryMusicinfo();
		assertEquals(1, list.size());
		assertEquals(Arrays.asList(2, "A", "a", saved.getPath(), saved.getPath()), Arrays.asList(list.get(0).getLocal_id(),
				list.get(0).getSong_name(), list.get(0).getArtist_name(), list.get(0).getSong_location(),
				list.get(0).getSong_local_location()));
		db.delete(2);
		assertTrue(db.queryMusicinfo().isEmpty());
	}

	@Test
	public void progressRecordsKeepEachThreadsSavedLength() {
		DatabaseUtil db = new DatabaseUtil(RuntimeEnvironment.getApplication());
		// The arguments are song id, path, thread id and saved length; the id is the key
		// deleteRecord uses later.
		db.insert(2, URL, 0, 0);
		db.update(URL, 0, 8192);
		ItemRecord record = db.query(URL, 0);
		assertEquals(Arrays.asList(URL, 0, 8192), Arrays.asList(record.path, record.threadid, record.downloadlength));
		// A thread with no record gives null.
		assertNull(db.query(URL, 1));
		// The string passed here matches no path, yet the stored path comes back, so the argument
		// does not filter the list.
		assertEquals(Arrays.asList(URL), db.query("any"));
		db.delete(URL, 0);
		assertNull(db.query(URL, 0));
		db.insert(2, URL, 0, 100);
		// Removes every record stored under song id 2, here the one just inserted.
		db.deleteRecord(2);
		assertTrue(db.query("any").isEmpty());
	}
}

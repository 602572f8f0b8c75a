/*
 * Checks the favourites queries of DatabaseUtil. queryIfIsFavorite maps each song of a list to 1
 * when its local id was stored with insertFavorite and to 2 when not. queryFavorite rebuilds
 * MyMusic objects from the stored rows. It leaves out a favourite stored with islocal 1 whose id
 * is absent from MusicService.localListCache, but keeps one stored with islocal 0. That cache is
 * static and shared with other tests, so the test that fills it clears it before and after.
 */
package com.raldavik.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldavik.domain.MyMusic;
import com.raldavik.service.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** The favourites table's queries the local list and the favourites page rest on. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUtilFavoriteTest {
	/**
	 * Only the local id is set, because queryIfIsFavorite matches songs by that id alone.
	 */
	private static MyMusic song(int id) {
		MyMusic m = new MyMusic();
		m.setLocal_id(id);
		return m;
	}

	@Test
	public void queryIfIsFavoriteFlagsEachSongOfAList() {
		DatabaseUtil db = new DatabaseUtil(RuntimeEnvironment.getApplication());
		db.insertFavorite(1, "A", "a", "x", "", 1000, 1, "/a.mp3", "mpeg", "a.mp3", 1, 128);
		db.insertFavorite(3, "C", "c", "x", "", 1000, 1, "/c.mp3", "mpeg", "c.mp3", 1, 128);
		// Ids 1 and 3 were stored, so the list 1, 2, 3, 4 maps to 1, 2, 1, 2: one flag per song,
		// in the list's order.
		assertEquals(Arrays.asList(1, 2, 1, 2), db.queryIfIsFavorite(Arrays.asList(song(1), song(2), song(3), song(4))));
		// A null list gives an empty result rather than an exception; the cast picks the List
		// overload.
		assertTrue(db.queryIfIsFavorite((List<MyMusic>) null).isEmpty());
		db.removeFavorite(3);
		// Once 3 is removed it flags as 2 while 1 keeps its 1.
		assertEquals(Arrays.asList(1, 2), db.queryIfIsFavorite(Arrays.asList(song(1), song(3))));
	}

	@Test
	public void queryFavoriteDropsLocalFavouritesNoLongerInTheLocalList() {
		DatabaseUtil db = new DatabaseUtil(RuntimeEnvironment.getApplication());
		// Argument order, as the assertions below confirm: id, name, artist, album, logo,
		// duration, size, location, type, display name, islocal, bitrate.
		db.insertFavorite(1, "Kept", "a", "x", "/a.jpg", 61000, 2000000, "/a.mp3", "mpeg", "a.mp3", 1, 320);
		db.insertFavorite(2, "Gone", "b", "x", "", 1000, 1, "/b.mp3", "mpeg", "b.mp3", 1, 128);
		db.insertFavorite(9, "Online", "c", "y", "http://x/c.jpg", 1000, 1, "http://x/c.mp3", "mp3", "c.mp3", 0, 128);
		// Leaves only id 1 in the local list, so the local favourite with id 2 counts as gone.
		MusicService.localListCache.clear();
		MusicService.localListCache.add(song(1));
		List<MyMusic> list = db.queryFavorite();
		// Id 2 is dropped (islocal 1, not cached), while id 9 stays because its islocal is 0. That
		// makes 2.
		assertEquals(2, list.size());
		MyMusic kept = list.get(0);
		assertEquals(Arrays.asList("Kept", "a", "x", "/a.jpg", "/a.mp3", "a.mp3", "mpeg"), Arrays.asList(kept.getSong_name(),
				kept.getArtist_name(), kept.getAlbum_name(), kept.getAlbum_logo(), kept.getSong_location(),
				kept.getDisplay_name(), kept.getType()));
		assertEquals(Arrays.asList(1, 61000, 1, 320), Arrays.asList(kept.getLocal_id(), kept.getDuration(),
				kept.getIslocal(), kept.getBitrate()));
		assertEquals(2000000, kept.getSize());
		assertEquals("Online", list.get(1).getSong_name());
		assertEquals(0, list.get(1).getIslocal());

		// once the local list holds it again, the local favourite is back
		MusicService.localListCache.add(song(2));
		assertEquals(3, db.queryFavorite().size());
		MusicService.localListCache.clear();
	}
}

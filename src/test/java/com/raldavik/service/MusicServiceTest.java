/*
 * Drives MusicService through PlayActivityTest's helpers. start leaves the service in
 * PlayActivityTest.service with the four-song local list as its queue, and settle and idle advance
 * time. The tests cover how enqueue compares a page id with RaldaVik.PLAYING_PAGE, play modes at a
 * song's end and on failed songs, random next and prev, clicks while the player prepares, and
 * release on destroy. MusicService.mMediaPlayer and localListCache are static, shared by the
 * service and the tests.
 */
package com.raldavik.service;

import static com.raldavik.activity.PlayActivityTest.idle;
import static com.raldavik.activity.PlayActivityTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;

import com.raldavik.R;
import com.raldavik.activity.PlayActivityTest;
import com.raldavik.domain.MyMusic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import raldavik.RaldaVik;

/** The service's queue rules, with the queue the local list hands over at the program's start. */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {
	@Test
	public void enqueueFollowsThePage() throws Exception {
		PlayActivityTest.start(null, null, 0);
		MusicService s = PlayActivityTest.service;
		// The copy keeps the starting queue for comparison, whatever later enqueue calls do to the
		// service's list.
		List<MyMusic> local = new ArrayList<MyMusic>(s.getPlayList());
		assertEquals(4, local.size());
		assertEquals(local, MusicService.localListCache);
		// At start, page 100 is the playing page.
		assertEquals(100, RaldaVik.PLAYING_PAGE);
		List<MyMusic> two = local.subList(0, 2);
		// a page that is not playing adds to the queue
		s.enqueue(two, false, 101);
		assertEquals(6, s.getPlayList().size());
		assertEquals(100, RaldaVik.PLAYING_PAGE);
		// the page played from replaces it
		s.enqueue(two, true, 101);
		assertEquals(two, s.getPlayList());
		assertEquals(101, RaldaVik.PLAYING_PAGE);
		assertEquals(local, MusicService.localListCache);
		// favourites: only kept until they are played from, then the queue follows them
		s.enqueue(local, false, 102);
		assertEquals(two, s.getPlayList());
		s.enqueue(local, true, 102);
		assertEquals(local, s.getPlayList());
		// Once 102 is the playing page, even a false flag replaces the queue with the list given.
		s.enqueue(two, false, 102);
		assertEquals(two, s.getPlayList());
	}

	@Test
	public void shuffleCompletionAndErrorSkip() throws Exception {
		PlayActivityTest.start("Blue River", "Anna Lind", 3);
		MusicService s = PlayActivityTest.service;
		PlayActivityTest.play.findViewById(R.id.btnPlay).performClick();
		settle(5);
		assertEquals(0, s.getQueuePosition());
		// After 61 s of idle time the first song has ended, and the service has moved off position
		// 0 and kept playing.
		idle(61);
		assertNotEquals(0, s.getQueuePosition());
		assertTrue(s.isPlaying());
		// songs whose files are gone: skipped after 2 s, in loop-all past the end to the first
		s.setMediaPlayMode(MusicService.MODE_LOOP_ALL);
		s.play(0);
		settle(5);
		// Deleting the files of positions 1 and 3 makes those two songs fail when played.
		new File(s.getPlayList().get(1).getSong_location()).delete();
		new File(s.getPlayList().get(3).getSong_location()).delete();
		s.next();
		settle(10);
		assertEquals("Cannot play this song", ShadowToast.getTextOfLatestToast());
		// The failing song holds position 1 until the skip delay passes.
		assertEquals(1, s.getQueuePosition());
		settle(12);
		assertEquals(2, s.getQueuePosition());
		assertTrue(s.isPlaying());
		// From 2, next lands on 3, whose file is gone; the skip then wraps to 0 under loop-all and
		// playback goes on.
		s.next();
		idle(5);
		assertEquals(0, s.getQueuePosition());
		assertTrue(s.isPlaying());
		// in order, it stops at the last song
		s.setMediaPlayMode(MusicService.MODE_NEXT);
		s.play(2);
		settle(5);
		s.next();
		idle(5);
		// Position 3 is the last of four and its file is gone; in MODE_NEXT the service stays
		// there stopped instead of wrapping.
		assertEquals(3, s.getQueuePosition());
		assertFalse(s.isPlaying());
	}

	@Test
	public void shuffleGoesFromAnySongToARandomOne() throws Exception {
		PlayActivityTest.start("Night Train", "Carl Moss", 0);
		MusicService s = PlayActivityTest.service;
		s.setMediaPlayMode(MusicService.MODE_RANDOM);
		// Twenty jumps from position 2 by next and prev; landing on more than one position shows
		// the target is drawn at random rather than fixed.
		Set<Integer> landed = new HashSet<Integer>();
		for (int i = 0; i < 20; i++) {
			s.play(2);
			if (i % 2 == 0) {
				s.next();
			} else {
				s.prev();
			}
			landed.add(s.getQueuePosition());
		}
		assertTrue(landed.size() > 1);
	}

	@Test
	public void pauseAndPlayWhileTheSongPrepares() throws Exception {
		PlayActivityTest.start("Night Train", "Carl Moss", 0);
		View btn = PlayActivityTest.play.findViewById(R.id.btnPlay);
		btn.performClick();
		// as on a device, a call the preparing player can't take puts it in its error state
		shadowOf(MusicService.mMediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// These pause and play clicks fall while the player is still preparing; the assertions
		// require it to be playing once settled.
		btn.performClick();
		btn.performClick();
		settle(10);
		assertEquals(2, PlayActivityTest.service.getQueuePosition());
		assertTrue(MusicService.mMediaPlayer.isPlaying());
	}

	@Test
	public void destroyReleasesThePlayer() throws Exception {
		PlayActivityTest.start("Golden Field", "Bo Chen", 0);
		PlayActivityTest.play.findViewById(R.id.btnPlay).performClick();
		settle(5);
		MediaPlayer p = MusicService.mMediaPlayer;
		assertTrue(p.isPlaying());
		// onDestroy releases the player, which puts its shadow in END, and clears the static
		// field.
		PlayActivityTest.service.onDestroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());
		assertNull(MusicService.mMediaPlayer);
	}
}

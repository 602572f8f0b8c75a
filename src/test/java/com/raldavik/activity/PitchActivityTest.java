/*
 * Robolectric tests that start the app as a fresh process, open the pitch page by sending message
 * 6 to the main handler, and drive its pitch, tempo and wave arcs, the ratio field, the arrow
 * buttons and the on/off switch. They check selection, shown text, saved degree preferences and
 * the OpenAL source's pitch, gain and rolloff, and the player page's labels. Each test calls
 * start() first, because page(), playLocal() and switchOn() rely on the MainActivity it returns
 * and the static service it sets. settle() alternates real sleeps with equal steps of main-looper
 * time, so the app's threads and its posted work advance together.
 */
package com.raldavik.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mpatric.mp3agic.Mp3File;
import com.raldavik.R;
import com.raldavik.host.Host;
import com.raldavik.service.MusicService;
import com.raldavik.widget.ArcSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pielot.openal.Source;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import raldavik.MainActivity;
import raldavik.RaldaVik;

/** Pitch page (6) and the player's sound labels, from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class PitchActivityTest {
	/**
	 * Set by start() from Host.setUp(); playLocal and the tests read playback state from it.
	 */
	static MusicService service;

	/** The program's start: the statics a fresh process has, the host, MainActivity. */
	static MainActivity start() throws Exception {
		// Statics keep their values between tests in one process; if isOpen stayed true, switchOn
		// would stop waiting before the source opened.
		ArcSeekBar.isOpen = false;
		EQActivity.eqIsOn = false;
		ModeActivity.isOn = false;
		ModeActivity.modeType = -1;
		RaldaVik.PLAYING_TYPE = -1;
		service = Host.setUp();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Ten rounds of settle: one second of real time and one second of looper time for the app
		// to finish starting.
		settle(10);
		return main;
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T page(MainActivity main, int i) throws Exception {
		// The message number picks the page, and the same index into ContentActivityname gives the
		// id the local activity manager holds it under; the cast type is whatever the caller
		// assigns to.
		RaldaVik.getInstance().getMainhandler().sendEmptyMessage(i);
		settle(3);
		return (T) main.getLocalActivityManager().getActivity(RaldaVik.ContentActivityname[i]);
	}

	static SharedPreferences prefs() {
		// Mode 0 is private; the tests read the keys pitch, tempo, wave and lastmode from this
		// file.
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.raldavik", 0);
	}

	static void settle(int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			// Real sleep lets background threads run; idleFor then moves the looper clock by the
			// same 100 ms and runs what they posted.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// idle runs only the tasks due now; it does not move the clock, so delayed repeats stay
		// pending.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void touch(View v, int action, double x, double y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are equal and meta state is 0, as for a single fresh touch.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, (float) x, (float) y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Drags the arc's thumb to degree: the centre is 10% in from the bottom-right corner. */
	private static void drag(Activity a, int id, double degree) {
		View arc = a.findViewById(id);
		// Worked example: a 200 by 100 arc gives centre (180, 90) and r = 80; 90 degrees puts the
		// point at (180, 10), straight above, and 0 degrees at (100, 90), straight left.
		double r = 0.8 * Math.min(arc.getWidth(), arc.getHeight()), rad = Math.toRadians(degree);
		double x = 0.9 * arc.getWidth() - r * Math.cos(rad), y = 0.9 * arc.getHeight() - r * Math.sin(rad);
		// A down and an up at one point, with no move between them.
		touch(arc, MotionEvent.ACTION_DOWN, x, y);
		touch(arc, MotionEvent.ACTION_UP, x, y);
	}

	private static void type(Activity a, String s) {
		((EditText) a.findViewById(R.id.etRatio)).setText(s);
		// Runs on the main looper whatever the text change posted, so the saved preference can be
		// read at once.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int title(Activity a) {
		// The title image's resource id is compared with R.drawable.title_pitch, title_tempo or
		// title_wave to tell the mode.
		return shadowOf(((ImageView) a.findViewById(R.id.title_pitch)).getDrawable()).getCreatedFromResId();
	}

	/** Plays the first row of the local page's song list. */
	static void playLocal(MainActivity main) throws Exception {
		Activity local = page(main, 3);
		// findViewById returns the first match, so this is the first row's play button.
		local.findViewById(R.id.elv_localmusic_song).findViewById(R.id.musicplay).performClick();
		settle(5);
		// Later switch tests need a local song already playing.
		assertTrue(service.isPlaying());
	}

	/** Clicks the pitch switch and waits for the conversion thread to open the source. */
	static void switchOn(PitchActivity p) throws Exception {
		click(p, R.id.bn_on);
		// Up to 600 rounds of 100 ms, so about a minute for the conversion; the loop ends as soon
		// as the arc reports the source open.
		for (int i = 0; i < 600 && !ArcSeekBar.isOpen; i++) {
			settle(1);
		}
		assertTrue(ArcSeekBar.isOpen);
	}

	@Test
	public void selectDragTypeStepAndDefault() throws Exception {
		PitchActivity p = page(start(), 6);
		// With no saved degree the field starts at 100.
		assertEquals("100", text(p, R.id.etRatio));
		click(p, R.id.select_tempo);
		assertTrue(p.findViewById(R.id.select_tempo).isSelected());
		assertFalse(p.findViewById(R.id.select_pitch).isSelected());
		assertEquals(R.drawable.title_tempo, title(p));
		assertEquals(View.GONE, p.findViewById(R.id.pitchSeekBar).getVisibility());
		assertEquals(View.VISIBLE, p.findViewById(R.id.tempoSeekBar).getVisibility());
		assertEquals(View.GONE, p.findViewById(R.id.waveSeekBar).getVisibility());

		drag(p, R.id.tempoSeekBar, 90);
		// 90 degrees maps to 90 / 90 * 200 = 200.
		assertEquals("200", text(p, R.id.etRatio));
		type(p, "50");
		// Typing 50 stores 50 * 90 / 200 = 22.5 degrees as text under the tempo key.
		assertEquals("22.5", prefs().getString("tempo", null));
		click(p, R.id.ratio_right);
		assertEquals("51", text(p, R.id.etRatio));
		click(p, R.id.ratio_left);
		assertEquals("50", text(p, R.id.etRatio));
		// held down, the arrow repeats until it is let go
		View left = p.findViewById(R.id.ratio_left);
		// A held arrow repeats; seven rounds of settle give time for at least two steps, so the
		// value ends at 48 or lower.
		touch(left, MotionEvent.ACTION_DOWN, 5, 5);
		settle(7);
		touch(left, MotionEvent.ACTION_UP, 5, 5);
		settle(3);
		int held = Integer.parseInt(text(p, R.id.etRatio));
		assertTrue("held " + held, held <= 48);
		// After release, five more rounds must leave the value where it stopped.
		settle(5);
		assertEquals(String.valueOf(held), text(p, R.id.etRatio));

		click(p, R.id.select_wave);
		assertEquals(R.drawable.title_wave, title(p));
		assertEquals(View.VISIBLE, p.findViewById(R.id.waveSeekBar).getVisibility());
		// Each mode keeps its own value: wave was never moved, so it still shows 100.
		assertEquals("100", text(p, R.id.etRatio));
		click(p, R.id.select_pitch);
		assertEquals(R.drawable.title_pitch, title(p));
		click(p, R.id.select_tempo);
		// Coming back to tempo shows the value left by the held arrow.
		assertEquals(String.valueOf(held), text(p, R.id.etRatio));

		click(p, R.id.bn_default2);
		// The default button resets only the current mode: 100, stored as 45.0 degrees.
		assertEquals("100", text(p, R.id.etRatio));
		assertEquals("45.0", prefs().getString("tempo", null));
		click(p, R.id.select_wave);
		assertEquals("100", text(p, R.id.etRatio));
	}

	@Test
	public void savedModeAndDegreesComeBackOnTheFirstVisit() throws Exception {
		// Saved degrees 22.5, 67.5 and 90.0 map to ratios 50, 150 and 200; lastmode picks the mode
		// shown first.
		prefs().edit().putString("pitch", "22.5").putString("tempo", "67.5").putString("wave", "90.0")
				.putString("lastmode", "tempo").commit();
		PitchActivity p = page(start(), 6);
		assertTrue(p.findViewById(R.id.select_tempo).isSelected());
		assertEquals(R.drawable.title_tempo, title(p));
		assertEquals(View.VISIBLE, p.findViewById(R.id.tempoSeekBar).getVisibility());
		assertEquals(View.GONE, p.findViewById(R.id.pitchSeekBar).getVisibility());
		// 67.5 / 90 * 200 = 150.
		assertEquals("150", text(p, R.id.etRatio));
		click(p, R.id.select_pitch);
		assertEquals("50", text(p, R.id.etRatio));
		click(p, R.id.select_wave);
		assertEquals("200", text(p, R.id.etRatio));
		// Showing a mode does not rewrite its stored degree.
		assertEquals("90.0", prefs().getString("wave", null));
	}

	@Test
	public void ratioIsDegreeOver90Times200Within0To200() throws Exception {
		PitchActivity p = page(start(), 6);
		drag(p, R.id.pitchSeekBar, 30);
		// 30 / 90 * 200 is 66.67, shown as 66, so the field drops the fraction.
		assertEquals("66", text(p, R.id.etRatio));
		// The drag point is computed in floating point, so the stored degree is checked to 0.01.
		assertEquals(30, Double.parseDouble(prefs().getString("pitch", null)), 0.01);
		drag(p, R.id.pitchSeekBar, 0);
		assertEquals("0", text(p, R.id.etRatio));
		// At 0 the left arrow leaves the value at 0.
		click(p, R.id.ratio_left);
		assertEquals("0", text(p, R.id.etRatio));
		type(p, "150");
		// 150 is stored as 150 * 90 / 200 = 67.5 degrees.
		assertEquals("67.5", prefs().getString("pitch", null));
		// above 200 the arc stays where it is
		type(p, "250");
		assertEquals("67.5", prefs().getString("pitch", null));
		// A typed -200 shows 200 and stores 90.0 degrees, the top of the range.
		type(p, "-200");
		assertEquals("200", text(p, R.id.etRatio));
		assertEquals("90.0", prefs().getString("pitch", null));
		// At 200 the right arrow leaves the value at 200.
		click(p, R.id.ratio_right);
		assertEquals("200", text(p, R.id.etRatio));
	}

	@Test
	public void switchPlaysTheLocalSongConvertedOnceThroughOpenAL() throws Exception {
		MainActivity main = start();
		// The converted file lives under RaldaVik.Pitch, named by the song's absolute path with
		// each slash made an underscore, plus a fixed suffix.
		File wav = new File(RaldaVik.Pitch, new File(RaldaVik.Music, "Blue River.mp3").getAbsolutePath()
				.replace('/', '_') + "-转码.wav");
		// Removed so this run has to convert the song again.
		wav.delete();
		PitchActivity p = page(main, 6);
		// nothing queued: the switch does nothing
		click(p, R.id.bn_on);
		// With nothing queued the switch stays off and starts no conversion thread.
		assertFalse(p.findViewById(R.id.bn_on).isSelected());
		assertNull(p.convertThread);

		playLocal(main);
		// The page is fetched again after visiting the local page.
		p = page(main, 6);
		type(p, "150");
		switchOn(p);
		assertTrue(p.findViewById(R.id.bn_on).isSelected());
		// Switching on pauses the service and closes the progress dialog; the OpenAL source plays
		// in its place.
		assertFalse(service.isPlaying());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(wav.length() > 1000000);
		Source source = p.pitchSource;
		assertTrue(source.isPlaying());
		// A pitch ratio of 150 becomes a source pitch of 1.5, and gain stays 1.
		assertEquals(1.5f, source.getPitch(), 0.001f);
		assertEquals(1f, source.getGain(), 0.001f);
		click(p, R.id.select_tempo);
		type(p, "50");
		// In tempo mode a ratio of 50 sets the gain to 0.5.
		assertEquals(0.5f, source.getGain(), 0.001f);
		click(p, R.id.select_wave);
		drag(p, R.id.waveSeekBar, 90);
		// A wave drag to 90 degrees is ratio 200 and rolloff factor 2.
		assertEquals(2f, source.getRolloffFactor(), 0.001f);

		click(p, R.id.bn_on);
		// Switching off stops the source, closes the arc and resumes the service.
		assertFalse(source.isPlaying());
		assertFalse(ArcSeekBar.isOpen);
		assertFalse(p.findViewById(R.id.bn_on).isSelected());
		assertTrue(service.isPlaying());

		long made = wav.lastModified();
		switchOn(p);
		// An unchanged modification time shows the second switch reuses the converted file.
		assertEquals(made, wav.lastModified());
		assertTrue(p.pitchSource.isPlaying());
		// The new source gets the stored pitch 1.5 and gain 0.5 again.
		assertEquals(1.5f, p.pitchSource.getPitch(), 0.001f);
		assertEquals(0.5f, p.pitchSource.getGain(), 0.001f);
		click(p, R.id.bn_on);
		assertTrue(service.isPlaying());

		// an online song, as the search list's play button marks it: only the toast
		RaldaVik.PLAYING_TYPE = 0;
		// With PLAYING_TYPE 0 the switch only shows the toast: it stays off, opens no source and
		// the service keeps playing.
		click(p, R.id.bn_on);
		assertEquals(p.getString(R.string.unsupported_pitch), ShadowToast.getTextOfLatestToast());
		assertFalse(p.findViewById(R.id.bn_on).isSelected());
		assertFalse(ArcSeekBar.isOpen);
		assertTrue(service.isPlaying());
	}

	@Test
	public void aCancelledHoldStopsStepping() throws Exception {
		PitchActivity p = page(start(), 6);
		View right = p.findViewById(R.id.ratio_right);
		touch(right, MotionEvent.ACTION_DOWN, 5, 5);
		settle(3);
		// a parent took the touch over
		touch(right, MotionEvent.ACTION_CANCEL, 5, 5);
		settle(3);
		// The value is read after the cancel; five more rounds must not change it.
		String held = text(p, R.id.etRatio);
		settle(5);
		assertEquals(held, text(p, R.id.etRatio));
	}

	@Test
	public void aSongWithASlashInItsTitlePlaysPitched() throws Exception {
		MainActivity main = start();
		MusicListActivity1Test.scanned();
		// A copy of a song whose file name has no slash but whose tag title has one.
		Mp3File song = new Mp3File(RaldaVik.Music + "Golden Field.mp3");
		song.getId3v2Tag().setTitle("After/Before");
		song.save(RaldaVik.Music + "After Before.mp3");
		// The local page's scan button picks up the new file.
		click(page(main, 3), R.id.rl_scan);
		MusicListActivity1Test.scanned();
		playLocal(main);
		// Confirms the song being played is the copy with the slashed title.
		assertEquals("After/Before", service.getPlayMediaFile().getSong_name());
		PitchActivity p = page(main, 6);
		switchOn(p);
		assertTrue(p.pitchSource.isPlaying());
	}

	@Test
	public void playerShowsPitchEqAndModeLabelsWhileOn() throws Exception {
		MainActivity main = start();
		PlayActivity play = page(main, 5);
		// Before anything is on, the pitch and EQ labels are INVISIBLE.
		assertEquals(View.INVISIBLE, play.findViewById(R.id.pitch).getVisibility());
		assertEquals(View.INVISIBLE, play.findViewById(R.id.eq).getVisibility());
		playLocal(main);
		PitchActivity p = page(main, 6);
		click(p, R.id.select_tempo);
		type(p, "150");
		switchOn(p);
		// The switch on page 7 lights the EQ label, and button 3 on page 8 the concert label.
		click(page(main, 7), R.id.bn_on);
		click(page(main, 8), R.id.btn3);

		page(main, 5);
		assertEquals(View.VISIBLE, play.findViewById(R.id.pitch).getVisibility());
		// The label joins the mode name with the ratio, here tempo at 150.
		assertEquals("Tempo:150%", text(play, R.id.pitch));
		assertEquals(View.VISIBLE, play.findViewById(R.id.eq).getVisibility());
		assertEquals("EQ", text(play, R.id.eq));
		assertEquals(View.VISIBLE, play.findViewById(R.id.concert).getVisibility());
		assertEquals("Bar", text(play, R.id.concert));

		// Switching all three pages off again.
		click(page(main, 6), R.id.bn_on);
		click(page(main, 7), R.id.bn_on);
		click(page(main, 8), R.id.bn_on);
		page(main, 5);
		// The pitch label turns GONE while the EQ and concert labels go back to INVISIBLE.
		assertEquals(View.GONE, play.findViewById(R.id.pitch).getVisibility());
		assertEquals(View.INVISIBLE, play.findViewById(R.id.eq).getVisibility());
		assertEquals(View.INVISIBLE, play.findViewById(R.id.concert).getVisibility());
	}
}

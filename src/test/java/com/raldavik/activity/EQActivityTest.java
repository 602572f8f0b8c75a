/*
 * Drives the equalizer page of the full program with the shared start, page, touch, text, click,
 * prefs and service helpers from PitchActivityTest. Each test drags the five bars by touch, then
 * checks the dB labels, the on switch, the stored eqIsOn preference, the levels of the page's
 * static Equalizer and the curve view's values. Band levels are read in hundredths of a dB, so 6
 * dB reads as 600.
 */
package com.raldavik.activity;

import static com.raldavik.activity.PitchActivityTest.*;
import static org.junit.Assert.*;

import android.media.audiofx.Equalizer;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.raldavik.R;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.util.ReflectionHelpers;

/** EQ page (7) from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class EQActivityTest {
	/**
	 * Both arrays share one index: bar i's level is shown in text i and sets band i.
	 */
	static final int[] BARS = { R.id.sbar1, R.id.sbar2, R.id.sbar3, R.id.sbar4, R.id.sbar5 };
	static final int[] TEXTS = { R.id.text1, R.id.text2, R.id.text3, R.id.text4, R.id.text5 };

	/** Drags bar i (upright: its maximum at the top) to level dB. */
	private static void drag(EQActivity e, int i, int level) {
		SeekBar bar = (SeekBar) e.findViewById(BARS[i]);
		// If progress is max less the truncated max*y/height, y puts the touch in the middle of
		// the step for level. With a max of 30 and level 6, y is height * 9.5 / 30, which
		// truncates to 9 and gives progress 21, that is 6 above the middle. The 0.5 keeps rounding
		// from slipping into the step below.
		double y = bar.getHeight() * (bar.getMax() / 2 - level + 0.5) / bar.getMax();
		touch(bar, MotionEvent.ACTION_DOWN, 5, y);
		touch(bar, MotionEvent.ACTION_UP, 5, y);
	}

	/** EQActivity's Equalizer, on the playback session. */
	private static Equalizer equalizer() {
		Equalizer eq = ReflectionHelpers.getStaticField(EQActivity.class, "mEqualizer");
		// Checks that the equalizer is on the playback session and not on some other one.
		assertEquals(service.getAudioSessionId(), ((ShadowAudioEffect) Shadow.extract(eq)).getAudioSession());
		return eq;
	}

	private static int[] curve(EQActivity e) {
		// The values the curve view draws, one per band.
		return ReflectionHelpers.getField(e.findViewById(R.id.visual), "mValues");
	}

	@Test
	public void barsSetTheBandsAndTheSwitchAndCurveFollow() throws Exception {
		EQActivity e = page(start(), 7);
		assertFalse(e.findViewById(R.id.bn_on).isSelected());
		drag(e, 1, 6);
		assertEquals("6db", text(e, R.id.text2));
		assertTrue(e.findViewById(R.id.bn_on).isSelected());
		assertTrue(prefs().getBoolean("eqIsOn", false));
		assertEquals(600, equalizer().getBandLevel((short) 1));
		drag(e, 3, -4);
		assertEquals("-4db", text(e, R.id.text4));
		assertEquals(-400, equalizer().getBandLevel((short) 3));
		assertArrayEquals(new int[] { 0, 6, 0, -4, 0 }, curve(e));

		click(e, R.id.bn_on);
		assertFalse(e.findViewById(R.id.bn_on).isSelected());
		assertFalse(EQActivity.eqIsOn);
		assertFalse(prefs().getBoolean("eqIsOn", true));
		// Switching off releases the equalizer, leaving the field null.
		assertNull(ReflectionHelpers.getStaticField(EQActivity.class, "mEqualizer"));
		click(e, R.id.bn_on);
		assertTrue(EQActivity.eqIsOn);
		// Switching on again makes a new equalizer that takes its levels from the bars.
		assertEquals(600, equalizer().getBandLevel((short) 1));
		assertEquals(-400, equalizer().getBandLevel((short) 3));

		// The default button sets every bar to 0 and turns the switch off.
		click(e, R.id.bn_default2);
		for (int t : TEXTS) {
			assertEquals("0db", text(e, t));
		}
		assertArrayEquals(new int[5], curve(e));
		assertFalse(e.findViewById(R.id.bn_on).isSelected());
		assertFalse(prefs().getBoolean("eqIsOn", true));
	}

	@Test
	public void anyLevelOff0TurnsTheSwitchOnAndAllAt0TurnOff() throws Exception {
		EQActivity e = page(start(), 7);
		drag(e, 0, 3);
		drag(e, 4, -15);
		assertEquals("-15db", text(e, R.id.text5));
		// Bar 4 is still away from 0, so the switch stays on.
		drag(e, 0, 0);
		assertTrue(e.findViewById(R.id.bn_on).isSelected());
		assertEquals(-1500, equalizer().getBandLevel((short) 4));
		drag(e, 4, 0);
		// With every bar back at 0, the switch turns off by itself.
		assertFalse(e.findViewById(R.id.bn_on).isSelected());
		assertFalse(EQActivity.eqIsOn);
		// switched on by hand with all at 0, then off by hand with a level set
		click(e, R.id.bn_on);
		assertTrue(EQActivity.eqIsOn);
		// Switching on by hand with every bar at 0 still makes the equalizer.
		assertEquals(0, equalizer().getBandLevel((short) 2));
		drag(e, 2, 15);
		assertEquals(1500, equalizer().getBandLevel((short) 2));
		click(e, R.id.bn_on);
		assertFalse(EQActivity.eqIsOn);
		// Moving any bar away from 0 turns the switch back on, and the band set before keeps its
		// level.
		drag(e, 1, -2);
		assertTrue(EQActivity.eqIsOn);
		assertEquals(1500, equalizer().getBandLevel((short) 2));
		assertEquals(-200, equalizer().getBandLevel((short) 1));
	}
}

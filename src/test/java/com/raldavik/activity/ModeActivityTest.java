/*
 * Checks the mode page as reached through the main window. Choosing a mode button moves a dot and
 * two guide lines to set margins, and selects the button and the on switch. The button's picture
 * is copied to the current-mode view, the mode's string-array levels are loaded into the EQ page,
 * and the choice is stored in preferences. The helpers start, page, click, settle, prefs and text
 * come from PitchActivityTest, so each test builds a new main window and reaches pages by number,
 * with 7 cast to EQActivity and 8 to ModeActivity. The static flags ModeActivity.isOn and
 * EQActivity.eqIsOn are read directly.
 */
package com.raldavik.activity;

import static com.raldavik.activity.PitchActivityTest.*;
import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.raldavik.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import raldavik.MainActivity;

/** Mode page (8) from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class ModeActivityTest {
	/**
	 * The cast requires the view to sit in a RelativeLayout, so its position can be read as
	 * margins.
	 */
	private static RelativeLayout.LayoutParams at(ModeActivity m, int id) {
		return (RelativeLayout.LayoutParams) m.findViewById(id).getLayoutParams();
	}

	/** The EQ page's bars show the mode's levels. */
	private static void assertLevels(MainActivity main, int mode) {
		EQActivity e = (EQActivity) main.getLocalActivityManager().getActivity("EQActivity");
		String[] levels = e.getResources().getStringArray(mode);
		// Only the first five array entries are compared, each followed by "db": an entry "3" must
		// show as "3db".
		for (int i = 0; i < 5; i++) {
			assertEquals(levels[i] + "db", text(e, EQActivityTest.TEXTS[i]));
		}
		// Loading a mode's levels must also mark the EQ as on.
		assertTrue(EQActivity.eqIsOn);
	}

	private static void assertShown(ModeActivity m, int button) {
		View b = m.findViewById(button);
		assertTrue(b.isSelected());
		assertTrue(m.findViewById(R.id.bn_on).isSelected());
		// The picture is the ImageView at index 1 beside the button in its parent. assertSame
		// requires the very same Drawable object, not just an equal picture.
		assertSame(((ImageView) ((ViewGroup) b.getParent()).getChildAt(1)).getDrawable(),
				((ImageView) m.findViewById(R.id.current_mode)).getDrawable());
	}

	@Test
	public void choosingAModeMovesTheDotShowsItAndLoadsItsLevels() throws Exception {
		MainActivity main = start();
		ModeActivity m = page(main, 8);
		View frame = m.findViewById(R.id.visual_frame);
		click(m, R.id.btn7);
		settle(12);
		// For a 1000 px wide frame, x is (int)(1000 * 0.2551 * 2) = 510. y scales the height by
		// 0.83 and then by 0.2732.
		int x = (int) (frame.getWidth() * 0.2551f * 2), y = (int) (frame.getHeight() * 0.83f * 0.2732f);
		assertEquals(x, at(m, R.id.visual_dot).leftMargin);
		assertEquals(y, at(m, R.id.visual_dot).topMargin);
		assertEquals(x, at(m, R.id.line_vertical).leftMargin);
		assertEquals(y, at(m, R.id.line_horizen).topMargin);
		assertShown(m, R.id.btn7);
		assertLevels(main, R.array.mode_wah);
		assertTrue(prefs().getBoolean("modeIsOn", false));
		// The stored type is the button number minus one: btn7 stores 6, and btn10 matches the 9
		// seeded in the saved-mode test.
		assertEquals(6, prefs().getInt("modeType", -1));

		click(m, R.id.btn2);
		settle(12);
		// btn2 is one 0.2551 width step across and at the top, so its top margin is 0.
		assertEquals((int) (frame.getWidth() * 0.2551f), at(m, R.id.visual_dot).leftMargin);
		assertEquals(0, at(m, R.id.visual_dot).topMargin);
		assertFalse(m.findViewById(R.id.btn7).isSelected());
		assertShown(m, R.id.btn2);
		assertLevels(main, R.array.mode_concert);

		// bn_default2 turns the mode off: no button stays selected, the type is reset to -1, and
		// every EQ label goes back to 0db.
		click(m, R.id.bn_default2);
		assertFalse(m.findViewById(R.id.btn2).isSelected());
		assertFalse(m.findViewById(R.id.bn_on).isSelected());
		assertFalse(ModeActivity.isOn);
		assertFalse(prefs().getBoolean("modeIsOn", true));
		assertEquals(-1, prefs().getInt("modeType", 0));
		EQActivity e = (EQActivity) main.getLocalActivityManager().getActivity("EQActivity");
		for (int t : EQActivityTest.TEXTS) {
			assertEquals("0db", text(e, t));
		}
	}

	@Test
	public void switchOnReloadsTheChosenModesLevels() throws Exception {
		MainActivity main = start();
		ModeActivity m = page(main, 8);
		click(m, R.id.btn10);
		settle(12);
		// With a mode chosen, a tap on the switch turns it off but keeps the mode button selected,
		// so the next tap can load that mode again.
		click(m, R.id.bn_on);
		assertFalse(ModeActivity.isOn);
		assertTrue(m.findViewById(R.id.btn10).isSelected());
		EQActivity e = page(main, 7);
		// The EQ levels are reset to 0 dB first, so the closing assertLevels proves the switch
		// really reloaded the beat levels.
		click(e, R.id.bn_default2);
		assertEquals("0db", text(e, R.id.text1));
		click(page(main, 8), R.id.bn_on);
		assertTrue(ModeActivity.isOn);
		assertLevels(main, R.array.mode_beat);
	}

	@Test
	public void aTapWhileTheDotMovesChangesNothing() throws Exception {
		MainActivity main = start();
		ModeActivity m = page(main, 8);
		// frames 16 ms apart, as on a phone: the dot is still on its way at the second tap
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
		click(m, R.id.btn7);
		settle(1);
		// This tap lands while the dot is still moving, so it must be ignored: btn7 stays shown
		// and the wah levels stay loaded.
		click(m, R.id.btn2);
		assertShown(m, R.id.btn7);
		assertFalse(m.findViewById(R.id.btn2).isSelected());
		assertLevels(main, R.array.mode_wah);
	}

	@Test
	public void aModeChosenWithTheSwitchOffKeepsTheUsersLevels() throws Exception {
		MainActivity main = start();
		ModeActivity m = page(main, 8);
		click(m, R.id.btn7);
		settle(12);
		// The switch is turned off before the EQ reset, so the reset stores the user's own levels
		// and not a mode's.
		click(m, R.id.bn_on);
		// the user's own levels: all at 0 dB, progress 15
		click(page(main, 7), R.id.bn_default2);
		click(page(main, 8), R.id.btn2);
		settle(12);
		assertShown(m, R.id.btn2);
		assertLevels(main, R.array.mode_concert);
		// The EQ page shows the concert levels, yet each stored EQ progress stays 15, so a mode
		// chosen while off does not overwrite the user's levels.
		for (String key : EQActivity.eq) {
			assertEquals(15, prefs().getInt(key, -1));
		}
	}

	@Test
	public void savedModeComesBackOnTheFirstVisit() throws Exception {
		// The mode is saved before the main window exists; type 9 maps to btn10, and page 5 shows
		// "Beat" before the mode page is ever visited.
		prefs().edit().putBoolean("modeIsOn", true).putInt("modeType", 9).commit();
		MainActivity main = start();
		assertEquals("Beat", text(page(main, 5), R.id.concert));
		ModeActivity m = page(main, 8);
		settle(12);
		assertShown(m, R.id.btn10);
		assertLevels(main, R.array.mode_beat);
	}
}

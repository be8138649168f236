/*
 * Checks the static helpers InlinePlayer uses to pick a display mode for a measured frame rate.
 * snapRate maps a measured rate to a standard rate or 0. fitsRate says whether a refresh rate
 * shows a content rate. pickMode returns a supported mode id, or 0 when no rate is recognised.
 */
package tv.onde.app;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.Display;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;

/** The rules behind the display-mode choice for a measured frame rate. */
@RunWith(RobolectricTestRunner.class)
public class InlinePlayerRateTest {
    @Test public void snapRateSnapsWithinTwoPercentInListOrder() {
        // 24 is about 0.1% from 23.976 and also matches 24 exactly, yet 23.976 wins because it
        // comes first in the list.
        assertEquals(23.976f, InlinePlayer.snapRate(23.98f), 0);
        assertEquals(23.976f, InlinePlayer.snapRate(24f), 0);
        assertEquals(25f, InlinePlayer.snapRate(25.4f), 0);
        assertEquals(50f, InlinePlayer.snapRate(49.2f), 0);
        // 27 is 8% from 25 and 10% from 30, outside the 2% band, so it snaps to nothing.
        assertEquals(0f, InlinePlayer.snapRate(27f), 0);
        assertEquals(0f, InlinePlayer.snapRate(0f), 0);
    }

    /**
     * The first argument is the display rate and the second the content rate; a display fits at
     * the same rate or at twice it.
     */
    @Test public void fitsRateTakesTheRateAndItsDouble() {
        assertTrue(InlinePlayer.fitsRate(60f, 60f));
        assertTrue(InlinePlayer.fitsRate(60f, 30f));
        assertTrue(InlinePlayer.fitsRate(59.94f, 29.97f));
        // A gap of about 0.17% already fails, so this match is far tighter than snapRate's 2%.
        assertFalse(InlinePlayer.fitsRate(60f, 59.9f));
        assertFalse(InlinePlayer.fitsRate(60f, 25f));
    }

    @Test public void pickModeKeepsAFittingModeElsePrefersByRate() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        Display.Mode m = act.getWindowManager().getDefaultDisplay().getMode(); // 60 Hz
        int cur = m.getModeId(), w = m.getPhysicalWidth(), h = m.getPhysicalHeight();
        // The current 60 Hz mode plus five others. The first is twice the size, so only the
        // same-size 50, 25, 47.952 and 23.976 Hz modes compete.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, m,
                new Display.Mode(cur + 1, w * 2, h * 2, 50f),
                new Display.Mode(cur + 2, w, h, 25f),
                new Display.Mode(cur + 3, w, h, 50f),
                new Display.Mode(cur + 4, w, h, 47.952f),
                new Display.Mode(cur + 5, w, h, 23.976f));
        assertEquals(cur, InlinePlayer.pickMode(act, 30f));
        // For 25 fps the 50 Hz mode beats the exact 25 Hz one, and the double-size 50 Hz mode is
        // not taken.
        assertEquals(cur + 3, InlinePlayer.pickMode(act, 25f));
        // Here the exact 23.976 Hz mode beats its double at 47.952 Hz.
        assertEquals(cur + 5, InlinePlayer.pickMode(act, 23.976f));
        assertEquals(0, InlinePlayer.pickMode(act, 27f));
        assertEquals(0, InlinePlayer.pickMode(act, 0f));
    }
}

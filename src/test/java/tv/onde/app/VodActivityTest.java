/*
 * Starts VodActivity the way a caller does and checks its full-screen playback. The cases cover
 * the title and close label, remote keys, the skip-intro pill and the retry messages. They also
 * cover the result extras and position restore on recreate. Media's silent WAVs advance with the
 * simulated clock, so positions can be checked against looper time.
 */
package tv.onde.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** VodActivity as its caller starts it: url, title, start ms and skip seconds as extras. */
@RunWith(RobolectricTestRunner.class)
public class VodActivityTest {
    /** Starts VodActivity as its caller does; with no url, finish() in onCreate ends it there. */
    private static ActivityController<VodActivity> start(String url, long pos, double skip) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), VodActivity.class);
        // The extras use literal keys, so these strings must equal VodActivity's EXTRA_ constants.
        if (url != null) i.putExtra("u", url).putExtra("t", "Film").putExtra("pos", pos).putExtra("skip", skip);
        // Only create runs for a missing url, because the activity finishes there and later
        // lifecycle steps are not needed.
        ActivityController<VodActivity> c = Robolectric.buildActivity(VodActivity.class, i).create();
        if (url != null) c.start().postCreate(null).resume().visible();
        return c;
    }

    private static VodActivity playing(String url, long pos, double skip) throws Exception {
        VodActivity a = start(url, pos, skip).get();
        // Waits up to 10 s of looper time for playback to begin.
        Media.until(() -> player(a).isPlaying(), 10000);
        return a;
    }

    /** Children of the root: player, title, close button (phone), skip pill, message. */
    private static View child(Activity a, int i) {
        // The content view holds one root layout, and its children follow the order described
        // above.
        return ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(i);
    }

    private static Player player(Activity a) { return ((PlayerView) child(a, 0)).getPlayer(); }

    private static String text(Activity a, int i) { return ((TextView) child(a, i)).getText().toString(); }

    private static void key(Activity a, int code) {
        // A full press sends both down and up, as a remote does.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    @Test public void playsUrlWithTitleAndClosesWithoutUrl() throws Exception {
        VodActivity a = playing(Media.wav(60), 0, -1);
        assertTrue(((PlayerView) child(a, 0)).getUseController());
        assertEquals("Film", text(a, 1));
        // The test locale is not French, so Tr gives the English label.
        assertEquals("✕  Close", text(a, 2));
        long p = player(a).getCurrentPosition();
        Media.idle(1000);
        // Over 1 s of simulated time the position must move at least 500 ms, which shows the
        // clock-driven playback is running.
        assertTrue(player(a).getCurrentPosition() >= p + 500);

        assertTrue(start(null, 0, -1).get().isFinishing());
    }

    @Test public void keysSeekToggleAndBackHidesControls() throws Exception {
        VodActivity a = playing(Media.wav(120), 50_000, -1);
        Player p = player(a);
        PlayerView view = (PlayerView) child(a, 0);
        view.hideController();
        // With controls hidden, from 50 s, right jumps about 30 s ahead to 80 s, and rewind steps
        // 10 s back to 70 s.
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(80_000, p.getCurrentPosition(), 1000);
        key(a, KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals(70_000, p.getCurrentPosition(), 1000);
        // Centre pauses and play/pause resumes, both checked through playWhenReady.
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(p.getPlayWhenReady());
        key(a, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(p.getPlayWhenReady());

        view.showController();
        Media.idle(500);
        // Focus must sit inside the shown controls for the next check.
        assertTrue(view.findViewById(androidx.media3.ui.R.id.exo_play_pause).requestFocus());
        // With controls shown, back only hides them and the activity keeps running.
        key(a, KeyEvent.KEYCODE_BACK);
        Media.idle(500);
        assertFalse(view.isControllerFullyVisible());
        assertFalse(a.isFinishing());
    }

    @Test public void skipPillJumpsAndSeekChainIsLearned() throws Exception {
        // With skip at 30 s, a start at 28 s is already past 27 s, so the pill stays hidden.
        VodActivity a = playing(Media.wav(200), 28_000, 30);
        Media.idle(600);
        assertEquals(View.GONE, child(a, 3).getVisibility()); // past skip - 3 s
        a = playing(Media.wav(200), 5_000, 30);
        Media.idle(600);
        assertEquals(View.VISIBLE, child(a, 3).getVisibility());
        // The pill takes focus, so OK on the remote seeks to the 30 s skip point.
        key(a, KeyEvent.KEYCODE_DPAD_CENTER); // OK on the focused pill
        assertEquals(30_000, player(a).getCurrentPosition(), 1000);

        // With skip 0 the pill still shows, and its click lands at 90 s.
        a = playing(Media.wav(200), 5_000, 0);
        Media.idle(600);
        assertEquals("Skip intro  ›", text(a, 3));
        child(a, 3).performClick();
        assertEquals(90_000, player(a).getCurrentPosition(), 1000);
        Media.idle(600);
        assertEquals(View.GONE, child(a, 3).getVisibility());
        Media.idle(5000); // the chain 5 s -> 90 s settles
        key(a, KeyEvent.KEYCODE_BACK);
        // After the jump settles, the result's skip extra reports about 90 s, within 1 s.
        assertEquals(90.0, shadowOf(a).getResultIntent().getDoubleExtra("skip", -1), 1);
    }

    /**
     * The fr qualifier makes Tr return the French texts unchanged.
     */
    @Test @Config(qualifiers = "fr")
    public void errorsRetryThreeTimesThenGiveUp() throws Exception {
        VodActivity a = start(Media.wav(-1), 0, -1).get();
        // An unreadable file first shows the reconnecting message in child 4.
        Media.until(() -> child(a, 4).getVisibility() == View.VISIBLE, 5000);
        assertEquals("Reconnexion…", text(a, 4));
        Media.until(() -> !text(a, 4).equals("Reconnexion…"), 20000);
        // After the retries the message changes to the give-up text.
        assertEquals("Lecture impossible pour le moment. Réessayez plus tard.", text(a, 4));

        // Media.down is static, so it is cleared again below once the failure has been seen.
        Media.down = true; // the network fails as the viewer jumps ahead
        VodActivity b = start(Media.wav(200), 0, -1).get();
        player(b).seekTo(100_000);
        Media.until(() -> child(b, 4).getVisibility() == View.VISIBLE, 10000);
        Media.down = false;
        Media.until(() -> player(b).isPlaying(), 10000);
        // Playback resumes at or past 100 s, the position where loading failed, not at the start.
        assertTrue(player(b).getCurrentPosition() >= 100_000); // retried where it failed
    }

    @Test public void returnsPositionAndResumesWhenRecreated() throws Exception {
        ActivityController<VodActivity> c = start(Media.wav(60), 10_000, -1);
        Media.until(() -> player(c.get()).isPlaying(), 10000);
        Media.idle(1000);
        c.recreate();
        VodActivity a = c.get();
        // After 1 s from 10 s, a position above 10.8 s shows the restored state won over the pos
        // extra.
        assertTrue(player(a).getCurrentPosition() > 10_800); // the saved position, not the extra
        Media.until(() -> player(a).isPlaying(), 10000);
        ((PlayerView) child(a, 0)).hideController();
        key(a, KeyEvent.KEYCODE_BACK);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent r = shadowOf(a).getResultIntent();
        assertTrue(r.getLongExtra("pos", 0) > 10_800);
        // dur is the 60 s file's length in ms, and skip comes back as 0.0 when none was given.
        assertEquals(60_000, r.getLongExtra("dur", 0));
        assertFalse(r.getBooleanExtra("ended", true));
        assertEquals(0.0, r.getDoubleExtra("skip", -1), 0);

        VodActivity b = start(Media.wav(1), 0, -1).get();
        // A 1 s file ends on its own, and the activity finishes with ended set to true.
        Media.until(b::isFinishing, 5000);
        assertTrue(shadowOf(b).getResultIntent().getBooleanExtra("ended", false));
    }
}

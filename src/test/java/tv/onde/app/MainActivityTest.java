/*
 * Runs MainActivity under Robolectric and drives its JavaScript bridge as the page would. It then
 * reads the views in the root layout and the scripts the app evaluates back into the page. The
 * shadow WebView gets real bounds from layout, so page coordinates can be checked in pixels. Local
 * WAV files from Media give the player something to load. Events come back as
 * window.ondeInlineEvent scripts, so tests wait for a given script rather than for player state.
 */
package tv.onde.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** MainActivity as the app starts it, driven through its bridge as the page calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.DrawnWebView.class)
public class MainActivityTest {
    /**
     * A WebView that takes the size its parent gives, keeps every script the app evaluates and
     * reports each frame as drawn.
     */
    @Implements(WebView.class)
    public static class DrawnWebView extends ShadowWebView {
        /**
         * Keeps every script in order, unlike the shadow's last-script record; the retry test
         * compares the whole list.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The super call keeps getLastEvaluatedJavascript current, which other tests read.
            super.evaluateJavascript(script, callback);
            scripts.add(script);
        }

        @Implementation
        protected void onMeasure(int w, int h) {
            // The WebView takes exactly the size its parent offers, so getWidth is non-zero and
            // the page-to-pixel scale can be computed.
            ReflectionHelpers.callInstanceMethod(View.class, realView, "setMeasuredDimension",
                    ClassParameter.from(int.class, View.MeasureSpec.getSize(w)),
                    ClassParameter.from(int.class, View.MeasureSpec.getSize(h)));
        }

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            // The bounds are written directly so getLeft and getTop report the laid-out position
            // that the expected margins add to.
            realView.setLeft(left);
            realView.setTop(top);
            realView.setRight(right);
            realView.setBottom(bottom);
            return true;
        }

        @Implementation
        protected void postVisualStateCallback(long id, WebView.VisualStateCallback callback) {
            // The callback is posted to the main looper, so it completes only when a test idles
            // the looper.
            new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(id));
        }
    }

    private ActivityController<MainActivity> c;
    private FrameLayout root;
    private WebView web;
    private DrawnWebView shadow;
    private MainActivity.Bridge page;

    @Before public void launch() {
        c = Robolectric.buildActivity(MainActivity.class).setup();
        // The root FrameLayout is the only child of the content view, and the WebView is its child
        // 0 because onCreate adds it before anything else.
        root = (FrameLayout) ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) root.getChildAt(0);
        shadow = Shadow.extract(web);
        // This is the same Bridge object registered under "Onde", so calls reach MainActivity as
        // the page's would.
        page = (MainActivity.Bridge) shadow.getJavascriptInterface("Onde");
    }

    /**
     * vw is twice the WebView width, so page units scale by 0.5: x 100, y 40, w 320, h 180 become
     * margins 50 and 20 from the WebView's corner and a 160 x 90 view.
     */
    private String play(String url, boolean muted) {
        return "{\"url\":\"" + url + "\",\"muted\":" + muted
                + ",\"x\":100,\"y\":40,\"w\":320,\"h\":180,\"vw\":" + web.getWidth() * 2 + "}";
    }

    /**
     * The exact script text the player sends for an event; tests match it as a whole string.
     */
    private String event(String name) { return "window.ondeInlineEvent && window.ondeInlineEvent(\"" + name + "\")"; }

    private PlayerView video() {
        // Returns the first PlayerView in the root, or null once the view has been removed.
        for (int i = 0; i < root.getChildCount(); i++)
            if (root.getChildAt(i) instanceof PlayerView) return (PlayerView) root.getChildAt(i);
        return null;
    }

    /**
     * Polls in 10 ms steps of looper time and fails after 15 s without the script.
     */
    private void until(String script) throws InterruptedException { Media.until(() -> shadow.scripts.contains(script), 15000); }

    @Test public void launcherLoadsPageAndOpensVodWithResultToPage() {
        assertEquals(c.get().getString(R.string.page_url), shadow.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // The test runs on the main thread, so the bridge's runOnUiThread runs at once and the
        // started intent can be read right away.
        page.vod("http://127.0.0.1/film.mp4", "Film", 5000, -1);
        Intent i = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        assertEquals(VodActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("http://127.0.0.1/film.mp4", i.getStringExtra(VodActivity.EXTRA_URL));
        assertEquals("Film", i.getStringExtra(VodActivity.EXTRA_TITLE));
        assertEquals(5000, i.getLongExtra(VodActivity.EXTRA_POS, 0));
        assertEquals(-1, i.getDoubleExtra(VodActivity.EXTRA_SKIP, 0), 0);

        // The result is built with literal key strings, so they must equal the VodActivity.EXTRA_
        // constants that onActivityResult reads.
        shadowOf(c.get()).receiveResult(i, Activity.RESULT_OK, new Intent().putExtra("pos", 61_000L)
                .putExtra("dur", 90_000L).putExtra("ended", true).putExtra("skip", 95.0));
        // The double 95.0 is concatenated as 95.0, not 95, into the JSON.
        assertEquals("window.ondeVodResult && window.ondeVodResult("
                + "{\"pos\":61000,\"dur\":90000,\"ended\":true,\"skip\":95.0})", shadow.getLastEvaluatedJavascript());
    }

    @Test public void playPlacesViewAndReportsEvents() throws Exception {
        page.play(play(Media.wav(30), false));
        until(event("playing"));
        assertTrue(page.active());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) video().getLayoutParams();
        assertEquals(web.getLeft() + 50, lp.leftMargin);
        assertEquals(web.getTop() + 20, lp.topMargin);
        assertEquals(160, lp.width);
        assertEquals(90, lp.height);
        assertEquals(View.VISIBLE, video().getVisibility());

        // Unparsable JSON yields an error event straight away, with no wait.
        page.play("{not json");
        assertEquals(event("error"), shadow.getLastEvaluatedJavascript());
    }

    @Test public void rectMovesAndHidesTheView() throws Exception {
        page.play(play(Media.wav(30), false));
        int vw = web.getWidth();
        // Passing vw equal to the WebView width makes the scale 1, so the rect lands unscaled.
        page.rect(10, 20, 100, 50, vw, true);
        Media.idle(50);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) video().getLayoutParams();
        assertEquals(web.getLeft() + 10, lp.leftMargin);
        assertEquals(web.getTop() + 20, lp.topMargin);
        assertEquals(100, lp.width);
        assertEquals(50, lp.height);
        page.rect(10, 20, 100, 50, vw, false);
        Media.idle(50);
        assertEquals(View.INVISIBLE, video().getVisibility());
        // A zero width keeps the view hidden even with visible set to true.
        page.rect(10, 20, 0, 50, vw, true);
        Media.idle(50);
        assertEquals(View.INVISIBLE, video().getVisibility());
        page.rect(10, 20, 100, 50, vw, true);
        Media.idle(50);
        assertEquals(View.VISIBLE, video().getVisibility());
    }

    @Test public void muteAndBehind() throws Exception {
        // Muting both silences the volume and disables the audio track type; unmuting undoes both.
        page.play(play(Media.wav(30), true));
        Player p = video().getPlayer();
        assertEquals(0f, p.getVolume(), 0);
        assertTrue(p.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_AUDIO));
        page.mute(false);
        assertEquals(1f, p.getVolume(), 0);
        assertFalse(p.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_AUDIO));

        // Behind mode clears the WebView background and moves the video to index 0, under the
        // page, keeping the same Player.
        page.setBehind(true);
        assertEquals(0, shadow.getBackgroundColor());
        assertSame(video(), root.getChildAt(0));
        assertSame(p, video().getPlayer());
        page.setBehind(false);
        // Leaving it restores the opaque background and puts the video back on top as the last
        // child.
        assertEquals(0xFF0B0F1A, shadow.getBackgroundColor());
        assertSame(video(), root.getChildAt(root.getChildCount() - 1));
    }

    @Test public void stopReleasesAndDestroyStops() throws Exception {
        page.play(play(Media.wav(30), false));
        until(event("playing"));
        Player p = video().getPlayer();
        page.stop();
        // stop removes the view and leaves the old player idle.
        assertNull(video());
        assertFalse(page.active());
        assertEquals(Player.STATE_IDLE, p.getPlaybackState());

        page.play(play(Media.wav(30), false));
        assertTrue(page.active());
        // Destroying the activity runs onDestroy, which stops the inline player and removes its
        // view.
        c.pause().stop().destroy();
        assertNull(video());
    }

    @Test public void detachThenPlayAdoptsThePlayer() throws Exception {
        String url = Media.wav(30);
        page.play(play(url, false));
        until(event("playing"));
        PlayerView old = video();
        Player p = old.getPlayer();
        page.detach();
        assertFalse(page.active());
        page.play(play(url, false));
        // After detach the old view stays, so the root holds the WebView, the old view and a new
        // view that adopts the same Player.
        assertEquals(3, root.getChildCount());
        PlayerView adopted = (PlayerView) root.getChildAt(2);
        assertSame(p, adopted.getPlayer());
        page.handoverDone();
        // After handoverDone and some looper time, the old view is gone from the root.
        Media.idle(400);
        assertEquals(-1, root.indexOfChild(old));

        page.detach();
        // A different url after detach gets a new Player, and the detached one is left idle.
        page.play(play(Media.wav(20), false));
        assertNotSame(p, video().getPlayer());
        assertEquals(Player.STATE_IDLE, p.getPlaybackState());
    }

    @Test public void errorsRetryThreeTimesThenReportError() throws Exception {
        page.play(play(Media.wav(-1), false));
        until(event("error"));
        // The whole script list is exactly three retries and one error: no playing event and
        // nothing else reaches the page.
        assertEquals(List.of(event("retry"), event("retry"), event("retry"), event("error")), shadow.scripts);
    }
}

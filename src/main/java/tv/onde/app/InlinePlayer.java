/*
 * Overlays an ExoPlayer video view on a page shown in a WebView, sizing it to rectangles the page
 * reports and sending playback events back to the page through JavaScript. play parses the page's
 * request and reuses a player that detach handed over for the same url, when one is waiting. It
 * then builds the player and view through ensure and makeView, places the view and starts loading.
 * detach parks the running player in static relay state, where take can claim it within 4 seconds
 * before it is released. Frame timestamps feed a frame-rate estimate, and stop resets the
 * preferred display mode 4 seconds later unless a player has started again.
 */
package tv.onde.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.video.VideoFrameMetadataListener;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Reproduz o stream INLINE, por cima da página: um PlayerView ExoPlayer num FrameLayout pai,
 * posicionado sobre o retângulo que a página informa.
 */
class InlinePlayer {
    static final boolean MATCH_RATE = false;
    /**
     * All static timers post to the main looper, so relay hand-over, mode reset and old-view
     * removal all run on the UI thread.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The player waiting to be adopted; relayUrl records its stream so take only returns it for
     * the same url.
     */
    private static ExoPlayer relay;
    private static String relayUrl = "";
    /**
     * Releases any waiting player and also finishes a pending old-view removal, so a dropped
     * handover never leaves the previous view on screen.
     */
    private static final Runnable dropRelay = () -> { if (relay != null) { relay.release(); relay = null; relayUrl = ""; } runOldView(); };
    /**
     * Removal job for the view left by detach; runOldView clears the field before running it, so
     * the job runs at most once.
     */
    private static Runnable oldView;
    private static final Runnable oldViewTimeout = InlinePlayer::runOldView;
    private static void runOldView() { main.removeCallbacks(oldViewTimeout); if (oldView != null) { Runnable r = oldView; oldView = null; r.run(); } }
    /**
     * The old view is removed 300 ms after the new owner reports the handover, not at once.
     */
    static void handoverDone() { main.postDelayed(InlinePlayer::runOldView, 300); }
    /**
     * Any earlier waiting player is released first, so at most one is held; the new one is
     * released after 4000 ms unless take claims it.
     */
    static void give(ExoPlayer p, String url) { dropRelay.run(); if (p == null) return; relay = p; relayUrl = url == null ? "" : url; main.removeCallbacks(dropRelay); main.postDelayed(dropRelay, 4000); }
    /**
     * Example: give(p, "a") then take("a") returns p, while take("b") releases p and returns null.
     */
    static ExoPlayer take(String url) { main.removeCallbacks(dropRelay); if (relay != null && relayUrl.equals(url)) { ExoPlayer p = relay; relay = null; relayUrl = ""; return p; } dropRelay.run(); return null; }
    static void dropGiven() { main.removeCallbacks(dropRelay); dropRelay.run(); }
    /**
     * Last display mode id chosen, kept static so an adopting instance can reapply it; 0 means no
     * preference.
     */
    static int modeId = 0;
    /**
     * Returns the window to mode 0 only if no player exists when the delayed run fires.
     */
    private final Runnable resetMode = () -> { if (this.player == null) setWindowMode(0); };
    /**
     * Returns 0 when fps is unknown, nothing fits or the display query throws; the current mode
     * wins if it already fits, otherwise only modes with the same physical resolution are
     * considered.
     */
    static int pickMode(Activity act, float fps) {
        if (fps <= 0.0f) return 0;
        try {
            Display d = act.getWindowManager().getDefaultDisplay();
            Display.Mode cur = d.getMode();
            if (fitsRate(cur.getRefreshRate(), fps)) return cur.getModeId();
            int bestScore = 0;
            Display.Mode best = null;
            for (Display.Mode m : d.getSupportedModes()) {
                if (m.getPhysicalWidth() != cur.getPhysicalWidth() || m.getPhysicalHeight() != cur.getPhysicalHeight()) continue;
                float hz = m.getRefreshRate();
                int score;
                // abaixo de 24.5 fps prefere a taxa exata; acima, o dobro
                if (Math.abs(hz - fps * 2.0f) < 0.1f) score = fps < 24.5f ? 2 : 3;
                else if (Math.abs(hz - fps) < 0.05f) score = fps < 24.5f ? 3 : 2;
                else continue;
                // For fps 25 a 50 Hz mode scores 3 and a 25 Hz mode 2, so 50 Hz wins; for 23.976
                // the exact rate scores 3 and 47.952 Hz scores 2. Strict comparison keeps the
                // first mode on ties.
                if (score > bestScore) { bestScore = score; best = m; }
            }
            return best == null ? 0 : best.getModeId();
        } catch (Exception e) { return 0; }
    }
    /**
     * True when hz equals fps within 0.05 or twice fps within 0.1, so 60 Hz fits both 60 and 30
     * fps.
     */
    static boolean fitsRate(float hz, float fps) {
        return Math.abs(hz - fps) < 0.05f || Math.abs(hz - fps * 2.0f) < 0.1f;
    }
    /**
     * stampCount and rateDone are volatile because the frame-metadata callback runs on the
     * playback thread while start resets them.
     */
    private final long[] stamps = new long[24]; private volatile int stampCount; private volatile boolean rateDone; private static final String UA = "OndeTV/1.0 (Android)";
    private final VideoFrameMetadataListener frames = (p, t, fmt, mf) -> measure(p, fmt);
    private PlayerView view; private ExoPlayer player; private String url = ""; private int retries;
    private final Activity act; private final FrameLayout root; private final WebView web;
    /**
     * A retry fires only if a player and url still exist, so one queued before stop or detach does
     * nothing.
     */
    private final Runnable restart = () -> { if (player != null && !url.isEmpty()) start(); };
    private final Player.Listener listener = new Player.Listener() {
        // Reaching READY resets the retry budget, so a later failure gets three fresh attempts.
        @Override public void onPlaybackStateChanged(int s) { if (s == Player.STATE_READY) { retries = 0; emit("playing"); } }
        @Override public void onVideoSizeChanged(VideoSize vs) { if (vs.height > 0) emit("size:" + vs.width + "x" + vs.height); }
        @Override public void onPlayerError(PlaybackException e) {
            if (player == null) return;
            // Falling behind the live window is recovered at once by jumping to the live edge,
            // without spending a retry.
            if (e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) { player.seekToDefaultPosition(); player.prepare(); return; }
            // Backoff grows linearly, with retries after 1.5, 3 and 4.5 seconds, then "error";
            // posting on the view lets cancelRestart cancel it.
            if (retries < 3 && view != null) { retries++; emit("retry"); view.removeCallbacks(restart); view.postDelayed(restart, 1500L * retries); }
            else emit("error");
        }
    };
    /**
     * rectSeq numbers rect calls so only the newest is applied; last keeps the last placement so
     * setBehind can rebuild the view in the same place.
     */
    private long rectSeq = 0L; private double[] last; private boolean behind = false;

    InlinePlayer(Activity act, FrameLayout root, WebView web) { this.act = act; this.root = root; this.web = web; }

    /**
     * A frame rate carried in the format is used directly; otherwise, once 24 timestamps are
     * stored, the median of their 23 gaps gives it, e.g. a 40000 µs median gives 25 fps. A median
     * of zero or less just stops measuring.
     */
    private void measure(long pts, Format fmt) {
        if (rateDone) return;
        if (fmt != null && fmt.frameRate != Format.NO_VALUE && fmt.frameRate > 0.0f) { foundRate(fmt.frameRate); return; }
        if (stampCount < stamps.length) { stamps[stampCount++] = pts; } else {
            // mediana dos intervalos entre quadros, em microssegundos
            long[] d = new long[stamps.length - 1];
            for (int i = 1; i < stamps.length; i++) d[i - 1] = stamps[i] - stamps[i - 1];
            Arrays.sort(d);
            long m = d[d.length / 2];
            if (m > 0) foundRate(1_000_000.0f / m); else rateDone = true;
        }
    }
    private void foundRate(float rate) {
        rateDone = true;
        float snap = snapRate(rate);
        if (!MATCH_RATE || snap == 0.0f) return;
        main.post(() -> applyPickedMode(snap));
    }
    private void applyPickedMode(float fps) {
        if (player == null) return;
        int id = pickMode(act, fps);
        if (id != 0) setWindowMode(id);
    }
    /**
     * Returns the first listed rate within 2 percent, else 0; the list order makes 23.98 snap to
     * 23.976 before 24 is tried.
     */
    static float snapRate(float fps) {
        float[] rates = {23.976f, 24f, 25f, 29.97f, 30f, 50f, 59.94f, 60f};
        for (float r : rates) if (Math.abs(fps - r) / r < 0.02f) return r;
        return 0.0f;
    }
    /**
     * modeId is stored even when unchanged so adopters can reapply it; setAttributes is skipped
     * when the window already prefers id.
     */
    private void setWindowMode(int id) {
        modeId = id;
        WindowManager.LayoutParams lp = act.getWindow().getAttributes();
        if (lp.preferredDisplayModeId == id) return;
        lp.preferredDisplayModeId = id;
        act.getWindow().setAttributes(lp);
    }

    /** json {url, hls, muted, x, y, w, h, vw, visible}. */
    void play(String json) {
        // Any failure, including malformed JSON, is reported to the page as "error".
        try {
            JSONObject o = new JSONObject(json);
            String u = o.optString("url", "");
            hls = o.optBoolean("hls", false);
            if (u.isEmpty()) return;
            // keep means this stream is already loaded here, so it is not restarted.
            boolean keep = player != null && u.equals(url);
            url = u;
            boolean adopted = false;
            // Adoption is tried only when no player exists; a waiting player for another url is
            // released by take.
            if (player == null) { ExoPlayer kept = take(u); if (kept != null) { player = kept; adopted = true; } }
            // ensure must run before silence and place, which use player and view.
            ensure();
            silence(o.optBoolean("muted", false));
            place(o.optDouble("x"), o.optDouble("y"), o.optDouble("w"), o.optDouble("h"), o.optDouble("vw"), o.optBoolean("visible", true));
            retries = 0;
            // Cancels a pending return to the default mode from an earlier stop.
            main.removeCallbacks(resetMode);
            // An adopted player keeps the mode chosen for its stream, since ensure marks its rate
            // as already measured.
            if (adopted && modeId != 0) setWindowMode(modeId);
            if (!adopted && !keep) start();
            else {
                // A kept or adopted player that went idle is reloaded; otherwise it resumes, and
                // "playing" and the size are sent now because no state change will fire for them.
                if (player.getPlaybackState() == Player.STATE_IDLE) { start(); }
                else { player.setPlayWhenReady(true); if (player.getPlaybackState() == Player.STATE_READY) { emit("playing"); } }
                VideoSize vs = player.getVideoSize(); if (vs.height > 0) emit("size:" + vs.width + "x" + vs.height);
            }
        } catch (Exception e) { emit("error"); }
    }
    void rect(double x, double y, double w, double h, double vw, boolean visible) {
        if (view == null) return;
        // Placement waits until the WebView has drawn the frame holding the new layout, so video
        // and page move together; if that API throws, placement is immediate.
        final long seq = ++rectSeq;
        try { web.postVisualStateCallback(seq, new WebView.VisualStateCallback() { public void onComplete(long s) { if (s == rectSeq && view != null) place(x, y, w, h, vw, visible); } }); }
        catch (Throwable t) { place(x, y, w, h, vw, visible); }
    }
    void mute(boolean on) { if (player != null) silence(on); }
    /**
     * Unlike detach, the player is released outright, any waiting handover player is dropped too,
     * and the window mode resets after 4 s unless play starts again.
     */
    void stop() { url = ""; cancelRestart(); if (player != null) { player.removeListener(listener); player.clearVideoFrameMetadataListener(frames); player.release(); player = null; } removeView(); dropGiven(); main.removeCallbacks(resetMode); main.postDelayed(resetMode, 4000); }
    /** Entrega o player para ser retomado; a view antiga só sai após handoverDone ou 6s. */
    void detach() {
        cancelRestart();
        PlayerView doomed = null;
        if (player != null) {
            // Audio is re-enabled before handover so the adopting instance starts unmuted and
            // applies its own muted flag.
            player.removeListener(listener); player.clearVideoFrameMetadataListener(frames); silence(false);
            doomed = view; view = null;
            give(player, url); player = null;
            // An earlier pending removal runs first, so only one old view waits; this one is
            // removed on handoverDone, when the relay is dropped, or after 6 s.
            if (doomed != null) { runOldView(); final PlayerView v = doomed; oldView = () -> { v.setPlayer(null); root.removeView(v); }; main.postDelayed(oldViewTimeout, 6000); }
        }
        url = "";
        // With no player to hand over, the view is simply removed.
        if (doomed == null) removeView();
    }
    boolean active() { return player != null; }

    private void cancelRestart() { if (view != null) view.removeCallbacks(restart); }
    private void removeView() { if (view != null) { view.setPlayer(null); root.removeView(view); view = null; } }

    /** Cria o ExoPlayer se faltar (ou religa um player adotado) e o PlayerView. */
    private void ensure() {
        if (player == null) {
            // Redirects may switch between http and https; connect and read time out after 15 and
            // 20 seconds.
            DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent(UA).setAllowCrossProtocolRedirects(true).setConnectTimeoutMs(15000).setReadTimeoutMs(20000);
            DefaultExtractorsFactory ext = new DefaultExtractorsFactory().setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES);
            DefaultLoadControl lc = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(8000, 40000, 1200, 3000).build();
            player = new ExoPlayer.Builder(act).setMediaSourceFactory(new DefaultMediaSourceFactory(http, ext)).setLoadControl(lc).build();
            // The true flag lets the player handle audio focus.
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
            player.addListener(listener);
            player.setVideoFrameMetadataListener(frames);
        } else if (view == null) {
            // An adopted player gets this instance's listeners back, and rate measurement is
            // skipped since its mode was already chosen.
            player.addListener(listener); player.setVideoFrameMetadataListener(frames); rateDone = true;
        }
        if (view != null) return;
        makeView();
    }
    void setBehind(boolean behind) {
        if (behind == this.behind) return; this.behind = behind;
        // With the video behind, the page background becomes transparent so the video shows
        // through; otherwise it is set to an opaque color.
        web.setBackgroundColor(behind ? Color.TRANSPARENT : 0xFF0B0F1A);
        PlayerView old = view; if (old == null) return;
        // The view is rebuilt because its stacking order and surface overlay flag are set only in
        // makeView.
        view = null; old.setPlayer(null); root.removeView(old);
        makeView();
        if (last != null) place(last[0], last[1], last[2], last[3], last[4], last[5] != 0);
    }
    /** Modo desktop da Samsung (DeX) ou display que não é o padrão. */
    private boolean desktopMode() {
        try {
            Configuration c = act.getResources().getConfiguration();
            Class<?> k = c.getClass();
            // Reflection returns true when the configuration's desktop-mode field equals the
            // enabled constant; missing fields throw and fall through to the display check.
            if (k.getField("SEM_DESKTOP_MODE_ENABLED").getInt(k) == k.getField("semDesktopModeEnabled").getInt(c)) return true;
        } catch (Throwable ignore) {}
        try { return act.getWindowManager().getDefaultDisplay().getDisplayId() != Display.DEFAULT_DISPLAY; }
        catch (Throwable t) { return false; }
    }
    /** Atrás = view no fundo do root; frente = superfície como overlay de mídia (fora do modo desktop). */
    private void makeView() {
        // Each view starts at 1x1 pixels until place sizes it.
        view = new PlayerView(act); view.setUseController(false); view.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT); view.setShutterBackgroundColor(Color.BLACK); view.setKeepContentOnPlayerReset(true);
        view.setBackgroundColor(Color.BLACK);
        // o player não recebe foco, nem seus filhos
        view.setFocusable(false); view.setFocusableInTouchMode(false); view.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        View sv = view.getVideoSurfaceView();
        // In front, the video surface is marked as a media overlay so it draws above the window
        // surface.
        if (sv instanceof SurfaceView && !behind && !desktopMode()) ((SurfaceView) sv).setZOrderMediaOverlay(true);
        view.setPlayer(player);
        // Index 0 puts the view under every other child, so the WebView draws over it.
        if (behind) root.addView(view, 0, new FrameLayout.LayoutParams(1, 1));
        else root.addView(view, new FrameLayout.LayoutParams(1, 1));
    }
    private boolean hls;
    private void start() {
        // Each new load restarts frame-rate measurement.
        stampCount = 0; rateDone = false;
        MediaItem.Builder mi = new MediaItem.Builder().setUri(url);
        // Forces the HLS type even when the url alone would not select it.
        if (hls) mi.setMimeType(MimeTypes.APPLICATION_M3U8);
        player.setMediaItem(mi.build());
        player.prepare(); player.setPlayWhenReady(true);
    }
    private void silence(boolean on) {
        player.setVolume(on ? 0f : 1f);
        // Muting also disables audio tracks, so no audio track is selected while muted.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, on).build());
    }
    /** Medidas em unidades da página; didW é a largura de referência que dá a escala para a largura da WebView.
     *  Invisível ou sem medidas válidas: a view fica INVISIBLE. */
    private void place(double x, double y, double w, double h, double didW, boolean visible) {
        if (view == null) return;
        last = new double[]{x, y, w, h, didW, visible ? 1 : 0};
        // Invalid or hidden input only hides the view and keeps its layout, so a later valid call
        // shows it again.
        if (!visible || w <= 0 || h <= 0 || didW <= 0 || web.getWidth() <= 0) { view.setVisibility(View.INVISIBLE); return; }
        // Example: vw 1280 on a 1920 px WebView gives s = 1.5, so x 100 and w 640 become a 150 px
        // offset from the WebView's left and a 960 px width.
        double s = web.getWidth() / didW;
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) view.getLayoutParams();
        int left = web.getLeft() + (int) Math.round(x * s);
        int top = web.getTop() + (int) Math.round(y * s);
        int wi = Math.max(1, (int) Math.round(w * s));
        int hi = Math.max(1, (int) Math.round(h * s));
        // Layout is requested only when a margin or size changed.
        boolean changed = flp.leftMargin != left || flp.topMargin != top || flp.width != wi || flp.height != hi;
        if (changed) { flp.leftMargin = left; flp.topMargin = top; flp.width = wi; flp.height = hi; view.setLayoutParams(flp); }
        view.setVisibility(View.VISIBLE);
    }

    /** Avisa a página via window.ondeInlineEvent. */
    private void emit(String s) {
        // quote turns s into a JSON string literal, which JavaScript also accepts; the call does
        // nothing if the page defines no handler.
        web.evaluateJavascript("window.ondeInlineEvent && window.ondeInlineEvent(" + JSONObject.quote(s) + ")", null);
    }
}

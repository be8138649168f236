/*
 * Plays one movie or episode file from a URL extra in a full-screen ExoPlayer and returns where
 * the viewer stopped. Player creation in onStart and release in onStop bracket the playback, and
 * keepPos copies the position and duration into fields so that the saved state, the retry path and
 * done() can all use them. A 500 ms tick decides when to show a skip pill. Seek discontinuities
 * are grouped into chains, and a settled chain can become the new skip point. done() is the single
 * exit that packs position, duration, end flag and learned skip into the result intent.
 */
package tv.onde.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

/**
 * Movie / episode player: ExoPlayer, direct file URL. The position, duration,
 * end flag and learned skip point are returned as result extras.
 */
public class VodActivity extends Activity {
    /**
     * Keys are shared between input and result. EXTRA_POS carries the start position in and the
     * last position out. EXTRA_SKIP carries skipTo in and `learned` out.
     */
    static final String EXTRA_URL = "u", EXTRA_TITLE = "t", EXTRA_POS = "pos",
            EXTRA_DUR = "dur", EXTRA_ENDED = "ended", EXTRA_SKIP = "skip";
    /**
     * Sent as the User-Agent header by the HTTP data source built in onStart.
     */
    private static final String UA = "OndeTV/1.0 (Android)";

    private ExoPlayer player;
    private PlayerView view;
    private TextView title;
    private TextView closeBtn;
    private boolean isTvDevice;
    private TextView message;
    /**
     * Playback position and duration in milliseconds. dur stays 0 until the player reports a
     * known, positive duration.
     */
    private long pos;
    private long dur;
    private boolean ended;
    /**
     * Counts consecutive playback errors. It resets to 0 each time the player reaches STATE_READY,
     * so the three-retry limit applies per failure streak.
     */
    private int retries;

    // Netflix-style "skip intro": a forward seek near the start is learned
    // and offered as a one-tap button on re-watch; every real seek re-learns
    // it. Seconds; -1 = unknown.
    private double skipTo = -1, learned = 0;
    /**
     * chainFrom is the position where the first forward seek of a chain started, or -1 when no
     * chain is open. chainTo is where the latest seek of that chain landed.
     */
    private long chainFrom = -1, chainTo;
    private TextView skipBtn;
    private boolean skipUsed;

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Fires 5 s after the last seek of a chain. It keeps the chain only if the jump was 20–300 s
     * long and ended by 420 s. For example, 5 s → 95 s gives span 90000, so skipTo becomes 95.0. A
     * 10 s → 15 s seek is too short and is dropped.
     */
    private final Runnable endChain = () -> {
        long span = chainTo - chainFrom;
        if (chainFrom >= 0 && span >= 20_000 && span <= 300_000 && chainTo <= 420_000) {
            // Registered once the chain of seeks has settled.
            skipTo = chainTo / 1000.0;
            learned = skipTo;
        }
        // Always closes the chain, kept or not, so the next forward seek opens a fresh one.
        chainFrom = -1;
    };

    /**
     * Re-posts itself every 500 ms. onStart starts it and onStop removes it.
     */
    private final Runnable tickSkip = new Runnable() {
        @Override public void run() {
            updateSkip();
            ui.postDelayed(this, 500);
        }
    };

    /**
     * The pill shows only while playing, past 2 s, and before the skip point. With skipTo = 95 it
     * is visible from 2 s to 92 s. With skipTo = 0 (nothing learned yet) it is visible from 2 s to
     * 180 s.
     */
    private void updateSkip() {
        if (skipBtn == null) return;
        boolean show = player != null && skipTo >= 0 && !skipUsed && player.isPlaying()
                && (player.getCurrentPosition() / 1000.0) > 2
                && (skipTo > 0 ? (player.getCurrentPosition() / 1000.0) < skipTo - 3
                               : (player.getCurrentPosition() / 1000.0) < 180);
        // Returning when visibility already matches means focus moves only on a change. Without
        // it, every tick would pull focus back from the controls.
        if (show == (skipBtn.getVisibility() == View.VISIBLE)) return;
        skipBtn.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) skipBtn.requestFocus();
        else view.requestFocus();
    }

    /**
     * Jumps to the skip point if it is still ahead. Otherwise it jumps 85 s forward, so at 30 s
     * with skipTo = 0 the target is 115 s. skipUsed hides the pill for the rest of this activity
     * instance.
     */
    private void doSkip() {
        if (player == null) return;
        long now = player.getCurrentPosition();
        long dest = (skipTo * 1000 > now) ? (long) (skipTo * 1000) : now + 85_000;
        skipUsed = true;
        // This seek is itself a SEEK discontinuity, so it can open a chain and be learned like a
        // manual jump.
        player.seekTo(dest);
        updateSkip();
    }
    private final Player.Listener listener = new Player.Listener() {
        @Override public void onPositionDiscontinuity(Player.PositionInfo oldPos,
                Player.PositionInfo newPos, int reason) {
            // Learning runs only for user or programmatic seeks and only when skipTo is
            // non-negative, so an incoming -1 disables it entirely.
            if (reason != Player.DISCONTINUITY_REASON_SEEK || skipTo < 0) return;
            if (chainFrom < 0) {
                // Only forward jumps starting within the first 4 minutes
                // count as "skip intro".
                if (!(oldPos.positionMs < 240_000 && newPos.positionMs > oldPos.positionMs)) return;
                // Only the first seek of a chain is filtered. Later seeks within the 5 s window
                // just move chainTo, in any direction.
                chainFrom = oldPos.positionMs;
            }
            chainTo = newPos.positionMs;
            // Removing before re-posting restarts the 5 s settle delay on every seek of the chain.
            ui.removeCallbacks(endChain);
            ui.postDelayed(endChain, 5000); // registered when the seeking settles
        }

        @Override public void onPlaybackStateChanged(int state) {
            if (state == Player.STATE_READY) {
                retries = 0;
                message.setVisibility(View.GONE);
            }
            if (state == Player.STATE_ENDED) {
                ended = true;
                // Reaching the end closes the player with ended = true in the result.
                done();
            }
        }

        @Override public void onPlayerError(PlaybackException e) {
            if (player == null) return;
            // Saves the position first so the retry can resume where playback failed.
            keepPos();
            if (retries < 3) {
                retries++;
                message.setText(Tr.t(VodActivity.this, "Reconnexion…"));
                message.setVisibility(View.VISIBLE);
                // Retry delays grow as retries × 2000 ms, that is 2 s, 4 s and 6 s. The player
                // null-check covers an onStop release during the wait.
                ui.postDelayed(() -> {
                    if (player != null) {
                        player.seekTo(pos);
                        player.prepare();
                    }
                }, retries * 2000L);
            } else {
                // After three failed retries the message stays up, and nothing prepares the player
                // again until the next onStart.
                message.setText(Tr.t(VodActivity.this, "Lecture impossible pour le moment. Réessayez plus tard."));
                message.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Converts density-independent pixels to rounded device pixels for the current screen.
     */
    private int dp(float v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()));
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The leanback feature is used to tell TV from phone. It chooses orientation, text sizes,
        // margins and whether a close button exists.
        isTvDevice = getPackageManager().hasSystemFeature("android.software.leanback");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // On phones/tablets the player is always landscape.
        if (!isTvDevice) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        // Render under the notch / cutout (edge-to-edge).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        // Without a URL there is nothing to play, so the activity closes before building any
        // views.
        if (getIntent().getStringExtra(EXTRA_URL) == null) {
            finish();
            return;
        }
        // A recreated activity resumes from the position saved in onSaveInstanceState. Otherwise
        // the caller's start position is used, defaulting to 0.
        pos = b != null ? b.getLong(EXTRA_POS) : getIntent().getLongExtra(EXTRA_POS, 0);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        view = new PlayerView(this);
        view.setUseController(true);
        view.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
        view.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        view.setControllerShowTimeoutMs(4000);
        view.setShowNextButton(false);
        view.setShowPreviousButton(false);
        view.setShowSubtitleButton(true); // subtitle + audio-track tracks menu
        root.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // D-pad drives the controller (play/pause, seek, tracks).
        view.setFocusable(true);
        view.requestFocus();

        // Title overlay, shown and hidden with the controller.
        title = new TextView(this);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, isTvDevice ? 24 : 18);
        title.setTextColor(Color.WHITE);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setShadowLayer(6, 0, 1, 0xCC000000);
        title.setText(getIntent().getStringExtra(EXTRA_TITLE));
        GradientDrawable titleBg = new GradientDrawable();
        titleBg.setColor(0xB30B0F1A);
        titleBg.setCornerRadius(dp(16));
        title.setBackground(titleBg);
        title.setPadding(dp(18), dp(10), dp(18), dp(10));
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT,
                Gravity.TOP | Gravity.START);
        tp.setMargins(isTvDevice ? dp(48) : dp(20), isTvDevice ? dp(32) : dp(16), dp(20), 0);
        root.addView(title, tp);
        // The controller's visibility value is applied directly to the title and close button, so
        // all three appear and fade together.
        view.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) visibility -> {
            title.setVisibility(visibility);
            if (closeBtn != null) closeBtn.setVisibility(visibility);
        });

        // Close button (phone only — TV remote has a Back key). Fades with the
        // controller.
        if (!isTvDevice) {
            closeBtn = new TextView(this);
            closeBtn.setText("✕  " + Tr.t(this, "Fermer"));
            closeBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            closeBtn.setTextColor(Color.WHITE);
            closeBtn.setTypeface(Typeface.DEFAULT_BOLD);
            GradientDrawable cb = new GradientDrawable();
            cb.setColor(0xB30B0F1A);
            cb.setCornerRadius(dp(22));
            cb.setStroke(dp(1), 0x59FFFFFF);
            closeBtn.setBackground(cb);
            closeBtn.setPadding(dp(18), dp(10), dp(18), dp(10));
            closeBtn.setClickable(true);
            FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT,
                    Gravity.TOP | Gravity.END);
            cp.setMargins(0, dp(16), dp(20), 0);
            root.addView(closeBtn, cp);
            closeBtn.setOnClickListener(c -> done());
        }

        // skipTo comes from the caller. A missing extra gives -1, which keeps the pill hidden and
        // learning off.
        skipTo = getIntent().getDoubleExtra(EXTRA_SKIP, -1);
        skipBtn = new TextView(this);
        skipBtn.setText(Tr.t(this, "Passer le générique") + "  ›");
        skipBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, isTvDevice ? 19 : 16);
        skipBtn.setTypeface(Typeface.DEFAULT_BOLD);
        skipBtn.setPadding(dp(22), dp(12), dp(22), dp(12));
        // Phone: plain tap (touch). TV: the same pill is D-pad-focusable and
        // pressing OK fires the skip.
        skipBtn.setFocusable(true);
        skipBtn.setClickable(true);
        skipBtn.setOnClickListener(c -> doSkip());
        GradientDrawable sb = new GradientDrawable();
        sb.setCornerRadius(dp(12));
        // A focused pill turns solid white with dark text and no stroke. An unfocused pill is
        // translucent dark with a 1 dp light stroke. It runs once up front so the initial look is
        // unfocused.
        Runnable skipStyle = () -> {
            boolean f = skipBtn.hasFocus();
            sb.setColor(f ? Color.WHITE : 0xD10B0F1A);
            sb.setStroke(f ? 0 : dp(1), 0x59FFFFFF);
            skipBtn.setTextColor(f ? 0xFF0B0F1A : Color.WHITE);
        };
        skipBtn.setOnFocusChangeListener((x, f) -> skipStyle.run());
        skipStyle.run();
        skipBtn.setBackground(sb);
        skipBtn.setVisibility(View.GONE);
        FrameLayout.LayoutParams kp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END);
        // Above the controller row.
        kp.setMargins(0, 0, dp(isTvDevice ? 56 : 24), dp(isTvDevice ? 110 : 90));
        root.addView(skipBtn, kp);

        message = new TextView(this);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, isTvDevice ? 22 : 17);
        message.setTextColor(Color.WHITE);
        message.setGravity(Gravity.CENTER);
        message.setPadding(dp(32), 0, dp(32), 0);
        message.setVisibility(View.GONE);
        root.addView(message, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT,
                Gravity.CENTER));

        setContentView(root);
        // Hides status and navigation bars. IMMERSIVE_STICKY lets a swipe reveal them only
        // temporarily.
        immersive();
    }

    private void immersive() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override public void onWindowFocusChanged(boolean f) {
        super.onWindowFocusChanged(f);
        // Re-applied whenever the window regains focus so the bars are hidden again.
        if (f) immersive();
    }

    @Override protected void onSaveInstanceState(Bundle o) {
        super.onSaveInstanceState(o);
        // Refreshes pos from the live player before storing it for onCreate to read back.
        keepPos();
        o.putLong(EXTRA_POS, pos);
    }

    @Override protected void onStart() {
        super.onStart();
        // The player may already exist when onStart runs again without a matching onStop.
        if (player != null) return;

        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent(UA)
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(20000);

        // Hold 20–60 s of stream; start playback once 2.5 s is buffered
        // (5 s after a rebuffer).
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(20_000, 60_000, 2_500, 5_000)
                .build();

        // Decoder fallback lets the renderer try another decoder when the preferred one fails. The
        // 10 s and 30 s increments are what seekBack and seekForward use for the remote keys.
        player = new ExoPlayer.Builder(this,
                new DefaultRenderersFactory(this).setEnableDecoderFallback(true))
                .setMediaSourceFactory(new DefaultMediaSourceFactory(http))
                .setLoadControl(loadControl)
                .setSeekBackIncrementMs(10_000)
                .setSeekForwardIncrementMs(30_000)
                .build();
        // handleAudioFocus = true: pause when another app takes audio focus.
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(), true);
        player.addListener(listener);
        view.setPlayer(player);
        // Starts at pos, so playback resumes where the previous player instance or the caller left
        // off.
        player.setMediaItem(MediaItem.fromUri(getIntent().getStringExtra(EXTRA_URL)), pos);
        player.prepare();
        player.setPlayWhenReady(true);
        // Removing first guarantees a single tick loop even if one is still queued.
        ui.removeCallbacks(tickSkip);
        ui.post(tickSkip);
    }

    @Override protected void onStop() {
        // pos must be read before release, because the player is nulled right after.
        keepPos();
        ui.removeCallbacks(tickSkip);
        // Dropping a pending endChain discards any seek chain that has not settled yet.
        ui.removeCallbacks(endChain);
        if (player != null) {
            player.removeListener(listener);
            player.release();
            player = null;
            view.setPlayer(null);
        }
        super.onStop();
    }

    private void keepPos() {
        // Read in STATE_IDLE too: after an error the player still holds the position where playback
        // failed. Negative positions are clamped to 0.
        if (player != null) {
            pos = Math.max(0, player.getCurrentPosition());
            long d = player.getDuration();
            if (d != C.TIME_UNSET && d > 0) dur = d;
        }
    }

    /**
     * Remote handling (TV): Left/Right seek unless focus is on a control of
     * the shown controller; OK toggles play/pause unless a control is focused.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent ev) {
        // On a DOWN event, keys that reach the switch are consumed. A break from it hands the
        // event to the default dispatch so focused controls get it.
        int code = ev.getKeyCode();
        // If focus already sits on a control button, leave D-pad and OK to
        // that row so the user can move between and press the controls.
        boolean inControls = view.isControllerFullyVisible()
                && view.findFocus() != null && view.findFocus() != view;
        if (player != null && ev.getAction() == KeyEvent.ACTION_DOWN) {
            // OK on the focused, visible pill triggers the skip before the generic OK toggle below
            // can pause playback.
            if (skipBtn.getVisibility() == View.VISIBLE && skipBtn.hasFocus()
                    && (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                        || code == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
                doSkip();
                return true;
            }
            switch (code) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_SPACE:
                    player.setPlayWhenReady(!player.getPlayWhenReady());
                    view.showController();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    player.setPlayWhenReady(true);
                    view.showController();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    player.setPlayWhenReady(false);
                    view.showController();
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    // Only the D-pad arrow yields to the controls. REWIND always seeks, even when
                    // a control has focus.
                    if (inControls && code == KeyEvent.KEYCODE_DPAD_LEFT) break;
                    player.seekBack();
                    view.showController();
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    if (inControls && code == KeyEvent.KEYCODE_DPAD_RIGHT) break;
                    player.seekForward();
                    view.showController();
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    if (inControls) break; // the focused control handles the press
                    player.setPlayWhenReady(!player.getPlayWhenReady());
                    view.showController();
                    return true;
            }
        }
        // Back with the controller fully shown and a control focused hides
        // only the controller; otherwise the default Back handling applies.
        if (code == KeyEvent.KEYCODE_BACK && view.isControllerFullyVisible() && inControls) {
            // Both DOWN and UP are consumed, and the controller hides on UP. The activity
            // therefore never sees this Back press and stays open.
            if (ev.getAction() == KeyEvent.ACTION_UP) view.hideController();
            return true;
        }
        return super.dispatchKeyEvent(ev);
    }

    @Override public void onBackPressed() {
        // Routes Back through done() so the caller receives the position instead of a plain
        // cancel.
        done();
    }

    /**
     * Always reports RESULT_OK. EXTRA_SKIP returns `learned`, which is 0 unless a chain settled
     * during this session, not the skipTo that came in.
     */
    private void done() {
        keepPos();
        setResult(RESULT_OK, new Intent()
                .putExtra(EXTRA_POS, pos)
                .putExtra(EXTRA_DUR, dur)
                .putExtra(EXTRA_ENDED, ended)
                .putExtra(EXTRA_SKIP, learned));
        finish();
    }
}

package tv.onde.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * Launcher: shows the web front end in a WebView, joins InlinePlayer to it through a JavaScript
 * bridge and opens VodActivity for the page, handing its result back.
 */
public class MainActivity extends Activity {
    private static final int REQUEST_VOD = 1;

    private WebView web;
    private InlinePlayer inline;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        FrameLayout root = new FrameLayout(this);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        root.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        inline = new InlinePlayer(this, root, web);
        web.addJavascriptInterface(new Bridge(), "Onde");
        setContentView(root);
        web.loadUrl(getString(R.string.page_url));
    }

    /** The page's calls arrive on a WebView thread; each is run on the UI thread. */
    class Bridge {
        @JavascriptInterface public void play(String json) { runOnUiThread(() -> inline.play(json)); }
        @JavascriptInterface public void rect(double x, double y, double w, double h, double vw, boolean visible) {
            runOnUiThread(() -> inline.rect(x, y, w, h, vw, visible));
        }
        @JavascriptInterface public void mute(boolean on) { runOnUiThread(() -> inline.mute(on)); }
        @JavascriptInterface public void stop() { runOnUiThread(inline::stop); }
        @JavascriptInterface public void detach() { runOnUiThread(inline::detach); }
        @JavascriptInterface public void setBehind(boolean on) { runOnUiThread(() -> inline.setBehind(on)); }
        @JavascriptInterface public void handoverDone() { runOnUiThread(InlinePlayer::handoverDone); }
        @JavascriptInterface public boolean active() { return inline.active(); }

        /** Opens a movie or episode full screen; pos in ms, skip in seconds (-1: none). */
        @JavascriptInterface public void vod(String url, String title, long pos, double skip) {
            runOnUiThread(() -> startActivityForResult(new Intent(MainActivity.this, VodActivity.class)
                    .putExtra(VodActivity.EXTRA_URL, url)
                    .putExtra(VodActivity.EXTRA_TITLE, title)
                    .putExtra(VodActivity.EXTRA_POS, pos)
                    .putExtra(VodActivity.EXTRA_SKIP, skip), REQUEST_VOD));
        }
    }

    /** Hands VodActivity's result to the page through window.ondeVodResult. */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != REQUEST_VOD || data == null) return;
        String r = "{\"pos\":" + data.getLongExtra(VodActivity.EXTRA_POS, 0)
                + ",\"dur\":" + data.getLongExtra(VodActivity.EXTRA_DUR, 0)
                + ",\"ended\":" + data.getBooleanExtra(VodActivity.EXTRA_ENDED, false)
                + ",\"skip\":" + data.getDoubleExtra(VodActivity.EXTRA_SKIP, 0) + "}";
        web.evaluateJavascript("window.ondeVodResult && window.ondeVodResult(" + r + ")", null);
    }

    @Override protected void onDestroy() {
        inline.stop();
        super.onDestroy();
    }
}

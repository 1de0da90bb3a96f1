/*
 * Starts MainActivity under Robolectric and inspects the WebView it sets as content: its settings,
 * the JavaScript interface named "Net", the page it loads, how its WebViewClient routes links, and
 * that Back finishes the activity. NetTest reuses webView to reach the same view.
 */
package org.lorrarel.gplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** A partida do app (jobs 1 a 3): MainActivity como o manifest a lança. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The content view that MainActivity set. */
    static WebView webView(Activity a) {
        // Assumes the WebView is the first child of the content frame. Wrapping it in another
        // layout would break the cast here and in NetTest.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test public void opensThePageWithTheBridge() {
        // setup() drives the full create-to-resume cycle, so onCreate has already built the view.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView wv = webView(a);
        ShadowWebView sw = shadowOf(wv);
        assertTrue(wv.getSettings().getJavaScriptEnabled());
        assertTrue(wv.getSettings().getDomStorageEnabled());
        // JavaScript and DOM storage are on, but file pages must not reach other origins.
        assertFalse(wv.getSettings().getAllowUniversalAccessFromFileURLs());
        // NetTest fetches the bridge by this same name.
        assertTrue(sw.getJavascriptInterface("Net") instanceof Net);
        assertEquals("file:///android_asset/index.html", sw.getLastLoadedUrl());
        // The mask keeps only the adjust bits, since the soft-input state bits may also be set.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
            a.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
    }

    @Test public void linksStayOpenOutsideOrAreSwallowed() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView wv = webView(a);
        WebViewClient c = shadowOf(wv).getWebViewClient();
        // false lets the WebView load the bundled page itself, and no activity is started.
        assertFalse(c.shouldOverrideUrlLoading(wv, "file:///android_asset/index.html"));
        assertNull(shadowOf(a).getNextStartedActivity());

        String post = "https://bsky.app/profile/ana.bsky.social/post/3kana1";
        // An https link is taken over (true) and handed to an ACTION_VIEW intent carrying the same
        // URI.
        assertTrue(c.shouldOverrideUrlLoading(wv, post));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(Uri.parse(post), i.getData());

        // A mailto link is also consumed, but nothing is started, so it is dropped.
        assertTrue(c.shouldOverrideUrlLoading(wv, "mailto:ana@example.com"));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test public void backClosesTheApp() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Back must finish the activity, not navigate inside the page.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}

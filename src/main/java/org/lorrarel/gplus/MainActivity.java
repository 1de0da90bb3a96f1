/*
 * Hosts the HTML/JS interface from the app's assets in a single WebView and exposes the Net bridge
 * to it as "Net". Navigation to file: URLs stays inside the WebView, http(s) links open in an
 * external viewer, and all other schemes are blocked.
 */
package org.lorrarel.gplus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Concha mínima: um WebView com a interface HTML/JS + a ponte Net. */
public class MainActivity extends Activity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // A janela é redimensionada quando o teclado abre.
        getWindow().setSoftInputMode(
            android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        webView = new WebView(this);
        WebSettings st = webView.getSettings();
        st.setJavaScriptEnabled(true);
        st.setDomStorageEnabled(true);
        // Wrapped so that a Throwable from this setting can't abort setup.
        try { st.setAllowUniversalAccessFromFileURLs(false); } catch (Throwable t) {}

        // Registered before the first load, so the page can use the bridge from its first script.
        webView.addJavascriptInterface(new Net(this, webView), "Net");

        // Links web abrem fora; a interface mora em file:///android_asset.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                // Returning false lets the WebView load asset pages itself.
                if (url.startsWith("file:")) return false;
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                    catch (Throwable t) {}
                }
                // Returning true consumes every non-file URL, so web pages and unknown schemes
                // never load inside the WebView.
                return true;
            }
        });
        webView.loadUrl("file:///android_asset/index.html");
        setContentView(webView);
    }

    @Override
    public void onBackPressed() {
        // Only delegates, so Back closes the activity instead of stepping through the WebView's
        // history.
        super.onBackPressed();
    }
}

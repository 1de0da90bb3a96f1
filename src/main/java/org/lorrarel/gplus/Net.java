/*
 * Serves as the WebView's bridge: it runs HTTP requests through Http on a two-thread pool and
 * calls window.__net with the id the page supplied. It also keeps session strings in private
 * preferences, reports the locale and closes the activity. Every request runs Http.init first,
 * which only has an effect on the first call.
 */
package org.lorrarel.gplus;

import android.app.Activity;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Ponte JS → rede (Bluesky via org.lorrarel.gplus.Http) + sessão. */
public class Net {

    private final Activity act;
    private final WebView wv;
    /**
     * At most two requests run at once, so responses can reach the page out of order; the id is
     * what pairs them with their calls.
     */
    private static final ExecutorService ex = Executors.newFixedThreadPool(2);

    public Net(Activity a, WebView w) { act = a; wv = w; }

    @JavascriptInterface
    public void get(String id, String url, String tok) {
        // GET de imagem, sem headers extras; o terceiro parâmetro não é usado.
        req(id, "GET", url, "{}", "", "1");
    }

    /**
     * Toda requisição entra por aqui, e a resposta é entregue pra interface
     * chamando window.__net(id, status, corpo).
     * headersJson = {"Header":"valor",...}.
     * img="1" → corpo = data:<mime>;base64 (limite 250000 bytes); senão o
     * corpo vem como texto (limite 3000000 bytes).
     */
    @JavascriptInterface
    public void req(final String id, final String method, final String url,
                    final String headersJson, final String body,
                    final String img) {
        ex.execute(new Runnable() {
            public void run() {
                String data; int status = 0;
                try {
                    // Called on every request because the method returns immediately after the
                    // first load.
                    Http.init(act.getAssets().open("cacert.pem"));
                    Map<String, String> hdr = new HashMap<String, String>();
                    // A null or empty string is treated as "{}"; non-string values are converted
                    // by getString.
                    JSONObject hj = new JSONObject(headersJson == null || headersJson.length() == 0
                        ? "{}" : headersJson);
                    Iterator<String> ks = hj.keys();
                    while (ks.hasNext()) { String k = ks.next(); hdr.put(k, hj.getString(k)); }
                    byte[] bb = body == null || body.length() == 0
                        ? null : body.getBytes("UTF-8");
                    // Set after the caller's headers, so it replaces any User-Agent the page
                    // supplied.
                    hdr.put("User-Agent", "Mozilla/5.0 (Linux; Android) GooglePlus");
                    // imagem: aceita qualquer mime de imagem; o resto continua JSON
                    boolean onlyImg = "1".equals(img); // "1" = me traz só uma imagem
                    if (onlyImg) hdr.put("Accept", "image/*");
                    else if (bb != null && !hdr.containsKey("Content-Type"))
                        hdr.put("Content-Type", "application/json");
                    // The response limit is 250000 bytes for images and 3000000 for text, passed
                    // down as read's maxbody.
                    Http.Resp r = Http.request(method, url, hdr, bb, onlyImg ? 250000 : 3000000);
                    status = r.status;
                    // An image with status 200 becomes a data URI. "image/png; q=1" gives
                    // "image/png", and a missing or non-image type falls back to "image/jpeg". Any
                    // other image status yields "HTTP <code>". Text bodies are decoded as UTF-8
                    // whatever the status.
                    data = onlyImg
                        ? (status == 200
                            ? "data:" + (r.ctype != null && r.ctype.startsWith("image/")
                                ? r.ctype.split(";")[0] : "image/jpeg")
                              + ";base64," + b64(r.body)
                            : "HTTP " + status)
                        : new String(r.body, "UTF-8");
                } catch (Throwable e) {
                    // Status 0 tells the page that no HTTP response arrived; data then carries the
                    // exception text.
                    data = String.valueOf(e); status = 0;
                }
                deliver(id, status, data);
            }
        });
    }

    void deliver(final String id, final int status, final String data) {
        // quote produces a JS string literal, and U+2028/U+2029 are escaped because older
        // JavaScript engines treat them as line breaks inside string literals.
        final String js = "javascript:window.__net(" + JSONObject.quote(id) + ","
            + status + "," + JSONObject.quote(data == null ? "" : data)
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029") + ")";
        // javascript: via loadUrl exige que o resto da URL não tenha % nem #
        final String jsu = js.replace("%", "%25").replace("#", "%23");
        // The loadUrl call has to run on the UI thread, while this method is called from a pool
        // thread.
        act.runOnUiThread(new Runnable() { public void run() { wv.loadUrl(jsu); } });
    }

    // ------------------------------------------------ sessão ----------------
    private SharedPreferences sp() {
        // MODE_PRIVATE keeps the file readable only by this app.
        return act.getSharedPreferences("sessao", Activity.MODE_PRIVATE);
    }
    /**
     * Returns "" for a missing key, so the page can't tell an absent value from an empty one.
     */
    @JavascriptInterface public String load(String key) { return sp().getString(key, ""); }
    @JavascriptInterface public void save(String key, String val) {
        // commit writes synchronously before returning, so the next load sees the value.
        sp().edit().putString(key, val).commit();
    }
    @JavascriptInterface public void clear() { sp().edit().clear().commit(); }

    @JavascriptInterface
    public String lang() {
        Locale l = Locale.getDefault();
        // For example "pt-BR"; a locale without a country gives "pt-".
        return l.getLanguage() + "-" + l.getCountry();
    }

    @JavascriptInterface
    public void exit() { act.runOnUiThread(new Runnable() { public void run() { act.finish(); } }); }

    static final String B64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    /**
     * Each 3 bytes make 24 bits and then 4 symbols, with '=' for missing bytes. The single byte
     * 0x4D gives n=0x4D0000, then 19 'T' and 16 'Q', so the output is "TQ==". The capacity
     * (len+2)/3*4 is the exact output length.
     */
    static String b64(byte[] d) {
        StringBuilder s = new StringBuilder((d.length + 2) / 3 * 4);
        for (int i = 0; i < d.length; i += 3) {
            int n = ((d[i] & 0xff) << 16) | (i + 1 < d.length ? (d[i + 1] & 0xff) << 8 : 0)
                  | (i + 2 < d.length ? d[i + 2] & 0xff : 0);
            s.append(B64.charAt((n >> 18) & 63)).append(B64.charAt((n >> 12) & 63))
             .append(i + 1 < d.length ? B64.charAt((n >> 6) & 63) : '=')
             .append(i + 2 < d.length ? B64.charAt(n & 63) : '=');
        }
        return s.toString();
    }
}

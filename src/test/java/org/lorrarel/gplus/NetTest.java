/*
 * Exercises the Net bridge taken from a real MainActivity against a local HTTPS BskyStub server.
 * Each test gets a fresh server and activity in start, and the server is shut in stop. Requests go
 * through net.req or net.get with a caller-chosen id. answer then idles the main looper until the
 * javascript: URL for that id is loaded and unpacks its status and body. Besides login, timeline
 * and avatars, the tests cover refused hosts and certificates, escaping in deliver, session
 * storage, lang and exit.
 */
package org.lorrarel.gplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import bsky.BskyStub;

/** A ponte Net que MainActivity registrou (jobs 4 a 10), contra o stand-in stubs/bsky/BskyStub. */
@RunWith(RobolectricTestRunner.class)
public class NetTest {

    BskyStub stub;
    MainActivity act;
    WebView wv;
    Net net;
    String base;

    @Before public void start() throws Exception {
        stub = new BskyStub("stubs/server.p12");
        // The server listens on a free port, so the port is read back; method names are appended
        // after /xrpc/.
        base = "https://bsky.social:" + stub.port() + "/xrpc/";
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        wv = MainActivityTest.webView(act);
        // This is the object MainActivity registered, so its answers land in wv.
        net = (Net) shadowOf(wv).getJavascriptInterface("Net");
    }

    /**
     * stop(0) closes at once; the next test binds a new port.
     */
    @After public void stop() { stub.stop(); }

    /** Espera o window.__net(id, ...) que a ponte entrega na UI thread; devolve {status, corpo}. */
    String[] answer(String id) throws Exception {
        // The id is JSON-quoted, so id 1 matches the prefix javascript:window.__net("1",
        String head = "javascript:window.__net(" + JSONObject.quote(id) + ",";
        // The request runs off the main thread and posts its delivery back, so each pass runs
        // pending looper tasks and waits 20 ms, for up to 30 s.
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            String u = shadowOf(wv).getLastLoadedUrl();
            if (u != null && u.startsWith(head)) {
                // Drops the prefix and the closing parenthesis, then undoes deliver's escapes. %23
                // must go first: a literal "%23" arrives as "%2523", which the opposite order
                // would turn into "#".
                String rest = u.substring(head.length(), u.length() - 1)
                    .replace("%23", "#").replace("%25", "%");
                // The remaining text "status,quotedBody" becomes a two-element JSON array, e.g.
                // 200,"{}" gives [200,"{}"].
                JSONArray a = new JSONArray("[" + rest + "]");
                return new String[] {String.valueOf(a.getInt(0)), a.getString(1)};
            }
            Thread.sleep(20);
        }
        throw new AssertionError("sem resposta para " + id);
    }

    String[] login(String id, String user, String pass) throws Exception {
        // The server answers 400 without a JSON Content-Type, so login passing shows the bridge
        // sends one even when the headers argument is an empty object.
        net.req(id, "POST", base + "com.atproto.server.createSession", "{}",
            new JSONObject().put("identifier", user).put("password", pass).toString(), "0");
        return answer(id);
    }

    String[] timeline(String id, String token) throws Exception {
        // The token travels as a header in the JSON headers object. A limit of 30 exceeds the
        // three posts, so all of them come back.
        net.req(id, "GET", base + "app.bsky.feed.getTimeline?limit=30",
            new JSONObject().put("Authorization", "Bearer " + token).toString(), "", "0");
        return answer(id);
    }

    @Test public void loginThenTimeline() throws Exception {
        String[] r = login("1", "ana.bsky.social", "ana-app-pass");
        assertEquals("200", r[0]);
        String token = new JSONObject(r[1]).getString("accessJwt");
        r = timeline("2", token);
        assertEquals("200", r[0]);
        JSONArray feed = new JSONObject(r[1]).getJSONArray("feed");
        // The server sorts newest first, so index 0 is the newest post and index 2 the oldest.
        assertEquals(3, feed.length());
        assertEquals("Second post, the newest one.",
            feed.getJSONObject(0).getJSONObject("post").getJSONObject("record").getString("text"));
        // Markup must come through as literal text.
        assertEquals("Bom dia! <b>não é HTML</b>",
            feed.getJSONObject(2).getJSONObject("post").getJSONObject("record").getString("text"));
    }

    @Test public void refusedLoginAndToken() throws Exception {
        String[] r = login("1", "ana.bsky.social", "errada");
        // An HTTP error still arrives with its real status and JSON body; only failures with no
        // response use status 0.
        assertEquals("401", r[0]);
        assertEquals("Invalid identifier or password", new JSONObject(r[1]).getString("message"));
        // A token that was never issued is refused by the server with InvalidToken.
        r = timeline("2", "nunca-dado");
        assertEquals("401", r[0]);
        assertEquals("InvalidToken", new JSONObject(r[1]).getString("error"));
    }

    @Test public void avatarAsDataUrl() throws Exception {
        String[] r = login("1", "bruno.bsky.social", "bruno-app-pass");
        String token = new JSONObject(r[1]).getString("accessJwt");
        // The avatar URL points at the cdn host on the same server port.
        String avatar = new JSONObject(timeline("2", token)[1]).getJSONArray("feed").getJSONObject(0)
            .getJSONObject("post").getJSONObject("author").getString("avatar");
        net.get("3", avatar, token);
        r = answer("3");
        assertEquals("200", r[0]);
        // An image comes back as a data URL; decoding the base64 with Http.b64 must give the
        // file's exact bytes.
        assertTrue(r[1].startsWith("data:image/png;base64,"));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/avatar.png")),
            Http.b64(r[1].substring("data:image/png;base64,".length())));

        // An unknown did gets a plain-text 404. The bridge then answers status 404 with the body
        // "HTTP 404" instead of a data URL, checked on the exact URL.
        net.get("4", "https://cdn.bsky.app:" + stub.port() + "/img/avatar/plain/did:plc:x/avatar@png", token);
        answer("4");
        assertEquals("javascript:window.__net(" + JSONObject.quote("4") + ",404,"
            + JSONObject.quote("HTTP 404") + ")", shadowOf(wv).getLastLoadedUrl());
    }

    @Test public void deliverEscapesWhatJavascriptUrlsBreakOn() {
        net.deliver("x", 200, "50% #1\u2028");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:window.__net(\"x\",200,\"50%25 %231\\u2028\")", shadowOf(wv).getLastLoadedUrl());
    }

    @Test public void onlyBlueskyOverHttpsWithTheRightCertificate() throws Exception {
        // Status 0 means no HTTP answer, and the message names the reason: a non-Bluesky host,
        // plain http to the right host and port, and https to a name absent from the certificate.
        String[][] cases = { // url, erro esperado
            {"https://example.com/", "endereço não permitido"},
            {"http://bsky.social:" + stub.port() + "/", "endereço não permitido"},
            // bsky.app chega ao stand-in (stubs/hosts), mas o certificado não o nomeia.
            {"https://bsky.app:" + stub.port() + "/", "certificado não é de bsky.app"},
        };
        for (String[] c : cases) {
            // The URL doubles as the request id.
            net.req(c[0], "GET", c[0], "{}", "", "0");
            String[] r = answer(c[0]);
            assertEquals("0", r[0]);
            assertTrue(r[1], r[1].contains(c[1]));
        }
    }

    @Test public void untrustedChainIsRefused() throws Exception {
        // A second server presents a certificate not chained to the trusted CA; finally stops it
        // even when an assertion fails.
        BskyStub self = new BskyStub("stubs/selfsigned.p12");
        try {
            net.req("1", "GET", "https://bsky.social:" + self.port() + "/", "{}", "", "0");
            String[] r = answer("1");
            assertEquals("0", r[0]);
            assertTrue(r[1], r[1].contains("certificado inválido"));
        } finally { self.stop(); }
    }

    @Test public void sessionSaveLoadClear() {
        // A key never saved loads as an empty string, and clear empties saved keys again.
        assertEquals("", net.load("session"));
        net.save("session", "{\"accessJwt\":\"t\"}");
        assertEquals("{\"accessJwt\":\"t\"}", net.load("session"));
        net.clear();
        assertEquals("", net.load("session"));
    }

    @Test public void langIsLanguageDashCountry() {
        Locale old = Locale.getDefault();
        try {
            // The default locale is global, so it is restored for the other tests.
            Locale.setDefault(new Locale("pt", "BR"));
            assertEquals("pt-BR", net.lang());
        } finally { Locale.setDefault(old); }
    }

    @Test public void exitFinishes() {
        // exit finishes the activity that owns the bridge.
        net.exit();
        assertTrue(act.isFinishing());
    }
}

/*
 * STAND-IN, só para os testes: faz as vezes dos servidores do Bluesky (bsky.social, cdn.bsky.app),
 * que não existem aqui. It serves only what the app calls (createSession, getTimeline, avatars) over
 * HTTPS on a free loopback port, computing each answer from the request and the few accounts and
 * posts below. The names reach it through stubs/hosts; its certificate (stubs/server.p12) is signed
 * by a test CA that only stubs/trust.p12 holds.
 */
package bsky;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BskyStub {

    /** handle, did, displayName, app password. */
    static final String[][] ACCOUNTS = {
        {"ana.bsky.social", "did:plc:ana", "Ana Lima", "ana-app-pass"},
        {"bruno.bsky.social", "did:plc:bruno", "Bruno Reis", "bruno-app-pass"},
    };
    /** did, rkey, createdAt, text (not in time order on purpose). */
    static final String[][] POSTS = {
        {"did:plc:ana", "3kana1", "2026-12-01T10:00:00.000Z", "Bom dia! <b>não é HTML</b>"},
        {"did:plc:bruno", "3kbru1", "2026-12-03T09:30:00.000Z", "Second post, the newest one."},
        {"did:plc:bruno", "3kbru0", "2026-12-02T18:15:00.000Z", "Primeiro post do Bruno."},
    };

    final HttpsServer server;
    final Map<String, String> tokens = new ConcurrentHashMap<>(); // accessJwt -> did
    final SecureRandom rnd = new SecureRandom();

    /** keystore: stubs/server.p12 normally; password "changeit". */
    public BskyStub(String keystore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            String host = x.getRequestHeaders().getFirst("Host");
            if (host != null && host.startsWith("cdn.bsky.app")) avatar(x, path);
            else if (path.equals("/xrpc/com.atproto.server.createSession")) createSession(x);
            else if (path.equals("/xrpc/app.bsky.feed.getTimeline")) timeline(x);
            else json(x, 404, error("NotFound", "Not Found"));
        } catch (Exception e) {
            json(x, 500, error("InternalServerError", String.valueOf(e)));
        } finally {
            x.close();
        }
    }

    void createSession(HttpExchange x) throws Exception {
        String ct = x.getRequestHeaders().getFirst("Content-Type");
        if (!"POST".equals(x.getRequestMethod()) || ct == null || !ct.startsWith("application/json")) {
            json(x, 400, error("InvalidRequest", "Expected a POST with a JSON body"));
            return;
        }
        JSONObject in = new JSONObject(new String(x.getRequestBody().readAllBytes(), "UTF-8"));
        String id = in.optString("identifier"), pw = in.optString("password");
        for (String[] a : ACCOUNTS) {
            if (a[0].equals(id) && a[3].equals(pw)) {
                // The access token is a random base-32 number, not a JWT as the real createSession
                // returns, so it carries no claims.
                String access = new BigInteger(130, rnd).toString(32);
                tokens.put(access, a[1]);
                json(x, 200, new JSONObject().put("did", a[1]).put("handle", a[0])
                    .put("accessJwt", access).put("refreshJwt", new BigInteger(130, rnd).toString(32)).toString());
                return;
            }
        }
        json(x, 401, error("AuthenticationRequired", "Invalid identifier or password"));
    }

    void timeline(HttpExchange x) throws Exception {
        String auth = x.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.containsKey(auth.substring(7))) {
            json(x, 401, error("InvalidToken", "Token could not be verified"));
            return;
        }
        int limit = 50;
        String q = x.getRequestURI().getQuery();
        if (q != null) for (String p : q.split("&"))
            if (p.startsWith("limit=")) limit = Integer.parseInt(p.substring(6));
        // Every post of every account is served whoever asks, unlike a real home timeline, which
        // holds only followed accounts' posts; no cursor is returned for paging.
        List<String[]> posts = new ArrayList<>(List.of(POSTS));
        posts.sort((a, b) -> b[2].compareTo(a[2])); // mais novos primeiro
        JSONArray feed = new JSONArray();
        for (String[] p : posts.subList(0, Math.min(limit, posts.size()))) {
            String[] a = account(p[0]);
            JSONObject author = new JSONObject().put("did", a[1]).put("handle", a[0]).put("displayName", a[2])
                .put("avatar", "https://cdn.bsky.app:" + port() + "/img/avatar/plain/" + a[1] + "/avatar@png");
            feed.put(new JSONObject().put("post", new JSONObject()
                .put("uri", "at://" + p[0] + "/app.bsky.feed.post/" + p[1])
                .put("author", author)
                .put("record", new JSONObject().put("text", p[3]).put("createdAt", p[2]))
                .put("indexedAt", p[2])));
        }
        json(x, 200, new JSONObject().put("feed", feed).toString());
    }

    void avatar(HttpExchange x, String path) throws IOException {
        for (String[] a : ACCOUNTS) {
            if (path.equals("/img/avatar/plain/" + a[1] + "/avatar@png")) {
                send(x, 200, "image/png", Files.readAllBytes(Paths.get("stubs/avatar.png")));
                return;
            }
        }
        send(x, 404, "text/plain", "Not Found".getBytes("UTF-8"));
    }

    static String[] account(String did) {
        for (String[] a : ACCOUNTS) if (a[1].equals(did)) return a;
        throw new IllegalArgumentException(did);
    }

    static String error(String code, String message) {
        return "{\"error\":" + JSONObject.quote(code) + ",\"message\":" + JSONObject.quote(message) + "}";
    }

    static void json(HttpExchange x, int status, String body) throws IOException {
        send(x, status, "application/json; charset=utf-8", body.getBytes("UTF-8"));
    }

    static void send(HttpExchange x, int status, String ctype, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", ctype);
        x.sendResponseHeaders(status, body.length);
        try (OutputStream os = x.getResponseBody()) { os.write(body); }
    }
}

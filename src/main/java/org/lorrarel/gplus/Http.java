/*
 * Sends one HTTPS request per connection to a fixed set of hosts and returns the status, body and
 * content type. init must run first, because the TLS client checks the server's chain against the
 * trust managers that init stores in static fields. request checks the URL and opens a socket. It
 * then runs the TLS 1.2 handshake through Client, which checks the certificate, the host name and
 * the validity dates. It writes the request and hands the stream to read, which removes the
 * chunked or length framing. The remaining helpers parse PEM base64, read CRLF lines and match
 * host names.
 */
package org.lorrarel.gplus;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.tls.Certificate;
import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.CipherSuite;
import org.bouncycastle.tls.DefaultTlsClient;
import org.bouncycastle.tls.NameType;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.ServerName;
import org.bouncycastle.tls.TlsAuthentication;
import org.bouncycastle.tls.TlsClientProtocol;
import org.bouncycastle.tls.TlsCredentials;
import org.bouncycastle.tls.TlsServerCertificate;
import org.bouncycastle.tls.TlsUtils;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;

/**
 * Cliente HTTPS MÍNIMO construído sobre o TLS do BouncyCastle.
 *
 * Faz o handshake TLS 1.2 com validação do certificado contra os certificados
 * embutidos (com as CAs do sistema como reserva), checagem de hostname e
 * validade, e nada mais: uma requisição por conexão, sem redirects
 * automáticos; o corpo da resposta é lido por Content-Length, chunked ou até
 * o servidor fechar.
 */
public final class Http {

    /**
     * status is the number parsed from the status line; body holds only the payload bytes; ctype
     * stays null when the response has no Content-Type header.
     */
    public static final class Resp { public int status; public byte[] body; public String ctype; }

    /**
     * Standard Base64 alphabet; a character's index in it is its 6-bit value, so '=' padding and
     * line breaks map to -1 and are skipped by b64.
     */
    static final String B64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    /**
     * One generator shared by every Client's crypto provider.
     */
    static final SecureRandom RND = new SecureRandom();
    /**
     * A non-null value marks init as done; if the certificate check runs before init, this field
     * is still null.
     */
    static X509TrustManager bundled;
    /**
     * Stays null when the platform's default trust manager can't be built; certificates are then
     * checked only against the bundled set.
     */
    static X509TrustManager system;

    /** Uma vez só: carrega os certificados PEM do stream. */
    public static synchronized void init(InputStream pem) throws Exception {
        // Later calls return here, so only the first stream ever passed is parsed.
        if (bundled != null) return;
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        // A KeyStore must be loaded before it accepts entries; null input creates an empty one.
        ks.load(null, null);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        BufferedReader br = new BufferedReader(new InputStreamReader(pem, "UTF-8"));
        String line; StringBuilder b = null; int n = 0;
        while ((line = br.readLine()) != null) {
            // A BEGIN line starts a fresh buffer, and lines outside a BEGIN/END pair are ignored
            // because b is null there.
            if (line.startsWith("-----BEGIN CERTIFICATE")) { b = new StringBuilder(); continue; }
            if (line.startsWith("-----END CERTIFICATE")) {
                if (b != null) try {
                    // A block that fails to decode or parse is dropped silently, so one bad block
                    // doesn't stop the rest from loading; aliases run m0, m1, … over accepted
                    // certificates only.
                    X509Certificate c = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(b64(b.toString())));
                    ks.setCertificateEntry("m" + (n++), c);
                } catch (Throwable ig) {}
                b = null; continue;
            }
            if (b != null) b.append(line.trim());
        }
        bundled = tm(ks);                      // certificados embutidos
        // Passing null makes the factory use the platform's own CA store.
        try { system = tm(null); } catch (Throwable e) { system = null; }  // CAs do aparelho
    }
    /** Primeiro X509TrustManager da fábrica para o KeyStore dado (null = o do sistema). */
    static X509TrustManager tm(KeyStore ks) throws Exception {
        TrustManagerFactory tf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Returns the first X509 trust manager the factory produces, or throws if there is none.
        tf.init(ks); for (TrustManager t : tf.getTrustManagers()) if (t instanceof X509TrustManager) return (X509TrustManager) t;
        throw new IOException("sem TrustManager");
    }

    /** Só hosts do Bluesky. */
    static boolean allowed(String h) {
        // Accepts an exact domain or any subdomain of it, so "x.a.b" passes for suffix ".a.b" but
        // "xa.b" does not; the host is compared exactly as written in the URL.
        return h.equals("bsky.social") || h.endsWith(".bsky.social")
            || h.equals("bsky.app") || h.endsWith(".bsky.app") || h.endsWith(".bsky.network");
    }

    public static Resp request(String method, String url, Map<String, String> headers,
                               byte[] body, int maxbody) throws Exception {
        URL u = new URL(url);
        // Rejected before any network activity, so plain http and other hosts never open a socket.
        if (!"https".equals(u.getProtocol()) || !allowed(u.getHost()))
            throw new IOException("endereço não permitido");
        final String host = u.getHost();
        // getPort returns -1 when the URL has no port.
        int port = u.getPort() < 0 ? 443 : u.getPort();
        // getFile keeps the query string, so "/p?q=1" is sent as written; an empty path becomes
        // "/".
        String path = u.getFile(); if (path.length() == 0) path = "/";

        Socket sock = new Socket();
        // 20 s limit for the TCP connect; the 30 s timeout applies to each blocking read, not to
        // the whole exchange.
        sock.connect(new InetSocketAddress(host, port), 20000);
        sock.setSoTimeout(30000);
        try {
            TlsClientProtocol tls = new TlsClientProtocol(sock.getInputStream(), sock.getOutputStream());
            // Blocks until the handshake ends; a rejected certificate throws out of here and the
            // finally block still closes the socket.
            tls.connect(new Client(host));     // faz o handshake e valida o servidor

            StringBuilder req = new StringBuilder();
            // Connection: close lets read fall back to reading until EOF, and identity encoding
            // matters because read never decompresses.
            req.append(method).append(' ').append(path).append(" HTTP/1.1\r\n")
               .append("Host: ").append(host).append("\r\n")
               .append("Connection: close\r\n")
               .append("Accept-Encoding: identity\r\n");
            // Caller headers follow the fixed ones, one line each, with no escaping of the values.
            if (headers != null) for (Map.Entry<String, String> e : headers.entrySet())
                req.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
            // Uses the byte length of the already encoded body, not a character count.
            if (body != null) req.append("Content-Length: ").append(body.length).append("\r\n");
            req.append("\r\n");
            OutputStream os = tls.getOutputStream();
            os.write(req.toString().getBytes("UTF-8"));
            if (body != null) os.write(body);
            os.flush();

            // The TLS close error is swallowed so that a response that was already read is still
            // returned.
            Resp r = read(tls.getInputStream(), maxbody);
            try { tls.close(); } catch (Throwable ig) {}
            return r;
        } finally {
            try { sock.close(); } catch (Throwable ig) {}
        }
    }

    /** Lê a resposta e devolve o body sem os bytes de framing (chunked/length). */
    static Resp read(InputStream in, int maxbody) throws IOException {
        // ---- cabeçalhos, até \r\n\r\n ----
        ByteArrayOutputStream hb = new ByteArrayOutputStream();
        // Tracks progress through CRLFCRLF: 0 none, 1 "\r", 2 "\r\n", 3 "\r\n\r", 4 done. A stray
        // '\r' resets to 1 and any other byte resets to 0, so "\r\r\n" ends at state 2.
        int state = 0;
        while (true) {
            int c = in.read();
            if (c < 0) break;
            hb.write(c);
            if (c == '\r') state = (state == 0 || state == 2) ? state + 1 : 1;
            else if (c == '\n') state = (state == 1 || state == 3) ? state + 1 : 0;
            else state = 0;
            if (state == 4) break;
            // Caps the header block at 64 KiB, so a server that never sends the blank line can't
            // grow the buffer without limit.
            if (hb.size() > 65536) throw new IOException("cabecalho grande demais");
        }
        // ISO-8859-1 maps each byte to one char, so the header text is never rejected as invalid.
        String head = new String(hb.toByteArray(), "ISO-8859-1");
        String[] lines = head.split("\r\n");
        if (lines.length == 0 || !lines[0].startsWith("HTTP/")) throw new IOException("resposta inválida");
        Resp r = new Resp();
        // "HTTP/1.1 200 OK" splits on spaces to "200"; a status line without a code throws here.
        r.status = Integer.parseInt(lines[0].split(" ")[1]);

        long clen = -1; boolean chunked = false;
        for (int i = 1; i < lines.length; i++) {
            int k = lines[i].indexOf(':');
            if (k < 0) continue;
            String name = lines[i].substring(0, k).trim().toLowerCase();
            String val = lines[i].substring(k + 1).trim();
            // Header names are lowercased, so any casing matches; a later duplicate overwrites an
            // earlier one.
            if (name.equals("content-length")) clen = Long.parseLong(val);
            else if (name.equals("transfer-encoding") && val.toLowerCase().indexOf("chunked") >= 0) chunked = true;
            else if (name.equals("content-type")) r.ctype = val;
        }

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Chunked is tested first, so it wins when both chunked and Content-Length are present.
        if (chunked) {
            while (true) {
                String sz = line(in);
                int semi = sz.indexOf(';');
                if (semi >= 0) sz = sz.substring(0, semi);
                // The size line is hex with optional ";ext" extensions: "1a;x=y" gives 26 bytes,
                // and a size of 0 marks the last chunk.
                int n = Integer.parseInt(sz.trim(), 16);
                if (n == 0) break;
                // The limit is checked before a chunk's data is read.
                if (body.size() + n > maxbody) throw new IOException("resposta grande demais");
                int left = n;
                while (left > 0) {
                    int got = in.read(buf, 0, Math.min(buf.length, left));
                    if (got < 0) throw new EOFException();
                    body.write(buf, 0, got); left -= got;
                }
                line(in); // CRLF final do chunk
            }
        } else if (clen >= 0) {
            // A declared length over the limit fails before any body byte is read.
            if (clen > maxbody) throw new IOException("resposta grande demais");
            long left = clen;
            while (left > 0) {
                int got = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (got < 0) throw new EOFException();
                body.write(buf, 0, got); left -= got;
            }
        } else {
            // sem tamanho (Connection: close): lê até o servidor fechar
            int got; 
            // The limit is checked after each buffer, so the loop throws as soon as the running
            // total passes maxbody.
            while ((got = in.read(buf)) > 0) {
                body.write(buf, 0, got);
                if (body.size() > maxbody) throw new IOException("resposta grande demais");
            }
        }
        r.body = body.toByteArray();
        return r;
    }

    /**
     * Reads up to LF and drops every CR; at EOF it returns what it has, possibly an empty string.
     * Each byte becomes one char.
     */
    static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        while (true) {
            int c = in.read();
            if (c < 0 || c == '\n') break;
            if (c != '\r') sb.append((char) c);
        }
        return sb.toString();
    }

    /** O hostname bate com um dos SANs do certificado? */
    static boolean hostOk(X509Certificate cert, String host) throws Exception {
        // Returns null when the certificate has no SAN extension, which fails the match, because
        // the subject CN is never consulted.
        Collection<List<?>> sans = cert.getSubjectAlternativeNames();
        if (sans == null) return false;
        for (List<?> san : sans) {
            if (((Integer) san.get(0)).intValue() != 2) continue; // só dNSName
            String name = ((String) san.get(1)).toLowerCase();
            String h = host.toLowerCase();
            if (name.equals(h)) return true;
            // A wildcard covers exactly one label: "*.x.y" matches "a.x.y" because both sides
            // become ".x.y", but not "a.b.x.y", whose suffix is ".b.x.y".
            if (name.startsWith("*.") && h.indexOf('.') > 0
                && h.substring(h.indexOf('.')).equals(name.substring(1))) return true;
        }
        return false;
    }

    /**
     * Shifts 6 bits in per symbol and emits a byte once 8 are pending. "TWFu": T=19, W=22 gives 77
     * ('M'); F=5 gives 97 ('a'); u=46 gives 110 ('n'). High bits that leave the int are never read
     * again.
     */
    static byte[] b64(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buf = 0, bits = 0;
        for (int i = 0; i < s.length(); i++) {
            int v = B64.indexOf(s.charAt(i));
            if (v < 0) continue;
            buf = (buf << 6) | v; bits += 6;
            if (bits >= 8) { bits -= 8; out.write((buf >> bits) & 0xff); }
        }
        return out.toByteArray();
    }

    // --------------------------------------------------------------------
    // Lado TLS: versão + cifras + SNI + validação do certificado (não mTLS)
    // --------------------------------------------------------------------
    static final class Client extends DefaultTlsClient {
        final String host;
        /**
         * Each connection gets its own client so that SNI and the host-name check use that
         * request's host.
         */
        Client(String host) { super(new BcTlsCrypto(RND)); this.host = host; }

        @Override protected ProtocolVersion[] getSupportedVersions() {
            // Offers and accepts TLS 1.2 only.
            return ProtocolVersion.TLSv12.only();
        }

        /**
         * Intersects the list with what the crypto provider implements, so a suite it can't run is
         * never offered.
         */
        @Override protected int[] getSupportedCipherSuites() {
            // Só ECDHE com cifras AEAD (ChaCha20-Poly1305 e AES-GCM).
            return TlsUtils.getSupportedCipherSuites(getCrypto(), new int[] {
                CipherSuite.TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256,
                CipherSuite.TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256,
                CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,
                CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384
            });
        }

        @Override protected Vector getSNIServerNames() {
            Vector v = new Vector();
            // Sends the host as SNI so the server can choose the right certificate; if encoding
            // fails, the list is left empty.
            try { v.addElement(new ServerName(NameType.host_name, host.getBytes("UTF-8"))); } catch (Exception e) {}
            return v;
        }

        @Override public TlsAuthentication getAuthentication() {
            return new TlsAuthentication() {
                public void notifyServerCertificate(TlsServerCertificate sc) throws IOException {
                    try {
                        Certificate cert = sc.getCertificate();
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        // Converts each certificate from the TLS library's encoding into a JCA
                        // X509Certificate so the standard trust managers can check the chain.
                        X509Certificate[] chain = new X509Certificate[cert.getLength()];
                        for (int i = 0; i < chain.length; i++)
                            chain[i] = (X509Certificate) cf.generateCertificate(
                                new ByteArrayInputStream(cert.getCertificateAt(i).getEncoded()));
                        // Chooses the auth type from the leaf key: an "RSA" key gives "ECDHE_RSA",
                        // and any other key is treated as ECDSA.
                        String authType = "RSA".equals(chain[0].getPublicKey().getAlgorithm())
                            ? "ECDHE_RSA" : "ECDHE_ECDSA";
                        // The bundled store is tried first and the system store only if it rejects
                        // the chain; with no system store, the bundled error is thrown.
                        try { bundled.checkServerTrusted(chain, authType); } catch (Exception e1) {
                            if (system == null) throw e1;
                            system.checkServerTrusted(chain, authType);
                        }
                        // Checks the leaf's validity dates against the current time.
                        chain[0].checkValidity();
                        if (!hostOk(chain[0], host))
                            throw new IOException("certificado não é de " + host);
                    } catch (IOException io) { throw io;
                    } catch (Exception e) { throw new IOException("certificado inválido: " + e); }
                }
                // Returning null means no client certificate is sent.
                public TlsCredentials getClientCredentials(CertificateRequest cr) { return null; }
            };
        }
    }
}

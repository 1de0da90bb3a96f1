/*
 * Runs raw HTTP responses through Http.read from an in-memory stream, checking how it frames the
 * body (by Content-Length, by chunked encoding, or up to end of stream) and that it throws on a
 * body over the cap, a short body or a line that is not an HTTP status line. It also checks
 * Http.hostOk against the certificate held in stubs/server.p12.
 */
package org.lorrarel.gplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.Test;

/** O enquadramento HTTP/1.1 (job 7) e a checagem de nome do certificado (job 6). */
public class HttpTest {

    static Http.Resp read(String raw, int max) throws IOException {
        // ISO-8859-1 maps each char to exactly one byte, so the test strings are the exact wire
        // bytes.
        return Http.read(new ByteArrayInputStream(raw.getBytes("ISO-8859-1")), max);
    }

    @Test public void bodyByLengthChunkedOrClose() throws Exception {
        // Content-Length 5 makes the body "hello" only; the trailing "EXTRA" shows the reader
        // stops at the length instead of draining the stream.
        Http.Resp r = read("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: 5\r\n\r\nhelloEXTRA", 100);
        assertEquals(200, r.status);
        assertEquals("application/json", r.ctype);
        assertEquals("hello", new String(r.body, "UTF-8"));

        // Chunk sizes are hex: 4 gives "Wiki", 10 (16) gives "pedia in chunks.", 0 ends. The
        // ";x=y" extension must be ignored, and a 404 still yields its body.
        r = read("HTTP/1.1 404 Not Found\r\nTransfer-Encoding: chunked\r\n\r\n"
            + "4;x=y\r\nWiki\r\n10\r\npedia in chunks.\r\n0\r\n\r\n", 100);
        assertEquals(404, r.status);
        assertEquals("Wikipedia in chunks.", new String(r.body, "UTF-8"));

        // With neither header, the body runs to end of stream.
        r = read("HTTP/1.0 200 OK\r\n\r\nuntil close", 100);
        assertEquals("until close", new String(r.body, "UTF-8"));
    }

    @Test public void capsShortBodiesAndBadStatusLineThrow() {
        // The cap is 10 bytes. The cases are an 11-byte body, 8 declared but 5 sent, chunks of
        // 6+5=11, 11 bytes until close, and a non-HTTP greeting.
        String[] raw = {
            "HTTP/1.1 200 OK\r\nContent-Length: 11\r\n\r\nhello world",
            "HTTP/1.1 200 OK\r\nContent-Length: 8\r\n\r\nhello",
            "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n6\r\nhello \r\n5\r\nworld\r\n0\r\n\r\n",
            "HTTP/1.1 200 OK\r\n\r\nhello world",
            "SSH-2.0-OpenSSH\r\n\r\n",
        };
        for (String s : raw) {
            // fail throws AssertionError, which the IOException catch does not take, so a case
            // that reads without error fails the test.
            try { read(s, 10); fail(s); } catch (IOException expected) {}
        }
    }

    @Test public void certificateMustNameTheHost() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/server.p12")) { ks.load(in, "changeit".toCharArray()); }
        X509Certificate c = (X509Certificate) ks.getCertificate("server");
        // A name one label below bsky.social passes regardless of case; two labels below, or
        // another domain, fails.
        assertTrue(Http.hostOk(c, "bsky.social"));
        assertTrue(Http.hostOk(c, "Pds.Bsky.Social"));
        assertFalse(Http.hostOk(c, "a.b.bsky.social"));
        assertFalse(Http.hostOk(c, "bsky.app"));
    }
}

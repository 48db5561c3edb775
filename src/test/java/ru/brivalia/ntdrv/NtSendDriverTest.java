/*
 * Tests the two paths of NtSendDriver. A plain http URL gets a multipart/form-data POST carrying
 * the file name and raw bytes. An https URL gets the bytes as the POST body with no multipart
 * wrapping. Each test records what the local server received and checks it after the send.
 */
package ru.brivalia.ntdrv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;

import ru.brivalia.LocalPeers;

public class NtSendDriverTest {

    @Test
    public void httpPostsTheFileAsMultipart() throws Exception {
        AtomicReference<String> body = new AtomicReference<String>();
        HttpServer server = LocalPeers.http(exchange -> {
            // The body is decoded as ISO_8859_1 so each byte, including 0 and 0xff, becomes
            // exactly one char.
            body.set(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            // -1 means the response has no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        try {
            // The bytes 0, 'x' and 0xff check that binary content passes through unchanged. The
            // lambda supplies the part's file name.
            assertTrue(new NtSendDriver().send(new ByteArrayInputStream(new byte[] {0, 'x', (byte) 0xff}), () -> "a.bin",
                    LocalPeers.url(server, "/up")));
        } finally {
            server.stop(0);
        }
        String text = body.get();
        assertTrue(text, text.startsWith("POST multipart/form-data; boundary="));
        assertTrue(text, text.contains("filename=\"a.bin\"\r\n"));
        // The three bytes sit between the part's blank header line and the CRLF before the closing
        // boundary.
        assertTrue(text, text.contains("\r\n\r\n\0x\u00ff\r\n--"));
    }

    /** https is not "http": the raw bytes, sent as the connection's POST once the response is read. */
    @Test
    public void otherProtocolsTakeTheRawPath() throws Exception {
        AtomicReference<String> body = new AtomicReference<String>();
        SSLContext tls = LocalPeers.tls(null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            body.set(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // HttpsURLConnection takes its socket factory from this default, so setting it lets the
        // driver trust the local server. The old factory is put back afterwards.
        SSLSocketFactory previous = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        try {
            // No name supplier is given, since the raw path needs no file name.
            assertTrue(new NtSendDriver().send(new ByteArrayInputStream("raw".getBytes()), null,
                    new URL("https://127.0.0.1:" + server.getAddress().getPort() + "/up")));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(previous);
            server.stop(0);
        }
        assertEquals("POST raw", body.get());
    }
}

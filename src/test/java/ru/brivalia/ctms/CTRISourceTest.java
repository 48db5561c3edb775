/*
 * Checks that CTRISource reads a response body from a local HTTP server, both with the
 * one-argument constructor and with a close listener and opener. Closing the source twice must
 * call the listener only once.
 */
package ru.brivalia.ctms;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import ru.brivalia.LocalPeers;
import ru.brivalia.source.RemoteInputDataSource;

public class CTRISourceTest {

    @Test
    public void readsTheBodyAndTellsTheCloseOnce() throws Exception {
        HttpServer server = LocalPeers.http(exchange -> {
            // Length 0 makes the server send a chunked body of unknown length, which ends when the
            // exchange closes.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("remote body".getBytes());
            exchange.close();
        });
        List<URL> closed = new ArrayList<URL>();
        try {
            URL url = LocalPeers.url(server, "/r");
            try (InputStream is = new CTRISource(url).newInstance().open_read()) {
                assertEquals("remote body", new String(is.readAllBytes()));
            }
            // closed::add records each URL given to the close listener, and URL::openStream opens
            // the connection.
            RemoteInputDataSource source = new CTRISource(url, closed::add, URL::openStream).newInstance();
            try (InputStream is = source.open_read()) {
                assertEquals("remote body", new String(is.readAllBytes()));
            }
            source.close();
            source.close();
            // Exactly one entry, because the second close does not call the listener again.
            assertEquals(List.of(url), closed);
        } finally {
            server.stop(0);
        }
    }
}

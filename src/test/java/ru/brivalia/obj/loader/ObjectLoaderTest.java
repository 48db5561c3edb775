/*
 * Tests ObjectLoader with an HttpRecver over a small IHttpClient. A fetched body is turned into an
 * object and handed to the success callback, and a refused open leads to the failed callback. Both
 * loads write to one list, so its order shows which callback each load ran.
 */
package ru.brivalia.obj.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import ru.brivalia.LocalPeers;
import ru.brivalia.http.IHttpClient;
import ru.brivalia.http.IPostParam;
import ru.brivalia.obj.recv.http.HttpRecver;
import ru.brivalia.util.ActionListener;

public class ObjectLoaderTest {

    /** The caller's client: a GET through URLConnection, or a refusal when refuse is set. */
    static class Client implements IHttpClient {
        boolean refuse;

        /**
         * Returns false without touching the URL when refuse is set, and true after action has
         * read the stream.
         */
        public boolean open(URL url, ActionListener<InputStream> action) {
            if (refuse) {
                return false;
            }
            // The stream is closed when action returns, so action must finish reading before then.
            try (InputStream is = url.openStream()) {
                action.action(is);
            } catch (IOException exc) {
                // open cannot throw a checked exception, so an IOException is rethrown unchecked.
                throw new UncheckedIOException(exc);
            }
            return true;
        }

        /**
         * The post parameters are ignored, and a POST is served as the same GET.
         */
        public boolean open(URL url, Map<String, IPostParam> post, ActionListener<InputStream> action) {
            return open(url, action);
        }
    }

    @Test
    public void buildsTheObjectOrCallsFailed() throws Exception {
        HttpServer server = LocalPeers.http(exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("42".getBytes());
            exchange.close();
        });
        List<Object> seen = new ArrayList<Object>();
        // LocalPeers.INLINE is the executor the loader runs on, so both callbacks have run before
        // the final check.
        ObjectLoader<Integer> loader = new ObjectLoader<Integer>(LocalPeers.INLINE);
        Client client = new Client();
        try {
            HttpRecver recver = new HttpRecver(client, LocalPeers.url(server, "/n"));
            // The builder parses the body "42" to 42. It gives null if reading fails.
            assertTrue(loader.load_object(recver, is -> {
                try {
                    return Integer.valueOf(new String(is.readAllBytes()));
                } catch (IOException exc) {
                    return null;
                }
            }, seen::add, () -> seen.add("failed")));
            client.refuse = true;
            // With refuse set, open returns false, so the failed callback adds "failed" while
            // load_object still returns true.
            assertTrue(loader.load_object(recver, is -> 0, seen::add, () -> seen.add("failed")));
        } finally {
            server.stop(0);
        }
        assertEquals(List.of(42, "failed"), seen);
    }
}

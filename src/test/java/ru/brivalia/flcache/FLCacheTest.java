/*
 * Tests FLCache against a local HTTP server, with a worker thread running the cache and a
 * UrlLastModified policy that compares Last-Modified dates. One test covers a loader that throws,
 * a first download, a cache hit when the date is unchanged, and a reload when the date moves
 * forward. The other tests cover PreferenceTransaction. A reload check must close its HTTP
 * connection, and a file with no commit has no transaction. All tests share the "flcache"
 * preferences of the Robolectric application.
 */
package ru.brivalia.flcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.brivalia.LocalPeers;
import ru.brivalia.fileloader.FileLoader;
import ru.brivalia.flcache.politic.UrlLastModified;
import ru.brivalia.flcache.storage.UrlPathStorage;
import ru.brivalia.flcache.transaction.PreferenceTransaction;

@RunWith(RobolectricTestRunner.class)
public class FLCacheTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Mode 0 is MODE_PRIVATE, and every test here uses the same preference file.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("flcache", 0);
    }

    /**
     * These are written by the test thread and read by the server's handler thread, so they are
     * volatile.
     */
    private volatile String body;
    private volatile String modified;

    /**
     * Queues a request on the cache and waits up to 20 s for the success or failure callback. The
     * result is the file's text, "failed", or null on timeout, and the caller's assertEquals turns
     * null into a failure.
     */
    private String load(FLCache cache, URL url, BlockingQueue<String> results) throws Exception {
        cache.load(url, file -> {
            try {
                results.add(Files.readString(file.toPath()));
            } catch (Exception exc) {
                results.add(exc.toString());
            }
        }, () -> results.add("failed"));
        return results.poll(20, TimeUnit.SECONDS);
    }

    @Test
    public void failsALoaderErrorThenLoadsOnceServesTheCacheAndReloadsANewerCopy() throws Exception {
        final File root = tmp.newFolder("cache");
        final File temp = tmp.newFolder("tmp");
        final FileLoader loader = new FileLoader(LocalPeers.INLINE);
        // Only the first call into the loader lambda throws. getAndSet(false) clears the flag, so
        // every later call reaches the real FileLoader.
        final AtomicBoolean refuse = new AtomicBoolean(true);
        HttpServer server = LocalPeers.http(exchange -> {
            exchange.getResponseHeaders().set("Last-Modified", modified);
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        FLCache cache = new FLCache(new IFLConfig() {
            public File get_cache_root() {
                return root;
            }

            public File get_tmp_dir() {
                return temp;
            }
        }, new UrlPathStorage(), new UrlLastModified(), new PreferenceTransaction(prefs()), (from, to, succ, failed) -> {
            if (refuse.getAndSet(false)) {
                throw new IllegalArgumentException("refused");
            }
            return loader.load(from, to, succ, failed);
        });
        // FLCache is a Runnable, and its load requests are served on this thread, not on the test
        // thread.
        Thread worker = new Thread(cache);
        worker.start();
        BlockingQueue<String> results = new LinkedBlockingQueue<String>();
        try {
            URL url = LocalPeers.url(server, "/dir/f.txt");
            // The loader throws here, so the cache must call the failed callback rather than let
            // the exception end the worker thread.
            assertEquals("failed", load(cache, url, results));
            // The failed attempt must leave nothing behind in the cache's tmp dir.
            assertEquals(0, temp.list().length);
            body = "v1";
            modified = "Sun, 06 Nov 1994 08:49:37 GMT";
            assertEquals("v1", load(cache, url, results));
            body = "v2";
            // The body changed but Last-Modified did not, so the policy keeps the cached copy and
            // "v1" comes back.
            assertEquals("v1", load(cache, url, results));
            body = "v3";
            modified = "Mon, 07 Nov 1994 08:49:37 GMT";
            // A later Last-Modified date makes need_to_reload true, so the new body "v3" is
            // fetched.
            assertEquals("v3", load(cache, url, results));
        } finally {
            // Interrupting the worker stops the cache's thread between tests.
            worker.interrupt();
            server.stop(0);
        }
    }

    @Test
    public void aReloadCheckReleasesItsConnection() throws Exception {
        final File cached = tmp.newFile("cached");
        final PreferenceTransaction transact = new PreferenceTransaction(prefs());
        // Committing first gives the file a transaction, so need_to_reload goes on to ask the
        // server.
        transact.commit(cached);
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            // If no client connects within 10 s, accept throws SocketTimeoutException and the test
            // fails.
            server.setSoTimeout(10000);
            final URL url = new URL("http://127.0.0.1:" + server.getLocalPort() + "/f.txt");
            new Thread(() -> new UrlLastModified().need_to_reload(url, cached, transact)).start();
            for (;;) {
                try (Socket peer = server.accept()) {
                    InputStream in = peer.getInputStream();
                    // A connection that closes without sending anything is skipped, and the loop
                    // waits for the real request.
                    if (in.read() == -1) {
                        continue; // a reachability probe
                    }
                    peer.getOutputStream().write(("HTTP/1.1 200 OK\r\nLast-Modified: Sun, 06 Nov 1994 08:49:37 GMT\r\n"
                            + "Content-Length: 2\r\n\r\nv1").getBytes());
                    // If the client keeps the connection open, readAllBytes times out after 3 s
                    // and the test fails with SocketTimeoutException.
                    peer.setSoTimeout(3000);
                    in.readAllBytes(); // ends when the client closes the connection
                    return;
                }
            }
        }
    }

    @Test
    public void aMissingFileHasNoTransaction() throws Exception {
        // Looks up a file that was never committed, with no other setup.
        assertFalse(new PreferenceTransaction(prefs()).exists(new File(tmp.getRoot(), "missing")));
    }
}

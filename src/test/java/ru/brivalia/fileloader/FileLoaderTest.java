/*
 * Checks that FileLoader writes a downloaded body into the target file, sets the file's
 * modification time from the Last-Modified header, and leaves the file alone when the server
 * answers 404. Both loads share one events list, so the final check also proves each load ran
 * exactly one of its two callbacks.
 */
package ru.brivalia.fileloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.brivalia.LocalPeers;

public class FileLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void downloadsStampsAndKeepsTheOldFileOnFailure() throws Exception {
        // Only /a.txt gets 200 with "fresh"; every other path gets 404 with "gone", and both carry
        // the same Last-Modified date.
        HttpServer server = LocalPeers.http(exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/a.txt");
            exchange.getResponseHeaders().set("Last-Modified", "Sun, 06 Nov 1994 08:49:37 GMT");
            exchange.sendResponseHeaders(found ? 200 : 404, 0);
            exchange.getResponseBody().write(found ? "fresh".getBytes() : "gone".getBytes());
            exchange.close();
        });
        List<String> events = new ArrayList<String>();
        FileLoader loader = new FileLoader(LocalPeers.INLINE);
        File file = tmp.newFile("a.txt");
        try {
            assertTrue(loader.load(LocalPeers.url(server, "/a.txt"), file, () -> events.add("succ"), () -> events.add("failed")));
            assertEquals("fresh", Files.readString(file.toPath()));
            // 784111777000 ms is Sun, 06 Nov 1994 08:49:37 GMT, the Last-Modified the server sent,
            // so the file's time comes from that header.
            assertEquals(784111777000L, file.lastModified());

            // load still returns true for the 404, but it runs the failed callback instead of
            // writing "gone" over the file.
            assertTrue(loader.load(LocalPeers.url(server, "/missing"), file, () -> events.add("succ"), () -> events.add("failed")));
            assertEquals("fresh", Files.readString(file.toPath()));
        } finally {
            server.stop(0);
        }
        // The check runs after both loads return, so it counts on the LocalPeers.INLINE loader
        // having run the callbacks by then.
        assertEquals(List.of("succ", "failed"), events);
    }
}

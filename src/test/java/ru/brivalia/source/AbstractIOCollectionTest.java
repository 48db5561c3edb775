/*
 * Tests the collection built on reopenable I/O sources, using a line source over a file and a
 * failing HTTP source. LineCntrl opens the shared file handle, skips to the requested line and
 * then yields lines until readLine gives null. lines(sz) wires that controller into an
 * AbstractIOCollection with the given size, and keeps the newest controller in a static field so
 * the test can see which offsets were opened. The second test makes the HTTP source fail on a 404
 * and checks that the storage is closed exactly once, after the caller's own close.
 */
package ru.brivalia.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.brivalia.LocalPeers;
import ru.brivalia.io.IDataSource;
import ru.brivalia.io.IOCollection;
import ru.brivalia.io.ISourceCntrl;
import ru.brivalia.storage.MemoryStorage;
import ru.brivalia.util.AtCloseCtl;
import ru.brivalia.util.IBuilder;
import ru.brivalia.util.Pair;

public class AbstractIOCollectionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The caller's controller: the lines of the source, from the given line on. */
    static class LineCntrl implements ISourceCntrl<String> {
        /**
         * The handle is shared with the collection; each open reads the file from its start
         * through getInstance, so the handle must still be open when open is called.
         */
        final AtCloseCtl<InputDataSource> source;
        /**
         * Offsets in call order; for five lines and a size of 2 the test expects 0, 2 and 4.
         */
        final List<Long> opened = new ArrayList<Long>();

        LineCntrl(AtCloseCtl<InputDataSource> source) {
            this.source = source;
        }

        @Override
        public IDataSource<String> open(long offset) throws IOException {
            opened.add(offset);
            final java.io.BufferedReader reader = new java.io.BufferedReader(
                    new java.io.InputStreamReader(source.getInstance().open_read(), StandardCharsets.UTF_8));
            // Skips offset lines before returning, so open(4) reads and drops "a" to "d" and the
            // first next gives "e". Past the end readLine gives null, so a too-large offset yields
            // a source that ends at once.
            for (long i = 0; i < offset; ++i) {
                reader.readLine();
            }
            return new IDataSource<String>() {
                public String next() throws IOException {
                    return reader.readLine();
                }

                public void close() throws IOException {
                    reader.close();
                }
            };
        }
    }

    /**
     * Set on every create call, so a later create replaces it; the test reads it right after
     * opening its one collection.
     */
    static LineCntrl cntrl;

    static IOCollectionBuilder<String> lines(final int sz) {
        return new IOCollectionBuilder<String>() {
            public IOCollection<String> create(IBuilder<AtCloseCtl<InputDataSource>> source) {
                // One handle is taken per collection, and the supplier below returns that same
                // handle and controller on every call.
                final AtCloseCtl<InputDataSource> handle = source.newInstance();
                cntrl = new LineCntrl(handle);
                return new AbstractIOCollection<String>(() -> new Pair<AtCloseCtl<? extends InputDataSource>,
                        ISourceCntrl<String>>(handle, cntrl), sz);
            }
        };
    }

    @Test
    public void iteratesAcrossReopeningsAndCounts() throws Exception {
        File file = tmp.newFile("lines.txt");
        Files.write(file.toPath(), "a\nb\nc\nd\ne\n".getBytes(StandardCharsets.UTF_8));
        IOCBaseDiskSource<String> source = new IOCBaseDiskSource<String>(file, lines(2));
        IOCollection<String> collection = source.open();

        List<String> seen = new ArrayList<String>();
        Iterator<String> iter = collection.iterator();
        while (iter.hasNext()) {
            seen.add(iter.next());
        }
        assertEquals(Arrays.asList("a", "b", "c", "d", "e"), seen);
        // With size 2 the five lines are read as "a","b" from offset 0, "c","d" from offset 2,
        // then "e" from offset 4, whose next null ends the iteration: three opens.
        assertEquals(Arrays.asList(0L, 2L, 4L), cntrl.opened);
        // The size is asked for after the iteration and counts all five lines.
        assertEquals(5, collection.size());

        // The collection is closed before the source it came from.
        collection.close();
        source.close();
    }

    @Test
    public void aFailedHttpReadReleasesTheCallersStorage() throws Exception {
        final List<String> closed = new ArrayList<String>();
        final AtCloseCtl<InOutDataSource> storage = new AtCloseCtl<InOutDataSource>(new MemoryStorage() {
            @Override
            public void close() {
                closed.add("storage");
            }
        });
        HttpServer server = LocalPeers.http(exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        try {
            final URL url = LocalPeers.url(server, "/missing");
            // The constructor has to fail on the 404 with an IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> new IOCBaseHttpSource<String>(url, storage, lines(2)));
        } finally {
            // Stopping in finally frees the server even when the assertion fails.
            server.stop(0);
        }
        storage.close();
        // The storage's close ran exactly once, and only after the caller closed its own handle.
        assertEquals(Arrays.asList("storage"), closed);
    }
}

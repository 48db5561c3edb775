/*
 * Tests the disk, HTTP and remote data sources against a temporary folder and a local HTTP server.
 * Offset is a mutable IPromote whose newInstance returns itself, so every holder of it shares one
 * read position. serve, text and write are helpers that StoragesTest imports too. The first test
 * writes, appends and reads files and checks that closed sources hand out null streams; the second
 * checks that a download lands in the storage copy and that remote reads begin at the promoted
 * offset.
 */
package ru.brivalia.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.brivalia.LocalPeers;
import ru.brivalia.io.IPromote;
import ru.brivalia.storage.DiskStorage;
import ru.brivalia.storage.MemoryStorage;
import ru.brivalia.util.ActionListener;
import ru.brivalia.util.AtCloseCtl;

public class DataSourcesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The caller's read offset. */
    static class Offset implements IPromote {
        /**
         * One position for all holders, because newInstance hands out this same object.
         */
        long value;

        Offset(long value) {
            this.value = value;
        }

        public long get_promote() {
            return value;
        }

        public void set_promote(long offset) {
            value = offset;
        }

        /**
         * Returning this rather than a copy means a promote made through one holder is seen by all
         * others.
         */
        public IPromote newInstance() {
            return this;
        }
    }

    /** Serves body at http://127.0.0.1:port/ and counts the requests in hits. */
    public static HttpServer serve(String body, AtomicInteger hits) throws Exception {
        return LocalPeers.http(exchange -> {
            // Counted before answering, so every fetch is included, repeated ones as well.
            hits.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The declared length is the UTF-8 byte count, not the character count.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    /** Reads the stream to its end and closes it; null gives null. */
    public static String text(InputStream is) throws IOException {
        // Closed sources give null from open_read; passing it through lets tests assert on that
        // directly.
        if (is == null) {
            return null;
        }
        try {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            is.close();
        }
    }

    /** Writes text to the stream and closes it. */
    public static void write(OutputStream os, String text) throws IOException {
        os.write(text.getBytes(StandardCharsets.UTF_8));
        os.close();
    }

    @Test
    public void diskSourcesWriteAppendAndReadFromAnOffset() throws Exception {
        File file = new File(tmp.getRoot(), "data");
        // The first writer replaces the file; the second, opened with true, appends, so the file
        // holds "0123456789".
        write(new DiskOutputDataSource(file, false).open_write(), "01234");
        write(new DiskOutputDataSource(file, true).open_write(), "56789");
        List<File> closed = new ArrayList<File>();
        DiskInputDataSource input = new DiskInputDataSource(file, (ActionListener<File>) closed::add);
        assertEquals("0123456789", text(input.open_read()));
        input.close();
        // Closing twice still runs the close listener only once.
        input.close();
        assertEquals(1, closed.size());
        assertNull(input.open_read());

        // The storage is opened with false, so the open_write below replaces the whole file.
        CIODataSource cio = new CIODataSource(new AtCloseCtl<InOutDataSource>(new DiskStorage(file, false)), new Offset(0));
        // Promoting to 7 skips "0123456", leaving "789" for the read.
        cio.promote(7);
        assertEquals("789", text(cio.open_read()));
        write(cio.open_write(), "ab");
        // A fresh reader shows the file now holds only "ab": the write replaced the content and
        // did not start at the offset.
        assertEquals("ab", text(new DiskInputDataSource(file).open_read()));
        cio.close();
        assertNull(cio.open_read());
    }

    @Test
    public void downloadedSourcesReadTheStoredCopyFromTheOffset() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        HttpServer server = serve("0123456789", hits);
        try {
            MemoryStorage copy = new MemoryStorage();
            HttpInputDataSource http = new HttpInputDataSource(LocalPeers.url(server, "/"), new AtCloseCtl<InOutDataSource>(copy));
            assertEquals("0123456789", text(http.open_read()));
            // Reading the copy directly gives the same bytes, so the download was stored there.
            assertEquals("0123456789", text(copy.open_read()));
            http.close();

            // Offset(3) makes reads of this remote source start at byte 3, giving "3456789".
            RemoteInputDataSource remote = new RemoteInputDataSource(LocalPeers.url(server, "/"), u -> { }, URL::openStream, new Offset(3));
            RSInputDataSource rs = new RSInputDataSource(new AtCloseCtl<InOutDataSource>(new MemoryStorage()),
                    new AtCloseCtl<RemoteInputDataSource>(remote));
            assertEquals("3456789", text(rs.open_read()));
            rs.promote(8);
            // After promote(8) the read starts at byte 8: "89".
            assertEquals("89", text(rs.open_read()));
            // Counts every request made by both sources; the test fixes the total at three.
            assertEquals(3, hits.get());
            rs.close();
        } finally {
            server.stop(0);
        }
    }
}

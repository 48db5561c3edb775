/*
 * Robolectric tests of cached sources over SharedPreferences storage. A remote source served by a
 * local HTTP server is fetched once and then read from its stored copy. File sources keep reading
 * the copy taken when first read until they are closed. Each storage comes from SHPSFactory with a
 * config over the application's cache directory.
 */
package ru.brivalia.csts;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import ru.brivalia.LocalPeers;
import ru.brivalia.csts.shp.SHPSFactory;
import ru.brivalia.source.DiskInputDataSource;
import ru.brivalia.source.RemoteInputDataSource;
import ru.brivalia.util.IBuilder;
import ru.brivalia.wifi.file.browser.app.AppConfig;

import static ru.brivalia.source.DataSourcesTest.serve;
import static ru.brivalia.source.DataSourcesTest.text;

@RunWith(RobolectricTestRunner.class)
public class CachedSourcesTest {

    /**
     * Each name gives its own storage, built from a fresh config with empty properties.
     */
    private static IStorage storage(String name) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        return new SHPSFactory(new AppConfig(context.getCacheDir(), new Properties(), context)).newInstance(name);
    }

    @Test
    public void remoteSourceFetchesOnceThenReadsTheStoredCopy() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        HttpServer server = serve("0123456789", hits);
        try {
            RemoteInputDataSource source = new CRISource(LocalPeers.url(server, "/"), storage("cri")).newInstance();
            assertEquals("0123456789", text(source.open_read()));
            // One hit, made by the first read from the server.
            assertEquals(1, hits.get());
            // promote(4) skips four bytes, so the read starts at "4"; the hit count stays 1
            // because the stored copy is read.
            source.promote(4);
            assertEquals("456789", text(source.open_read()));
            assertEquals(1, hits.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void fileSourcesReadTheCopyUntilClosed() throws Exception {
        // Marks external storage as mounted so the test file can be placed in its directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File file = new File(Environment.getExternalStorageDirectory(), "c.txt");
        IStorage storage = storage("cli");
        for (IBuilder<? extends DiskInputDataSource> builder : Arrays.asList(
                new CLISource(file, storage), new CEISource(new File("c.txt"), storage))) {
            Files.write(file.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
            DiskInputDataSource source = builder.newInstance();
            assertEquals("abc", text(source.open_read()));
            // The file changes after the first read, yet promote(1) still reads "bc" from the
            // stored copy.
            Files.write(file.toPath(), "xyz".getBytes(StandardCharsets.UTF_8));
            source.promote(1);
            assertEquals("bc", text(source.open_read()));
            source.close();
            // A source built after close sees the new contents.
            assertEquals("xyz", text(builder.newInstance().open_read()));
        }
    }
}

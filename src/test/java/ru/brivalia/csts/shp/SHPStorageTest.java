/*
 * Robolectric tests of SHPStorage made through SHPSFactory. One test covers a key's whole life:
 * bytes, an attribute, an offset, a move under a set name with a monitor, and removal. Another
 * expects a name padded with spaces to continue the key counter of the plain name. A third shows
 * that two storages sharing a temp directory keep separate files.
 */
package ru.brivalia.csts.shp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.brivalia.csts.IStorage;
import ru.brivalia.csts.SMonitor;
import ru.brivalia.io.IPromote;
import ru.brivalia.wifi.file.browser.app.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class SHPStorageTest {

    private static SHPSFactory factory() {
        Context context = RuntimeEnvironment.getApplication();
        return new SHPSFactory(new AppConfig(context.getCacheDir(), new Properties(), context));
    }

    /**
     * Reads the whole stream and closes it even when reading fails.
     */
    private static byte[] read(InputStream is) throws Exception {
        try {
            return is.readAllBytes();
        } finally {
            is.close();
        }
    }

    @Test
    public void keysSetsBytesAndOffsets() throws Exception {
        IStorage storage = factory().newInstance("jobs");
        Long key = storage.get_unique_key();
        // Each call gives a new key, and a key with no bytes written does not exist yet.
        assertNotEquals(key, storage.get_unique_key());
        assertFalse(storage.exists(key));

        OutputStream os = storage.open_write(key);
        os.write("hello".getBytes());
        os.close();
        assertTrue(storage.store_additional(key, "name", "value"));
        storage.get_promote_instance(key).set_promote(3);

        SMonitor monitor = new SMonitor();
        assertTrue(storage.register_monitor("done", monitor));
        Long moved = storage.get_unique_key();
        assertTrue(storage.replace_key(key, moved, "done"));
        // The monitor registered for "done" must report 1 from leave after the single replace_key.
        assertEquals(1, monitor.leave());

        // After the move the old key has neither a file nor the attribute, while the bytes,
        // attribute and offset 3 are under the new key.
        assertFalse(storage.exists(key));
        assertNull(storage.get_additional(key, "name"));
        assertArrayEquals("hello".getBytes(), read(storage.open_read(moved)));
        assertEquals("value", storage.get_additional(moved, "name"));
        IPromote promote = storage.get_promote_instance(moved);
        // A copy made by newInstance reads the same stored offset.
        assertEquals(3, promote.newInstance().get_promote());

        Set<Long> set = storage.get_key_set("done");
        assertEquals(1, set.size());
        assertTrue(set.contains(moved));
        // Clearing the returned set leaves the stored set intact.
        set.clear();
        assertEquals(1, storage.get_key_set("done").size());

        assertTrue(storage.remove_additional(moved, "name"));
        assertNull(storage.get_additional(moved, "name"));
        // remove(key, set) only takes the key out of the set; remove(key) then deletes the bytes,
        // after which open_read gives null.
        assertTrue(storage.remove(moved, "done"));
        assertTrue(storage.get_key_set("done").isEmpty());
        assertTrue(storage.remove(moved));
        assertFalse(storage.exists(moved));
        assertNull(storage.open_read(moved));
    }

    @Test
    public void keysAreNotRepeatedByANewInstance() throws Exception {
        IStorage first = factory().newInstance("keys");
        Long key = first.get_unique_key();
        // The padded name must still get a larger key, so it reads the same counter as "keys".
        IStorage second = factory().newInstance(" keys ");
        assertTrue(second.get_unique_key() > key);
    }

    @Test
    public void storagesSharingTheTempDirectoryKeepTheirOwnBytes() throws Exception {
        SHPSFactory factory = factory();
        IStorage a = factory.newInstance("a");
        IStorage b = factory.newInstance("b");
        Long key = a.get_unique_key();
        // Separate names keep separate counters, so both first keys are equal, yet a file written
        // by a is not seen by b.
        assertEquals(key, b.get_unique_key());
        OutputStream os = a.open_write(key);
        os.write(1);
        os.close();
        assertFalse(b.exists(key));
        // A blank name yields no storage.
        assertNull(factory.newInstance(" "));
    }
}

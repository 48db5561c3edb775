/*
 * Tests MemoryStorage, DiskStorage and IOCBaseDiskStorage. MemoryStorage replaces its content on
 * each write, while a DiskStorage opened with true appends; closing either one makes open_read
 * give null, and DiskStorage reports its file to the release listener on close. BYTES builds a
 * byte-by-byte collection over a handle of its own, which lets the last test show that the file is
 * released when the collection closes after the storage, not when the storage closes.
 */
package ru.brivalia.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.brivalia.source.DataSourcesTest.text;
import static ru.brivalia.source.DataSourcesTest.write;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.brivalia.io.IDataSource;
import ru.brivalia.io.IOCollection;
import ru.brivalia.io.ISourceCntrl;
import ru.brivalia.source.AbstractIOCollection;
import ru.brivalia.source.InOutDataSource;
import ru.brivalia.source.InputDataSource;
import ru.brivalia.util.AtCloseCtl;
import ru.brivalia.util.Pair;

public class StoragesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The caller's collection: the bytes of the stored data, read through a handle of its own. */
    static final IOCBuilder<Integer> BYTES = source -> {
        // Taking its own handle keeps the file open for as long as the collection lives, even
        // after the storage itself is closed.
        final AtCloseCtl<InOutDataSource> handle = source.newInstance();
        ISourceCntrl<Integer> cntrl = offset -> {
            final InputStream is = handle.getInstance().open_read();
            // Starts reading at the given byte, so offset 2 over "xyz" yields 'z'.
            is.skip(offset);
            return new IDataSource<Integer>() {
                public Integer next() throws IOException {
                    int b = is.read();
                    // read gives -1 at the end, which becomes null to mark the end of the data.
                    return b < 0 ? null : b;
                }

                public void close() throws IOException {
                    is.close();
                }
            };
        };
        // Size 2: "xyz" is read as 'x','y' from offset 0, then 'z' after reopening at offset 2.
        return new AbstractIOCollection<Integer>(() -> new Pair<AtCloseCtl<? extends InputDataSource>,
                ISourceCntrl<Integer>>(handle, cntrl), 2);
    };

    @Test
    public void memoryAndDiskStoragesKeepWhatWasWritten() throws Exception {
        MemoryStorage memory = new MemoryStorage();
        // No content exists before the first write.
        assertNull(memory.open_read());
        write(memory.open_write(), "ab");
        // The second write replaces the first, leaving "c".
        write(memory.open_write(), "c");
        assertEquals("c", text(memory.open_read()));
        memory.close();
        assertNull(memory.open_read());

        File file = new File(tmp.getRoot(), "disk");
        List<File> released = new ArrayList<File>();
        DiskStorage disk = new DiskStorage(file, true, released::add);
        write(disk.open_write(), "ab");
        // This storage appends, so the two writes leave "abc".
        write(disk.open_write(), "c");
        assertEquals("abc", text(disk.open_read()));
        // Nothing is released while the storage is open.
        assertTrue(released.isEmpty());
        disk.close();
        assertEquals(Arrays.asList(file), released);
        assertNull(disk.open_read());
    }

    @Test
    public void iocStorageReleasesTheDiskWithTheLastCollection() throws Exception {
        File file = new File(tmp.getRoot(), "ioc");
        write(new DiskStorage(file, false).open_write(), "xyz");
        List<File> released = new ArrayList<File>();
        IOCBaseDiskStorage<Integer> storage = new IOCBaseDiskStorage<Integer>(file, released::add,
                FileInputStream::new, f -> new FileOutputStream(f), BYTES);
        IOCollection<Integer> collection = storage.open();
        // Closing the storage makes open give null, but the collection's handle keeps the file.
        storage.close();
        assertNull(storage.open());
        // Copying into a list iterates the collection after the storage is already closed.
        assertEquals(Arrays.asList((int) 'x', (int) 'y', (int) 'z'), new ArrayList<Integer>(collection));
        assertTrue(released.isEmpty());
        collection.close();
        // The release fires with the file only when the last holder, the collection, closes.
        assertEquals(Arrays.asList(file), released);
    }
}

/*
 * Checks that the Robolectric application is SMBApplication and that its start-up registered an
 * app config whose temp directory is the files directory, along with a "deferred" storage. A byte
 * written under a new key reads back, and a second lookup by name gives an equal storage.
 */
package ru.brivalia.wifi.file.browser.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.brivalia.app.AppInstance;
import ru.brivalia.csts.IStorage;

@RunWith(RobolectricTestRunner.class)
public class SMBApplicationTest {
    @Test
    public void registersConfigAndStorage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof SMBApplication);
        assertEquals(app.getFilesDir(), AppInstance.get_app_config().get_temp_directory());

        IStorage storage = AppInstance.get_storage("deferred");
        // A fresh key, so the write creates a new entry rather than touching an existing one.
        Long key = storage.get_unique_key();
        OutputStream os = storage.open_write(key);
        os.write(42);
        os.close();
        // Reading the key back gives the single byte 42 written above.
        assertEquals(42, storage.open_read(key).read());
        assertEquals(storage, AppInstance.get_storage("deferred"));
    }
}

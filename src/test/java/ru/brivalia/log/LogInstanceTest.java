/*
 * Checks that LogInstance keeps the first log set and that its entries go to that file in a tagged
 * line format.
 */
package ru.brivalia.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogInstanceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void setLogWritesEachEntryToTheFile() throws Exception {
        File file = new File(tmp.getRoot(), "log.txt");
        // The static log is cleared first so that set_log here is not ignored because of a log
        // left by another test.
        LogInstance.log = null;
        try {
            LogInstance.set_log(file);
            ILog log = LogInstance.get_log(LogInstanceTest.class);
            // Setting a second file after a log exists leaves the first log in place. get_log then
            // returns the same instance whatever class it is given.
            LogInstance.set_log(new File(tmp.getRoot(), "other.txt"));
            assertSame(log, LogInstance.get_log(String.class));

            log.error("net", "down");
            log.error("disk", "full", new IOException("no space"));
            log.info("net", "up");
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            assertEquals("<ERROR><net>down</net></ERROR>", lines.get(0));
            // An error with an exception spans several lines: the opening tags with the text, the
            // exception's toString, then more lines before the closing tags.
            assertEquals("<ERROR><disk>full", lines.get(1));
            assertEquals("java.io.IOException: no space", lines.get(2));
            // info entries are written only in info mode
            assertEquals(log.is_info_mode(), lines.get(lines.size() - 1).equals("<INFO><net>up</net></INFO>"));
            // The closing tags come after the exception's lines, so the test only checks that they
            // appear somewhere.
            assertTrue(lines.contains("</disk></ERROR>"));
        } finally {
            // The static log is cleared again so later tests start with no log.
            LogInstance.log = null;
        }
    }
}

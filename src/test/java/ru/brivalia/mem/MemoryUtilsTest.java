/*
 * Checks that MemoryUtils reports total memory as MemTotal from /proc/meminfo, converted from kB
 * to bytes.
 */
package ru.brivalia.mem;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class MemoryUtilsTest {

    @Test
    public void totalIsMemTotalOfProcMeminfo() throws Exception {
        String line = Files.readAllLines(Paths.get("/proc/meminfo")).stream()
                .filter(l -> l.startsWith("MemTotal:")).findFirst().get();
        // Dropping every non-digit turns "MemTotal: 16318412 kB" into 16318412, and ×1024 gives
        // the byte count.
        long kb = Long.parseLong(line.replaceAll("[^0-9]", ""));
        assertEquals(Long.valueOf(kb * 1024), new MemoryUtils().get_memory_info().get_total_memory());
    }
}

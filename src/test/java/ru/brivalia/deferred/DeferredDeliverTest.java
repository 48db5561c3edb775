/*
 * Robolectric test that a deferred deliverer from DeferredFactory stores each element with its
 * bytes and keeps the element until exec returns true. Iterating the deliverer yields runnables
 * that run the stored elements. Element records the bytes it receives in RUNS and returns its
 * fixed answer.
 */
package ru.brivalia.deferred;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeferredDeliverTest {
    /**
     * Shared by all Element instances and cleared by the test before each round.
     */
    static final List<String> RUNS = Collections.synchronizedList(new ArrayList<String>());

    /** The caller's element: records the bytes it is given and answers done. */
    static class Element implements IDeferredElement {
        final boolean done;

        Element(boolean done) {
            this.done = done;
        }

        public boolean exec(InputStream is) throws IOException {
            // Reads the whole stream, so the list shows exactly the bytes stored with the element.
            RUNS.add(new String(is.readAllBytes(), StandardCharsets.UTF_8));
            return done;
        }
    }

    private static void runAll(IDeferredDeliver deliver) {
        // A null entry from the deliverer is skipped rather than run.
        for (Runnable run : deliver) {
            if (run != null) {
                run.run();
            }
        }
    }

    @Test
    public void anElementStaysUntilItsExecSucceeds() throws Exception {
        IDeferredDeliver deliver = DeferredFactory.newInstance();
        RUNS.clear();
        assertTrue(deliver.enqueue(new Element(true), new ByteArrayInputStream("done".getBytes())));
        assertTrue(deliver.enqueue(new Element(false), new ByteArrayInputStream("kept".getBytes())));
        runAll(deliver);
        // The order of runs is not fixed, so the list is sorted before it is compared.
        Collections.sort(RUNS);
        assertEquals(Arrays.asList("done", "kept"), RUNS);
        RUNS.clear();
        runAll(deliver);
        // Only the element that returned false runs again, with the same bytes.
        assertEquals(Arrays.asList("kept"), RUNS);
    }
}

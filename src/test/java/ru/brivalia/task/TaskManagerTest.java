/*
 * Checks that TaskManager, run on its own thread, hands every added task to its executor callback
 * even after the callback once rejects and a task throws. The callback throws
 * RejectedExecutionException on its first call and otherwise submits to a two-thread pool; four
 * tasks each record their number and count down a latch.
 */
package ru.brivalia.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class TaskManagerTest {

    @Test
    public void everyAddedTaskRunsAfterARejectionOrAFailingTask() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(2);
        AtomicInteger calls = new AtomicInteger();
        // Counts every handoff attempt, the rejected one included.
        TaskManager manager = new TaskManager(task -> {
            if (calls.incrementAndGet() == 1) {
                throw new RejectedExecutionException("busy");
            }
            pool.execute(task);
        });
        Thread thread = new Thread(manager);
        thread.start();
        try {
            List<Integer> done = new CopyOnWriteArrayList<Integer>();
            CountDownLatch latch = new CountDownLatch(4);
            for (int i = 0; i < 4; ++i) {
                final int n = i;
                assertTrue(manager.add(() -> {
                    done.add(n);
                    latch.countDown();
                    // Task 1 throws inside a pool thread; the other tasks must still run.
                    if (n == 1) {
                        throw new IllegalStateException("task fails");
                    }
                }));
            }
            assertTrue(latch.await(10, TimeUnit.SECONDS));
            assertEquals(4, done.size());
            // Five calls are one rejected first attempt plus one per task, so the rejected task
            // was handed over again.
            assertEquals(5, calls.get());
        } finally {
            // Interrupting the manager thread and shutting the pool run even when an assertion
            // fails.
            thread.interrupt();
            pool.shutdown();
        }
    }
}

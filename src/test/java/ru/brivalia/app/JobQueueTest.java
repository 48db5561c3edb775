/*
 * Checks that the app's job queue runs a job again until the job returns true.
 */
package ru.brivalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import ru.brivalia.qj.IJobQueue;

public class JobQueueTest {

    @Test
    public void aJobIsRunAgainUntilItReturnsTrue() throws Exception {
        IJobQueue queue = AppInstance.get_job_queue();
        AtomicInteger runs = new AtomicInteger();
        // Waits for three runs; the job returns true only on the third, when runs reaches 3.
        CountDownLatch third = new CountDownLatch(3);
        assertTrue(queue.enqueue(() -> {
            third.countDown();
            return runs.incrementAndGet() == 3;
        }));
        assertTrue(third.await(10, TimeUnit.SECONDS));
        // a job enqueued now runs after any copy of the first one still queued
        CountDownLatch after = new CountDownLatch(1);
        // This job's run shows the queue moved past any retry of the first job.
        queue.enqueue(() -> {
            after.countDown();
            return true;
        });
        assertTrue(after.await(10, TimeUnit.SECONDS));
        // Still 3, so the first job was not run again after it returned true.
        assertEquals(3, runs.get());
    }
}

/*
 * Tests the counted close handles AtCloseCtl and CloseableCtl. Each newInstance adds a handle to
 * the same object, and the object is closed once, when the last handle closes; closing one handle
 * again does not count twice. The second test also covers wait_free, which the test relies on
 * returning once the given number of handles remain, and which must wake its waiter even when the
 * object's close throws.
 */
package ru.brivalia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class CloseCtlTest {

    @Test
    public void atCloseCtlClosesWithTheLastHandle() throws Exception {
        AtomicInteger closed = new AtomicInteger();
        Closeable object = closed::incrementAndGet;
        AtCloseCtl<Closeable> first = new AtCloseCtl<Closeable>(object);
        AtCloseCtl<Closeable> second = first.newInstance();
        first.close();
        // The repeated close is ignored; with two handles counted, the object stays open.
        first.close();
        assertEquals(0, closed.get());
        // A closed handle gives null, and a newInstance taken from it gives null as well.
        assertNull(first.getInstance());
        assertNull(first.newInstance().getInstance());
        assertSame(object, second.getInstance());
        // Only this last handle's close reaches the object.
        second.close();
        assertEquals(1, closed.get());
    }

    @Test
    public void closeableCtlClosesWithTheLastHandleAndWakesWaiters() throws Exception {
        AtomicInteger closed = new AtomicInteger();
        CloseableCtl<Closeable> first = new CloseableCtl<Closeable>(closed::incrementAndGet);
        CloseableCtl<Closeable> second = first.newInstance();
        CloseableCtl<Closeable> third = second.newInstance();
        Thread closer = new Thread(() -> {
            try {
                first.close();
                first.close();
                second.close();
            } catch (Exception exc) {
                throw new RuntimeException(exc);
            }
        });
        closer.start();
        // Returns once only third is left. Were first's second close counted, second's close would
        // close the object and closed would be 1 here.
        third.wait_free(1);
        assertEquals(0, closed.get());
        third.close();
        assertEquals(1, closed.get());
        closer.join();

        CloseableCtl<Closeable> failing = new CloseableCtl<Closeable>(() -> {
            throw new IOException("close failed");
        });
        Thread waiter = new Thread(() -> {
            try {
                failing.wait_free(0);
            } catch (InterruptedException exc) {
            }
        });
        waiter.setDaemon(true);
        waiter.start();
        // Polling until the waiter is parked makes the close below really wake a waiting thread.
        while (waiter.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        // The object's IOException comes back out of close.
        assertThrows(IOException.class, failing::close);
        waiter.join(10000);
        // The waiter must have returned despite the failed close; being a daemon, a stuck waiter
        // would not keep the JVM alive.
        assertFalse(waiter.isAlive());
    }
}

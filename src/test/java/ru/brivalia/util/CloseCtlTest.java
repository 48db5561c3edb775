package ru.brivalia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.Closeable;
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
        first.close();
        assertEquals(0, closed.get());
        assertNull(first.getInstance());
        assertNull(first.newInstance().getInstance());
        assertSame(object, second.getInstance());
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
        third.wait_free(1);
        assertEquals(0, closed.get());
        third.close();
        assertEquals(1, closed.get());
        closer.join();
    }
}

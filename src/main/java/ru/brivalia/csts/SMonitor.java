/*
 * Counts enter calls atomically and wakes threads waiting on it; leave returns the count and
 * resets it to zero.
 */
package ru.brivalia.csts;

import java.util.concurrent.atomic.AtomicInteger;

public class SMonitor{
    private AtomicInteger _cnt;

    public SMonitor(){
        _cnt = new AtomicInteger(0);
    }

    public synchronized void enter(){
        _cnt.incrementAndGet();
        notifyAll();
    }

    public int leave(){
        return _cnt.getAndSet(0);
    }
}

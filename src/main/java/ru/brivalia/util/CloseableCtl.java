/*
 * Reference-counted handles to one Closeable that also let a thread block until few enough handles
 * remain open. Handles from newInstance share the counter and a monitor. The first close of each
 * handle decrements the counter, closes the element when the counter reaches zero, and wakes any
 * threads in wait_free. getInstance keeps returning the element even after close.
 */
package ru.brivalia.util;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class CloseableCtl<T extends Closeable> implements Closeable, ISingleton<T>, IBuilder<CloseableCtl<T>>
{
    private AtomicInteger    _cnt;
    private T                _elem;
    private Object           _monitor;
    private AtomicInteger    _closed;

    public CloseableCtl(T elem)
    {
        _cnt     = new AtomicInteger(1);
        _elem    = elem;
        _monitor = new Object();
        _closed  = new AtomicInteger(1);
    }

    private CloseableCtl(T elem, AtomicInteger cnt, Object monitor)
    {
        _elem    = elem;
        _cnt     = cnt;
        _monitor = monitor;
        _closed  = new AtomicInteger(1);
        _cnt.incrementAndGet();
    }

    @Override
    public void close() throws IOException
    {
        if(_closed.compareAndSet(1,0))
        {
            try
            {
                if (_cnt.decrementAndGet() == 0 && _elem!=null)
                {
                    _elem.close();
                }
            }
            finally
            {
                // Notify on every first close, not only the last, and also when the element's
                // close throws, so wait_free can recheck its threshold.
                synchronized (_monitor)
                {
                    _monitor.notifyAll();
                }
            }
        }
    }

    /**
     * Blocks until the shared count of open handles is at most count, so wait_free(0) returns once
     * every handle is closed. The outer check skips locking when the condition already holds, and
     * the loop rechecks the count after each wakeup.
     */
    public void wait_free(int count) throws InterruptedException
    {
        if(_cnt.get()>count)
        {
            synchronized (_monitor)
            {
                while(_cnt.get()>count)
                {
                    _monitor.wait();
                }
            }
        }
    }

    @Override
    public T getInstance()
    {
        return _elem;
    }

    @Override
    public CloseableCtl<T> newInstance()
    {
        return new CloseableCtl<>(_elem,_cnt,_monitor);
    }
}

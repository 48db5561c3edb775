/*
 * Reference-counted handles to one Closeable. Handles made with newInstance or cast share one
 * counter, each handle counts only its first close, and the close that brings the counter to zero
 * closes the wrapped object. For example, A starts the counter at 1, B = A.newInstance() raises it
 * to 2, A.close() lowers it to 1, and B.close() reaches 0 and closes the instance; a second
 * A.close() does nothing.
 */
package ru.brivalia.util;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class AtCloseCtl<T extends Closeable> implements Closeable,ISingleton<T>, IBuilder<AtCloseCtl<T>>
{
    private volatile T  _instance;
    private AtomicInteger _count;
    /**
     * 1 while this handle is open and 0 once it is closed; after that getInstance returns null and
     * new handles wrap null with a fresh counter.
     */
    private AtomicInteger _lock;

    public AtCloseCtl(T obj)
    {
        _instance    = obj;
        _count       = new AtomicInteger(1);
        _lock        = new AtomicInteger(1);
    }

    private AtCloseCtl(T obj, AtomicInteger count)
    {
        _instance    = obj;
        _count       = count;
        _lock        = new AtomicInteger(1);
        _count.incrementAndGet();
    }

    @Override
    public AtCloseCtl<T> newInstance()
    {
        AtCloseCtl<T> res;
        if(_lock.get()==1)
        {
            res = new AtCloseCtl<>(_instance,_count);
        }
        else
        {
            res = new AtCloseCtl((T)null);
        }
        return res;
    }

    public <P extends Closeable> AtCloseCtl<P> cast(P elem)
    {
        AtCloseCtl<P> res;
        if(_lock.get()==1)
        {
            res = new AtCloseCtl<>((P)_instance,_count);
        }
        else
        {
            res = new AtCloseCtl((P)null);
        }
        return res;
    }

    @Override
    public T getInstance()
    {
        T res=null;
        if(_lock.get()==1)
        {
            res =_instance;
        }
        return res;
    }

    @Override
    public void close() throws IOException
    {
        if(_lock.compareAndSet(1,0))
        {
            if(_count.decrementAndGet()==0)
            {
                if (_instance!=null)
                {
                    _instance.close();
                }
            }
        }
    }
}

/*
 * Job queue backed by an unbounded LinkedBlockingQueue. enqueue adds Callables, and getInstance
 * exposes the same queue so a consumer such as JQRun can take and run them.
 */
package ru.brivalia.qj;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import ru.brivalia.util.ISingleton;

public class JBQueue implements IJobQueue, ISingleton< BlockingQueue< Callable< Boolean> > >
  {
    private BlockingQueue< Callable< Boolean> > _queue = new LinkedBlockingQueue< Callable< Boolean> >();

  /**
    Установить задание на исполнение позже.

    @param call указатель на исполняемый объект.
  */
    @Override
    public boolean enqueue( Callable< Boolean> call)
      {
        boolean res = false;

        // A null call is rejected with false instead of reaching LinkedBlockingQueue.add, which
        // throws on null.
        if( call != null)
            res = _queue.add( call);

        return res;
      }

    @Override
    public BlockingQueue< Callable< Boolean> > getInstance()
      {
        return _queue;
      }
  }

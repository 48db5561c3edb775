/*
 * Consumer loop for the job queue shared through ISingleton: it takes each Callable and runs it. A
 * job returning false is put back at the tail to retry later; true, null or an exception ends it.
 * The loop runs until the thread is interrupted.
 */
package ru.brivalia.qj.sth;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;

import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;
import ru.brivalia.util.ISingleton;

/**
  Обработчик заданий. true - значит, что работу выполнил. false - последнее
действие необходимо повторить позже.
*/
public class JQRun implements Runnable
  {
    private final static String LOG_TAG = "JOB_QRUN";
    private BlockingQueue< Callable< Boolean> > _queue = null;
    private ILog _log = null;

    /**
      @param sing указатель на интерфейс, из которого можно получить указатель на
    очередь задач.
    */
    public JQRun( ISingleton< BlockingQueue< Callable< Boolean> > > sing)
      {
        if( sing == null)
          {
            throw new NullPointerException( "sing must be not null");
          }

        _queue = sing.getInstance();
        if( _queue == null)
          {
            throw new NullPointerException( "sing.getInstance() must be not null");
          }

        _log = LogInstance.get_log( JQRun.class);
      }

    private void call( Callable< Boolean> elem)
      {
        if( elem != null)
          try
            {
              Boolean res = elem.call();
              // A null result counts as done, so the job is dropped rather than retried.
              if( res != null)
                  if( !res)
                      _queue.add( elem);
            }
          catch( Exception exc)
            {
              // Exceptions from a job are logged at info level, and the job is dropped, not
              // requeued.
              if( _log != null)
                  _log.info( LOG_TAG, JQRun.class.getName(), exc);
            }
      }

    @Override
    public void run()
      {
        try
          {
            while( true)
              {
                // The size is read first, so each pass runs only the jobs present at its start;
                // jobs requeued during the pass wait until after the 100 ms sleep.
                int sz = _queue.size();

                if( sz > 0)
                  {
                    for( int i = 0; i < sz; i++)
                      {
                        Callable< Boolean> elem = _queue.take();
                        if( elem != null)
                            call( elem);
                      }
                  }
                else
                  {
                    // On an empty queue, take blocks until a job arrives, so an idle loop does not
                    // spin.
                    Callable< Boolean> elem = _queue.take();
                    if( elem != null)
                        call( elem);
                  }

                Thread.sleep( 100);
              }
          }
        catch( InterruptedException exc)
          {
            //Отображение ошибок
            if( (_log != null) && _log.is_info_mode())
                _log.info( LOG_TAG, JQRun.class.getName(), exc);
          }
      }
  }

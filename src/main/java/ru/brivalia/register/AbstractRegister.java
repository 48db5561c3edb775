/*
 * Registry that maps keys to event listeners, optionally with a timeout. register creates a
 * LocalRObject whose constructor stores it in the static _eventMap and, when a timeout is given,
 * files it in _tmMap under its deadline; closing it removes both entries. A single daemon thread
 * runs TimeoutCntrl, which sleeps until the earliest deadline or a wakeup, then calls timeout on
 * the listeners still registered for each expired deadline. All state is static, so every subclass
 * instance shares the same keys, listeners and timeout thread.
 */
package ru.brivalia.register;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;

/**
  Общая составляющая для регистров.
*/
public abstract class AbstractRegister implements IRegister
  {
    private final static String LOG_TAG = "REGISTER";
    /**
     * Key counter shared by all registrations; create_key never returns 0 from it.
     */
    private static final AtomicLong _key = new AtomicLong( 0);
    /**
     * Synchronized map from key object to listener. Since LocalKey equality compares get_key
     * values, any IRObject with the same key finds the listener.
     */
    private static final Map< IRObject, IRListener> _eventMap = Collections.synchronizedMap( new HashMap< IRObject, IRListener>());
    /**
     * Deadlines in milliseconds mapped to the keys expiring then, earliest first. TreeMap is not
     * thread-safe, so every access synchronizes on the map itself.
     */
    private static final TreeMap< Long, Set< IRObject> > _tmMap = new TreeMap< Long, Set< IRObject> >();
    private static final Executor _tmExec = Executors.newFixedThreadPool( 1, new ThreadFactory()
      {
        // A daemon thread, so the controller does not keep the program running.
        @Override
        public Thread newThread( Runnable run)
          {
            Thread res = new Thread( run);
            res.setDaemon( true);
            return res;
          }
      });
    private static final TimeoutCntrl _tmCntrl = new TimeoutCntrl();

  //Запуск отслеживания таймаутов.
    static
      {
        // The controller thread starts when the class is first initialized, before any
        // registration can exist.
        if( _tmExec != null)
            _tmExec.execute( _tmCntrl);
      }

    public AbstractRegister()
      {
      }

    @Override
    public IRObject register( IRListener listener)
      {
        IRObject res = null;

        if( listener != null)
            res = new LocalRObject( listener);

        return res;
      }

    @Override
    public IRObject register( IRListener listener, long timeOut)
      {
        IRObject res = null;

        // timeOut is in milliseconds and is added to System.currentTimeMillis to get the deadline;
        // zero or a negative value gives a deadline that has already passed.
        if( listener != null)
            res = new LocalRObject( listener, Long.valueOf( timeOut));

        return res;
      }

    @Override
    public IRListener search( IRObject obj)
      {
        return inner_search( obj);
      }

    private static IRListener inner_search( IRObject obj)
      {
        IRListener res = null;

        if( obj != null)
            res = _eventMap.get( obj);

        return res;
      }

    protected IRSearch create_search()
      {
        return new LocalSearch();
      }

    /**
     * Builds a bare key for lookups: create_search(5) finds the listener registered under key 5.
     * Its close does nothing, so it cannot unregister anything.
     */
    protected static IRObject create_search( long key)
      {
        return new LocalKey( key);
      }

    /**
      Класс хранение в себе ключа.
    */
    private static class LocalKey implements IRObject
      {
        private long _key;

        public LocalKey( long key)
          {
            _key = key;
          }

        @Override
        public void close() throws IOException
          {
          }

        @Override
        public long get_key()
          {
            return _key;
          }

        @Override
        public boolean equals( Object obj)
          {
            boolean res = false;

            // Equality rests only on get_key, so a LocalKey and a LocalRObject with the same key
            // are equal; null or a non-IRObject gives false.
            if( obj instanceof IRObject)
                if( ((IRObject) obj).get_key() == get_key())
                    res = true;
                else
                    res = false;

            return res;
          }

        @Override
        public int hashCode()
          {
            // Equal keys give equal hashes, as equals requires. For example, key 2147483648 leaves
            // remainder 1 by Integer.MAX_VALUE and hashes to 1.
            return ((int)(get_key() % Integer.MAX_VALUE));
          }
      }

    /**
      Класс для хранения ключа и разблокировки событий.
    */
    private final static class LocalRObject extends LocalKey
      {
        private Long _rmTime;

        public LocalRObject( IRListener listener)
          {
            this( listener, null);
          }

        public LocalRObject( IRListener listener, Long timeOut)
          {
            // The key is taken before the listener check, so a null listener still uses up a key
            // number.
            super( create_key());

            if( listener == null)
              {
                throw new NullPointerException( "listener must be not null");
              }

            _rmTime = null;
            // The listener is stored before any timeout is filed, so lookups succeed from here on
            // even while _rmTime is still null.
            _eventMap.put( this, listener);
            register_timeout( timeOut);

            // Waking the controller makes it re-read the earliest deadline, since the new one may
            // come before the one it is waiting for.
            if( (_rmTime != null) && (_tmCntrl != null))
                _tmCntrl.wakeup();
          }

        private void register_timeout( Long timeOut)
          {
            if( (timeOut != null) && (_tmMap != null))
                synchronized( _tmMap)
                  {
                    // Deadlines are grouped by exact millisecond, so registrations expiring in the
                    // same millisecond share one set; timeOut 500 at time 1000 is filed under
                    // 1500.
                    Long deadline = timeOut + System.currentTimeMillis();
                    Set< IRObject> set = _tmMap.get( deadline);

                    if( set == null)
                      {
                        set = new HashSet< IRObject>();
                        _tmMap.put( deadline, set);
                      }

                    set.add( this);
                    _rmTime = deadline;
                  }
          }

        private void unregister_timeout()
          {
            if( (_rmTime != null) && (_tmMap != null))
                synchronized( _tmMap)
                  {
                    Set< IRObject> set = _tmMap.get( _rmTime);

                    if( set != null)
                      {
                        set.remove( this);

                        // Empty sets are removed, so get_min_time never waits for a deadline with
                        // no keys left.
                        if( set.isEmpty())
                            _tmMap.remove( _rmTime);
                      }
                  }
          }

        @Override
        public void close() throws IOException
          {
            // After this removal, a later timeout pass finds no listener for this key and skips
            // it.
            _eventMap.remove( this);
            unregister_timeout();

            if( (_rmTime != null) && (_tmCntrl != null))
                _tmCntrl.wakeup();
          }

        //Создание ключа события.
        private static long create_key()
          {
            long key = 0;

            // The loop skips 0, which comes up only after the counter wraps around.
            do
              {
                key = _key.incrementAndGet();
              }
            while( key == 0);

            return key;
          }
      }

    /**
      Класс для получения обработчиков событий.
    */
    private static class LocalSearch implements IRSearch
      {
        @Override
        public void close() throws IOException
          {
          }

        @Override
        public IRListener search( IRObject obj)
          {
            return _eventMap.get( obj);
          }
      }

    /**
      Класс для слежения за таймаутом.
    */
    private static class TimeoutCntrl implements Runnable
      {
        private AtomicInteger _cnt = new AtomicInteger( 0);
        private ILog _log = LogInstance.get_log( TimeoutCntrl.class);

        public TimeoutCntrl()
          {
          }

        @Override
        public void run()
          {
            try
              {
                while( true)
                  {
                    // Each pass waits for the earliest deadline, or without limit when none
                    // exists, handles what has expired, then resets the wakeup counter.
                    Long tm = get_min_time();

                    if( tm == null)
                        wait_job();
                    else
                        wait_job( tm);

                    // pop returns null when the earliest deadline is still in the future, for
                    // example after an early wakeup, and send_timeout ignores null.
                    send_timeout( pop());

                    // One pending wakeup is cleared. Any other count, including 0 after a timed
                    // wait, becomes 1, so the next wait returns at once and the map is read again.
                    if( !_cnt.compareAndSet( 1, 0))
                        _cnt.set( 1);
                  }
              }
            catch( InterruptedException exc)
              {
                //Отображение ошибок
                if( (_log != null) && _log.is_info_mode())
                    _log.info( LOG_TAG, TimeoutCntrl.class.getName(), exc);
              }
          }

        private Long get_min_time()
          {
            Long res = null;

            if( _tmMap != null)
                try
                  {
                    synchronized( _tmMap)
                      {
                        if( !_tmMap.isEmpty())
                            res = _tmMap.firstKey();
                      }
                  }
                catch( NoSuchElementException exc)
                  {
                    if( _log != null)
                        _log.error( LOG_TAG, TimeoutCntrl.class.getName(), exc);
                  }

            return res;
          }

        private void send_timeout( Set< IRObject> set)
          {
            if( (set != null) && !set.isEmpty())
              {
                Iterator< IRObject> iter = set.iterator();

                if( iter != null)
                    while( iter.hasNext())
                      {
                        IRObject elem = iter.next();

                        if( elem != null)
                          {
                            IRListener listener = inner_search( elem);

                            if( listener != null)
                                try
                                  {
                                    // Listeners run outside the lock on _tmMap, because pop has
                                    // already removed their set.
                                    listener.timeout();
                                  }
                                catch( RuntimeException exc)
                                  {
                                    // A failing listener must not end the controller's loop.
                                    if( _log != null)
                                        _log.error( LOG_TAG, TimeoutCntrl.class.getName(), exc);
                                  }
                          }
                      }
              }
          }

        private Set< IRObject> pop()
          {
            Set< IRObject> res = null;

            if( _tmMap != null)
                try
                  {
                    synchronized( _tmMap)
                      {
                        if( !_tmMap.isEmpty())
                          {
                            Long tm = System.currentTimeMillis();
                            Long key = _tmMap.firstKey();

                            if( (key != null) && (tm != null) && (tm >= key))
                                res = _tmMap.remove( key);
                          }
                      }
                  }
                catch( NoSuchElementException exc)
                  {
                    if( _log != null)
                        _log.error( LOG_TAG, TimeoutCntrl.class.getName(), exc);
                  }

            return res;
          }

        public synchronized void wait_job() throws InterruptedException
          {
            while( _cnt.get() == 0)
                wait();
          }

        public synchronized void wait_job( long tm) throws InterruptedException
          {
            while( _cnt.get() == 0)
              {
                long tmp = tm - System.currentTimeMillis();

                // The wait ends as soon as the deadline has passed, so a past deadline is handled
                // without waiting. An early return from wait recomputes the remaining time.
                if( tmp > 0)
                    wait( tmp);
                else
                    break;
              }
          }

        public synchronized void wakeup()
          {
            // The counter keeps wakeups that arrive while the controller is not waiting, so none
            // is lost between reading the map and calling wait.
            _cnt.incrementAndGet();
            notifyAll();
          }
      }
  }

/*
 * One queued object load, created by ObjectLoader. When run, it hands a new RecvListener to the
 * receive function, so the received stream flows into the factory and then to the result listener
 * or the failure callback. Whether that listener is called at once or later depends on the receive
 * function.
 */
package ru.brivalia.obj.loader;

import java.io.InputStream;

import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;
import ru.brivalia.util.ActionListener;
import ru.brivalia.util.IExtRunnable;
import ru.brivalia.util.IFactory;

/**
  Загрузчик одиночных объектов.
*/
public class SingleLoader< T> implements Runnable
  {
    private final static String LOG_TAG = "SINGLE_LOADER";
    private IExtRunnable< ActionListener< InputStream> > _recv = null;
    private IFactory< T, InputStream> _fact = null;
    private ActionListener< T> _action = null;
    private Runnable _failed = null;
    private ILog _log = null;

  /**
    @param recv указатель на функцию получения потока данных.
    @param factory указатель на фабрику создания объекта из потока данных.
  */
    public SingleLoader( IExtRunnable< ActionListener< InputStream> > recv,
                         IFactory< T, InputStream> factory,
                         ActionListener< T> action,
                         Runnable failed
                       )
      {
        if( recv == null)
          {
            throw new NullPointerException( "recv must be not null");
          }

        if( factory == null)
          {
            throw new NullPointerException( "factory must be not null");
          }

        if( action == null)
          {
            throw new NullPointerException( "action must be not null");
          }

        _recv = recv;
        _fact = factory;
        _action = action;
        // failed is the only argument allowed to be null.
        _failed = failed;
        _log = LogInstance.get_log( SingleLoader.class);
      }

    /**
     Стандартная процедура выполнения.
    */
    @Override
    public void run()
      {
        try
          {
            // A new RecvListener is built on each run, so running the task again starts a separate
            // load.
            if( (_recv != null) && (_fact != null) && (_action != null))
                _recv.run( new RecvListener< T>( _fact, _action, _failed));
            else
              {
                if( _failed != null)
                    _failed.run();
              }
          }
        catch( NullPointerException exc)
          {
            // A NullPointerException raised during the receive call is logged and not rethrown.
            // This includes one from inside the listener chain when the receiver calls it on this
            // thread. This catch does not call failed.
            if( _log != null)
                _log.error( LOG_TAG, SingleLoader.class.getName(), exc);
          }
      }
  }

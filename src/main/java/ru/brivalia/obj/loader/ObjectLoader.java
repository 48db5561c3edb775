/*
 * Hands a load request to a task manager: load_object wraps the receive function, factory, result
 * listener and failure callback in a SingleLoader and adds it to the manager, returning whether
 * the manager accepted it. Receiving the data and building the object happen later, when the
 * manager runs that task.
 */
package ru.brivalia.obj.loader;

import java.io.InputStream;

import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;
import ru.brivalia.task.ITaskManager;
import ru.brivalia.util.ActionListener;
import ru.brivalia.util.IExtRunnable;
import ru.brivalia.util.IFactory;

/**
  Загрузчик объекта.
*/
public class ObjectLoader< T> implements IObjectLoader< T>
  {
    private final static String LOG_TAG = "OBJECT_LOADER";
    private ITaskManager _manager = null;
    private ILog _log = null;

  /**
    @param manager указатель на интерфейс менеджера задач.
  */
    public ObjectLoader( ITaskManager manager)
      {
        if( manager == null)
          {
            throw new NullPointerException( "taskManager must be not null");
          }

        _manager = manager;
        _log = LogInstance.get_log( ObjectLoader.class);
      }

    @Override
    public boolean load_object( IExtRunnable< ActionListener< InputStream> > recv,
                                IFactory< T, InputStream> fact,
                                ActionListener< T> action,
                                Runnable failed
                              )
      {
        boolean res = false;

        // Any null argument makes the method return false without queuing anything and without
        // calling failed.
        if( (recv != null) && (fact != null) && (action != null) && (failed != null))
          try
            {
                // A NullPointerException thrown while building or adding the task is logged, and
                // the result stays false.
                if( _manager != null)
                    res = _manager.add( new SingleLoader< T>( recv, fact, action, failed));
            }
          catch( NullPointerException exc)
            {
              if( _log != null)
                  _log.error( LOG_TAG, ObjectLoader.class.getName(), exc);
            }

        return res;
      }
  }

/*
 * Bridges the data receiver and the factory: given a stream, it asks the factory for an object and
 * passes it to the result listener. A null stream, or a null object from the factory, leads to the
 * failure callback instead.
 */
package ru.brivalia.obj.loader;

import java.io.InputStream;

import ru.brivalia.util.ActionListener;
import ru.brivalia.util.IFactory;

/**
  Класс является прослойкой между функцией получения данных и фабрикой для
создания объекта.
*/
public class RecvListener< T> implements ActionListener< InputStream>
  {
    private IFactory< T, InputStream> _fact = null;
    private ActionListener< T> _action = null;
    private Runnable _failed = null;

    public RecvListener( IFactory< T, InputStream> factory,
                         ActionListener< T> action,
                         Runnable failed
                       )
      {
        if( factory == null)
          {
            throw new NullPointerException( "factory must be not null");
          }

        if( action == null)
          {
            throw new NullPointerException( "action must be not null");
          }

        _fact = factory;
        _action = action;
        // Unlike factory and action, failed may be null; a failed load then ends with no callback.
        _failed = failed;
      }

    /**
      @param is поток данных.
    */
    @Override
    public void action( InputStream is)
      {
        if( (_fact != null) && (_action != null) && (is != null))
          {
            T elem = _fact.newInstance( is);
            if( elem != null)
              {
                _action.action( elem);
                // Returning here keeps the failure callback from also running after a successful
                // delivery.
                return;
              }
          }

        if( _failed != null)
            _failed.run();
      }
  }

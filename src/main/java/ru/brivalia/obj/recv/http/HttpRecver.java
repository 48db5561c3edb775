/*
 * Receive function for the loader chain that fetches data over HTTP. run passes the given listener
 * to the client's open, using the POST parameter map when one was supplied and the plain form
 * otherwise. If open returns false, the listener gets null, which a RecvListener turns into a call
 * to its failure callback.
 */
package ru.brivalia.obj.recv.http;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import ru.brivalia.http.IHttpClient;
import ru.brivalia.http.IPostParam;
import ru.brivalia.util.ActionListener;
import ru.brivalia.util.IExtRunnable;

/**
  Класс для получения подготовленной посылки.
*/
public class HttpRecver implements IExtRunnable< ActionListener< InputStream> >
  {
    private IHttpClient _client;
    private URL _url;
    private Map< String, IPostParam> _post;

    public HttpRecver( IHttpClient client, URL url)
      {
        this( client, url, null);
      }

    public HttpRecver( IHttpClient client,
                       URL url,
                       Map< String, IPostParam> post
                     )
      {
        if( client == null)
          {
            throw new NullPointerException( "client must be not null");
          }

        if( url == null)
          {
            throw new NullPointerException( "url must be not null");
          }

        _client = client;
        _url = url;
        // post may be null, as the two-argument constructor passes; run then uses the open call
        // without POST parameters.
        _post = post;
      }

  /**
    Процедура отправки.

    @param action указатель на процедуру, которая получит данные.
  */
    @Override
    public void run( ActionListener< InputStream> action)
      {
        if( (_client != null) && (_url != null))
          {
            boolean res;

            if( _post != null)
                res = _client.open( _url, _post, action);
            else
                res = _client.open( _url, action);

            // Only a false return is answered here with null; on true, the listener is left to the
            // client.
            if( !res)
                if( action != null)
                    action.action( null);
          }
        else
          {
            if( action != null)
                action.action( null);
          }
      }
  }

package ru.brivalia.flcache.politic;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.channels.IllegalBlockingModeException;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.Locale;

import ru.brivalia.flcache.IFLCPolitic;
import ru.brivalia.flcache.IFLTransaction;
import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;

/**
 * Политика перезагрузки файла на основании информации о дате его модификации <br>
 * Предполагается, что Last-Modified в ответе HTTP обновляется при любых изменениях файла, <br>
 * которые могут приводить к неактуальности хеша файла
 *
 */
public class UrlLastModified implements IFLCPolitic {

  /**
   * Тэг для кода исключительных ситуаций
   */
  private static final String LOG_TAG = "URL_LM_POLITIC";

  /**
   * Таймаут ожидания для пинга хоста
   */
  private static final int DEFAULT_TIMEOUT = 200;

  /**
   * Источник логов
   */
  private ILog _log = null;
  
  /**
   * Конструктор
   */
  public UrlLastModified() {
    // The logger may be null; every use below checks for that.
    _log = LogInstance.get_log(UrlLastModified.class);
  }
  
  /**
   * Закрытие сокета
   *
   * @param socket сокет
   */
  private void close(Socket socket) {
    if (socket != null) {
      try {
        socket.close();
      } catch (IOException exc) {
        if (_log != null) {
          _log.error(LOG_TAG, UrlLastModified.class.getName(), exc);
        }
      }
    }
  }

  /**
   * Установка tcp соединения
   *
   * @param addr IP адрес
   * @param port порт соединения
   * @return true - соединение установлено
   */
  private boolean try_http_connect(InetAddress addr, int port) {

    boolean res = false;
    Socket socket = null;

    try {
      enter_method("try_http_connect");

      if (addr == null) {
        return res;
      }

      socket = new Socket();
      // URL.getPort() returns -1 when the URL has no explicit port, and port 80 is tried then. The
      // connect waits up to 200 ms.
      socket.connect(new InetSocketAddress(addr, port == -1 ? 80 : port), DEFAULT_TIMEOUT);
      res = true;
      // The socket is closed and nulled here, so the close() in finally only acts when connect
      // threw.
      socket.close();
      socket = null;
    } catch (IllegalArgumentException exc) {
      if (_log != null) {
        // The port is appended to the tag, e.g. "URL_LM_POLITIC70000", because an out-of-range
        // port throws IllegalArgumentException.
        _log.error(LOG_TAG + port, UrlLastModified.class.getName(), exc);
      }
    } catch (SocketTimeoutException exc) {
      if (_log != null) {
        _log.error(LOG_TAG, UrlLastModified.class.getName(), exc);
      }
    } catch (IllegalBlockingModeException exc) {
      if (_log != null) {
        _log.error(LOG_TAG, UrlLastModified.class.getName(), exc);
      }
    } catch (IOException exc) {
      if (_log != null) {
        _log.error(LOG_TAG, UrlLastModified.class.getName(), exc);
      }
    } finally {
      close(socket);
      leave_method("try_http_connect");
    }

    return res;
  }

  /**
   * Метод для отладки
   * 
   * @param name имя метода
   */
  private void enter_method(String name) {
    try {
      if (_log != null && _log.is_info_mode() && name != null) {
        Date date = new Date();
        // Each %t specifier takes its own argument, so the date is passed twice to print
        // minutes:seconds.
        _log.info(LOG_TAG, String.format(Locale.US, "%s start %tM:%tS", name, date, date));
      }
    } catch (IllegalFormatException exc) {
      if (_log != null) {
        _log.error(LOG_TAG, UrlLastModified.class.getName(), exc);
      }
    } catch (NullPointerException exc) {
      if (_log != null) {
        _log.error(LOG_TAG, UrlLastModified.class.getName(), exc);
      }
    }
  }

  /**
   * Метод для отладки
   *
   * @param name имя метода
   */
  private void leave_method(String name) {
    try {
      if (_log != null && _log.is_info_mode() && name != null) {
        Date date = new Date();
        _log.info(LOG_TAG, String.format(Locale.US, "%s end %tM:%tS", name, date, date));
      }
    } catch (IllegalFormatException exc) {
      if (_log != null) {
        _log.error(LOG_TAG, UrlLastModified.class.getName(), exc);
      }
    } catch (NullPointerException exc) {
      if (_log != null) {
        _log.error(LOG_TAG, UrlLastModified.class.getName(), exc);
      }
    }
  }
 /**
  * Определение необходимости перезагрузить файл
  * @param url   адрес файла в проиозвольной форме, зависит от алгоритма загрузки
  * @param cache содержимое кэша файла
  * @param transact транзакция последней загрузки
  * @return true - необходимо перегрузить файл
  */  
  @Override
  public boolean need_to_reload(URL url, File cache, IFLTransaction transact) {
      // Every break taken before the reachability check leaves true, meaning the file is reloaded.
      boolean res = true;
      try {
        enter_method("need_to_reload");
        
        // do/while(false) lets each check break straight to the return.
        do {
          // некорректный файл кэша
          if (url == null || cache == null || transact == null || cache.exists() == false) {
            break;
          }
          // нет хеша для кэш файла
          if (transact.exists(cache) == false) {
            break;
          }
          // нет подключения - перезагрузка невозможна
          InetAddress inetAddr = InetAddress.getByName(url.getHost());
          // A TCP connect is tried only if isReachable fails. Each attempt waits up to 200 ms. If
          // the host cannot be reached, false keeps the existing cache.
          if (inetAddr == null || !(inetAddr.isReachable(DEFAULT_TIMEOUT) || try_http_connect(inetAddr, url.getPort()))) {
          res = false;
          break;
        }
        URLConnection conn = url.openConnection();
        if (conn == null) {
          res = false;
          break;
        }
        // Источник не поддерживает информацию о времени модификации
        long lm = conn.getLastModified();
        // Only the header is needed, so the connection and its unread body are released here.
        if (conn instanceof HttpURLConnection) {
          ((HttpURLConnection) conn).disconnect();
        }
        // Without a modification time freshness cannot be judged, so the file is reloaded.
        if (lm == 0L) {
          break;
        }
        // Файл менялся - требуется рекачать
        if (lm > cache.lastModified()) {
          break;
        }
        res = false;
      } while (false);
    } catch (NullPointerException exc) {
      if (_log != null) {
        _log.error(LOG_TAG, UrlLastModified.class.getName(), exc);
      }
      // On any failure the file is not reloaded and the existing cache is kept.
      res =  false;
    } catch (UnknownHostException exc) {
      if (_log != null) {
        _log.error(LOG_TAG, UrlLastModified.class.getName(), exc);
      }
      res = false;
    } catch (IllegalArgumentException exc) {
      if (_log != null) {
        _log.error(LOG_TAG, UrlLastModified.class.getName(), exc);
      }
    res = false;
    } catch (IOException exc) {
      if (_log != null) {
        _log.error(LOG_TAG, UrlLastModified.class.getName(), exc);
      }
      res = false;
    } finally {
      leave_method("need_to_reload");
    }
      
    return res;
  }
}

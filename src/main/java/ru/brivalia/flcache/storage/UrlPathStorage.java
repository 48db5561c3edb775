package ru.brivalia.flcache.storage;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import ru.brivalia.flcache.IFLConfig;
import ru.brivalia.flcache.IFLStorage;
import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;

/**
 * Стратегия размещения файлов в кэше FLCache <br>
 * В этой стратегии все одинаковые файлы с разных хостов будут обрабатываться как разные файлы
 *
 */
public class UrlPathStorage implements IFLStorage {

  /**
   * Тэг для кода исключительных ситуаций
   */
  private static final String LOG_TAG = "URL_PATH_STORAGE";

  /**
   * Источник логов
   */
  private ILog _log = null;

  /**
   * Конструктор
   */
  public UrlPathStorage() {
    this._log = LogInstance.get_log(UrlPathStorage.class);
  }

  /**
   * Получить файл из кэша, соответствующий URL
   *
   * @param url адрес файла в проиозвольной форме, зависит от алгоритма загрузки
   * @param cfg конфигурация
   * @return файл в кэше, если такого файла нет, он будет создан. null - ошибка создания
   */
  @Override
  public File get_file_name(URL url, IFLConfig cfg) {
    File res = null;
    do {
      if (url == null || cfg == null) {
        break;
      }
      try {
        File cache_root = cfg.get_cache_root();
        if (cache_root == null) {
          break;
        }

        String host = url.getHost();
        if (host == null || host.length() <= 0) {
          break;
        }
        // A host made only of spaces becomes empty after trim and is rejected by the second check.
        host = host.trim();
        if (host == null || host.length() <= 0) {
          break;
        }

        // cache_root/host/<каталог пути URL>/
        // cache_root/host/<путь URL>
        File host_root = new File(cache_root, host);
        // Example: path "/img/a.png" gives dir cache_root/host/img and file
        // cache_root/host/img/a.png.
        File path = new File(url.getPath()).getAbsoluteFile();
        File dir = host_root;
        String parent = path.getParent();
        if (parent != null) {
          dir = new File(host_root, parent);
        }
        File file = new File(host_root, path.getAbsolutePath());
        // Canonical paths resolve "..", so a path leaving the host or cache root is rejected.
        // Since && binds tighter than ||, dir is rejected only if it is both outside cache_root
        // and different from host_root.
        if (!is_inside(cache_root, host_root) || !is_inside(host_root, file)
            || !is_inside(cache_root, dir) && !dir.getCanonicalFile().equals(host_root.getCanonicalFile())) {
          break;
        }
        if (dir.exists() == false) {
          // The result of mkdirs is not checked. The exists check after createNewFile catches a
          // failure.
          dir.mkdirs();
        }
        if (file.exists() == false) {
          file.createNewFile();
        }
        if (file.exists() == false) {
          break;
        }
        res = file;
      } catch (IOException exc) {
        if (_log != null) {
          _log.error(LOG_TAG, UrlPathStorage.class.getName(), exc);
        }
      }
    } while (false);
    return res;
  }

  /**
   * Проверка, что файл расположен внутри каталога
   *
   * @param base каталог
   * @param file файл
   * @return true - файл внутри каталога
   * @throws IOException ошибка получения канонического пути
   */
  private static boolean is_inside(File base, File file) throws IOException {
    String base_path = base.getCanonicalPath();
    // The trailing separator keeps "/cache/ab" from counting as inside "/cache/a".
    if (!base_path.endsWith(File.separator)) {
      base_path = base_path + File.separator;
    }
    return file.getCanonicalPath().startsWith(base_path);
  }

}

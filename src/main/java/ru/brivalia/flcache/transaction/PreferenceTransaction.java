package ru.brivalia.flcache.transaction;

import android.content.SharedPreferences;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ru.brivalia.flcache.IFLTransaction;
import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;

/**
 * Список транзакций загрузки файлов FLCache <br>
 * На основании контрольной суммы файла
 *
 */
public class PreferenceTransaction implements IFLTransaction {

  /**
   * Тэг для кода исключительных ситуаций
   */
  private static final String LOG_TAG = "P_TRANSACTION";

  /**
   * Размер буфера чтения
   */
  private static final int DEFAULT_BUFFER_LENGTH = 1024;

  /**
   * Preferences
   */
  private SharedPreferences _pref;

  /**
   * Источник логов
   */
  private ILog _log;

  /**
   * A null preferences object is rejected here, so later calls always have storage.
   */
  public PreferenceTransaction(SharedPreferences pref) {
    if (pref == null) {
      throw new NullPointerException("pref must be not null");
    }
    this._pref = pref;
    _log = LogInstance.get_log(PreferenceTransaction.class);
  }

  /**
   * Проверка - существует ли в транзакции файл
   *
   * @param file проверяемый файл
   * @return признак существования файла в транзакциях
   */
  @Override
  public synchronized boolean exists(File file) {
    boolean res = false;
    do {
      if (file == null || _pref == null) {
        break;
      }
      // The key is the file path. The value is the uppercase hex MD5 of the content. A missing key
      // reads as "", which a 32-character hash never equals.
      String digest = convert_digest(calculate_digest(file));
      // A missing or unreadable file has no digest, so it has no transaction. Any content change
      // after commit() makes this false.
      res = digest != null && digest.equals(_pref.getString(file.toString(), ""));
    } while (false);
    return res;
  }

  /**
   * Удаление файла из транзакции
   *
   * @param file удаляемый файл
   * @return результат удаления
   */
  @Override
  public synchronized boolean remove(File file) {
    boolean res = false;
    do {
      if (file == null || _pref == null) {
        break;
      }
      SharedPreferences.Editor edit = _pref.edit();
      if (edit == null) {
        break;
      }
      edit.remove(file.toString());
      res = edit.commit();
    } while (false);
    return res;
  }

  /**
   * Создание экземпляра алгоритма
   *
   * @return экземпляр алгоритма или null
   */
  private MessageDigest create_digest() {
    MessageDigest res = null;
    try {
      res = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException exc) {
      if (_log != null) {
        _log.error(LOG_TAG, PreferenceTransaction.class.getName(), exc);
      }
    }
    return res;
  }

  /**
   * Закрытие потока
   *
   * @param elem поток
   */
  private void close(Closeable elem) {
    if (elem != null) {
      try {
        elem.close();
      } catch (IOException exc) {
        if (_log != null) {
          _log.error(LOG_TAG, PreferenceTransaction.class.getName(), exc);
        }
      }
    }
  }

  /**
   * Загрузка данных из файла и контрольная сумма
   *
   * @param file файл для чтения
   * @return контрольная сумма
   */
  private MessageDigest calculate_digest(File file) {
    MessageDigest res = null;
    InputStream is = null;
    FileInputStream fis = null;
    try {
      do {
        res = create_digest();
        if (res == null) {
          break;
        }
        fis = new FileInputStream(file);
        is = new DigestInputStream(fis, res);
        // Reading through the stream feeds the digest. The bytes themselves are discarded.
        if (is == null) {
          break;
        }
        byte[] arr = new byte[DEFAULT_BUFFER_LENGTH];
        while (is.read(arr) != -1) {
        }
      } while (false);
    } catch (IOException exc) {
      if (_log != null) {
        _log.error(LOG_TAG, PreferenceTransaction.class.getName(), exc);
      }
      // Any read error, including a missing file, yields null instead of a partial hash.
      res = null;
    } finally {
      close(fis);
      // Both streams are closed, which also covers the case where DigestInputStream was never
      // created.
      close(is);
    }
    return res;
  }

  /**
   * Преобразование в строку
   *
   * @param digest контрольная сумма
   * @return строка
   */
  private String convert_digest(MessageDigest digest) {
    String res = null;
    byte[] arr;
    if (digest == null) {
      return res;
    }
    // digest() finishes and resets the instance, so it is called only once per hash.
    arr = digest.digest();
    if (arr != null) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < arr.length; ++i) {
        // %02X prints a byte as two unsigned hex digits, e.g. -1 as "FF" and 10 as "0A", so 16
        // bytes give 32 characters.
        sb.append(String.format("%02X", arr[i]));
      }
      res = sb.toString();
    }
    return res;
  }

  /**
   * Добавить файл в транзакции
   *
   * @param file добавляемый файл
   * @return результат добавления
   */
  @Override
  public synchronized boolean commit(File file) {
    boolean res = false;
    do {
      if (file == null || _pref == null) {
        break;
      }
      SharedPreferences.Editor edit = _pref.edit();
      if (edit == null) {
        break;
      }
      // An unreadable file is stored with an empty hash.
      String digest = convert_digest(calculate_digest(file));
      if (digest == null) {
        digest = "";
      }
      edit.putString(file.toString(), digest);
      // commit() writes synchronously and returns whether the write succeeded. The methods are
      // synchronized, so commit and exists on one instance do not interleave.
      res = edit.commit();
    } while (false);
    return res;
  }

}

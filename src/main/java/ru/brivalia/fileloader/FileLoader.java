package ru.brivalia.fileloader;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;
import ru.brivalia.task.ITaskManager;

/**
 * Класс FileLoader является реализацией интерфейса IFileLoader.
 * Используется для загрузки удалённых файлов в локальную файловую систему.
 */
public class FileLoader implements IFileLoader
{
   
   /**
    * Длина буфера загрузки по умолчанию.
    * Используется для загрузки удалённых файлов в локальную файловую систему.
    */
   private static final int DEFAULT_BUFFER_LENGTH = 1024;
   
   /**
    * Идентификатор модуля для протоколирования.
    */
   private static final String LOG_TAG = "FILE_LOADER";

   /**
    * Исполнитель задач.
    * Используется для организации загрузки файлов.
    */
   private ITaskManager _manager;

   /**
    * Инициализация объекта для загрузки удалённых файлов в локальную файловую систему.
    * Инициализация выполняется с помощью задаваемого аргументом конструктора
    * исполнителя задач (реализации интерфейса ru.brivalia.task.ITaskManager).
    * @param manager Исполнитель задач для загрузки удалённых файлов в локальную файловую систему.
    */ 
   public FileLoader(ITaskManager manager)
   {
      // A null manager fails here at construction, rather than showing up later as load() calls
      // that quietly return false.
      if (manager == null)
      {
         throw new NullPointerException("manager must be not null");
      } // if
      _manager = manager;
   } // FileLoader

   /**
    * Загрузка удалённого файла в локальную файловую систему.
    * @param from Ссылка для получения удалённого файла.
    * @param fileTo Файл для загрузки удалённого файла (в файл эквивалента удалённого файла).
    * @param succ Операция при успешной загрузке файла.
    * @param failed Операция при неудачной загрузке файла.
    * @return Признак добавления задачи загрузки в исполнитель задач.
    */
   @Override
   public boolean load(final URL from, final File fileTo, final Runnable succ, final Runnable failed)
   {
      boolean res = false;
      // Null arguments give false instead of an exception. The task is built only when all four
      // are present, so LoadQuery's own null checks never fire from this path.
      if (from != null && fileTo != null && succ != null && failed != null && _manager != null)
      {
         // The result only says whether the manager accepted the task, not whether the download
         // worked. The outcome arrives later through succ or failed from whatever runs the task.
         res = _manager.add(new LoadQuery(from, fileTo, succ, failed));
      } // if
      return(res);
   } // load

   /**
    * Класс LoadQuery является реализацией интерфейса Runnable.
    * Задача исполнителя.
    * Используется в классе FileLoader для загрузки удалённых файлов в локальную файловую систему.
    * Выполнение задачи заключается в загрузке удалённого файла в локальную файловую систему:
    * файл на сервере открывается на чтение, файл на клиенте открывается на запись.
    * После открытия файлов выполняется чтение из потока ввода-вывода файла на сервере
    * и запись в поток ввода-вывода файла на клиенте.
    * Загруженный файл закрывается.
    */
   private static class LoadQuery implements Runnable
   {
      
      /**
       * Ссылка для получения удалённого файла.
       */
      private URL _from;
      /**
       * Файл для загрузки удалённого файла (в файл эквивалента удалённого файла).
       */
      private File _fileTo;
      /**
       * Операция при успешной загрузке файла.
       */
      private Runnable _success;
      
      /**
       * Операция при неудачной загрузке файла.
       */
      private Runnable _failed;
      
      /**
       * Дата и время последнего изменения файла на сервере.
       */
      private Long _lastModified;
      
      /**
       * Интерфейс протоколирования действий.
       */
      private ILog _log;

      /**
       * Инициализация задачи загрузки удалённого файла в локальную файловую систему.
       * Инициализация выполняется с помощью задаваемых аргументами метода конструктора параметров:
       * -- from - ссылка на удалённый файл;
       * -- fileTo - локальный файл для загрузки удалённого файла (эквивалент удалённого файла);
       * -- succ - операция при успешной загрузке файла;
       * -- failed - операция при неудачной загрузке файла.
       * После инициализации параметров выполняется инициализация интерфейса для
       * протоколирования действий.
       * @param from Ссылка на удалённый файл.
       * @param fileTo Локальный файл для загрузки удалённого файла (эквивалент удалённого файла).
       * @param succ Операция при успешной загрузке файла.
       * @param failed Операция при неудачной загрузке файла.
       */
      public LoadQuery(final URL from, final File fileTo, final Runnable succ, final Runnable failed)
      {
         if (from == null)
         {
            throw new NullPointerException("from must be not null");
         } // if
         if (fileTo == null)
         {
            throw new NullPointerException("fileTo must be not null");
         } // if
         if (succ == null)
         {
            throw new NullPointerException("succ must be not null");
         } // if
         if (failed == null)
         {
            throw new NullPointerException("failed must be not null");
         } // if
         _from = from;
         _fileTo = fileTo;
         _success = succ;
         _failed = failed;
         _lastModified = null;
         _log = LogInstance.get_log(FileLoader.class);
      } // LoadQuery
      
      /**
       * Закрытие потоков ввода-вывода.
       * Выполняет закрытие потоков ввода и вывода после чтения и записи файлов.
       * @param elem Поток ввода и вывода.
       */
      private void close(final Closeable elem)
      {
         if (elem != null)
         {
            try
            {
               // Close failures are logged and swallowed, so closing the output after a successful
               // copy cannot turn the result into a failure.
               elem.close();
            }
            catch(IOException exc)
            {
               if (_log != null)
               {
                  _log.error(LOG_TAG, FileLoader.class.getName(), exc);
               } // if
            } // try
         } // if
      } // close
      
      /**
       * Чтение из файла на сервере.
       * Открытие файла на сервере для чтения из него.
       * @param url Ссылка на файл на сервере.
       * @return Поток ввода для файла на сервере.
       */
      private InputStream open_read(final URL url)
      {
         InputStream is = null;
         if (url != null)
         {
            try
            {
               final URLConnection conn = url.openConnection();
               if (conn != null)
               {
                  // URLConnection reports 0 when the Last-Modified header is missing or cannot be
                  // parsed. That case leaves _lastModified null, so modify_date() keeps whatever
                  // time the write gave the file.
                  final long lastModified = conn.getLastModified();
                  if (lastModified != 0)
                  {
                     _lastModified = lastModified;
                  } // if
                  is = conn.getInputStream();
               } // if
            }
            catch(IOException exc)
            {
               if (_log != null)
               {
                  _log.info(LOG_TAG, FileLoader.class.getName(), exc);
               } // if
            } // try
         } // if
         return(is);
      } // open_read
      
      /**
       * Запись в файл на клиенте.
       * Открытие файла на клиенте для записи в него.
       * @param file Файл на клиенте.
       * @return Поток вывода для файла на клиенте.
       */
      private OutputStream open_write(final File file)
      {
         OutputStream os = null;
         if (file != null)
         {
            try
            {
               // With false, an existing fileTo is truncated instead of appended to, so a repeated
               // load replaces the old contents.
               os = new FileOutputStream(file, false);
            }
            catch(IOException exc)
            {
               if (_log != null)
               {
                  _log.info(LOG_TAG, FileLoader.class.getName(), exc);
               } // if
            } // try
         } // if
         return(os);
      } // open_write
      
      /**
       * Копирование потоков ввода-вывода.
       * Выполняет чтение из потоков удалённого файла и запись в потоки файла на клиенте.
       * После чтения потока удалённого файла и записи в поток файла на клиенте
       * выполнятеся запись буфера данных в файл.
       * @param is Поток ввода удалённого файла на сервере.
       * @param os Поток вывода файла на клинте.
       * @return Признак успешности завершения операции записи в файл на клиенте.
       */
      private boolean copy(final InputStream is, final OutputStream os)
      {
         boolean res = false;
         try
         {
            final byte[] buffer = new byte[DEFAULT_BUFFER_LENGTH];
            for(;;)
            {
               // Both streams are checked on every pass, and a null one ends the copy with false
               // before anything is read.
               if (is != null && os != null)
               {
                  final int count = is.read(buffer);
                  // read() returns -1 only at end of stream. Any other count, including a short
                  // one, is written exactly as read; for example, a 2500-byte body may arrive as
                  // 1024, 1024 and 452.
                  if (count != -1)
                  {
                     os.write(buffer, 0, count);
                  } // if
                  else
                  {
                     break;
                  } // else
               } // if
               else
               {
                  return(res);
               } // else
            } // for
            // The output is flushed before success is reported, so no written bytes are still
            // pending when the callbacks run.
            os.flush();
            res = true;
         }
         catch(IOException exc)
         {
            // A read or write error partway through leaves fileTo partly written. res stays false,
            // so run() calls failed.
            if (_log != null)
            {
               _log.info(LOG_TAG, FileLoader.class.getName(), exc);
            } // if
         } // try
         return(res);
      } // copy

      /**
       * Копирование фалов.
       * Выполняет открытие загрузчика на сервере (для чтения).
       * Выполняет открытие записи в файл на клиенте и копирование потоков.
       * @return Признак успешности загрузки удалённого файла в локальную файловую систему.
       */
      private boolean copy()
      {
         boolean res = false;
         InputStream is = null;
         OutputStream os = null;
         try
         {
            if (_from != null && _fileTo != null)
            {
               is = open_read(_from);
               // Opened only when the server answered, so a failed request leaves fileTo as it was.
               os = (is != null) ? open_write(_fileTo) : null;
               if (is != null && os != null)
               {
                  res = copy(is, os);
               } // if
            } // if
         }
         finally
         {
            // Both closes run even when opening or copying failed. Each close catches its own
            // error, so a failed input close does not skip the output close.
            close(is);
            close(os);
         } // try
         return(res);
      } // copy
      
      /**
       * Установка времени последней модификации файла на клиенте.
       * Копия времени последней модификации файла на сервере.
       */
      private void modify_date()
      {
         try
         {
            // Only positive times are applied. File.setLastModified rejects negatives, and a null
            // _lastModified means the server gave no time.
            if (_fileTo != null && _lastModified != null && _lastModified > 0)
            {
               _fileTo.setLastModified(_lastModified);
            } // if
         }
         catch(IllegalArgumentException exc)
         {
            if (_log != null)
            {
               _log.info(LOG_TAG, FileLoader.class.getName(), exc);
            } // if
         } // try
      } // modify_date

      /**
       * Процедура исполнения задачи.
       * Загрузка удалённого файла в локальную файловую систему.
       * Если загрузка удалённого файла в локальную файловую систему выполнена успешно
       * (успешно выполнено копирование файлов), файлу на клиенте записывается время
       * последней модификации удалённого файла и выполняется действие, соответствующее
       * успешному завершению загрузки, если оно определено.
       * Если загрузка не выполнена (ошибка копирования файлов) выполняется действие,
       * соответствующее неуспешному завершению загрузки файла, если оно определено.
       */
      @Override
      public void run()
      {
         // The server time is stamped before succ runs, so the success action already sees the
         // final modification date. Any failure while opening, reading or writing goes to failed
         // instead.
         if (copy())
         {
            modify_date();
            if (_success != null)
            {
               _success.run();
            } // if
         } // if
         else
         {
            if (_failed != null)
            {
               _failed.run();
            } // if
         } // else
      } // run
   } // LoadQuery
   
}// FileLoader

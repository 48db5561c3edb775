package ru.brivalia.flcache;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

import ru.brivalia.fileloader.IFileLoader;
import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;
import ru.brivalia.util.ActionListener;
import ru.brivalia.util.Pair;

/**
 * Класс FLCache является реализацией интерфейса IFLCache.
 * Используется для кэширования файлов с удалённых серверов в на клиенте.
 */
public class FLCache implements IFLCache, Runnable
{

   /**
    * Длина буфера загрузки по умолчанию.
    * Используется для загрузки удалённых файлов в локальную файловую систему.
    */
   private static final int DEFAULT_BUFFER_LENGTH = 1024;
   
   /**
    * Начальная длина списков обратной связи по умолчанию.
    * Используется для контроля загрузки удалённых файлов в локальную файловую систему:
    * для оповещения получателей результата загрузки файлов (успешно или нет).
    */
   private static final int DEFAULT_WAIT_QUEUE_LENGTH = 10;
   
   /**
    * Идентификатор модуля для протоколирования.
    */
   private static final String LOG_TAG = "FLCACHE";

   /**
    * Конфигурация кэширования файлов.
    * Позволяет получить параметры конфигурации, высчитать необходимые значеня для
    * хранения и загрузки удалённых файлов в локальную файловую систему.
    */
   private IFLConfig _cfg;
   
   /**
    * Интерфейс получения имени и расположения локального файла для загружаемого
    * с удалённого сервера файла.
    */
   private IFLStorage _storage;
   
   /**
    * Политика управления кэшированием файлов.
    * Определяет, нужно ли загружать файл заново.
    */
   private IFLCPolitic _politic;
   
   /**
    * Транзакция для записи удалённого файла в локальную файловую систему.
    * Позволяет производить корректную (транзакционную) запись в локальный файл.
    */
   private IFLTransaction _transact;
   
   /**
    * Интерфейс загрузки файла.
    * Выполняет запись файла в локальную файловую систему,
    * и информирует о результате операции.
    */
   private IFileLoader _fileLoader;
   
   /**
    * Очередь операций.
    * Используется для выполнения операций последовательно, в опредённом порядке.
    * В этой очереди объекты класса (LoadFileAct, LoadFileSuccessAct,
    * LoadFileFailedAct), реализующие интерфейс Runnable. Эти объекты содержат все
    * данные для выполнения операции (соответствует интерфейсу Runnable).
    */
   private Queue<Runnable> _opQueue;
   
   /**
    * Флаг закрытия очереди операций и прекращения выполнения операций.
    */
   private AtomicInteger _closed;
   
   /**
    * Список файлов.
    * Используется для хранения операций при загрузке удалённых файлов
    * в локальную файловую систему, чтобы после окончания загрузки выполнить
    * успешно или неудачно действие, соответствующее результату загрузки файла.
    * В хранится пара (Pair): файл для загрузки удалённого файла (в файл эквивалента
    * удалённого файла) и пара коллекций, объект класса ActionListener<File>,
    * реализующий интерфейс, и объект Runnable, соответствующие действию при успешной и
    * действию при неудачной загрузке файла соответственно.
    * Объект класса ActionListener<File>, реализующий интерфейс соответствует действию
    * при успешной загрузке файла. Этот объект содержит ссылку на файл для загрузки
    * удалённого файла в локальную файловую систему (эквивалент удалённого файла).
    * Объект Runnable соответствует действию при неудачной загрузке файла.
    */
   private Map<File, Pair<Collection<ActionListener<File>>, Collection<Runnable>>> _fileMap;
   
   /**
    * Интерфейс протоколирования действий.
    */
   private ILog _log;

   /**
    * Инициализация системы кэширования файлов.
    * Инициализация выполняется с помощью задаваемых аргументами метода конструктора:
    * -- конфигурации кэширования файлов (реализация интерфейса IFLConfig);
    * -- интерфейса получения имени и расположения локального файла для загружаемого
    * с удалённого сервера файла (реализация интерфейса IFLStorage);
    * -- политики управления кэшированием файлов (реализация интерфейса IFLCPolitic);
    * -- транзакции для записи удалённого файла в локальную файловую систему
    * (реализация интерфейса IFLTransaction);
    * -- интерфейса загрузки файла (реализация интерфейса IFileLoader).
    * После инициализации параметров выполняется инициализация следующих полей класса:
    * очереди операций, флага закрытия очереди операций, списка файлов, интерфейса для
    * протоколирования действий.
    * @param cfg Конфигурация кэширования файлов.
    * @param storage Интерфейс получения имени и расположения локального файла для
    * загружаемого с удалённого сервера файла.
    * @param politic Политика управления кэшированием файлов.
    * @param transact Транзакция для записи удалённого файла в локальную файловую систему.
    * @param fileLoader Интерфейс загрузки файла.
    */ 
   public FLCache(final IFLConfig cfg, final IFLStorage storage,
         final IFLCPolitic politic, final IFLTransaction transact,
         final IFileLoader fileLoader)
   {
      if (cfg == null)
      {
         throw new NullPointerException("cfg must be not null");
      } // if
      if (storage == null)
      {
         throw new NullPointerException("storage must be not null");
      } // if
      if (politic == null)
      {
         throw new NullPointerException("politic must be not null");
      } // if
      if (transact == null)
      {
         throw new NullPointerException("transact must be not null");
      } // if
      if (fileLoader == null)
      {
         throw new NullPointerException("fileLoader must be not null");
      } // if
      _cfg = cfg;
      _storage = storage;
      _politic = politic;
      _transact = transact;
      _fileLoader = fileLoader;
      // Operations stay in _opQueue until some thread runs this object's run(). The public load()
      // only enqueues, so without that thread nothing is ever downloaded.
      _opQueue = new LinkedList<Runnable>();
      // _closed is 0 while operations are accepted. It becomes 1 only when the worker thread is
      // interrupted and never goes back to 0.
      _closed = new AtomicInteger(0);
      // Holds one entry per cache file with a download in flight. It is a plain HashMap touched
      // only from synchronized methods. File keys compare by path string, so a relative and an
      // absolute path to the same file are separate entries.
      _fileMap = new HashMap<File, Pair<Collection<ActionListener<File>>, Collection<Runnable>>>();
      _log = LogInstance.get_log(FLCache.class);
   } // FLCache

   /**
    * Заверщение загрузки файла и запись его в локальную фалойвую систему.
    * Добавление объекта загрузчика (LoadFileSuccessAct), реализующего интерфейс
    * Runnable, в очередь операций.
    * Если добавить объект в очередь не удалось, объект загрузчика выполняется сразу
    * же.
    * @param fileTo Файл для загрузки удалённого файла (в файл эквивалента удалённого файла).
    * @param tmpFile Локальный файл для загрузки удалённого файла (эквивалент удалённого файла).
    */
   private void file_load_success(final File fileTo, final File tmpFile)
   {
      // This runs on the loader's thread and hands the copy into the cache to the worker thread.
      // When the queue is already closed the final step runs here instead, still guarded by this
      // object's lock.
      if (!enqueue(new LoadFileSuccessAct(fileTo, tmpFile)))
      {
         file_load_success_act(fileTo, tmpFile);
      } // if
   } // file_load_success

   /**
    * Заверщение загрузки файла и запись его в локальную фалойвую систему.
    * Удаление из транзакции загружаемого файла.
    * Копирование временного файла загрузки (на клиенте) в файл кэша.
    * В случае, если копирование выполнено успешно, завершение транзакции этого файла.
    * Выполнение оповещения получателей результата загрузки (успешная загрузка).
    * В случае, если копирование не выполнено, удаление файла кэша.
    * Выполнение оповещения получателей результата загрузки (неудачная загрузка).
    * Временный файл удаляется в любом случае.
    * @param fileTo Файл для загрузки удалённого файла (в файл эквивалента удалённого файла).
    * @param tmpFile Локальный файл для загрузки удалённого файла (эквивалент удалённого файла).
    */
   private synchronized void file_load_success_act(final File fileTo, final File tmpFile)
   {
      try
      {
         if (fileTo != null && tmpFile != null)
         {
            // The commit mark is dropped before fileTo is overwritten, so a cache file cut off
            // mid-copy is never reported as committed by _transact.exists(), either here or in
            // file_load_failed_act.
            _transact.remove(fileTo);
            if (copy(tmpFile, fileTo))
            {
               _transact.commit(fileTo);
               send_success(fileTo);
            } // if
            else
            {
               // A failed copy can leave fileTo truncated or partly written. It is deleted rather
               // than served, and since its commit mark was already removed it cannot later count
               // as a usable copy.
               if (!fileTo.delete())
               {
                  fileTo.deleteOnExit();
               } // if
               send_failed(fileTo);
            } // else
         } // if
         else
         {
            // With a null fileTo there is no waiter entry to find, so nobody is notified.
            send_failed(fileTo);
         } // else
      }
      finally
      {
         // tmpFile is removed on every path, and deleteOnExit is the fallback when delete() fails.
         if (tmpFile != null)
         {
            if (!tmpFile.delete())
            {
               tmpFile.deleteOnExit();
            } // if
         } // if
      } // try
   } // file_load_success_act

   /**
    * Установка времени последней модификации файла на клиенте.
    * В случае неудачи ошибка протоколируется.
    * @param file Файл на клиенте.
    * @param time Устанавливаемое время последней модификации.
    */
   private void modify_date(final File file, final long time)
   {
      // File.lastModified() returns 0 for a missing file or an I/O error, so such a value leaves
      // the time unchanged. A negative time would make setLastModified throw.
      if (file != null && time > 0)
      {
         try
         {
            file.setLastModified(time);
         }
         catch(IllegalArgumentException exc)
         {
            if (_log != null)
            {
               _log.error(LOG_TAG, FLCache.class.getName(), exc);
            } // if
         } // try
      } // if
   } // modify_date

   /**
    * Копирование фалов.
    * Выполняет открытие файлов на клиенте (входного для чтения, выходного для записи).
    * После открытия файлов выполняется копирование.
    * При необходимости исключения записываются в протокол.
    * @param from Входной файл на клиенте.
    * @param to Выходной файл на клиенте.
    * @return Признак успешности завершения операции копирования
    * (читаемых данных записаны в выходной файл).
    */
   private boolean copy(final File from, final File to)
   {
      boolean res = false;
      InputStream is = null;
      OutputStream os = null;
      try
      {
         if (from != null && to != null)
         {
            is = new FileInputStream(from);
            os = new FileOutputStream(to, false);
            final byte[] buffer = new byte[DEFAULT_BUFFER_LENGTH];
            for(;;)
            {
               final int len = is.read(buffer);
               if (len != -1)
               {
                  os.write(buffer, 0, len);
               } // if
               else
               {
                  break;
               } // else
            } // for
            os.flush();
            // The output is closed before the date is set, so setting the time is the last change
            // made to the file. It is set to null so the finally block does not close it a second
            // time.
            os.close();
            os = null;
            // The cache file takes tmpFile's modification time, which is the server's time when
            // the loader set one.
            modify_date(to, from.lastModified());
            res = true;
         } // if
      }
      catch(IOException exc)
      {
         if (_log != null)
         {
            _log.error(LOG_TAG, FLCache.class.getName(), exc);
         } // if
      }
      finally
      {
         // After an exception both streams are still open at this point. Closing them releases the
         // partly written file before file_load_success_act deletes it.
         close(is);
         close(os);
      } // try
      return(res);
   } // copy

   /**
    * Закрытие потоков ввода-вывода.
    * Закрытие потоков ввода и вывода после чтения и записи файлов.
    * В случае неудачи закрытия потока ошибка протоколируется.
    * @param elem Поток ввода и вывода на клиенте.
    */
   private void close(final Closeable elem)
   {
      if (elem != null)
      {
         try
         {
            elem.close();
         }
         catch(IOException exc)
         {
            if (_log != null)
            {
               _log.error(LOG_TAG, FLCache.class.getName(), exc);
            } // if
         } // try
      } // if
   } // close

   /**
    * Завершение загрузки файла и запись его в локальную фалойвую систему.
    * Добавление объекта загрузчика (LoadFileFailedAct), реализующего интерфейс
    * Runnable, в очередь операций.
    * Если добавить объект в очередь не удалось, выполнение объекта загрузчика
    * выполняется сразу же.
    * @param fileTo Файл для загрузки удалённого файла (в файл эквивалента удалённого файла).
    * @param tmpFile Локальный файл для загрузки удалённого файла (эквивалент удалённого файла).
    */
   private void file_load_failed(final File fileTo, final File tmpFile)
   {
      if (!enqueue(new LoadFileFailedAct(fileTo, tmpFile)))
      {
         file_load_failed_act(fileTo, tmpFile);
      } // if
   } // file_load_failed

   /**
    * Заверщение загрузки файла и запись его в локальную фалойвую систему.
    * Проверка наличия локального файла и завершённой транзакции для него.
    * В случае успешной проверки выполнится оповещение о завершении загрузки файла.
    * В противном случае оповестить о неудаче.
    * @param fileTo Файл для загрузки удалённого файла (в файл эквивалента удалённого файла).
    * @param tmpFile Локальный файл для загрузки удалённого файла (эквивалент удалённого файла).
    */
   private synchronized void file_load_failed_act(final File fileTo, final File tmpFile)
   {
      try
      {
         // A failed download still counts as success when an earlier copy of fileTo exists with a
         // committed transaction, and its waiters then get the older cached file. Only a missing
         // file or a missing commit mark leads to send_failed.
         if (fileTo != null && fileTo.exists() && _transact.exists(fileTo))
         {
            send_success(fileTo);
         } // if
         else
         {
            send_failed(fileTo);
         } // else
      }
      finally
      {
         if (tmpFile != null)
         {
            if (!tmpFile.delete())
            {
               tmpFile.deleteOnExit();
            } // if
         } // if
      } // try
   } // file_load_failed_act

   /**
    * Уведомление о неудачной попытке загрузить удалённый файл в локальную файловую систему.
    * Выполняет все действия при неудачной загрузке (обратные вызовы),
    * соответствующие объекту file.
    * В случае неудачи, ошибка протоколируется.
    * @param file Файл для загрузки удалённого файла (в файл эквивалента удалённого файла).
    */
   private void send_failed(final File file)
   {
      if (file != null)
      {
         try
         {
            // The entry is removed, not read, so the waiter lists are detached before any callback
            // runs. Each callback fires once, and the next load of the same file starts a new
            // download.
            final Pair<Collection<ActionListener<File>>, Collection<Runnable>> pair = _fileMap.remove(file);
            if (pair != null && pair.second != null && !pair.second.isEmpty())
            {
               final Iterator<Runnable> iter = pair.second.iterator();
               if (iter != null)
               {
                  while(iter.hasNext())
                  {
                     final Runnable elem = iter.next();
                     if (elem != null)
                     {
                        // Callbacks run on the calling thread while this object's lock is held. An
                        // UnsupportedOperationException from one skips the rest, and the entry is
                        // already gone by then.
                        elem.run();
                     } // if
                  } // while
               } // if
            } // if
         }
         catch(UnsupportedOperationException exc)
         {
            if (_log != null)
            {
               _log.error(LOG_TAG, FLCache.class.getName(), exc);
            } // if
         } // try
      } // if
   } // send_failed

   /**
    * Уведомление об успешной загрузке удалённого файла в локальную файловую систему.
    * Выполняет все действия при успешной загрузке (обратные вызовы),
    * соответствующие объекту file.
    * @param file Файл для загрузки удалённого файла (в файл эквивалента удалённого файла).
    */
   private void send_success(final File file)
   {
      if (file != null)
      {
         try
         {
            final Pair<Collection<ActionListener<File>>, Collection<Runnable>> pair = _fileMap.remove(file);
            if (pair != null && pair.first != null && !pair.first.isEmpty())
            {
               final Iterator<ActionListener<File>> iter = pair.first.iterator();
               if (iter != null)
               {
                  while(iter.hasNext())
                  {
                     final ActionListener<File> elem = iter.next();
                     if (elem != null)
                     {
                        // Listeners receive the cache file fileTo, never the temporary file.
                        elem.action(file);
                     } // if
                  } // while
               } // if
            } // if
         }
         catch(UnsupportedOperationException exc)
         {
            if (_log != null)
            {
               _log.error(LOG_TAG, FLCache.class.getName(), exc);
            } // if
         } // try
      } // if
   } // send_success

   /**
    * Получение имени временного файла.
    * Временный файл создаётся в каталоге, заданном
    * в интерфейсе конфигурации кэширования файлов.
    * В случае неудачи, ошибка протоколируется и возвращается null.
    * @return tmpFile Имя временного файла.
    */
   private File get_tmp_file_name()
   {
      File res = null;
      try
      {
         if (_cfg != null)
         {
            final File tmpDir = _cfg.get_tmp_dir();
            if (tmpDir != null)
            {
               // The result of mkdirs() is ignored. The isDirectory() check below decides instead,
               // so a failed create, or a plain file at that path, gives null.
               if (!tmpDir.exists())
               {
                  tmpDir.mkdirs();
               } // if
               if (tmpDir.isDirectory())
               {
                  // createTempFile creates an empty file with a unique name using the flc_ prefix
                  // and .tmp suffix, so parallel loads never share a temporary file. The caller is
                  // responsible for deleting it.
                  res = File.createTempFile("flc_", ".tmp", tmpDir);
               } // if
            } // if
         } // if
      }
      catch(IOException exc)
      {
         if (_log != null)
         {
            _log.error(LOG_TAG, FLCache.class.getName(), exc);
         } // if
      } // try
      return(res);
   } // get_tmp_file_name

   /**
    * Имя файла.
    * Имя файла определяется с помощью объекта в интерфейсе получения имени и
    * расположения локального файла для загружаемого с удалённого сервера файла.
    * @param from Адрес файла на сервере.
    * @return - Имя файла.
    */
   private File get_file_name(final URL from)
   {
      File res = null;
      if (_storage != null)
      {
         res = _storage.get_file_name(from, _cfg);
      } // if
      return(res);
   } // get_file_name

   /**
    * Проверка: нужно ли загружать файл заново.
    * В случае отсутствия определения объекта в политики управления кэшированием
    * файлов возвращается значение TRUE.
    * @param from Адрес файла на сервере.
    * @param file Локальный файл для загрузки удалённого файла (эквивалент удалённого файла).
    * @return Признак необходимости загрузки файла.
    */
   private boolean need_to_reload(final URL from, final File file)
   {
      // Reload is the default, so without a politic every request downloads.
      boolean res = true;
      if (_politic != null)
      {
         res = _politic.need_to_reload(from, file, _transact);
      } // if
      return(res);
   } // need_to_reload

   /**
    * Запуск загрузки удалённого файла во временный файл на клиенте.
    * Если загрузка не нужна, сразу выполняется действие при успешной загрузке.
    * Если загрузка этого файла уже идёт, операции добавляются к ожидающим её результата.
    * Временный файл удаляется, если новая загрузка не запускалась.
    * В случае неудачи, ошибка протоколируется.
    * @param from Адрес файла на сервере.
    * @param fileTo Файл для загрузки удалённого файла (в файл эквивалента удалённого файла).
    * @param tmpFile Временный файл загрузки.
    * @param succ Операция при успешной загрузке файла.
    * @param failed Операция при неудачной загрузке файла.
    * @return Признак успешного выполнения операции.
    */
   private synchronized boolean load(final URL from, final File fileTo,
         final File tmpFile, final ActionListener<File> succ, final Runnable failed)
   {
      boolean res = false;
      boolean created = false;
      boolean skipLoad = false;
      boolean answered = false;
      try
      {
         // The politic is asked before the in-flight check. A file it deems fresh is handed back
         // at once, even while a download of that same file is running.
         if (need_to_reload(from, fileTo))
         {
            /* пора извлекать файл с сервера */
            Pair<Collection<ActionListener<File>>, Collection<Runnable>> pair = _fileMap.get(fileTo);
            // No entry means no download of fileTo is running, so this request is the one that
            // starts it.
            if (pair == null)
            {
               pair = new Pair<Collection<ActionListener<File>>, Collection<Runnable>>(new ArrayList<ActionListener<File>>(
                           DEFAULT_WAIT_QUEUE_LENGTH), new ArrayList<Runnable>(DEFAULT_WAIT_QUEUE_LENGTH));
               _fileMap.put(fileTo, pair);
               created = true;
            } // if
            if (pair.first != null && pair.second != null)
            {
               // ArrayList.add always returns true and accepts duplicates, so a listener
               // registered twice for the same file is called twice.
               if (pair.first.add(succ) && pair.second.add(failed))
               {
                  res = true;
               } // if
               else
               {
                  res = false;
               } // if
               if (!res)
               {
                  // If a collection refused the add, a pair that is already present still counts
                  // as registered. Otherwise both adds are undone, so the success and failure
                  // lists stay paired.
                  if (pair.first.contains(succ) && pair.second.contains(failed))
                  {
                     res = true;
                  } // if
                  else
                  {
                     res = false;
                  } // if
                  if (!res)
                  {
                     pair.first.remove(succ);
                     pair.second.remove(failed);
                     if (created)
                     {
                        _fileMap.remove(fileTo);
                     } // if
                  } // if
               } // if
            } // if
            else
            {
               if (created)
               {
                  _fileMap.remove(fileTo);
               } // if
            } // else
            // Only the request that created the entry starts the loader, writing into its own
            // tmpFile. Later requests for the same fileTo just add their actions to this entry and
            // wait for the same result.
            if (res && created)
            {
               /* подключаем загрузчик */
               if (!_fileLoader.load(from, tmpFile, new LoadFileSuccess(fileTo, tmpFile), new LoadFileFailed(fileTo, tmpFile)))
               {
                  // The entry was created under this lock, so no other waiter can be in it yet.
                  // Dropping it loses only this request, and the false result makes LoadFileAct
                  // run its failed action.
                  _fileMap.remove(fileTo);
                  res = false;
               } // if
               answered = true;
            } // if
            else
            {
               if (res)
               {
                  // This request joined a download that is already running, so its own tmpFile is
                  // unused and is deleted in finally.
                  skipLoad = true;
               } // if
            } // else
         } // if
         else
         {
            res = true;
            skipLoad = true;
            // The file is fresh, so succ runs now on the worker thread with the cached fileTo
            // while this object's lock is held. failed is never called for this request.
            succ.action(fileTo);
         } // else
      }
      catch(UnsupportedOperationException exc)
      {
         if (_log != null)
         {
            _log.error(LOG_TAG, FLCache.class.getName(), exc);
         } // if
      } // try
      catch(ClassCastException exc)
      {
         if (_log != null)
         {
            _log.error(LOG_TAG, FLCache.class.getName(), exc);
         } // if
      } // catch
      catch(IllegalArgumentException exc)
      {
         if (_log != null)
         {
            _log.error(LOG_TAG, FLCache.class.getName(), exc);
         } // if
      } // catch
      catch(NullPointerException exc)
      {
         if (_log != null)
         {
            _log.error(LOG_TAG, FLCache.class.getName(), exc);
         } // if
      } // catch
      finally
      {
         // A loader that threw started no download, so the entry this request created is dropped
         // and the request fails like a rejected one.
         if (created && !answered)
         {
            _fileMap.remove(fileTo);
            res = false;
         } // if
         // The temporary file survives only when a new download was started. In that case
         // file_load_success_act or file_load_failed_act deletes it after the result arrives.
         if ((res == false || skipLoad) && (tmpFile != null))
         {
            if (!tmpFile.delete())
            {
               tmpFile.deleteOnExit();
            } // if
         } // if
      } // try
      return(res);
   } // load

   /**
    * Выполнение загрузки файла.
    * Получить имя временного файла и загрузить файл.
    * @param from Адрес файла на сервере.
    * @param succ Операция при успешной загрузке файла.
    * @param failed Операция при неудачной загрузке файла.
    * @return Признак выполнения загрузки файла.
    */
   private boolean load_action(final URL from, final ActionListener<File> succ, final Runnable failed)
   {
      boolean res = false;
      if (_fileLoader != null && _transact != null && from != null && succ != null
            && failed != null && _fileMap != null)
      {
         final File fileTo = get_file_name(from);
         if (fileTo != null)
         {
            // The temporary file already exists on disk once this returns, before load() decides
            // whether it is needed at all.
            final File tmpFile = get_tmp_file_name();
            if (tmpFile != null)
            {
               res = load(from, fileTo, tmpFile, succ, failed);
            } // if
         } // if
      } // if
      return(res);
   } // load_action

   /**
    * Загрузка удалённого файла.
    * Задание всех необходимых параметров для загрузки удалённого файла в локальную
    * файловую систему.
    * @param from Адрес файла на сервере.
    * @param succ Операция при успешной загрузке файла.
    * @param failed Операция при неудачной загрузке файла.
    * @return Признак добавления объекта загрузчика удалённого файла в локальную
    * файловую систему в очередь операций.
    */
   @Override
   public boolean load(final URL from, final ActionListener<File> succ, final Runnable failed)
   {
      boolean res = false;
      // Once the worker has been interrupted no new loads are accepted. A false result means
      // neither succ nor failed will be called for this request.
      if (from != null && succ != null && failed != null && _closed.get() == 0)
      {
         res = enqueue(new LoadFileAct(from, succ, failed));
      } // if
      return(res);
   } // load

   /**
    * Добавление операции в очередь операций.
    * @param run Добавляемая операция.
    * @return Признак добавления операции в очередь операций.
    */
   private boolean enqueue(final Runnable run)
   {
      boolean res = false;
      try
      {
         if (_opQueue != null && run != null)
         {
            synchronized(_opQueue)
            {
               // _closed is checked again under the queue lock, the same lock run() holds for its
               // exit check. An operation accepted here is therefore never left behind when the
               // worker stops on close.
               if (_closed.get() == 0)
               {
                  res = _opQueue.add(run);
                  // This wakes the worker that is blocked in run()'s wait.
                  _opQueue.notifyAll();
               } // if
            } // synchronized
         } // if
      }
      catch(IllegalStateException exc)
      {
         if (_log != null)
         {
            _log.error(LOG_TAG, FLCache.class.getName(), exc);
         } // if
      } // catch
      catch(ClassCastException exc)
      {
         if (_log != null)
         {
            _log.error(LOG_TAG, FLCache.class.getName(), exc);
         } // if
      } // catch
      catch(NullPointerException exc)
      {
         if (_log != null)
         {
            _log.error(LOG_TAG, FLCache.class.getName(), exc);
         } // if
      } // catch
      catch(IllegalArgumentException exc)
      {
         if (_log != null)
         {
            _log.error(LOG_TAG, FLCache.class.getName(), exc);
         } // if
      } // try
      return(res);
   } // enqueue

   /**
    * Возврат первого объекта из очереди операций.
    * В случае отсутствия объекта возвращается NULL.
    * @return Первый объект из очереди операций.
    */
   private Runnable dequeue()
   {
      Runnable res = null;
      try
      {
         if (_opQueue != null)
         {
            synchronized(_opQueue)
            {
               if (!_opQueue.isEmpty())
               {
                  res = _opQueue.remove();
               } // if
            } // synchronized
         } // if
      }
      catch(NoSuchElementException exc)
      {
         if (_log != null)
         {
            _log.error(LOG_TAG, FLCache.class.getName(), exc);
         } // if
      } // try
      return(res);
   } // dequeue

   /**
    * Выполнение операций из очереди операций.
    * Операции извлекаются из очереди и выполняются, пока очередь не опустеет.
    */
   private void run_action()
   {
      for(;;)
      {
         // Each operation runs outside the queue lock, so loader threads can enqueue their results
         // while it executes.
         final Runnable elem = dequeue();
         if (elem != null)
         {
            // An unchecked exception from an operation is not caught here and ends run().
            elem.run();
         } // if
         else
         {
            break;
         } // else
      } // for
   } // run_action

   /**
    * Цикл обработки очереди операций.
    * Если очередь операций существует, обработка продолжается.
    * Сверяется значение {@code _closed}.
    * В случае, если оно равно единице и очередь операций пуста,
    * обработка заканчивается. В противном случае ожидание
    * до тех пор, пока очередь операций пуста.
    * Затем выполняются операции из очереди.
    * Прерывание потока устанавливает флаг закрытия очереди операций.
    */
   @Override
   public void run()
   {
      while(_opQueue != null)
      {
         try
         {
            synchronized(_opQueue)
            {
               // The loop exits only when closed and drained, so operations queued before the
               // close still run.
               if (_closed.get() == 1 && _opQueue.isEmpty())
               {
                  break;
               } // if

               /* защита от фальшивых пробуждений */
               while(_opQueue.isEmpty())
               {
                  _opQueue.wait();
               }
            } // synchronized
            run_action();
         }
         catch(InterruptedException e)
         {
            // wait() clears the interrupt status when it throws. The loop goes on, drains whatever
            // is queued, and the exit check above then ends it.
            _closed.set(1);
         } // catch
      } // while
   } // run

   /**
    * Класс LoadFileAct является реализацией интерфейса Runnable.
    * Загрузка удалённого файла.
    * Используется в классе FLCache, реализующих интерфейс IFLCache,
    * для загрузки удалённого файла в локальную файловую систему.
    * Выполнение очереди заключается в загрузке удалённого файла в локальную файловую систему:
    * -- задание всех необходимых параметров для загрузки файла.
    * Действие, соответствующее неудачной загрузке файла,
    * выполняется при необходимости.
    */
   private class LoadFileAct implements Runnable
   {
      
      /**
       * Ссылка для получения удалённого файла.
       */
      private URL _from;
      
      /**
       * Операция при успешной загрузке файла.
       */
      private ActionListener<File> _succ;
      
      /**
       * Операция при неудачной загрузке файла.
       */
      private Runnable _fail;

      
      /**
       * Инициализация загрузчика удалённого файла в локальную файловую систему.
       * Инициализация выполняется с помощью задаваемых аргументами метода конструктора параметров:
       * -- from - ссылка на удалённый файл;
       * -- succ - операция при успешной загрузке файла;
       * -- failed - операция при неудачной загрузке файла.
       * @param from Ссылка на удалённый файл.
       * @param succ Операция при успешной загрузке файла.
       * @param failed Операция при неудачной загрузке файла.
       */
      public LoadFileAct(final URL from, final ActionListener<File> succ, final Runnable failed)
      {
         _from = from;
         _succ = succ;
         _fail = failed;
      } // LoadFileAct
      
      /**
       * Процедура исполнения задачи.
       * Задание всех необходимых параметров для загрузки удалённого файла в локальную файловую систему.
       * Если загрузка не удалась, выполняется операция оповещения получателей результата
       * загрузки файла при неудачной загрузке (_fail), если она определена.
       */
      @Override
      public void run()
      {
         // load_action returns false when there is no cache file name, no temporary file, or the
         // loader rejected the task or threw. The request's failed action then runs here.
         if (!load_action(_from, _succ, _fail))
         {
            if (_fail != null)
            {
               _fail.run();
            } // if
         } // if
      } // run
   } // LoadFileAct
   
   /**
    * Класс LoadFileFailed является реализацией интерфейса Runnable.
    * Завершение загрузки файла и запись его в локальную фалойвую систему в случае ошибки.
    * Используется в классе FLCache, реализующих интерфейс IFLCache,
    * для загрузки удалённого файла в локальную файловую систему.
    * Выполнение очереди заключается в добавлении в сообщении о неудачной
    * загрузке удалённого файла в локальную файловую систему:
    * -- объект загрузчика (LoadFileFailedAct), реализующий интерфейс Runnable.
    * Уведомление о завершении загрузки файла и запись его в локальную фалойвую систему выполняется.
    */
   private class LoadFileFailed implements Runnable
   {
      
      /**
       * Файл для загрузки удалённого файла (в файл эквивалента удалённого файла).
       */
      private File _file;
      
      /**
       * Локальный файл для загрузки удалённого файла (эквивалент удалённого файла).
       */
      private File _tmpFile;

      
      /**
       * Инициализация загрузчика удалённого файла при неудачной его загрузке в локальную файловую систему.
       * Инициализация выполняется с помощью задаваемых аргументами метода конструктора параметров:
       * -- file - файл для загрузки удалённого файла (в файл эквивалента удалённого файла);
       * -- tmpFile - локальный файл для загрузки удалённого файла (эквивалент удалённого файла).
       * @param file Файл для загрузки удалённого файла (в файл эквивалента удалённого файла).
       * @param tmpFile Локальный файл для загрузки удалённого файла (эквивалент удалённого файла).
       */
      public LoadFileFailed(final File file, final File tmpFile)
      {
         _file = file;
         _tmpFile = tmpFile;
      } // LoadFileFailed
      
      /**
       * Процедура исполнения задачи.
       * Добавление в очередь операций объекта загрузчика (LoadFileFailedAct),
       * реализующего интерфейс Runnable.
       * Уведомление о неудачной попытке загрузки удалённого файла в локальную файловую систему.
       */
      @Override
      public void run()
      {
         // This runs on the loader's thread and only queues the final step for the worker.
         file_load_failed(_file, _tmpFile);
      } // run
   } // LoadFileFailed
   
   /**
    * Класс LoadFileFailedAct является реализацией интерфейса Runnable.
    * Завершение загрузки файла и запись его в локальную фалойвую систему в случае неудачи загрузки.
    * Используется в классе FLCache, реализующих интерфейс IFLCache,
    * для загрузки удалённого файла в локальную файловую систему.
    * Если локальный файл отсутствует или для него нет завершённой транзакции,
    * выполняется действие обратного вызова, соответствующее неуспешному окончанию.
    * Иначе выполняется действие обратного вызова, соответствующее успешному окончанию
    * (уведомление о завершении загрузки).
    */
   private class LoadFileFailedAct implements Runnable
   {
      
      /**
       * Файл для загрузки удалённого файла (в файл эквивалента удалённого файла).
       */
      private File _file;
      
      /**
       * Локальный файл для загрузки удалённого файла (эквивалент удалённого файла).
       */
      private File _tmpFile;

      
      /**
       * Инициализация загрузчика удалённого файла при неудачи загрузки в локальную файловую систему.
       * Инициализация выполняется с помощью задаваемых аргументами метода конструктора параметров:
       * -- file - файл для загрузки удалённого файла (в файл эквивалента удалённого файла);
       * -- tmpFile - локальный файл для загрузки удалённого файла (эквивалент удалённого файла).
       * @param file Файл для загрузки удалённого файла (в файл эквивалента удалённого файла).
       * @param tmpFile Локальный файл для загрузки удалённого файла (эквивалент удалённого файла).
       */
      public LoadFileFailedAct(final File file, final File tmpFile)
      {
         _file = file;
         _tmpFile = tmpFile;
      } // LoadFileFailedAct
      
      /**
       * Процедура исполнения задачи.
       * Если файл существует, выполняется оповещение о завершении загрузки файла.
       * В случае неудачи загрузки удалённого файла в локальную файловую систему
       * оповестить об этом.
       */
      @Override
      public void run()
      {
         file_load_failed_act(_file, _tmpFile);
      } // run
   } // LoadFileFailedAct
   
   /**
    * Класс LoadFileSuccess является реализацией интерфейса Runnable.
    * Завершение загрузки файла и запись его в локальную фалойвую систему в случае успеха.
    * Используется в классе FLCache, реализующих интерфейс IFLCache,
    * для загрузки удалённого файла в локальную файловую систему.
    * Выполнение очереди заключается в том, что после загрузки удалённого файла
    * в локальную файловую систему в очередь операций добавляется:
    * -- объект загрузчика (LoadFileSuccessAct), реализующий интерфейс Runnable.
    * Уведомление о завершении загрузки файла и запись его в локальную фалойвую систему выполняется.
    */
   private class LoadFileSuccess implements Runnable
   {
      
      /**
       * Файл для загрузки удалённого файла (в файл эквивалента удалённого файла).
       */
      private File _file;
      
      /**
       * Локальный файл для загрузки удалённого файла (эквивалент удалённого файла).
       */
      private File _tmpFile;

      
      /**
       * Инициализация загрузчика файла при удачной его загрузке в локальную файловую систему.
       * Инициализация выполняется с помощью задаваемых аргументами метода конструктора параметров:
       * -- file - файл для загрузки удалённого файла (в файл эквивалента удалённого файла);
       * -- tmpFile - локальный файл для загрузки удалённого файла (эквивалент удалённого файла).
       * @param file Файл для загрузки удалённого файла (в файл эквивалента удалённого файла).
       * @param tmpFile Локальный файл для загрузки удалённого файла (эквивалент удалённого файла).
       */
      public LoadFileSuccess(final File file, final File tmpFile)
      {
         _file = file;
         _tmpFile = tmpFile;
      } // LoadFileSuccess
      
      /**
       * Процедура исполнения задачи.
       * Уведомление об успешном завершении загрузки файла и его записи в локальную фалойвую систему.
       */
      @Override
      public void run()
      {
         file_load_success(_file, _tmpFile);
      } // run
   } // LoadFileSuccess
   
   /**
    * Класс LoadFileSuccessAct является реализацией интерфейса Runnable.
    * Завершение загрузки файла и запись его в локальную фалойвую систему.
    * Используется в классе FLCache, реализующих интерфейс IFLCache,
    * для загрузки удалённого файла в локальную файловую систему.
    * Выполнение очереди заключается в загрузке удалённого файла в локальную файловую систему:
    * -- запись удалённого файла в транзакцию локальной файловой системы;
    * -- завершение записи удалённого файла в транзакции локальной файловой системы.
    * Уведомление о завершении загрузки файла и запись его в локальную фалойвую систему
    * выполняется после удачной записи удалённого файла в локальную файловую систему.
    */
   private class LoadFileSuccessAct implements Runnable
   {

      /**
       * Файл для загрузки удалённого файла (в файл эквивалента удалённого файла).
       */
      private File _file;
     
      /**
       * Локальный файл для загрузки удалённого файла (эквивалент удалённого файла).
       */
      private File _tmpFile;
     
      
      /**
       * Инициализация загрузчика файла при удачной загрузке в локальную файловую систему.
       * Инициализация выполняется с помощью задаваемых аргументами метода конструктора параметров:
       * -- file - файл для загрузки удалённого файла (в файл эквивалента удалённого файла);
       * -- tmpFile - локальный файл для загрузки удалённого файла (эквивалент удалённого файла).
       * @param file Файл для загрузки удалённого файла (в файл эквивалента удалённого файла).
       * @param tmpFile Локальный файл для загрузки удалённого файла (эквивалент удалённого файла).
       */
      public LoadFileSuccessAct(final File file, final File tmpFile)
      {
         _file =  file;
         _tmpFile = tmpFile;
      } // LoadFileSuccessAct
     
      /**
       * Процедура исполнения задачи.
       * После завершения записи удалённого файла в локальную файловую систему
       * выполняется уведомление об успешном завершении его загрузки.
       */
      @Override
      public void run()
      {
         file_load_success_act(_file, _tmpFile);
      } // run
   } // LoadFileSuccessAct
   
}// FLCache

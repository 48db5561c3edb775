/*
 * Saves deferred actions in an IStorage and replays them later. enqueue serializes the element to
 * a hex string, stores it as additional data under a new key, and copies the accompanying stream
 * into that key's write stream. It then passes the record to replace_key with a fresh key and
 * COMPLETE_KEY. iterator walks the key set for COMPLETE_KEY and yields one DeferredRun per key.
 * Running it decodes the element, opens the stored stream and calls exec; on success it deletes
 * the record.
 */
package ru.brivalia.deferred;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.util.Iterator;
import java.util.Set;

import ru.brivalia.csts.IStorage;
import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;

/**
 * класс-реализация работы с отложенной доставкой сообщений непосредственно
 * через хранилище.
 */
public class DeferredDeliver implements IDeferredDeliver
{
    private static final String LOG_TAG       = "DEFERRED_DELIVER";
    /**
     * Name of the additional-data entry holding the hex-serialized element; enqueue writes it and
     * DeferredRun.run reads it back.
     */
    private static final String DEFER_NAME    = "DEFERRED_NAME";
    /**
     * Key set name shared by enqueue(Long), the iterator and DeferredRun removal; changing it
     * orphans records already stored under the old name.
     */
    private static final String COMPLETE_KEY  = "COMPLITE_KEY";
    /**
     * Chunk size for copying the caller's stream into storage.
     */
    private static final int    BUFFER_LENGTH = 1024;

    private IStorage _storage = null;
    private ILog _log = null;

    /**
     * создание объекта работы с отложенной доставкой сообщений непосредственно
     * через хранилище.
     * @param storage хранилище
     * @throws NullPointerException если параметр storage==null
     */
    public DeferredDeliver(IStorage storage)
    {
        if (storage == null)
            throw new NullPointerException("storage must be not null");

        _storage = storage;
        // The logger may be null; every use below checks it first.
        _log = LogInstance.get_log(DeferredDeliver.class);
    }

    /**
     * безопасно закрывает данный поток
     * @param elem закрываемый поток
     */
    private void close(Closeable elem)
    {
        // Ignores null and logs close failures instead of throwing, so finally blocks can call it
        // on streams that were never opened without masking the original outcome.
        if (elem != null)
        {
            try
            {
                elem.close();
            }
            catch (IOException exc)
            {
                if (_log != null)
                    _log.error(LOG_TAG, DeferredDeliver.class.getName(), exc);
            }
        }
    }

    /**
     * сериализует данный объект
     * @param elem обрабатываемый объект
     * @return строка сериализованного объекта или null в случае ошибки
     */
    private String serialize(IDeferredElement elem)
    {
        String res = null;
        ByteArrayOutputStream bos = null;
        ObjectOutputStream oos = null;

        if (elem != null)
        {
            try
            {
                bos = new ByteArrayOutputStream();
                oos = new ObjectOutputStream(bos);
                oos.writeObject(elem);
                oos.flush();

                // Each byte becomes exactly two uppercase hex digits: 10 gives "0A" and -1 gives
                // "FF". The text is always twice the byte count, which the even-length check in
                // get_deferred_element depends on.
                byte[] arr = bos.toByteArray();
                if (arr != null)
                {
                    StringBuilder builder = new StringBuilder();
                    for (int i=0; i<arr.length; ++i)
                        builder.append(String.format("%02X", arr[i]));

                    res = builder.toString();
                }
            }
            catch (IOException exc)
            {
                if (_log != null)
                    _log.error(LOG_TAG, DeferredDeliver.class.getName(), exc);
            }
            finally
            {
                // Runs whether or not writing succeeded; on IOException the method returns null
                // after logging.
                close(oos);
                close(bos);
            }
        }

        return res;
    }

    /**
     * переносит запись под новый ключ в набор завершённых записей
     * @param key ключ записи
     * @return true в случае успеха
     */
    private boolean enqueue(Long key)
    {
        boolean res = false;

        if (key != null && _storage != null)
        {
            // A second key is requested for the completed record; a missing key or a failed
            // replace_key makes this return false.
            Long newKey = _storage.get_unique_key();
            if (newKey != null)
                res = _storage.replace_key(key, newKey, COMPLETE_KEY);
        }

        return res;
    }

    public boolean enqueue(IDeferredElement elem, InputStream is)
    {
        boolean res = false;
        OutputStream os = null;

        if (elem != null && _storage != null)
        {
            try
            {
                Long key = _storage.get_unique_key();
                if (key != null)
                {
                    // The write stream is opened before serialization, so an unserializable
                    // element still leaves this key's stream open until the finally block closes
                    // it.
                    os = _storage.open_write(key);
                    if (os != null)
                    {
                        String ems = serialize(elem);
                        if (ems != null && _storage.store_additional(key, DEFER_NAME, ems))
                        {
                            if (is != null)
                            {
                                int length;
                                byte[] bytes = new byte[BUFFER_LENGTH];

                                // Copies until end of stream; the caller's stream is read fully
                                // but not closed here.
                                while ((length = is.read(bytes))!=-1)
                                    os.write(bytes, 0, length);

                                os.flush();
                                // Closed and nulled before the record is moved, so its data is
                                // complete first and the finally block does not close it twice.
                                // When is is null nothing is written and os is closed only in
                                // finally.
                                os.close();
                                os = null;
                            }

                            // If moving the record fails, the data under the first key is removed
                            // and false is returned.
                            if ((res = enqueue(key)) == false)
                                _storage.remove(key);
                        }
                    }
                }

            }
            catch (IOException exc)
            {
                if (_log != null)
                    _log.error(LOG_TAG, DeferredDeliver.class.getName(), exc);
            }
            finally
            {
                close(os);
            }
        }

        return res;
    }

    /**
     * Returns null rather than an empty iterator when storage is null or the key set or its
     * iterator is null, so callers must check the result before looping.
     */
    public Iterator<Runnable> iterator()
    {
        Iterator<Runnable> res = null;

        try
        {
            if (_storage != null)
                res = new DeferredIterator(_storage);
        }
        catch (NullPointerException exc)
        {
            if (_log != null && _log.is_info_mode())
                _log.info(LOG_TAG, DeferredDeliver.class.getName(), exc);
        }
        catch (IllegalArgumentException exc)
        {
            if (_log != null && _log.is_info_mode())
                _log.info(LOG_TAG, DeferredDeliver.class.getName(), exc);
        }

        return res;
    }

    /**
     * итератор по завершённым записям хранилища
     */
    private static class DeferredIterator implements Iterator<Runnable>
    {
        private IStorage _storage = null;
        private Set<Long> _set = null;
        private Iterator<Long> _iter = null;
        private ILog _log = null;

        public DeferredIterator(IStorage storage)
        {
            if (storage == null)
                throw new NullPointerException("storage must be not null");

            _storage = storage;
            // A null set or iterator raises IllegalArgumentException, which
            // DeferredDeliver.iterator catches and logs at info level.
            _set = _storage.get_key_set(COMPLETE_KEY);
            if (_set == null)
                throw new IllegalArgumentException("get_key_set return null");

            _iter = _set.iterator();
            if (_iter == null)
                throw new IllegalArgumentException("set return null iterator");

            _log = LogInstance.get_log(DeferredIterator.class);
        }

        public boolean hasNext()
        {
            boolean res = false;

            if (_iter != null)
                res = _iter.hasNext();

            return res;
        }

        /**
         * Returns null for a null key or a failed DeferredRun construction. NoSuchElementException
         * from an exhausted iterator is not caught and propagates to the caller.
         */
        public Runnable next()
        {
            Runnable res = null;

            try
            {
                if (_iter != null && _storage != null)
                {
                    Long key = _iter.next();
                    if (key != null)
                        res = new DeferredRun(_storage, key);
                }
            }
            catch (NullPointerException exc)
            {
                if (_log != null)
                    _log.error(LOG_TAG, DeferredIterator.class.getName(), exc);
            }

            return res;
        }

        /**
         * Delegates to the storage's set iterator; it removes nothing from storage unless that set
         * is backed by it.
         */
        public void remove()
        {
            if (_iter != null)
                _iter.remove();
        }
    }

    /**
     * выполнение отложенного элемента, сохранённого под данным ключом
     */
    private static class DeferredRun implements Runnable
    {
        private IStorage _storage = null;
        private Long _key = null;
        private ILog _log = null;

        public DeferredRun(IStorage storage, Long key)
        {
            if (storage == null)
                throw new NullPointerException("storage must be not null");

            if (key == null)
                throw new NullPointerException("key must be not null");

            _storage = storage;
            _key = key;

            _log = LogInstance.get_log(DeferredRun.class);
        }

        /**
         * безопасно закрывает данный поток
         * @param elem закрываемый поток
         */
        private void close(Closeable elem)
        {
            if (elem != null)
            {
                try
                {
                    elem.close();
                }
                catch (IOException exc)
                {
                    if (_log != null)
                        _log.error(LOG_TAG, DeferredRun.class.getName(), exc);
                }
            }
        }

        /**
         * Reverses serialize: each pair of hex characters becomes one byte, e.g. "0A" gives
         * (0<<4)+10 = 10 and "FF" gives 255, cast to -1. An empty or odd-length string returns
         * null without logging.
         */
        private IDeferredElement get_deferred_element(String hex)
        {
        	IDeferredElement res = null;

		if (hex != null)
		{
			int length = hex.length();

			if (length > 0 && (length % 2) == 0)
			{
				byte[] array = new byte[length/2];

				for (int i=0, j=0; i<length; i+=2, ++j)
				{
					// Character.digit returns -1 for a non-hex character, and that value is folded
					// into the byte without an error.
					array[j] = (byte)((Character.digit(hex.charAt(i), 16) << 4) +
							   Character.digit(hex.charAt(i+1), 16));
				}

				ByteArrayInputStream bis = null;
				ObjectInputStream ois = null;

	            try
	            {
	            	bis = new ByteArrayInputStream(array);
	            	ois = new ObjectInputStream(bis);
	            	Object obj = ois.readObject();

	            	// Any decoded object that is not an IDeferredElement yields null, so run skips
	            	// the record.
	            	if (obj != null && obj instanceof IDeferredElement)
	            		res = (IDeferredElement)obj;
	            }
	            catch (ClassNotFoundException exc)
	            {
	                if (_log != null)
	                    _log.error(LOG_TAG, DeferredRun.class.getName(), exc);
	            }
	            catch (StreamCorruptedException exc)
	            {
	                if (_log != null)
	                    _log.error(LOG_TAG, DeferredRun.class.getName(), exc);
	            }
	            catch (IOException exc)
	            {
	                if (_log != null)
	                    _log.error(LOG_TAG, DeferredRun.class.getName(), exc);
	            }
	            finally
	            {
	            	close(ois);
	            	close(bis);
	            }
			}
		}

        	return res;
        }

        /**
         * Records whose element cannot be read are left in storage. Records whose exec returns
         * false or throws IOException also stay in the COMPLETE_KEY set, so a later iteration runs
         * them again.
         */
        public void run()
        {
            InputStream is = null;

            try
            {
                String str;

                if (_storage != null && _key != null &&
                    (str = _storage.get_additional(_key, DEFER_NAME))!=null)
                {
                    IDeferredElement elem = get_deferred_element(str);
                    if (elem != null)
                    {
                        is = _storage.open_read(_key);
                        if (elem.exec(is))
                        {
                            // The read stream is closed before the record is deleted; the null
                            // assignment keeps finally from closing it again.
                            close(is);
                            is = null;

                            // The key leaves the completed set first, then its data and additional
                            // entries are removed.
                            _storage.remove(_key, COMPLETE_KEY);
                            _storage.remove(_key);
                        }
                    }
                }
            }
            catch (IOException exc)
            {
                if (_log != null)
                    _log.error(LOG_TAG, DeferredRun.class.getName(), exc);
            }
            finally
            {
                close(is);
            }
        }
    }

}

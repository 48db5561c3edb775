/*
 * Produces DiskInputDataSource instances whose reads go through a copy of the file kept in
 * storage. At construction one unique storage key is reserved for the lifetime of this object.
 * LocalIOBuilder writes the copy under that key on the first read, either straight from the file
 * or from a stream produced by an optional wrapped builder, and opens later reads from storage.
 * LocalAListener forwards to the caller's listener and then deletes the copy. newInstance attaches
 * an IPromote for the same key, from storage or from SPWrapper.
 */
package ru.brivalia.csts;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.brivalia.io.IPromote;
import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;
import ru.brivalia.source.DiskInputDataSource;
import ru.brivalia.util.ActionListener;
import ru.brivalia.util.IBuilder;
import ru.brivalia.util.IOBuilder;

public class CLISource implements IBuilder<DiskInputDataSource> {

    private static final String LOG_TAG = "CRI_SOURCE";
    /**
     * Buffer size for stream copies into storage; it affects only the number of read and write
     * calls per copy.
     */
    private static final int DEFAULT_BUFFER_LENGTH = 1024;

    private File _file;
    private IStorage _storage;
    /**
     * Used both by the data sources built here and by LocalAListener, which reads its key to drop
     * the stored copy.
     */
    private LocalIOBuilder _builder;
    private ActionListener<File> _listener;
    private ILog _log;

    /**
     * An inner, non-static class so it can use the outer _storage and _builder. It calls the
     * wrapped listener before removing the copy. A failed removal is only logged, so action does
     * not throw.
     */
    private class LocalAListener implements ActionListener<File> {

        private ActionListener<File> _listener;
        private ILog _log;

        public LocalAListener() {
            _listener = null;
            _log = LogInstance.get_log(LocalAListener.class);
        }

        public LocalAListener(ActionListener<File> listener) {
            _listener = listener;
            _log = LogInstance.get_log(LocalAListener.class);
        }

        @Override
        public void action(File elem) {
            if (_listener != null) {
                _listener.action(elem);
            }
            try {
                if (_storage != null && _builder != null) {
                    _storage.remove(_builder.get_key());
                }
            } catch (IOException exc) {
                if (_log != null) {
                    _log.error(LOG_TAG, LocalAListener.class.getName(), exc);
                }
            }
        }
    }

    /**
     * Bound to a single storage key chosen at construction, and every write, read and removal goes
     * through that key.
     */
    private static class LocalIOBuilder implements IOBuilder<InputStream, File> {

        private Long _key;
        private IOBuilder<InputStream, File> _builder;
        private IStorage _storage;
        private ILog _log;

        public LocalIOBuilder(IStorage storage) {
            if (storage == null) {
                throw new NullPointerException("storage must be not null");
            }
            // Taking the key up front keeps the write, the reads and the final removal on the same
            // entry. A null key is refused because each storage call depends on it.
            _key = storage.get_unique_key();
            if (_key == null) {
                throw new IllegalArgumentException("storage key must be not null");
            }
            _builder = null;
            _storage = storage;
            _log = LogInstance.get_log(LocalIOBuilder.class);
        }

        /**
         * The builder may be null, in which case newInstance falls back to copying the file bytes
         * directly; the outer constructor always passes a non-null one.
         */
        public LocalIOBuilder(IOBuilder<InputStream, File> builder, IStorage storage) {
            if (storage == null) {
                throw new NullPointerException("storage must be not null");
            }
            _key = storage.get_unique_key();
            if (_key == null) {
                throw new IllegalArgumentException("storage key must be not null");
            }
            _builder = builder;
            _storage = storage;
            _log = LogInstance.get_log(LocalIOBuilder.class);
        }

        public Long get_key() {
            return _key;
        }

        /**
         * Безопасное закрытие закрываемого ресурса
         *
         * @param elem - закрываемый ресурс
         */
        private void close(Closeable elem) {
            if (elem != null) {
                try {
                    elem.close();
                } catch (IOException exc) {
                    if (_log != null) {
                        _log.error(LOG_TAG, LocalIOBuilder.class.getName(), exc);
                    }
                }
            }
        }

        /**
         * Операция записи в хранилище данных, считываемых из входного потока
         *
         * @param is - входной поток
         * @return - результат операции
         * @throws IOException - ошибка в ходе выполения операции записи в
         * хранилище данных
         */
        private boolean store(InputStream is) throws IOException {
            // Streams is into the storage entry 1024 bytes at a time. The result is false with
            // nothing written when is is null or open_write returns null. The finally block closes
            // both streams, so the input is always consumed and closed. On an IOException the
            // half-written entry is deleted before the exception is rethrown, so exists does not
            // later report a partial copy as cached.
            boolean res = false;
            OutputStream os = null;
            if (is != null) {
                try {
                    os = _storage.open_write(_key);
                    if (os != null) {
                        int len = 0;
                        byte[] buffer = new byte[DEFAULT_BUFFER_LENGTH];
                        while ((len = is.read(buffer)) != -1) {
                            os.write(buffer, 0, len);
                        }
                        os.flush();
                        res = true;
                    }
                } catch (IOException exc) {
                    if (_storage != null && _key != null) {
                        _storage.remove(_key);
                    }
                    throw exc;
                } finally {
                    close(is);
                    close(os);
                }
            }
            return res;
        }

        /**
         * Операция считывания данных из файла и записи их в хранилище данных
         *
         * @param file - исходный файл
         * @return - результат операции
         * @throws IOException - ошибка в ходе выполения операции чтения и записи
         * @see #store
         */
        private boolean read_and_store(File file) throws IOException {
            boolean res = false;
            if (file != null) {
                // If the file cannot be opened, FileInputStream throws before store is reached, so
                // storage stays untouched.
                res = store(new FileInputStream(file));
            }
            return res;
        }

        @Override
        public InputStream newInstance(File file) throws IOException {
            InputStream res = null;
            if (_storage != null && file != null && _storage.exists(_key)) {
                res = _storage.open_read(_key);
            } else if (_builder != null && file != null) {
                res = _builder.newInstance(file);
                if (res != null) {
                    if (store(res)) {
                        res = _storage.open_read(_key);
                    } else {
                        close(res);
                        res = null;
                    }
                }
            } else if (file != null) {
                if (read_and_store(file)) {
                    res = _storage.open_read(_key);
                }
            }
            return res;
        }
    }

    /**
     * Minimal form: no caller listener and no stream builder, so the stored copy is the file's
     * bytes as they are.
     */
    public CLISource(File file, IStorage storage) {
        if (file == null) {
            throw new NullPointerException("file must be not null");
        }
        if (storage == null) {
            throw new NullPointerException("storage must be not null");
        }
        init(file, new LocalAListener(), new LocalIOBuilder(storage), storage);
    }

    /**
     * Every argument must be non-null. The builder supplies the stream that gets stored, and the
     * listener is wrapped so the stored copy is deleted once it has run.
     */
    public CLISource(File file, ActionListener<File> listener, IOBuilder<InputStream, File> builder, IStorage storage) {
        if (file == null) {
            throw new NullPointerException("file must be not null");
        }
        if (storage == null) {
            throw new NullPointerException("storage must be not null");
        }
        if (listener == null) {
            throw new NullPointerException("listener must be not null");
        }
        if (builder == null) {
            throw new NullPointerException("builder must be not null");
        }
        init(file, new LocalAListener(listener), new LocalIOBuilder(builder, storage), storage);
    }

    private void init(File file, ActionListener<File> listener, LocalIOBuilder builder, IStorage storage) {
        _file = file;
        _builder = builder;
        _listener = listener;
        _storage = storage;
        _log = LogInstance.get_log(CLISource.class);
    }

    /**
     * Uses the storage's own IPromote for the key if it provides one, else an SPWrapper over the
     * same storage and key. A null result needs a null storage or file, which the constructors
     * forbid.
     */
    private IPromote create_promote_instance() throws IOException {
        IPromote res = null;
        if (_storage != null && _file != null) {
            res = _storage.get_promote_instance(_builder.get_key());
            if (res == null) {
                res = new SPWrapper(_storage, _builder.get_key());
            }
        }
        return res;
    }

    @Override
    public DiskInputDataSource newInstance() {
        DiskInputDataSource res = null;
        try {
            IPromote promote = create_promote_instance();
            if (promote != null) {
                res = new DiskInputDataSource(_file, _listener, _builder, promote);
            } else {
                res = new DiskInputDataSource(_file, _listener, _builder);
            }
        } catch (IOException exc) {
            if (_log != null) {
                _log.error(LOG_TAG, CLISource.class.getName(), exc);
            }
        }
        return res;
    }

}

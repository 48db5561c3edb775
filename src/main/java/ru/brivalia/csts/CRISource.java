/*
 * Caches the content of one URL in an IStorage and hands out RemoteInputDataSource objects that
 * read it. LocalIOBuilder takes one storage key when it is built. On each open it serves the
 * stored copy if that key exists; otherwise it fetches the URL through a delegate builder or a
 * plain URLConnection, copies the bytes into storage, and reopens them from there. LocalAListener
 * shares the same builder key, so its action passes the URL on to the caller's listener and then
 * deletes that entry. The progress object comes from storage, or an SPWrapper when storage has
 * none yet.
 */
package ru.brivalia.csts;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import ru.brivalia.io.IPromote;
import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;
import ru.brivalia.source.RemoteInputDataSource;
import ru.brivalia.util.ActionListener;
import ru.brivalia.util.IBuilder;
import ru.brivalia.util.IOBuilder;

public class CRISource implements IBuilder<RemoteInputDataSource> {
    private static final String LOG_TAG = "CRI_SOURCE";
    private static final int DEFAULT_BUFFER_LENGTH = 1024;

    private URL _url;
    /**
     * Holds the single storage key for this source; the listener reads it too, so the entry that
     * gets filled is the same one that gets removed.
     */
    private LocalIOBuilder _builder;
    private IStorage _storage;
    private ActionListener<URL> _listener;
    private ILog _log;

    /**
     * Every URL passed to this builder reads and writes the same key, taken from get_unique_key at
     * construction.
     */
    private static class LocalIOBuilder implements IOBuilder<InputStream, URL>{
        private Long _key;
        private IOBuilder<InputStream,URL> _builder;
        private IStorage _storage;
        private ILog _log;

        public LocalIOBuilder(IOBuilder<InputStream,URL> builder, IStorage storage){
            if(storage == null){
                throw new NullPointerException("storage must be not null");
            }
            _key = storage.get_unique_key();
            if(_key == null){
                throw new IllegalArgumentException("storage key must be not null");
            }
            _builder = builder;
            _storage = storage;
            _log = LogInstance.get_log(LocalIOBuilder.class);
        }

        /**
         * With no delegate builder, newInstance falls back to read_and_store, which opens a
         * URLConnection itself.
         */
        public LocalIOBuilder(IStorage storage){
            if(storage == null){
                throw new NullPointerException("storage must be not null");
            }
            _key = storage.get_unique_key();
            if(_key == null){
                throw new IllegalArgumentException("storage key must be not null");
            }
            _builder = null;
            _storage = storage;
            _log = LogInstance.get_log(LocalIOBuilder.class);
        }

        public Long get_key(){
            return _key;
        }

        private void close(Closeable elem){
            if(elem != null){
                try{
                    elem.close();
                }catch (IOException exc){
                    if(_log != null){
                        _log.error(LOG_TAG, LocalIOBuilder.class.getName(), exc);
                    }
                }
            }
        }

        /**
         * Copies the whole stream into storage in 1024-byte chunks and returns true only if
         * open_write gave a stream. It always closes the input stream, so callers must reopen the
         * data from storage. On an IOException the key's entry is removed before the exception is
         * rethrown.
         */
        private boolean store(InputStream is) throws IOException{
            boolean res = false;
            OutputStream os = null;

            try{
                if(is != null){
                    os = _storage.open_write(_key);
                    if(os != null){
                        byte[] buffer = new byte[DEFAULT_BUFFER_LENGTH];

                        int len = 0;

                        while((len = is.read(buffer)) != -1){
                            os.write(buffer, 0 , len);
                        }

                        os.flush();
                        res = true;
                    }
                }
            }catch (IOException exc){
                // drop the partially written entry
                if(_storage != null && _key != null){
                    _storage.remove(_key);
                }
                throw exc;
            }finally {
                close(is);
                close(os);
            }
            return res;
        }

        /**
         * Returns false and stores nothing when openConnection or getInputStream yields null.
         */
        private boolean read_and_store(URL url) throws IOException{
            boolean res = false;

            if(url != null){
                URLConnection urlc = url.openConnection();
                if(urlc != null){
                    InputStream is = urlc.getInputStream();
                    if(is != null){
                        res = store(is);
                    }
                }
            }

            return res;
        }

        @Override
        public synchronized InputStream newInstance(URL url) throws IOException {
            InputStream res = null;

            if(_log != null && _log.is_info_mode()){
                _log.info(LOG_TAG, "newInstance CRI");
            }

            // serve the stored copy when present, otherwise fetch and store it first
            if(_storage != null && url != null && _storage.exists(_key)){
                res = _storage.open_read(_key);
            }else{
                if(_builder != null && url != null){
                    res = _builder.newInstance(url);
                    if(res != null){
                        if(store(res)){
                            res = _storage.open_read(_key);
                        }else{
                            // store returned false because open_write gave null, so nothing was
                            // cached and the caller gets null.
                            close(res);
                            res = null;
                        }
                    }
                }else if(url != null && read_and_store(url)){
                    res = _storage.open_read(_key);
                }
            }
            return res;
        }
    }

    /**
     * Uses the storage's own promote object for this key when it has one; otherwise it uses an
     * SPWrapper, which asks storage again on first use.
     */
    private IPromote create_promote_instance() throws IOException {
        IPromote res = null;

        if(_storage != null && _url != null){
            res = _storage.get_promote_instance(_builder.get_key());
            if(res == null){
                res = new SPWrapper(_storage, _builder.get_key());
            }
        }
        return res;
    }

    /**
     * Inner class, so it reads the outer source's _storage and _builder and removes the key of
     * this source's builder.
     */
    private class LocalAListener implements ActionListener<URL>{
        private ActionListener<URL> _listener;
        private ILog _log;

        public LocalAListener(){
            _listener = null;
            _log = LogInstance.get_log(CRISource.class);
        }

        public LocalAListener(ActionListener<URL> listener){
            _listener = listener;
            _log = LogInstance.get_log(CRISource.class);
        }

        @Override
        public void action(URL elem) {
            if(_log != null && _log.is_info_mode()){
                _log.info(LOG_TAG, "action close");
            }

            // The caller's listener runs before the stored copy is removed; an IOException from
            // the removal is logged, not thrown.
            if(_listener != null){
                _listener.action(elem);
            }
            try{
                if(_storage != null && _builder != null) {
                    _storage.remove(_builder.get_key());
                }
            }catch (IOException exc){
                if(_log != null){
                    _log.error(LOG_TAG,LocalAListener.class.getName(),exc);
                }
            }
        }
    }

    private void init(URL url, ActionListener<URL> listener,
                     LocalIOBuilder builder, IStorage storage){
        _url = url;
        _builder = builder;
        _listener = listener;
        _storage = storage;
        _log = LogInstance.get_log(CRISource.class);
    }

    /**
     * Default setup, with no delegate builder and a listener that only removes the stored copy.
     */
    public CRISource(URL url, IStorage storage){
        super();

        if(url == null){
            throw new NullPointerException("url must be not null");
        }
        if(storage == null){
            throw new NullPointerException("storage must be not null");
        }

        init(url, new LocalAListener(),
                new LocalIOBuilder(storage), storage);
    }

    public CRISource(URL url, ActionListener<URL> listener,
                     IOBuilder<InputStream,URL> builder, IStorage storage){
        super();

        if(url == null){
            throw new NullPointerException("url must be not null");
        }
        if(storage == null){
            throw new NullPointerException("storage must be not null");
        }
        if(listener == null){
            throw new NullPointerException("listener must be not null");
        }
        if(builder == null){
            throw new NullPointerException("builder must be not null");
        }

        init(url, new LocalAListener(listener),
                new LocalIOBuilder(builder, storage), storage);
    }

    @Override
    public RemoteInputDataSource newInstance() {
        RemoteInputDataSource res = null;

        try {
            IPromote promote = create_promote_instance();
            if(promote != null){
                res = new RemoteInputDataSource(_url,_listener,_builder,promote);
            }else{
                res = new RemoteInputDataSource(_url, _listener, _builder);
            }
        }catch (IOException exc){
            if(_log != null){
                _log.error(LOG_TAG,CRISource.class.getName(),exc);
            }
        }
        return res;
    }
}

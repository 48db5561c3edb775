/*
 * Wraps a remote source so that its bytes are first copied into local storage and then read back
 * from there. The constructor takes exactly one storage wrapper and one RemoteInputDataSource
 * wrapper from the given builders, and keeps the remote source's promote controller. Each
 * open_read drains the remote stream into the storage's write stream and returns a new read stream
 * from the storage. close releases both wrappers once, and promote and get_promote delegate to the
 * kept controller when there is one.
 */
package ru.brivalia.source;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import ru.brivalia.io.IPromote;
import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;
import ru.brivalia.util.AtCloseCtl;
import ru.brivalia.util.IBuilder;

/**
 * <p>
 * Source for read data from remote source.</p>
 * <p>
 * All data is cached in the storage.</p>
 */
public class RSInputDataSource implements InputDataSource {

    /**
     * The local buffer size.
     */
    private static final int LOCAL_BUFFER_SIZE = 1024;
    /**
     * The log tag.
     */
    private static final String LOG_TAG = "DATA_SOURCE";
    /**
     * The storage.
     */
    private AtCloseCtl<InOutDataSource> _storage;
    /**
     * The log.
     */
    private ILog _log;
    /**
     * The builder.
     */
    private AtCloseCtl<RemoteInputDataSource> _builder;
    /**
     * The promote.
     */
    private IPromote _promote;
    /**
     * The cntl.
     */
    private AtomicInteger _cntl;

    /**
     * Constructs a new instance with the specified storage and builder.
     *
     * @param storage the storage.
     * @param builder the builder.
     */
    public RSInputDataSource(
            IBuilder<AtCloseCtl<InOutDataSource>> storage,
            IBuilder<AtCloseCtl<RemoteInputDataSource>> builder) {
        // Each builder is asked for one instance below. A null builder fails before anything has
        // been created, so nothing needs closing on these two paths.
        if (storage == null) {
            throw new NullPointerException("storage must be not null");
        }
        if (builder == null) {
            throw new NullPointerException("builder must be not null");
        }
        // The storage wrapper is obtained first, and every later failure in this constructor
        // closes it before throwing, so a rejected instance does not leave it open.
        this._storage = storage.newInstance();
        if (this._storage == null) {
            throw new IllegalArgumentException("storage must be return not null");
        }
        // The log is assigned before the first call to the private close helper, because that
        // helper logs an IOException from closing only when _log is non-null.
        this._log = LogInstance.get_log(RSInputDataSource.class);
        if (this._storage.getInstance() == null) {
            this.close(this._storage);
            throw new IllegalArgumentException("storage must be not closed");
        }
        // If either check below fails, every wrapper obtained so far is closed. A null wrapper
        // means only the storage has to be closed.
        this._builder = builder.newInstance();
        if (this._builder == null) {
            this.close(this._storage);
            throw new IllegalArgumentException("builder must be return not null");
        }
        if (this._builder.getInstance() == null) {
            this.close(this._storage);
            this.close(this._builder);
            throw new IllegalArgumentException("builder must be not closed");
        }
        // The controller is read once here, and promote and get_promote use this reference from
        // then on. It stays null if the remote source returns none.
        RemoteInputDataSource tmp = this._builder.getInstance();
        if (tmp != null) {
            this._promote = tmp.getPromote();
        }
        // Stays 1 until the first close call flips it to 0.
        this._cntl = new AtomicInteger(1);
    }

    /**
     * This close accepts null and is used on cleanup paths. An IOException is logged and
     * swallowed, so it cannot replace the exception or result the caller is about to produce.
     */
    private void close(Closeable elem) {
        if (elem != null) {
            try {
                elem.close();
            } catch (IOException exc) {
                if (this._log != null) {
                    this._log.error(LOG_TAG, RSInputDataSource.class.getName(), exc);
                }
            }
        }
    }

    @Override
    public void close() throws IOException {
        // compareAndSet lets only the first call do the work, and repeated or concurrent calls
        // return without closing anything again.
        if (this._cntl.compareAndSet(1, 0)) {
            if (this._log != null) {
                if (this._log.is_info_mode()) {
                    this._log.info(LOG_TAG, String.format("%s close", RSInputDataSource.class.getName()));
                }
            }
            // The storage wrapper is closed before the remote one, and an IOException from either
            // close propagates to the caller.
            if (this._storage != null) {
                this._storage.close();
            }
            if (this._builder != null) {
                this._builder.close();
            }
        }
    }

    @Override
    public InputStream open_read() throws IOException {
        // Returns null without opening anything if either wrapper or its instance is missing, or
        // if the remote or storage stream cannot be opened.
        InputStream is = null;
        OutputStream os = null;
        InputStream res = null;
        try {
            if (this._builder == null) {
                return res;
            }
            if (this._storage == null) {
                return res;
            }
            RemoteInputDataSource src = this._builder.getInstance();
            if (src == null) {
                return res;
            }
            InOutDataSource ios = this._storage.getInstance();
            if (ios == null) {
                return res;
            }
            is = src.open_read();
            if (is == null) {
                return res;
            }
            os = ios.open_write();
            if (os == null) {
                return res;
            }
            int len;
            // The copy reads chunks of at most LOCAL_BUFFER_SIZE bytes until read returns -1. For
            // example, 2500 bytes need at least three reads, such as 1024, 1024 and 452, before
            // the end of the stream.
            byte[] buffer = new byte[LOCAL_BUFFER_SIZE];
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            // The write stream is flushed and closed before the storage is opened for reading, so
            // the reader sees the complete copy. os is then cleared so the finally block does not
            // close it a second time.
            os.flush();
            os.close();
            os = null;
            // The returned stream belongs to the storage, not the remote source, and the caller is
            // responsible for closing it.
            res = ios.open_read();
        } finally {
            // On every path, including an IOException from read or write, the remote stream and
            // any still-open write stream are closed here. Errors from these closes are only
            // logged.
            this.close(is);
            this.close(os);
        }
        return res;
    }

    @Override
    public void promote(long value) {
        // Does nothing when the remote source supplied no controller.
        if (this._promote != null) {
            this._promote.set_promote(value);
        }
    }

    /**
     * Get new instance of IPromote
     *
     * @return new instance of IPromote
     */
    public IPromote get_promote() {
        // Returns null without a controller. Otherwise it returns a new instance made by the kept
        // controller rather than the controller itself.
        IPromote res = null;
        if (this._promote != null) {
            res = this._promote.newInstance();
        }
        return res;
    }
}

/*
 * Disk-backed storage that hands out read and write streams on one file and reports that file to a
 * listener once nothing uses it. A reference count starts at 1 for the storage itself. Each
 * open_read or open_write adds one through a LocalSourceListener, which is given to the disk
 * source object and releases its unit when its action runs, when it is closed or when it is
 * finalized. close gives up the storage's own unit and stops new opens. At zero the listener
 * receives the file, and the file and listener fields are cleared.
 */
package ru.brivalia.storage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import ru.brivalia.source.DiskInputDataSource;
import ru.brivalia.source.DiskOutputDataSource;
import ru.brivalia.source.InOutDataSource;
import ru.brivalia.util.ActionListener;
import ru.brivalia.util.IOBuilder;

/**
 * Storage on disk.
 */
public class DiskStorage implements InOutDataSource {

    /**
     * The storage file name.
     */
    private File _fileName;
    /**
     * The input builder.
     */
    private IOBuilder<InputStream, File> _rBuilder;
    /**
     * The output builder.
     */
    private IOBuilder<OutputStream, File> _wBuilder;
    /**
     * The append.
     */
    private boolean _append;
    /**
     * The event listener.
     */
    private ActionListener<File> _storageListener;
    /**
     * The counter.
     */
    private AtomicInteger _count;
    /**
     * The semaphor.
     */
    private AtomicInteger _lock;

    /**
     * Create new instance of DiskStorage.
     *
     * @param fileName the storage file name.
     * @param append must the stream be appended to the output stream.
     */
    public DiskStorage(File fileName, boolean append) {
        if (fileName == null) {
            throw new NullPointerException("fileName must be not null");
        }
        this._fileName = fileName;
        // The append flag is read only by open_write, and only when no write builder is set, which
        // is the case for the two constructors that take this flag.
        this._append = append;
        this._storageListener = null;
        // A count of 1 stands for the storage's own reference, which close releases. _lock at 1
        // means streams may still be opened.
        this._count = new AtomicInteger(1);
        this._lock = new AtomicInteger(1);
    }

    /**
     * Create new instance of DiskStorage.
     *
     * @param fileName the storage file name.
     */
    public DiskStorage(File fileName, IOBuilder<InputStream, File> rBuilder,
            IOBuilder<OutputStream, File> wBuilder) {
        if (fileName == null) {
            throw new NullPointerException("fileName must be not null");
        }
        if (rBuilder == null) {
            throw new NullPointerException("rBuilder must be not null");
        }
        if (wBuilder == null) {
            throw new NullPointerException("wBuilder must be not null");
        }
        this._fileName = fileName;
        this._rBuilder = rBuilder;
        this._wBuilder = wBuilder;
        // With builders set, append is fixed at true, but open_write does not consult it because
        // the write builder is used instead.
        this._append = true;
        this._storageListener = null;
        this._count = new AtomicInteger(1);
        this._lock = new AtomicInteger(1);
    }

    /**
     * Create new instance of DiskStorage.
     *
     * @param fileName the storage file name.
     * @param append must the stream be appended to the output stream.
     * @param storageListener the event listener.
     */
    public DiskStorage(File fileName, boolean append,
            ActionListener<File> storageListener) {
        if (fileName == null) {
            throw new NullPointerException("fileName must be not null");
        }
        // This constructor requires a listener. Without one, free still clears the fields at zero
        // but reports nothing.
        if (storageListener == null) {
            throw new NullPointerException("storageListener must be not null");
        }
        this._fileName = fileName;
        this._append = append;
        this._storageListener = storageListener;
        this._count = new AtomicInteger(1);
        this._lock = new AtomicInteger(1);
    }

    /**
     * Create new instance of DiskStorage.
     *
     * @param fileName the storage file name.
     * @param storageListener the event listener.
     */
    public DiskStorage(File fileName, ActionListener<File> storageListener,
            IOBuilder<InputStream, File> rBuilder,
            IOBuilder<OutputStream, File> wBuilder) {
        if (fileName == null) {
            throw new NullPointerException("fileName must be not null");
        }
        if (storageListener == null) {
            throw new NullPointerException("storageListener must be not null");
        }
        if (rBuilder == null) {
            throw new NullPointerException("rBuilder must be not null");
        }
        if (wBuilder == null) {
            throw new NullPointerException("wBuilder must be not null");
        }
        this._fileName = fileName;
        this._rBuilder = rBuilder;
        this._wBuilder = wBuilder;
        this._append = true;
        this._storageListener = storageListener;
        this._count = new AtomicInteger(1);
        this._lock = new AtomicInteger(1);
    }
    
    @Override
    public InputStream open_read() throws IOException {
        DiskInputDataSource source = null;
        InputStream stream = null;
        LocalSourceListener ls = null;
        try {
            // After close has run, no stream is opened and null is returned.
            if (this._lock.get() > 0) {
                // The listener raises the count before the source exists, so the count cannot
                // reach zero while this open is in progress.
                ls = new LocalSourceListener();
                if (this._rBuilder != null) {
                    source = new DiskInputDataSource(this._fileName,
                            ls, this._rBuilder);
                } else {
                    source = new DiskInputDataSource(this._fileName, ls);
                }
                stream = source.open_read();
            }
        } finally {
            // If the source constructor threw, nothing else holds the listener, so its unit is
            // released here. Otherwise the unit stays taken until the listener's action, close or
            // finalizer runs.
            if ((ls != null) && (source == null)) {
                ls.close();
            }
            if (source != null) {
                // The source object is closed right after the stream is opened, and the stream
                // from it is returned to the caller.
                source.close();
            }
        }
        return stream;
    }

    /**
     * Open.
     */
    private void open() {
        this._count.incrementAndGet();
    }

    /**
     * Free.
     */
    private void free() {
        // For example, the count is 1 after construction, 2 after one open_read, 1 after close and
        // 0 when that read's listener releases. Only at that point does the listener get the file.
        if (this._count.decrementAndGet() == 0) {
            if (this._storageListener != null) {
                this._storageListener.action(this._fileName);
            }
            // Reaching zero requires close to have released the storage's own unit, so _lock is
            // already 0 when these fields are cleared.
            this._storageListener = null;
            this._fileName = null;
        }
    }

    @Override
    public void close() {
        // compareAndSet releases the storage's unit at most once, even when both close and
        // finalize run.
        if (this._lock.compareAndSet(1, 0)) {
            this.free();
        }
    }

    @Override
    protected void finalize() {
        // Releases the storage's unit at collection time if close was never called.
        this.close();
    }

    @Override
    public OutputStream open_write() throws IOException {
        DiskOutputDataSource source = null;
        OutputStream stream = null;
        LocalSourceListener ls = null;
        try {
            // Mirrors open_read, so a closed storage returns null and a failed source construction
            // releases the listener's unit.
            if (this._lock.get() > 0) {
                ls = new LocalSourceListener();
                if (this._wBuilder != null) {
                    source = new DiskOutputDataSource(this._fileName,
                            ls, this._wBuilder);
                } else {
                    // Without a write builder, the append flag given to the constructor decides
                    // how the file is opened for writing.
                    source = new DiskOutputDataSource(this._fileName, this._append, ls);
                }
                stream = source.open_write();
            }
        } finally {
            if ((ls != null) && (source == null)) {
                ls.close();
            }
            if (source != null) {
                source.close();
            }
        }
        return stream;
    }

    /**
     * Disk storage ignores promotion values.
     */
    @Override
    public void promote(long value) {
    }

    /**
     * Local source listener.
     */
    private class LocalSourceListener implements ActionListener<File> {

        /**
         * The semaphor.
         */
        private AtomicInteger _lock;

        /**
         * Create new instance of LocalSourceLister.
         */
        public LocalSourceListener() {
            // Each listener has its own flag, so action, close and finalize together release the
            // storage's count at most once.
            this._lock = new AtomicInteger(1);
            // The unit is taken in the constructor, so every listener holds one from the moment it
            // exists.
            DiskStorage.this.open();
        }

        /**
         * Close local source listener.
         */
        public void close() {
            if (this._lock.compareAndSet(1, 0)) {
                DiskStorage.this.free();
            }
        }

        @Override
        public void action(File fileName) {
            // Any action from the source, whatever file it passes, counts as this listener's
            // release.
            this.close();
        }

        @Override
        protected void finalize() {
            this.close();
        }
    }
}

package ru.brivalia.io;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;

/**
 * Iterates the elements of a controller's sources in order. At most sz elements are read from one
 * opened source; then it is closed and the next one is opened at the index of the next unread
 * element.
 */
public class IOIterator<T> implements Iterator<T> {
    private static final String LOG_TAG = "IO_ITERATOR";

    private ISourceCntrl<T> _cntrl;
    private int _sz;
    private ILog _log;
    private IDataSource<T> _source;
    private long _offset;
    private int _read;
    private T _next;
    private boolean _end;

    public IOIterator(ISourceCntrl<T> cntrl, int sz) {
        if (cntrl == null) {
            throw new NullPointerException("cntrl must be not null");
        }
        if (sz <= 0) {
            throw new IllegalArgumentException("length size <= 0");
        }
        _cntrl = cntrl;
        _sz = sz;
        _log = LogInstance.get_log(IOIterator.class);
    }

    private void close_source() {
        if (_source != null) {
            try {
                _source.close();
            } catch (IOException exc) {
                if (_log != null) {
                    _log.error(LOG_TAG, IOIterator.class.getName(), exc);
                }
            }
            _source = null;
        }
    }

    /**
     * Reads the next element ahead; a read error ends the iteration.
     */
    private void fetch() {
        try {
            if (_source != null && _read >= _sz) {
                close_source();
            }
            if (_source == null) {
                _source = _cntrl.open(_offset);
                _read = 0;
            }
            _next = (_source != null) ? _source.next() : null;
        } catch (IOException exc) {
            if (_log != null) {
                _log.error(LOG_TAG, IOIterator.class.getName(), exc);
            }
            _next = null;
        }
        if (_next != null) {
            ++_read;
            ++_offset;
        } else {
            _end = true;
            close_source();
        }
    }

    @Override
    public boolean hasNext() {
        if (_next == null && !_end) {
            fetch();
        }
        return _next != null;
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        T res = _next;
        _next = null;
        return res;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}

/*
 * Wraps an in/out data source held in an AtCloseCtl that comes from a builder, and forwards
 * open_read, open_write and close to it. When an IPromote is given, reads resume at its stored
 * offset. The constructor rejects a builder that yields null, and it also rejects a control whose
 * instance is already null, closing that control first. Whenever the control's instance is null,
 * get_source returns null and both open methods return null instead of throwing.
 */
package ru.brivalia.source;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.brivalia.io.IPromote;
import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;
import ru.brivalia.util.AtCloseCtl;
import ru.brivalia.util.IBuilder;

public class CIODataSource
implements
    InOutDataSource {

    private static final String LOG_TAG = "DATA_SOURCE";
    
    private AtCloseCtl<InOutDataSource> _source;
    private IPromote _promote;
    private ILog _log;
    
    public CIODataSource(IBuilder<AtCloseCtl<InOutDataSource>> source) {
        this(source, null);
    }

    public CIODataSource(IBuilder<AtCloseCtl<InOutDataSource>> source, 
                         IPromote promote) {
        super();
        if ( null == source ) {
            throw new NullPointerException("source must be not null");
        }
        // The builder is invoked exactly once, during construction.
        _source = source.newInstance();
        if ( null == _source ) {
            throw new IllegalArgumentException("builder must be return not null");
        }
        if ( null == _source.getInstance() ) {
            // The helper swallows IOException, so the caller sees the IllegalArgumentException.
            // _log is not yet assigned at this point, so a close failure here is dropped without
            // logging.
            close(_source);
            throw new IllegalArgumentException("source must be not closed");
        }
        _promote = promote;
        _log = LogInstance.get_log(CIODataSource.class);
    }
    
    public InOutDataSource get_source() {
        InOutDataSource res = null;
        if ( null != _source ) {
            res = _source.getInstance();
        }
        return res;
    }
    
    @Override
    public InputStream open_read() 
    throws IOException {
        InputStream res = null;
        InOutDataSource tmp = get_source();
        // Returns null when the wrapped source is gone, without consulting _promote.
        if ( null != tmp ) {
            res = tmp.open_read();
        }
        if ( null != res ) {
            if ( null != _promote ) {
                // The offset applies to reads only; open_write ignores it. skip may stop short, so
                // it is repeated until the offset is reached or it skips nothing.
                long left = _promote.get_promote();
                long skipped;
                while ( left > 0 && (skipped = res.skip(left)) > 0 ) {
                    left -= skipped;
                }
            }
        }
        return res;
    }

    @Override
    public void close() 
    throws IOException {
        if ( null != _source ) {
            _source.close();
        }
    }

    @Override
    public OutputStream open_write() 
    throws IOException {
        OutputStream res = null;
        InOutDataSource tmp = get_source();
        if ( null != tmp ) {
            res = tmp.open_write();
        }
        return res;
    }

    private void close(Closeable elem) {
        if ( null != elem ) {
            try {
                elem.close();
            } catch ( IOException exc ) {
                if ( null != _log ) {
                    _log.error(LOG_TAG, CIODataSource.class.getName(), exc);
                }
            }
        }
    }
    
    @Override
    public void promote(long offset) {
        if ( null != _promote ) {
            _promote.set_promote(offset);
        }
    }
    
    @Override 
    protected void finalize() {
        try {
            close();
        } catch ( IOException exc ) {
            if ( null != _log ) {
                _log.error(LOG_TAG, CIODataSource.class.getName(), exc);
            }
        }
    }   
}

/*
 * Downloads the content at a URL into local in/out storage and returns a read stream over the
 * stored copy. Each open_read opens a fresh connection and copies the whole response body into the
 * storage's write stream. It then closes the network and write streams and opens the storage for
 * reading, so callers read from storage, not the network. close closes the storage control, and
 * promote does nothing, so reads always start at the beginning of the copy.
 */
package ru.brivalia.source;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;
import ru.brivalia.util.AtCloseCtl;
import ru.brivalia.util.IBuilder;

public class HttpInputDataSource
implements
    InputDataSource {
    /**
     * Chunk size in bytes for each read while copying the response into storage.
     */
    private static final int LOCAL_BUFFER_SIZE = 1024;
    
	private static final String LOG_TAG = "DATA_SOURCE";
	
	private AtCloseCtl<InOutDataSource> _storage;
	private ILog _log;
	private URL _urlHost;
	
	public HttpInputDataSource(URL urlHost, 
	                           IBuilder<AtCloseCtl<InOutDataSource>> storage) {
	    super();
	    if ( null == urlHost ) {
	        throw new NullPointerException("urlHost must be not null");
	    }
	    if ( null == storage ) {
	        throw new NullPointerException("storage must be not null");
	    }
        // The storage builder is called once. A null control, or a control whose instance is
        // already null, is rejected.
        _storage = storage.newInstance();
        if ( null == _storage ) {
            throw new IllegalArgumentException("storage must be return not null");
        }
        // _log is set before the instance check, so a close failure in that rejection path gets
        // logged.
        _log = LogInstance.get_log(HttpInputDataSource.class);
        if ( null == _storage.getInstance() ) {
            close(_storage);
            throw new IllegalArgumentException("storage must be not closed");
        }
        _urlHost = urlHost;
	}
	
    private void close(Closeable elem) {
        if ( null != elem ) {
            try {
                elem.close();
            } catch ( IOException exc ) {
                if ( null != _log ) {
                    _log.error(LOG_TAG, HttpInputDataSource.class.getName(), exc);
                }
            }
        }
    }

    @Override
    public InputStream open_read() 
    throws IOException {
        InputStream result = null;
        if ( null != _urlHost ) {
            if ( null != _storage ) {
                // When the storage instance is gone, no connection is made and null is returned.
                if ( null != _storage.getInstance() ) {
                    URLConnection urlc = _urlHost.openConnection();
                    if ( null != urlc ) {
                        InputStream stream = urlc.getInputStream();
                        if ( null != stream ) {
                            try {
                                result = create_input_stream(stream);
                            } finally {
                                // The network stream is always closed here, after a successful
                                // copy or a thrown error. The returned stream comes from storage,
                                // so closing this one does not affect it.
                                stream.close();
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    // copies the downloaded data into the storage and reopens it for reading
    private InputStream create_input_stream(InputStream stream) 
    throws IOException {
        InputStream res = null;
        OutputStream output = null;
        try {
            if ( null != _storage ) {
                if ( null != stream ) {
                    InOutDataSource tmp = _storage.getInstance();
                    if ( null != tmp ) {
                        output = tmp.open_write();
                        if ( null != output ) {
                            byte [] buffer = new byte[LOCAL_BUFFER_SIZE];
                            int     len    = 0;
                            do {
                                // The loop ends only on -1. For example, a 2500-byte body could be
                                // written as 1024, 1024 and 452 bytes.
                                len = stream.read(buffer);
                                if ( len > -1 ) {
                                    output.write(buffer, 0, len);
                                } else {
                                    break;
                                }
                            } while ( true );
                            output.flush();
                            // The write stream is closed and nulled before reopening for reading.
                            // Its data is then complete in storage, and the finally block does not
                            // close it a second time.
                            output.close();
                            output = null;
                            // If open_write returned null, nothing is copied and res stays null.
                            res = tmp.open_read();
                        }
                    }
                }
            }
        } finally {
            if ( null != output ) {
                output.close();
            }
        }
        return res;
    }
    
    @Override
    public void close() 
    throws IOException {
        if ( null != _storage ) {
            _storage.close();
        }
    }

    @Override
    public void promote(long offset) {
    }

    @Override 
    protected void finalize() {
        try {
            close();
        } catch ( IOException exc ) {
            if ( null != _log ) {
                _log.error(LOG_TAG, HttpInputDataSource.class.getName(), exc);
            }
        }
    }
}

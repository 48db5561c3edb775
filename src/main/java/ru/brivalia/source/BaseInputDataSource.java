/*
 * Opens input streams on a descriptor of type T through a supplied builder and can resume reading
 * at a stored offset. On the first close it notifies an optional listener with the descriptor. The
 * atomic _lock starts at 1, and close flips it to 0 exactly once. After that, open_read returns
 * null and the listener is not called again. promote records an offset in the optional IPromote,
 * and each later open_read skips to that offset.
 */
package ru.brivalia.source;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

import ru.brivalia.io.IPromote;
import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;
import ru.brivalia.util.ActionListener;
import ru.brivalia.util.IOBuilder;

public class BaseInputDataSource<T> 
implements InputDataSource {

	private static final String LOG_TAG = "BASE_IDS";
	
	private T _fd;
	private IOBuilder<InputStream, T> _builder;
	private ActionListener<T> _listener;
	private IPromote _promote;
	private AtomicInteger _lock;
	private ILog _log;
	
	/**
	 * Without a listener or an IPromote, close only clears the fields, and promote has no effect.
	 */
	public BaseInputDataSource(T fd, IOBuilder<InputStream, T> builder) {
		if ( null == fd ) {
			throw new NullPointerException("fd must be not null");
		}
		if ( null == builder ) {
			throw new NullPointerException("builder must be not null");
		}
		_fd = fd;
		_builder = builder;
		_listener = null; 
		_lock = new AtomicInteger(1);
		_log = LogInstance.get_log(BaseInputDataSource.class);
	}
	
	public BaseInputDataSource(T fd, ActionListener<T> listener, IOBuilder<InputStream, T> builder) {
	    this(fd, listener, builder, null);
	}
	
	public BaseInputDataSource(T fd, ActionListener<T> listener, 
							   IOBuilder<InputStream, T> builder, IPromote promote) {
		if ( null == fd ) {
			throw new NullPointerException("fd must be not null");
		}
		if ( null == listener ) {
			throw new NullPointerException("sourceListener must be not null");
		}
		if ( null == builder ) {
			throw new NullPointerException("builder must be not null");
		}
		_fd = fd;
		_builder = builder;
		_listener = listener; 
		_promote = promote;
		_lock = new AtomicInteger(1);
		_log = LogInstance.get_log(BaseInputDataSource.class);
	}
	
	@Override
	public void close() {
	    if ( _lock.compareAndSet(1, 0) ) {
	        if ( null != _log ) {
	            if ( _log.is_info_mode() ) {
	                _log.info(LOG_TAG, 
	                          String.format("%s close", BaseInputDataSource.class.getName()));
	            }
	        }
    		if ( null != _listener ) {
                if ( null != _log ) {
                    if ( _log.is_info_mode() ) {
                        Class<?> tmp = _listener.getClass();
                        if ( null != tmp ) {
                            _log.info(LOG_TAG, String.format("%s action", tmp.getName()));
                        }
                    }
                }
	            // The listener runs while _fd is still set and before the references are dropped,
	            // so it receives the real descriptor.
	            _listener.action(_fd);
    		}
    		_listener = null;
    		_fd = null;
	    }
	}

	@Override
	public InputStream open_read() throws IOException {
	    InputStream res = null;
	    // After close this check fails and null is returned, even though _builder is still set.
	    if ( _lock.get() > 0 ) {
	        if ( null != _builder ) {
	            res = _builder.newInstance(_fd);
	        }
	    }
		if ( null != res) { 
			if ( null != _promote ) {
				// Resumes reading at the offset stored in _promote. skip may stop short, so it is
				// repeated until the offset is reached or it skips nothing.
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
	public void promote(long offset) {
		if ( null != _promote ) {
			_promote.set_promote(offset);
		}
	}
	
	/**
	 * Returns the result of _promote.newInstance rather than the stored IPromote itself, or null
	 * when none was given.
	 */
	public IPromote getPromote() {
	    IPromote res = null;
	    if ( null != _promote) {
	        res = _promote.newInstance();
	    }
	    return res;
	}

	@Override 
	protected void finalize() {
		close();
	}
}

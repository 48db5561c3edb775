/*
 * Output counterpart of the input source. While open, it creates output streams on a descriptor of
 * type T through a builder. On the first close it calls the optional listener with the descriptor
 * and then drops its references. No offset is kept, so promote does nothing.
 */
package ru.brivalia.source;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import ru.brivalia.util.ActionListener;
import ru.brivalia.util.IOBuilder;

public class BaseOutputDataSource<T>
implements OutputDataSource {

	private T _fd;
	private IOBuilder<OutputStream, T> _builder;
	private ActionListener<T> _listener;
	private AtomicInteger _lock;
	
	public BaseOutputDataSource(T fd, IOBuilder<OutputStream, T> builder) {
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
	}
	
	public BaseOutputDataSource(T fd, ActionListener<T> listener, IOBuilder<OutputStream, T> builder) {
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
		_lock = new AtomicInteger(1);
	}
	
	@Override
	public void close() {
	    // compareAndSet from 1 to 0 lets only the first close call run the listener, even if close
	    // is repeated or called from finalize.
	    if ( _lock.compareAndSet(1, 0) ) {
	        if ( null != _listener ) {
	            _listener.action(_fd);
	        }
	        _listener = null;
	        _fd = null;
	    }
	}

	@Override
	public OutputStream open_write() throws IOException {
	    OutputStream res = null;
	    // After close, open_write returns null instead of opening a stream on the cleared
	    // descriptor.
	    if ( _lock.get() > 0 ) {
	        if ( null != _builder ) {
	            res = _builder.newInstance(_fd);
	        }
	    }
		return res;
	}

	@Override
	public void promote(long offset) {
	}

	@Override 
	protected void finalize() {
		close();
	}
}

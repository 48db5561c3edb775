/*
 * Holds one input-source handle, taken from a builder in the constructor, and opens collections
 * over it. The handle is an AtCloseCtl and also acts as a builder. open wraps it in
 * LocalInputDataSource, which takes its own handle from it, and passes that wrapper to the
 * collection builder. close releases the held handle once, and finalize calls close for objects
 * that were never closed.
 */
package ru.brivalia.source;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

import ru.brivalia.io.IOCCtl;
import ru.brivalia.io.IOCollection;
import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;
import ru.brivalia.util.AtCloseCtl;
import ru.brivalia.util.IBuilder;

public class IOCBaseSource<T> implements IOCCtl<T> {
	private static final String LOG_TAG = "BASE_SOURCE";

	/**
	 * Forwards reads and promotes to the instance of a handle taken from the given builder. With a
	 * null builder or instance, open_read returns null and promote does nothing.
	 */
	private static class LocalInputDataSource implements InputDataSource {
		private ILog _log;
		private AtomicInteger _cntl;
		private AtCloseCtl<InputDataSource> _source;
		
		public LocalInputDataSource(IBuilder<AtCloseCtl<InputDataSource>> source)
		{
			_log = LogInstance.get_log(LocalInputDataSource.class);
			_cntl = new AtomicInteger(1);
			_source = null;
			if(source != null)
				_source = source.newInstance();
		}

		/**
		 * Guarded by _cntl, so the handle is released at most once even if close and finalize both
		 * run.
		 */
		@Override
		public void close() throws IOException {
			if(_cntl.compareAndSet(1, 0))
			{
				if(_log != null && _log.is_info_mode())
					_log.info(LOG_TAG, String.format("%s close", LocalInputDataSource.class.getName()));
				if(_source != null)
					_source.close();
			}
		}
		
		@Override
		protected void finalize()
		{
			try
			{
				close();
			}catch(IOException exc)
			{
				if(_log != null)
					_log.error(LOG_TAG, LocalInputDataSource.class.getName(), exc);
			}
		}

		@Override
		public InputStream open_read() throws IOException {
			InputStream res = null;
			if(_source != null)
			{
				InputDataSource tmp = _source.getInstance();
				if(tmp != null)
					res = tmp.open_read();
			}
			return res;
		}

		@Override
		public void promote(long offset) {
			if(_source != null)
			{
				InputDataSource tmp = _source.getInstance();
				if(tmp != null)
					tmp.promote(offset);
			}
		}
		
	}
	
	private AtCloseCtl<InputDataSource> _source;
	private ILog _log;
	private IOCollectionBuilder<T> _builder;
	/**
	 * Goes from 1 to 0 on the first close. Later closes are no-ops.
	 */
	private AtomicInteger _cntl;
	
	/**
	 * Null arguments raise NullPointerException. A null handle, or a handle whose instance is
	 * null, raises IllegalArgumentException, and the handle is closed first.
	 */
	public IOCBaseSource(IBuilder<AtCloseCtl<InputDataSource>> source, IOCollectionBuilder<T> builder)
	{
		if(source == null)
			throw new NullPointerException("source must be not null");
		if(builder == null)
			throw new NullPointerException("builder must be not null");
		_source = source.newInstance();
		if(_source == null)
			throw new IllegalArgumentException("source must be return not null");
		_log = LogInstance.get_log(IOCBaseSource.class);
		
		if(_source.getInstance() == null)
		{
			close(_source);
			throw new IllegalArgumentException("source must be not closed");
		}
		_builder = builder;
		_cntl = new AtomicInteger(1);
	}

	private void close(Closeable elem) {
		if(elem != null)
		{
			try
			{
				elem.close();
			}catch(IOException exc)
			{
				if(_log != null)
					_log.error(LOG_TAG, IOCBaseSource.class.getName(), exc);
			}
		}
	}
	
	/**
	 * Returns null when the builder or the source instance is missing, or when the builder throws
	 * IllegalArgumentException, which is logged rather than rethrown.
	 */
	@Override
	public IOCollection<T> open() throws IOException {
		IOCollection<T> res = null;
		AtCloseCtl<InputDataSource> src = null;
		try 
		{
			if(_builder != null && _source != null && _source.getInstance() != null)
			{
				try
				{
					src = new AtCloseCtl<InputDataSource>(new LocalInputDataSource(_source));
					res = _builder.create(src);
				}catch(IllegalArgumentException exc)
				{
					if(_log != null)
						_log.error(LOG_TAG, IOCBaseSource.class.getName(), exc);
				}
			}
		}finally 
		{
			// the builder takes its own instance from src, so this handle is always released
			close(src);
		}
		return res;
	}

	@Override
	public void close() throws IOException {
		if(_cntl.compareAndSet(1, 0))
		{
			if(_log != null && _log.is_info_mode())
				_log.info(LOG_TAG, String.format("%s close", IOCBaseSource.class.getName()));
			if(_source != null)
				_source.close();
		}
	}
	
	@Override
	protected void finalize()
	{
		try
		{
			close();
		}catch(IOException exc)
		{
			if(_log != null)
				_log.error(LOG_TAG, IOCBaseSource.class.getName(), exc);
		}
	}
}

/*
 * A collection that owns a base-source handle and the collection opened from it, and sends every
 * Collection call to that inner collection. The constructor takes one handle from the builder and
 * opens the collection. If either step fails, it closes the handle and throws, so a constructed
 * wrapper always has a non-null inner collection. close runs once, releasing the source handle
 * first and the collection after it, even when the first close throws.
 */
package ru.brivalia.source;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import ru.brivalia.io.IOCollection;
import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;
import ru.brivalia.util.AtCloseCtl;
import ru.brivalia.util.IBuilder;

public class IOCSourceWrapper<T> implements IOCollection<T> {
	private static final String LOG_TAG = "IOCS_WRAPPER";
	
	private AtCloseCtl<IOCBaseSource<T>> _source;
	private ILog _log;
	private IOCollection<T> _ioc;
	private AtomicInteger _cntl;
	
	/**
	 * A null handle raises IllegalArgumentException. A null instance raises
	 * IllegalArgumentException after closing the handle. A failed or null open raises IOException
	 * after closing the handle.
	 */
	public IOCSourceWrapper(IBuilder<AtCloseCtl<IOCBaseSource<T>>> source) throws IOException
	{
		if(source == null)
			throw new NullPointerException("source must be not null");
		_source = source.newInstance();
		if(_source == null)
			throw new IllegalArgumentException("source must be return not null");
		_log = LogInstance.get_log(IOCSourceWrapper.class);
		IOCBaseSource<T> tmp = _source.getInstance();
		if(tmp == null)
		{
			close(_source);
			throw new IllegalArgumentException("source must be not closed");
		}
		_ioc = open(tmp);
		if(_ioc == null)
		{
			close(_source);
			throw new IOException("ioc must be not null");
		}
		_cntl = new AtomicInteger(1);
	}

	/**
	 * Turns an IOException from open into a logged null, so the constructor reports every open
	 * failure the same way.
	 */
	private IOCollection<T> open(IOCBaseSource<T> source) {
		IOCollection<T> res = null;
		if(source != null)
		{
			try 
			{
				res = source.open();
			} catch (IOException exc) 
			{
				if(_log != null)
					_log.error(LOG_TAG, IOCSourceWrapper.class.getName(), exc);
			}
		}
		return res;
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
					_log.error(LOG_TAG, IOCSourceWrapper.class.getName(), exc);
			}
		}
	}

	/**
	 * _ioc is set in the constructor and never cleared, so these delegations need no null check.
	 */
	@Override
	public boolean add(T object) {
		return _ioc.add(object);
	}

	@Override
	public boolean addAll(Collection<? extends T> arg0) {
		return _ioc.addAll(arg0);
	}

	@Override
	public void clear() {
		_ioc.clear();
	}

	@Override
	public boolean contains(Object object) {
		return _ioc.contains(object);
	}

	@Override
	public boolean containsAll(Collection<?> arg0) {
		return _ioc.containsAll(arg0);
	}

	@Override
	public boolean isEmpty() {
		return _ioc.isEmpty();
	}

	@Override
	public Iterator<T> iterator() {
		return _ioc.iterator();
	}

	@Override
	public boolean remove(Object object) {
		return _ioc.remove(object);
	}

	@Override
	public boolean removeAll(Collection<?> arg0) {
		return _ioc.removeAll(arg0);
	}

	@Override
	public boolean retainAll(Collection<?> arg0) {
		return _ioc.retainAll(arg0);
	}

	@Override
	public int size() {
		return _ioc.size();
	}

	@Override
	public Object[] toArray() {
		return _ioc.toArray();
	}

	@Override
	public <P> P[] toArray(P[] array) {
		return _ioc.toArray(array);
	}

	/**
	 * The finally block makes sure the collection is closed even if closing the source handle
	 * throws.
	 */
	@Override
	public void close() throws IOException {
		if(_cntl.compareAndSet(1, 0))
		{
			if(_log != null && _log.is_info_mode())
				_log.info(LOG_TAG, String.format("%s close", IOCSourceWrapper.class.getName()));
			try 
			{
				if(_source != null)
					_source.close();
			}finally 
			{
				if(_ioc != null)
					_ioc.close();
			}
		}
	}
}

/*
 * Opens read and write streams on one URL through per-call remote data sources, and counts how
 * many holders still use the URL. The count starts at one for the storage itself, and each
 * open_read or open_write adds one through a LocalSourceListener. Each holder releases its share
 * at most once, and when the count reaches zero the optional storage listener receives the URL.
 * Once close has run, no new streams are opened.
 */
package ru.brivalia.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import ru.brivalia.source.InOutDataSource;
import ru.brivalia.source.RemoteInputDataSource;
import ru.brivalia.source.RemoteOutputDataSource;
import ru.brivalia.util.ActionListener;
import ru.brivalia.util.IOBuilder;

public class RemoteStorage implements InOutDataSource
{
private URL													_url;
private IOBuilder<InputStream, URL>							_rBuilder;
private IOBuilder<OutputStream, URL>						_wBuilder;
private ActionListener<URL>									_storageListener;
/**
 * Outstanding references, one for the storage plus one per listener not yet closed; for example it
 * is 1, then 2 after open_read, 1 after close, and 0 when that listener's action fires.
 */
private AtomicInteger									    _count;
/**
 * Holds 1 while the storage is open; the compareAndSet in close makes the storage's own release
 * happen only once.
 */
private AtomicInteger									    _lock;

public RemoteStorage(URL url,
					 IOBuilder<InputStream, URL> rBuilder,
		 		     IOBuilder<OutputStream, URL> wBuilder)
{
	if ( url == null )
	{
		throw new NullPointerException("url must be not null");
	}

	if ( rBuilder == null )
	{
		throw new NullPointerException("rBuilder must be not null");
	}

	if ( wBuilder == null )
	{
		throw new NullPointerException("wBuilder must be not null");
	}

	_url = url;
	_rBuilder = rBuilder;
	_wBuilder = wBuilder;
	_storageListener = null;
	_count = new AtomicInteger(1);
	_lock = new AtomicInteger(1);
}


public RemoteStorage(URL url,
					 ActionListener<URL> storageListener,
					 IOBuilder<InputStream, URL> rBuilder,
		 		     IOBuilder<OutputStream, URL> wBuilder)
{
	if ( url == null )
	{
		throw new NullPointerException("url must be not null");
	}

	if ( rBuilder == null )
	{
		throw new NullPointerException("rBuilder must be not null");
	}

	if ( wBuilder == null )
	{
		throw new NullPointerException("wBuilder must be not null");
	}

	if ( storageListener == null )
	{
		throw new NullPointerException("storageListener must be not null");
	}

	_url = url;
	_rBuilder = rBuilder;
	_wBuilder = wBuilder;
	_storageListener = storageListener;
	_count = new AtomicInteger(1);
	_lock = new AtomicInteger(1);
}


private void open()
{
	_count.incrementAndGet();
}

@Override
public InputStream open_read() throws IOException
{
	RemoteInputDataSource 		source = null;
	InputStream					stream = null;
	LocalSourceListener		    ls = null;

	try
 	{
		if ( _lock.get() > 0 && _rBuilder != null )
		{
			ls = new LocalSourceListener();
			source = new RemoteInputDataSource(_url, ls, _rBuilder);
			stream = source.open_read();
		}
	}
	 finally 
	 {
		 // Source construction failed after the listener was counted, so its count is released
		 // here; otherwise the listener keeps its count until its action or finalize runs.
		 if ( ls != null && source == null )
		 {
			 ls.close();
		 }
		 
		 if ( source != null )
		 {
			 source.close();
		 }
	}
	return stream;
}

private void free()
{
	// Only the release that brings the count exactly to zero notifies the listener and clears the
	// URL and listener fields.
	if ( _count.decrementAndGet() == 0 )
	{
		if ( _storageListener != null )
		{
			_storageListener.action(_url);
		}
		
		_storageListener = null;
		_url = null;
	}
}

@Override
public void close()
{
	if ( _lock.compareAndSet( 1, 0 ) )
	{
		free();
	}
}

@Override
public OutputStream open_write() throws IOException
{
	RemoteOutputDataSource 		source = null;
	OutputStream				stream = null;
	LocalSourceListener		    ls = null;

	try
 	{
		if ( _lock.get() > 0 && _rBuilder != null )
		{
			ls = new LocalSourceListener();
			source = new RemoteOutputDataSource(_url, ls, _wBuilder);
			stream = source.open_write();
		}
	}
	 finally 
	 {
		 if ( ls != null && source == null )
		 {
			 ls.close();
		 }
		 
		 if ( source != null )
		 {
			 source.close();
		 }
	}
	return stream;
}

@Override
public void promote(long offset) 
{
}

@Override
protected void finalize()
{
	close();
}

/**
 * Holds one reference on the storage from construction until its first close, which both action
 * and finalize trigger.
 */
private class LocalSourceListener implements ActionListener<URL>
{
private AtomicInteger		_lock = new AtomicInteger(1);

public LocalSourceListener()
{
	open();
}
public void close()
{
	if ( _lock.compareAndSet( 1, 0 ) )
	{
		free();
	}
}

@Override
public void action(URL url)
{
	close();
}

@Override
protected void finalize()
{
	close();
}
}
}

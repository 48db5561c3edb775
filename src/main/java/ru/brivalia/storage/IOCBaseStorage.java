/*
 * Gives out typed collections over one data-source control that this storage owns. The constructor
 * builds that control once from the supplied builder and rejects it if it has no instance. Each
 * open wraps the control in a fresh LocalInOutDataSource and hands it to the IOCBuilder. The
 * wrapper's control is closed when create returns or throws. close and finalize release the owned
 * control.
 */
package ru.brivalia.storage;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.brivalia.io.IOCCtl;
import ru.brivalia.io.IOCollection;
import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;
import ru.brivalia.source.InOutDataSource;
import ru.brivalia.util.AtCloseCtl;
import ru.brivalia.util.IBuilder;

public class IOCBaseStorage<T> implements IOCCtl<T>
{
private final static String LOG_TAG = "BASE_STORAGE";
private AtCloseCtl<InOutDataSource> _source;
private ILog _log;
private IOCBuilder<T> _builder;

public IOCBaseStorage(IBuilder<AtCloseCtl<InOutDataSource>> source,
					  IOCBuilder<T> builder)
{
	if ( source == null )
	{
		throw new NullPointerException("source must be not null");
	}
	
	if ( builder == null )
	{
		throw new NullPointerException("builder must be not null");
	}
	
	// newInstance is called only here, so every later open shares this one control until close.
	_source = source.newInstance();
	if ( _source == null )
	{
		throw new IllegalArgumentException("source must be return not null");
	}
	// The logger is set before the instance check so that a failure while closing the rejected
	// control below can still be logged.
	_log = LogInstance.get_log(IOCBaseStorage.class);
	if ( _source.getInstance() == null )
	{
		close(_source);
		throw new IllegalArgumentException("source must be not closed");
	}
	_builder = builder;
}

@Override
public IOCollection<T> open() throws IOException
{
	IOCollection<T>	res = null;
	AtCloseCtl<InOutDataSource>	src = null;
	
	try 
	{
		// When the control has no instance, open returns null without calling the builder.
		if ( _builder != null &&
			 _source != null &&
			 _source.getInstance() != null )
		{
			src = new AtCloseCtl<InOutDataSource>(new LocalInOutDataSource(_source));
			res = _builder.create(src);
		}
	}
	 finally 
	 {
		 // Runs whether create returned or threw, so each call closes its wrapper control before
		 // returning or propagating the exception.
		 if ( src != null )
		 {
			 src.close();
		 }
	 }
	return res;
}

@Override
public void close() throws IOException
{
	if ( _source != null )
	{
		_source.close();
	}
}

private void close(Closeable elem)
{
	if ( elem != null )
	{
		try
		{
			elem.close();
		}
		 catch (IOException exc) 
		 {
			 if ( _log != null )
			 {
				 _log.error(LOG_TAG, IOCBaseStorage.class.getName(), exc);
			 }
		}
	}
}

@Override
protected void finalize()
{
	try
	{
		close();
	}
	 catch (IOException exc) 
	 {
		 if ( _log != null )
		 {
			 _log.error(LOG_TAG, IOCBaseStorage.class.getName(), exc);
		 }		
	}
}

/**
 * Resolves streams through a control obtained from the owned control's newInstance. Reads and
 * writes return null when that control or its instance is missing, and promote does nothing.
 */
private static class LocalInOutDataSource implements InOutDataSource
{
	private AtCloseCtl<InOutDataSource>			_ctl = null;
	
	public LocalInOutDataSource(IBuilder<AtCloseCtl<InOutDataSource>> builder)
	{
		if ( builder != null )
		{
			_ctl = builder.newInstance();
		}
	}
	
	@Override
	public InputStream open_read() throws IOException
	{
		InputStream	res = null;
		if ( _ctl != null )
		{
			 InOutDataSource tmp = _ctl.getInstance();
			 if ( tmp != null )
			 {
				 res = tmp.open_read();
			 }
		}
		return res;
	}
	
	@Override
	public void close() throws IOException
	{
		if ( _ctl != null )
		{
			_ctl.close();
		}
	}
	
	@Override
	public OutputStream open_write() throws IOException
	{
		OutputStream	res = null;
		if ( _ctl != null )
		{
			 InOutDataSource tmp = _ctl.getInstance();
			 if ( tmp != null )
			 {
				 res = tmp.open_write();
			 }
		}
		return res;
	}
	
	@Override
	public void promote(long offset) 
	{ }
}
}

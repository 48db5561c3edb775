/*
 * Builds a data source that, when it is constructed, opens a URL once through HttpInputDataSource
 * and then serves reads from a local read/write store. The constructor passes IOCBaseSource a
 * one-shot LocalBuilder2. That builder creates LocalDataSource, which takes one store handle from
 * the given builder. It hands that handle to HttpInputDataSource, wrapped in CIODataSource by the
 * one-shot LocalBuilder1. It then opens and closes a read stream over the URL. Later open_read
 * calls go to the store's own instance, and promote does nothing.
 */
package ru.brivalia.source;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;
import ru.brivalia.util.AtCloseCtl;
import ru.brivalia.util.IBuilder;

public class IOCBaseHttpSource<T> extends IOCBaseSource<T> {
	private static final String LOG_TAG = "DATA_SOURCE";

	/**
	 * Yields at most one wrapped CIODataSource: compareAndSet(1, 0) succeeds only on the first
	 * call, so every later call returns null.
	 */
	private static class LocalBuilder1 implements
			IBuilder<AtCloseCtl<InOutDataSource>> {
		private IBuilder<AtCloseCtl<InOutDataSource>> _source;
		private AtomicInteger _cnt;
			
		public LocalBuilder1(IBuilder<AtCloseCtl<InOutDataSource>> source)
		{
			_source = source;
			_cnt = new AtomicInteger(1);
		}
		
		@Override
		public AtCloseCtl<InOutDataSource> newInstance() {
			AtCloseCtl<InOutDataSource> res = null;
			if(_cnt.compareAndSet(1, 0))
				res = new AtCloseCtl<InOutDataSource>(new CIODataSource(_source));
			return res;
		}
		
	}

	private static class LocalDataSource implements InputDataSource {
		private AtCloseCtl<InOutDataSource> _source;
		private ILog _log;
		
		/**
		 * Null arguments raise NullPointerException. A missing handle, or a handle with a null
		 * instance, raises IllegalArgumentException, and the handle is closed first.
		 */
		public LocalDataSource(URL url, IBuilder<AtCloseCtl<InOutDataSource>> source) throws IOException {
			if(source == null)
				throw new NullPointerException("source must be not null");
			if(url == null)
				throw new NullPointerException("url must be not null");
			_source = source.newInstance();
			if(_source == null)
				throw new IllegalArgumentException("source must be not closed");
			if(_source.getInstance() == null) 
			{
				_source.close();
				throw new IllegalArgumentException("source must be not closed");
			}
			_log = LogInstance.get_log(LocalDataSource.class);
			// The read runs inside the constructor, so an IOException here fails construction after
			// the handle is closed. LocalBuilder2 logs that exception and returns null.
			try
			{
				read(url);
			}catch(IOException exc)
			{
				_source.close();
				throw exc;
			}
		}
		
		/**
		 * The stream from open_read is not kept and is closed right away in the finally block,
		 * together with the HTTP source. Only the side effects of opening it matter here.
		 */
		private void read(URL url) throws IOException
		{
			HttpInputDataSource source = null;
			InputStream stream = null;
			try 
			{
				source = new HttpInputDataSource(url, new LocalBuilder1(_source));
				stream = source.open_read();
			}
			finally 
			{
				close(stream);
				if(source != null)
					source.close();
			}				
		}
		
		/**
		 * A failing close is logged and swallowed, so it cannot hide an exception that is already
		 * propagating out of read.
		 */
		private void close(InputStream stream)
		{
			if(stream != null)
			{
				try 
				{
					stream.close();
				}catch(IOException exc)
				{
					if(_log != null)
						_log.error(LOG_TAG, LocalDataSource.class.getName(), exc);
				}
			}
		}
		
		@Override
		public void close() throws IOException {
			if(_source != null)
				_source.close();
		}

		/**
		 * Returns null when the store handle or its instance is null, and otherwise reads straight
		 * from the store.
		 */
		@Override
		public InputStream open_read() throws IOException {
			InputStream res = null;
			if(_source != null)
			{	
				InOutDataSource tmp = _source.getInstance();
				if(tmp != null)
					res = tmp.open_read();
			}
			return res;
		}
	
		/**
		 * Releases the store handle if close was never called before the object is collected.
		 */
		@Override
		protected void finalize()
		{
			try 
			{
				close();
			}catch(IOException exc)
			{
				if(_log != null)
					_log.error(LOG_TAG, LocalDataSource.class.getName(), exc);
			}
		}

		/**
		 * Does nothing, since this source keeps no read position to move.
		 */
		@Override
		public void promote(long offset) {
		}
	}

	/**
	 * One-shot builder for LocalDataSource. An IOException from the download is logged and null is
	 * returned, so the IOCBaseSource constructor then throws IllegalArgumentException instead.
	 */
	private static class LocalBuilder2 implements
			IBuilder<AtCloseCtl<InputDataSource>> {
		private URL _url;
		private IBuilder<AtCloseCtl<InOutDataSource>> _source;
		private AtomicInteger _cnt;
		private ILog _log;
		
		public LocalBuilder2(URL url, IBuilder<AtCloseCtl<InOutDataSource>> source)
		{
			_url = url;
			_source = source;
			_cnt = new AtomicInteger(1);
			_log = LogInstance.get_log(LocalBuilder2.class);
		}
		
		@Override
		public AtCloseCtl<InputDataSource> newInstance() {
			AtCloseCtl<InputDataSource> res = null;
			try
			{  
				if(_cnt.compareAndSet(1, 0))
					res = new AtCloseCtl<InputDataSource>(new LocalDataSource(_url, _source));
			}catch (IOException exc)
			{
				if(_log != null)
					_log.error(LOG_TAG, LocalBuilder2.class.getName(), exc);	
			}
			return res;
		}
	}
	
	public IOCBaseHttpSource(URL url, IBuilder<AtCloseCtl<InOutDataSource>> source, IOCollectionBuilder<T> builder) throws IOException {
		super(new LocalBuilder2(url, source), builder);
	}
}

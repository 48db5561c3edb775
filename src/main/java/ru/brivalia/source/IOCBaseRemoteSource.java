/*
 * Pairs a local read/write store with a remote input and fetches lazily, on the first open_read
 * rather than at construction. LocalBuilder is a one-shot builder of LocalDataSource, which takes
 * one handle from the storage builder and one from the remote builder. The first open_read runs
 * RSInputDataSource over both handles and keeps its promote object. It counts the fetch as done
 * only when a stream came back. After that, reads come from the store, and _cnt tracks the state:
 * 1 not yet fetched or failed, 0 fetching, 2 fetched.
 */
package ru.brivalia.source;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

import ru.brivalia.io.IPromote;
import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;
import ru.brivalia.util.AtCloseCtl;
import ru.brivalia.util.IBuilder;

public class IOCBaseRemoteSource<T> extends IOCBaseSource<T> {
	private static final String LOG_TAG = "DATA_SOURCE";

	private static class LocalBuilder implements IBuilder<AtCloseCtl<InputDataSource>> {
		private IBuilder<AtCloseCtl<InOutDataSource>> _storage;
		private IBuilder<AtCloseCtl<RemoteInputDataSource>> _rmBuilder;
		private AtomicInteger _cnt;
		private ILog _log;
		
		public LocalBuilder(IBuilder<AtCloseCtl<InOutDataSource>> storage, IBuilder<AtCloseCtl<RemoteInputDataSource>> rmBuilder)
		{
			if(storage == null)
				throw new NullPointerException("storage must be not null");
			if(rmBuilder == null)
				throw new NullPointerException("rmBuilder must be not null");
			_storage = storage;
			_rmBuilder = rmBuilder;
			_cnt = new AtomicInteger(1);
			_log = LogInstance.get_log(LocalBuilder.class);
		}
		
		private void close(Closeable elem)
		{
			if(elem != null)
			{
				try 
				{
					elem.close();
				}catch(IOException exc)
				{
					if(_log != null)
						_log.error(LOG_TAG, LocalBuilder.class.getName(), exc);
				}
			}
		}
		
		/**
		 * Only the first call builds anything. The finally block closes the new LocalDataSource if
		 * wrapping it left res null, and constructor exceptions pass through to the caller.
		 */
		@Override
		public AtCloseCtl<InputDataSource> newInstance() {
			AtCloseCtl<InputDataSource> res = null;
			LocalDataSource lds = null;
			try 
			{
				if(_cnt.compareAndSet(1, 0))
				{
					lds = new LocalDataSource(_storage, _rmBuilder);
					res = new AtCloseCtl<InputDataSource>(lds);
				}
			}finally
			{
				if(res == null)
				{
					close(lds);
				}
			}
			return res;
		}
	}
	
	private static class LocalDataSource implements InputDataSource {
		private AtCloseCtl<InOutDataSource> _storage;
		private AtCloseCtl<RemoteInputDataSource> _rmBuilder;
		private IPromote _promote;
		private AtomicInteger _cnt;
		private AtomicInteger _cntl;
		private ILog _log;
		
		/**
		 * Takes the storage handle first and the remote handle second. Each failure path closes
		 * whatever was already taken before throwing IllegalArgumentException.
		 */
		public LocalDataSource(IBuilder<AtCloseCtl<InOutDataSource>> storage, IBuilder<AtCloseCtl<RemoteInputDataSource>> rmBuilder) 
		{
			if(storage == null)
				throw new NullPointerException("storage must be not null");
			if(rmBuilder == null)
				throw new NullPointerException("rmBuilder must be not null");
			 _storage = storage.newInstance();
			 if(_storage == null)
				 throw new IllegalArgumentException("storage must be not null");
			 if(_storage.getInstance() == null)
			 {
				 close(_storage);
				 throw new IllegalArgumentException("storage instance must be not null");
			 }
			 _rmBuilder = rmBuilder.newInstance();
			 if(_rmBuilder == null)
			 {
				 close(_storage);
				 throw new IllegalArgumentException("rmBuilder must be not null");
			 }
			 if(_rmBuilder.getInstance() == null)
			 {
				close(_storage);
				close(_rmBuilder);
				throw new IllegalArgumentException("rmBuilder instance must be not null");
			 }
			 _promote = null;
			 _cnt = new AtomicInteger(1);
			 _cntl = new AtomicInteger(1);
			 _log = LogInstance.get_log(LocalDataSource.class);
		}
		
		/**
		 * Before a successful read _promote is null, so the offset is dropped.
		 */
		@Override
		public void promote(long offset) {
			if(_promote != null)
				_promote.set_promote(offset);
		}
	
		/**
		 * Returns true only when RSInputDataSource yields a non-null stream. An IOException is
		 * logged and gives false, so the next open_read tries again.
		 */
		private boolean read()
		{
			boolean res = false;
			RSInputDataSource source = null;
			InputStream stream = null;
			try 
			{
				source = new RSInputDataSource(_storage, _rmBuilder);
				stream = source.open_read();
				if(stream != null)
				{
					close(stream);
					// Clearing stream stops the finally block from closing it a second time.
					stream = null;
					_promote = source.get_promote();
					res = true;
				}
			}catch(IOException exc)
			{
				if(_log != null)
					_log.error(LOG_TAG, LocalDataSource.class.getName(), exc);
			}
			finally 
			{
				close(stream);
				close(source);
			}
			return res;
		}

		private void close(Closeable stream) 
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

		/**
		 * _cntl makes the close run once. Both handles are closed only on the first call.
		 */
		@Override
		public void close() throws IOException 
		{
			if(_cntl.compareAndSet(1, 0))
			{
				if(_log != null && _log.is_info_mode())
					_log.info(LOG_TAG, String.format("%s close", IOCBaseRemoteSource.class.getName()));
				if(_storage != null)
					_storage.close();
				if(_rmBuilder != null)
					_rmBuilder.close();
			}
		}

		/**
		 * Example: on the first call _cnt goes from 1 to 0, and a failed read sets it back to 1,
		 * so null is returned and the next call retries. A successful read sets it to 2, and the
		 * store is opened from then on. A concurrent caller that sees 0 gets null.
		 */
		@Override
		public InputStream open_read() throws IOException {
			InputStream res = null;
			if(_cnt.compareAndSet(1, 0))
				_cnt.set(read() ? 2 : 1);
			if(_cnt.get() == 2)
			{
				if(_storage != null)
				{
					InOutDataSource source = _storage.getInstance();
					if(source != null)
						res = source.open_read();
				}
			}
			return res;
		}
	}
	
	public IOCBaseRemoteSource(IBuilder<AtCloseCtl<InOutDataSource>> storage, 
			IBuilder<AtCloseCtl<RemoteInputDataSource>> rmBuilder, IOCollectionBuilder<T> clBuilder) 
	{
		super(new LocalBuilder(storage, rmBuilder), clBuilder);
	}
}

/*
 * Builds an IOCBaseSource over a file on disk by passing it a one-shot builder that wraps a
 * DiskInputDataSource in an AtCloseCtl. The two builders differ only in whether the disk source
 * gets a close listener. Each builder yields its source on the first newInstance call only. Later
 * calls return null, because the atomic counter has already moved from 1 to 0.
 */
package ru.brivalia.source;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import ru.brivalia.util.ActionListener;
import ru.brivalia.util.AtCloseCtl;
import ru.brivalia.util.IBuilder;

public class IOCBaseDiskSource<T> 
extends IOCBaseSource<T> {

	private static class LocalBuilder1
	implements IBuilder<AtCloseCtl<InputDataSource>> {

	    private File _fileName;
	    /**
	     * One-shot flag: 1 until the first newInstance call claims it with compareAndSet.
	     */
	    private AtomicInteger _cnt;
		
	    public LocalBuilder1(File fileName) {
	        _fileName = fileName;
	        _cnt = new AtomicInteger(1);
	    }
	    
		@Override
		public AtCloseCtl<InputDataSource> newInstance() {
		    AtCloseCtl<InputDataSource> res = null;
		    // Only the first call creates a source, for example call one returns a control and
		    // call two returns null, so one file source is opened per builder.
		    if ( _cnt.compareAndSet(1, 0) ) {
		        res = new AtCloseCtl<InputDataSource>(new DiskInputDataSource(_fileName));
		    }
			return res;
		}
	}
	
	private static class LocalBuilder2
	implements IBuilder<AtCloseCtl<InputDataSource>> {

	    private File _fileName;
	    private ActionListener<File> _sourceListener;
	    private AtomicInteger _cnt;
	    
	    public LocalBuilder2(File fileName, ActionListener<File> sourceListener) {
	        _fileName = fileName;
	        _sourceListener = sourceListener;
	        _cnt = new AtomicInteger(1);
	    }
        @Override
        public AtCloseCtl<InputDataSource> newInstance() {
            AtCloseCtl<InputDataSource> res = null;
            if ( _cnt.compareAndSet(1, 0) ) {
                // DiskInputDataSource throws NullPointerException here if the stored listener is
                // null, so a null listener surfaces on this first call rather than in the
                // builder's constructor.
                res = new AtCloseCtl<InputDataSource>(new DiskInputDataSource(_fileName, _sourceListener));
            }
            return res;
        }
	}
	
	public IOCBaseDiskSource(File fileName, IOCollectionBuilder<T> builder) {
	    super(new LocalBuilder1(fileName), 
			  builder);
	}
	
	public IOCBaseDiskSource(File fileName, ActionListener<File> sourceListener, IOCollectionBuilder<T> builder) {
	    super(new LocalBuilder2(fileName, sourceListener), 
			  builder);
	}
}

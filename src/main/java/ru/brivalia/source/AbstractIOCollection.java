/*
 * Exposes a data source as a java.util.Collection whose elements are produced by a source
 * controller instead of being stored in memory. The constructor asks a builder once for a pair
 * holding the closeable input source and its controller, and it rejects a null pair or a null
 * member. iterator hands the controller and the size value to a new IOIterator. size re-reads the
 * source from offset zero to count records. close shuts the source once, guarded by an atomic
 * flag, and finalize also goes through close.
 */
package ru.brivalia.source;

import java.io.Closeable;
import java.io.IOException;
import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import ru.brivalia.io.IOCollection;
import ru.brivalia.io.IOIterator;
import ru.brivalia.io.ISourceCntrl;
import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;
import ru.brivalia.util.AtCloseCtl;
import ru.brivalia.util.IBuilder;
import ru.brivalia.util.Pair;

public class AbstractIOCollection<T> 
extends AbstractCollection<T>
implements IOCollection<T> {

	private static final String LOG_TAG = "ABS_IOCOLLECT";
	
	private ILog _log;
	private AtCloseCtl<? extends InputDataSource> _source;
	private ISourceCntrl<T> _cntrl;
	/**
	 * Size value passed to every IOIterator; the constructor rejects zero and negative values, so
	 * it is always at least 1.
	 */
	private int _sz;
	/**
	 * Open flag: 1 while open, 0 after the first close. compareAndSet in close means the source is
	 * closed at most once, even when close is called repeatedly or again from finalize.
	 */
	private AtomicInteger _cntl;
	
	public AbstractIOCollection(IBuilder<Pair<AtCloseCtl<? extends InputDataSource>, 
	                                          ISourceCntrl<T>>> builder, int sz) {
		super();
		Pair<AtCloseCtl<? extends InputDataSource>, 
		     ISourceCntrl<T>> tmp = null;
		if ( null == builder ) {
		    throw new NullPointerException("builder must be not null");
		}
		if ( sz <= 0 ) {
		    throw new IllegalArgumentException("length size <= 0");
		}
		_log = LogInstance.get_log(AbstractIOCollection.class);
		_sz = sz;
		try {
		    // The builder is called exactly once, and every part of its result is checked before
		    // any field is set.
		    tmp = builder.newInstance();
		    if ( null == tmp ) {
		        throw new IllegalArgumentException("builder must be return not null");
		    }
		    if ( null == tmp.first ) {
		        throw new IllegalArgumentException("builder must be return not null source");
		    }
		    if ( null == tmp.second ) {
		        throw new IllegalArgumentException("builder must be return not null source cntrl");
		    }
		    _source = tmp.first;
		    _cntrl = tmp.second;
		    _cntl = new AtomicInteger(1);
		} catch ( Throwable exc ) {
		    // release the source only when construction fails
		    if ( null != tmp ) {
		        if ( null != tmp.first ) {
		            close(tmp.first);
		        }
		    }
		    throw exc;
		}
	}

    @Override
    public void close() throws IOException {
        if ( _cntl.compareAndSet(1, 0) ) {
            if ( null != _log ) {
                if ( _log.is_info_mode() ) {
                    _log.info(LOG_TAG, 
                          String.format("%s close", AbstractIOCollection.class.getName()));
                }
            }
            if ( null != _source ) {
                _source.close();
            }
        }
    }

    /**
     * Closes an element while logging and swallowing IOException, so the constructor's cleanup
     * cannot replace the exception being rethrown.
     */
    private void close(Closeable elem) {
        if ( null != elem ) {
            try {
                elem.close();
            } catch ( IOException exc ) {
                if ( null != _log ) {
                    _log.error(LOG_TAG, AbstractIOCollection.class.getName(), exc);
                }
            }
        }
    }
    
    @Override 
    protected void finalize() {
        try {
            close();
        } catch ( IOException exc ) {
            if ( null != _log ) {
                _log.error(LOG_TAG, AbstractIOCollection.class.getName(), exc);
            }
        }
    }
    
    @Override
	public Iterator<T> iterator() {
		// Returns null when there is no controller. Otherwise each call creates a new IOIterator,
		// so separate iterations do not share a read position.
		Iterator<T> res = null; 
		if ( null != _cntrl ) {
			res = new IOIterator<T>(_cntrl, _sz);
		}
		return res;
	}

	@Override
	public int size() {
        // Counts by opening the controller at offset 0 and calling next until it returns null, so
        // every call costs a full pass over the data. For example, a source yielding three records
        // returns 3. On IOException the error is logged and the count reached so far is returned.
        ru.brivalia.io.IDataSource<T> source = null;
        int count = 0; 
        try { 
            if ( null != _cntrl ) {
                source = _cntrl.open(0L);
                if ( null != source ) {
                    T tmp = source.next();
                    while ( null != tmp ) {
                        ++count;
                        tmp = source.next();
                    }
                }
            }
        } catch ( IOException exc ) {
            if ( null != _log ) {
                _log.error(LOG_TAG, AbstractIOCollection.class.getName(), exc);
            }
        } finally {
            // The opened source is closed in finally, both on normal completion and after a read
            // error.
            if ( null != source ) {
                close(source);
            }
        }
        return count;
	}
}

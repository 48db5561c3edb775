/*
 * Passes IPromote calls to the storage's promote object for one key. It fetches that object lazily
 * and tries again on each call until storage returns one. While there is none, get_promote returns
 * 0 and set_promote does nothing.
 */
package ru.brivalia.csts;

import java.io.IOException;

import ru.brivalia.io.IPromote;
import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;

public class SPWrapper implements IPromote {
    private static final String LOG_TAG = "PROMOTE_WRAP";

    private IStorage _storage;
    private IPromote _promote;
    private Long _key;
    private ILog _log;

    public SPWrapper(IStorage storage, Long key){
        super();
        if(storage == null){
            throw new NullPointerException("storage must be not null");
        }
        if(key == null){
            throw new NullPointerException("key must be not null");
        }

        _storage = storage;
        _key = key;
        _log = LogInstance.get_log(SPWrapper.class);
    }

    /**
     * An IOException is logged and leaves _promote null, so the next call tries again.
     */
    private void init_promote(){
        try {
            if(_storage != null && _key != null){
                _promote = _storage.get_promote_instance(_key);
            }
        }catch (IOException exc){
            if(_log != null){
                _log.error(LOG_TAG,SPWrapper.class.getName(),exc);
            }
        }
    }

    @Override
    public synchronized long get_promote() {
        long res = 0;

        if(_promote == null){
            init_promote();
        }
        if(_promote != null){
            res = _promote.get_promote();
        }

        return res;
    }

    @Override
    public synchronized void set_promote(long offset) {
        if(_promote == null){
            init_promote();
        }

        if(_promote != null){
            _promote.set_promote(offset);
        }
    }

    /**
     * Uses the delegate's own newInstance when a delegate exists; otherwise returns a fresh
     * wrapper for the same storage and key.
     */
    @Override
    public IPromote newInstance() {
        IPromote res;

        if(_promote == null){
            init_promote();
        }

        if(_promote != null){
            res = _promote.newInstance();
        }else{
            res = new SPWrapper(_storage,_key);
        }

        return res;
    }
}

/*
 * Declares a store of byte streams addressed by Long keys, with named string extras and a promote
 * object per key, plus monitors and key sets grouped by a string value.
 */
package ru.brivalia.csts;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

import ru.brivalia.io.IPromote;

public interface IStorage {
    /*return new unique key*/
    Long get_unique_key();
    boolean register_monitor(String val, SMonitor m);
    boolean unregister_monitor(String val, SMonitor m);
    boolean replace_key(Long old_key, Long new_key, String val);
    Set<Long> get_key_set(String val);
    boolean exists(Long key) throws IOException;
    IPromote get_promote_instance(Long key) throws IOException;
    String get_additional(Long key, String name);
    boolean store_additional(Long key,String name, String val);
    boolean remove_additional(Long key, String name);
    InputStream open_read(Long key)throws IOException;
    OutputStream open_write(Long key)throws IOException;
    boolean remove(Long key, String val);
    /**
     * CRISource uses only this key-only overload, which can throw IOException, to drop a cached
     * entry.
     */
    boolean remove(Long key) throws IOException;
}

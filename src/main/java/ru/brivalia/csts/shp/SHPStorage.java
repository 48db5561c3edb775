/*
 * Persists an IStorage in one SharedPreferences: a key counter, per-name sets of keys, per-key
 * string attributes and per-key read offsets. Each key's bytes live in a file named by the key,
 * inside a folder whose random name is saved in the preferences on first construction. A caller
 * takes a key from get_unique_key and writes bytes with open_write. It then files the key under a
 * set name with replace_key, which carries attributes and offset across and calls enter on each
 * monitor registered for that name. remove(key, val) only drops the key from a set, while
 * remove(key) deletes its file, attributes and offset. Most methods are synchronized on the
 * instance, but exists, open_read, open_write, get_promote_instance and the Promote reads and
 * writes are not.
 */
package ru.brivalia.csts.shp;

import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import ru.brivalia.app.IAppConfig;
import ru.brivalia.csts.IStorage;
import ru.brivalia.csts.SMonitor;
import ru.brivalia.io.IPromote;

/**
 * Storage kept in SharedPreferences: the key counter, named key sets, attributes and read offsets.
 * Each key's bytes are a file in this storage's own folder under the temp directory, so storages
 * that share the temp directory never share a file.
 */
public class SHPStorage implements IStorage {
    /**
     * Preference entry of the counter; a missing value starts keys at 1.
     */
    private static final String NEXT_KEY = "next_key";
    /**
     * Preference entry holding the folder name, so later instances over the same preferences find
     * the same files.
     */
    private static final String DIR_KEY = "dir";
    /**
     * Set name val is stored under "set:" + val as a string set of decimal keys.
     */
    private static final String SET_PREFIX = "set:";
    /**
     * The read offset of key k is a long under "promote:" + k.
     */
    private static final String PROMOTE_PREFIX = "promote:";
    /**
     * An attribute of key k is stored under "attr:" + k + ":" + name; for example, key 7 and name
     * "name" give "attr:7:name".
     */
    private static final String ATTR_PREFIX = "attr:";

    private SharedPreferences _pref;
    private File _dir;
    /**
     * Monitors per set name; held only in memory, so registrations end with the instance.
     */
    private Map<String, List<SMonitor>> _monitors;

    /**
     * Both arguments are required; the folder name is read or created here, but the folder itself
     * is made only by open_write.
     */
    public SHPStorage(SharedPreferences pref, IAppConfig cfg){
        super();

        if(pref == null){
            throw new NullPointerException("pref must be not null");
        }
        if(cfg == null){
            throw new NullPointerException("cfg must be not null");
        }
        _pref = pref;
        _monitors = new HashMap<String, List<SMonitor>>();

        String dir = pref.getString(DIR_KEY, null);
        if(dir == null){
            // On the first run over these preferences a random UUID becomes the folder name and is
            // committed at once.
            dir = UUID.randomUUID().toString();
            pref.edit().putString(DIR_KEY, dir).commit();
        }
        _dir = new File(cfg.get_temp_directory(), dir);
    }

    /**
     * Key 42 maps to the file "42" in the folder; the file may not exist.
     */
    private File get_file(Long key){
        return new File(_dir, key.toString());
    }

    private static String attr_name(Long key, String name){
        return ATTR_PREFIX + key + ":" + name;
    }

    /**
     * The counter is committed before the key is returned, so a key is not given again after a
     * restart.
     */
    @Override
    public synchronized Long get_unique_key() {
        // A missing counter reads as 1, so the first key is 1 and the stored counter becomes 2.
        long res = _pref.getLong(NEXT_KEY, 1L);
        _pref.edit().putLong(NEXT_KEY, res + 1).commit();
        return res;
    }

    @Override
    public synchronized boolean register_monitor(String val, SMonitor m) {
        boolean res = false;
        // A null name or monitor registers nothing and returns false; the same monitor may be
        // added twice and is then entered twice.
        if(val != null && m != null){
            List<SMonitor> list = _monitors.get(val);
            if(list == null){
                list = new LinkedList<SMonitor>();
                _monitors.put(val, list);
            }
            res = list.add(m);
        }
        return res;
    }

    @Override
    public synchronized boolean unregister_monitor(String val, SMonitor m) {
        boolean res = false;
        // Removes one occurrence of m; false when the name has no list or m is not in it.
        List<SMonitor> list = (val != null) ? _monitors.get(val) : null;
        if(list != null){
            res = list.remove(m);
        }
        return res;
    }

    private Set<String> get_names(String val){
        // The stored set is copied, since the instance from getStringSet must not be changed;
        // callers edit the copy and write it back.
        return new HashSet<String>(_pref.getStringSet(SET_PREFIX + val, new HashSet<String>()));
    }

    /**
     * Moves the old key's bytes, attributes and offset to the new key, adds the new key to the set
     * and tells the set's monitors.
     */
    @Override
    public synchronized boolean replace_key(Long old_key, Long new_key, String val) {
        boolean res = false;
        if(old_key != null && new_key != null && val != null){
            File from = get_file(old_key);
            // A missing old file is allowed, so a key with only attributes can still move; a
            // failed rename returns false and leaves the preferences untouched.
            if(!from.exists() || from.renameTo(get_file(new_key))){
                SharedPreferences.Editor editor = _pref.edit();
                // The trailing colon keeps key 5 from matching the attributes of key 55.
                String prefix = ATTR_PREFIX + old_key + ":";
                for(Map.Entry<String, ?> entry : _pref.getAll().entrySet()){
                    String name = entry.getKey();
                    if(name.startsWith(prefix)){
                        editor.remove(name);
                        // For old key 5 and new key 9, "attr:5:name" becomes "attr:9:name"; the
                        // value is stored back as a string.
                        editor.putString(attr_name(new_key, name.substring(prefix.length())),
                                String.valueOf(entry.getValue()));
                    }
                }
                // The offset moves only when one was stored, so an unread key keeps reading from
                // 0.
                if(_pref.contains(PROMOTE_PREFIX + old_key)){
                    editor.putLong(PROMOTE_PREFIX + new_key, _pref.getLong(PROMOTE_PREFIX + old_key, 0));
                    editor.remove(PROMOTE_PREFIX + old_key);
                }
                Set<String> names = get_names(val);
                // The new key joins the set; old_key is not removed from any set here.
                names.add(new_key.toString());
                editor.putStringSet(SET_PREFIX + val, names);
                // All preference edits commit together, and monitors are entered only when that
                // commit succeeded.
                res = editor.commit();
                List<SMonitor> list = _monitors.get(val);
                if(res && list != null){
                    for(SMonitor m : list){
                        m.enter();
                    }
                }
            }
        }
        return res;
    }

    /**
     * Returns a new set each time, so the caller may remove keys from the storage while it
     * iterates.
     */
    @Override
    public synchronized Set<Long> get_key_set(String val) {
        Set<Long> res = new HashSet<Long>();
        if(val != null){
            for(String name : get_names(val)){
                // Each entry is parsed with Long.valueOf; a null name gives an empty set.
                res.add(Long.valueOf(name));
            }
        }
        return res;
    }

    @Override
    public boolean exists(Long key) throws IOException {
        // Only the file counts: a key with attributes or an offset but no bytes does not exist.
        return key != null && get_file(key).exists();
    }

    /**
     * Read offset of one key, kept in the preferences.
     */
    private class Promote implements IPromote {
        private Long _key;

        public Promote(Long key){
            _key = key;
        }

        @Override
        public long get_promote() {
            // No stored offset reads as 0, the start of the bytes.
            return _pref.getLong(PROMOTE_PREFIX + _key, 0);
        }

        @Override
        public void set_promote(long offset) {
            // Each write commits at once, so the offset survives a restart.
            _pref.edit().putLong(PROMOTE_PREFIX + _key, offset).commit();
        }

        @Override
        public IPromote newInstance() {
            // The copy reads the same preference entry, so it sees offsets that the original sets.
            return new Promote(_key);
        }
    }

    @Override
    public IPromote get_promote_instance(Long key) throws IOException {
        // A non-null key gets an instance even when it has no bytes yet.
        return (key != null) ? new Promote(key) : null;
    }

    @Override
    public synchronized String get_additional(Long key, String name) {
        return (key != null && name != null) ? _pref.getString(attr_name(key, name), null) : null;
    }

    @Override
    public synchronized boolean store_additional(Long key, String name, String val) {
        // A null key, name or value writes nothing and returns false; otherwise the commit's
        // result is returned.
        return key != null && name != null && val != null
                && _pref.edit().putString(attr_name(key, name), val).commit();
    }

    @Override
    public synchronized boolean remove_additional(Long key, String name) {
        return key != null && name != null
                && _pref.edit().remove(attr_name(key, name)).commit();
    }

    /**
     * Returns null when the key holds no bytes.
     */
    @Override
    public InputStream open_read(Long key) throws IOException {
        InputStream res = null;
        if(exists(key)){
            res = new FileInputStream(get_file(key));
        }
        return res;
    }

    @Override
    public OutputStream open_write(Long key) throws IOException {
        OutputStream res = null;
        if(key != null){
            // The folder is created on the first write; FileOutputStream truncates a file that is
            // already there.
            if(!_dir.isDirectory() && !_dir.mkdirs()){
                throw new IOException("can not create " + _dir);
            }
            res = new FileOutputStream(get_file(key));
        }
        return res;
    }

    @Override
    public synchronized boolean remove(Long key, String val) {
        boolean res = false;
        if(key != null && val != null){
            Set<String> names = get_names(val);
            // The set is rewritten only when the key was in it, so an absent key returns false
            // without a commit.
            if(names.remove(key.toString())){
                res = _pref.edit().putStringSet(SET_PREFIX + val, names).commit();
            }
        }
        return res;
    }

    /**
     * Deletes the key's bytes, attributes and offset; true when nothing of it is left.
     */
    @Override
    public synchronized boolean remove(Long key) throws IOException {
        boolean res = false;
        if(key != null){
            File file = get_file(key);
            SharedPreferences.Editor editor = _pref.edit();
            String prefix = ATTR_PREFIX + key + ":";
            for(String name : _pref.getAll().keySet()){
                if(name.startsWith(prefix)){
                    editor.remove(name);
                }
            }
            editor.remove(PROMOTE_PREFIX + key);
            // The file is deleted only after the preferences commit succeeds, and a file already
            // gone counts as deleted.
            res = editor.commit() && (!file.exists() || file.delete());
        }
        return res;
    }
}

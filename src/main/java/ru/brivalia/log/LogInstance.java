/*
 * Holds one process-wide log: set_log builds it from the first non-null file and ignores later
 * calls, and get_log ignores its argument, returning null until set_log has run.
 */
package ru.brivalia.log;

import java.io.File;

import ru.brivalia.source.DiskOutputDataSource;

public class LogInstance {
    public static ILog log = null;

    public final static synchronized void set_log(File file) {
        if (log == null && file != null) {
            log = new DataSourceLog(new DiskOutputDataSource(file, true));
        }
    }

    public final static synchronized <T> ILog get_log(Class<T> name) {
        return log;
    }
}

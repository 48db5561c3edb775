/*
 * Logging contract with five levels, each taking a caller tag, a message and optionally a
 * Throwable; the constants are the level names DataSourceLog writes as outer tags, and
 * is_info_mode reports whether info output is enabled.
 */
package ru.brivalia.log;

public interface ILog {
    String DEBUG_TAG = "DEBUG";
    String ERROR_TAG = "ERROR";
    String VERBOSE_TAG = "VERBOSE";
    String WARNING_TAG = "WARNING";
    String INFO_TAG = "INFO";

    void			debug(String tag, String message);
    void			debug(String tag, String message, Throwable e);

    void			error(String tag, String message);
    void			error(String tag, String message, Throwable e);

    boolean			is_info_mode();
    void			info(String tag, String message);
    void			info(String tag, String message, Throwable e);

    void			verbose(String tag, String message);
    void			verbose(String tag, String message, Throwable e);

    void			warning(String tag, String message);
    void			warning(String tag, String message, Throwable e);
}

/*
 * Base for a server that runs on its own thread: run calls the subclass's start and then runs the
 * exit callback, whether start returns or throws. Subclasses report up and down states through
 * server_start and server_stop, which pass true or false to the action listener and swallow its
 * errors. They pause between attempts with start_wait.
 */
package ru.brivalia.wifi.file.browser.service;

import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;
import ru.brivalia.util.ActionListener;

public abstract class ServerBase implements Runnable {

    private static final String LOG_TAG = "SERVER_BASE";

    private Runnable _onExit;
    private ActionListener<Boolean> _action;

    private ILog _log;

    public ServerBase(Runnable onExit, ActionListener<Boolean> action) {
        _onExit = onExit;
        _action = action;

        _log = LogInstance.get_log(ServerBase.class);
    }

    /**
     * Lets a subclass install an exit callback that needs the subclass instance, which cannot be
     * passed to the super constructor.
     */
    protected void set_on_exit(Runnable onExit) {
        _onExit = onExit;
    }

    /**
     * Waits on this object's monitor for up to time ms. On interrupt, the flag is set again so
     * that callers testing the thread's interrupt state stop looping.
     */
    protected synchronized void start_wait(long time) {
        try {
            wait(time);
        } catch(Throwable exc) {
            if (exc instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            if (_log != null) {
                _log.error(LOG_TAG, ServerBase.class.getName(), exc);
            }
        }
    }

    protected synchronized void start_wait() {
        start_wait(5000L);
    }

    protected void server_start() {
        try {
            if (_action != null)
                _action.action(true);
        } catch (Throwable exc) {
            if (_log != null) {
                _log.error(LOG_TAG, ServerBase.class.getName(), exc);
            }
        }
    }

    protected void server_stop() {
        try {
            if (_action != null)
                _action.action(false);
        } catch (Throwable exc) {
            if (_log != null) {
                _log.error(LOG_TAG, ServerBase.class.getName(), exc);
            }
        }
    }

    private void on_exit() {
        try {
            if (_onExit != null) {
                _onExit.run();
            }
        } catch(Throwable exc) {
            if (_log != null) {
                _log.error(LOG_TAG, ServerBase.class.getName(), exc);
            }
        }
    }

    @Override
    public void run() {
        try {
            start();
        } finally {
            on_exit();
        }
    }

    protected  abstract void start();

}

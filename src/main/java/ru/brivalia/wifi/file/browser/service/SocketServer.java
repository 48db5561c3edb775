/*
 * Runs a restartable accept loop. Each round creates a server socket through the subclass and
 * reports it up, then hands every accepted socket to the socket listener. When accepting ends, the
 * round closes the server socket, reports it down and waits five seconds before the next round.
 * stop sets a shared flag once and runs the subclass's stop task on a helper thread to wake a
 * blocked accept. When the thread leaves start, the exit listener receives true if stop was called
 * and false if the loop ended otherwise.
 */
package ru.brivalia.wifi.file.browser.service;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;
import ru.brivalia.util.ActionListener;

public abstract class SocketServer extends ServerBase {
    private static final String LOG_TAG = "SOCKET_SERVER";

    /**
     * Holds 0 while running and 1 once stop has been called; it is read by both loops and by
     * OnExit.
     */
    private AtomicInteger _stop;
    private ActionListener<Socket> _listener;

    private ILog _log;

    public SocketServer(ActionListener<Boolean> onExit, ActionListener<Boolean> action,
                        ActionListener<Socket> sockListener) {
        super(null, action);
        _stop = new AtomicInteger(0);
        _listener = sockListener;

        set_on_exit(new OnExit(onExit));

        _log = LogInstance.get_log(SocketServer.class);
    }

    private boolean is_stop() {
        return _stop.get() != 0;
    }

    /**
     * The compare-and-set makes only the first call run the stop task; later calls do nothing.
     */
    public void stop() {
        if (_stop.compareAndSet(0, 1)) {
            stop_native();
        }
    }


    private void stop_native() {
        ExecutorService exec = null;
        try {
            Runnable run = create_stop_server();
            if (run != null) {
                // A fresh single-thread executor runs the task; shutdown lets the already queued
                // task finish while accepting no more.
                exec = Executors.newSingleThreadExecutor();
                if (exec != null) {
                    exec.execute(run);
                }
            }
        } catch (RejectedExecutionException exc) {
            if (_log != null) {
                _log.error(LOG_TAG, SocketServer.class.getName(), exc);
            }
        } catch (NullPointerException exc) {
            if (_log != null) {
                _log.error(LOG_TAG, SocketServer.class.getName(), exc);
            }
        } finally {
            if (exec != null) {
                exec.shutdown();
            }
        }
    }

    private void close(ServerSocket elem) {
        if (elem != null) {
            try {
                elem.close();
            } catch (IOException exc) {
                if (_log != null) {
                    _log.error(LOG_TAG, SocketServer.class.getName(), exc);
                }
            }
        }
    }

    private void close(Socket sock) {
        if (sock != null) {
            try {
                sock.close();
            } catch (IOException exc) {
                if (_log != null) {
                    _log.error(LOG_TAG, SocketServer.class.getName(), exc);
                }
            }
        }
    }

    private boolean configure_socket(ServerSocket socket) {
        boolean res = false;
        if (socket != null) {
            try {
                socket.setReuseAddress(true);
                res = true;
            } catch (SocketException exc) {
                if (_log != null) {
                    _log.error(LOG_TAG, SocketServer.class.getName(), exc);
                }
            }
        }
        return res;
    }

    /**
     * On success, the up report is sent and the open socket is returned to the caller, who then
     * owns it. If creation returns null or configuration fails, the down report is sent instead. A
     * socket that failed configuration is closed, and the thread pauses before null is returned.
     */
    private ServerSocket create_http_socket() {
        ServerSocket res = null;
        ServerSocket sock = null;
        try {
            sock = create_server_socket();
            if (sock != null && configure_socket(sock)) {
                server_start();
                res = sock;
                sock = null;
            } else {
                server_stop();
            }
        } finally {
            close(sock);
            if (sock != null) {
                start_wait();
            }
        }

        return res;
    }

    private boolean configure_socket(Socket socket) {
        boolean res = false;
        if (socket != null) {
            try {
                socket.setKeepAlive(true);
                res = true;
            } catch (SocketException exc) {
                if (_log != null) {
                    _log.error(LOG_TAG, SocketServer.class.getName(), exc);
                }
            }
        }
        return res;
    }

    /**
     * Returns null when accept throws, for example after the server socket is closed. It also
     * returns null when keep-alive cannot be set, and in that case the accepted socket is closed.
     * The caller treats null as the end of the round.
     */
    private Socket accept(ServerSocket servSocket) {
        Socket res = null;
        Socket sock = null;
        try {
            if (servSocket != null) {
                sock = servSocket.accept();
                if (sock != null && configure_socket(sock)) {
                    res = sock;
                    sock = null;
                }
            }
        } catch (IOException exc) {
            if (_log != null) {
                _log.error(LOG_TAG, SocketServer.class.getName(), exc);
            }
        } finally {
            close(sock);
        }
        return res;
    }

    private void run_server(ServerSocket servSocket) {
        Socket sock = null;
        try {
            while (!Thread.interrupted() && _stop.get() == 0) {
                sock = accept(servSocket);
                if (sock == null)
                    break;

                // The listener takes ownership of the socket, so the local reference is cleared
                // and finally does not close it. The connection opened by the stop task is also
                // accepted and handed over here before the flag ends the loop.
                if (_listener != null) {
                    _listener.action(sock);
                    sock = null;
                } else {
                    close(sock);
                }

            }
        } finally {
            close(sock);
        }
    }

    private void run_server() {
        ServerSocket servSocket = null;
        try {
            servSocket = create_http_socket();
            if (servSocket != null) {
                run_server(servSocket);
            }
        } catch (Throwable exc) {
            if (_log != null) {
                _log.error(LOG_TAG, SocketServer.class.getName(), exc);
            }
        } finally {
            close(servSocket);
            // Runs after every round, even when no socket was created, so a failed creation sends
            // the down report twice.
            server_stop();
        }
    }

    @Override
    protected void start() {
        try {
            // Thread.interrupted clears the flag when it reads it. start_wait sets it again on
            // interrupt, so an interrupt during the pause ends the loop here.
            while (!Thread.interrupted() && _stop.get() == 0) {

                run_server();
                start_wait();
            }
        } catch (Throwable exc) {
            if (_log != null) {
                _log.error(LOG_TAG, SocketServer.class.getName(), exc);
            }
        }
    }

    protected abstract ServerSocket create_server_socket();

    protected abstract Runnable create_stop_server();

    /**
     * Declared as an inner class so that it reads the stop flag when the thread ends, not when it
     * is constructed.
     */
    private class OnExit implements Runnable {

        private ActionListener<Boolean> _action;

        public OnExit(ActionListener<Boolean> action) {
            _action = action;
        }

        @Override
        public void run() {
            if (_action != null) {
                _action.action(is_stop());
            }
        }

    }

}

/*
 * Supplies the TLS side of SocketServer. Its server socket comes from the given SSLContext's
 * factory on a fixed port, and its stop task opens a throwaway connection to that port on the
 * local host. SocketServer runs the accept loop, and stopping relies on that connection to wake a
 * thread blocked in accept so the loop can see the stop flag.
 */
package ru.brivalia.wifi.file.browser.service;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;
import ru.brivalia.util.ActionListener;

public class SSLServer extends SocketServer {

    private static final String LOG_TAG = "SSL_SERVER";

    private int _port;
    private SSLContext _sslContext;
    private SSLServerSocketFactory _sslFactory;

    private ILog _log;

    public SSLServer(int port, SSLContext sslContext, ActionListener<Boolean> onExit,
                     ActionListener<Boolean> action, ActionListener<Socket> sockListener) {
        super(onExit, action, sockListener);
        _port = port;
        _sslContext = sslContext;
        _sslFactory = null;

        _log = LogInstance.get_log(SSLServer.class);
    }

    /**
     * Fetches the factory once and caches it; with a null context it stays null, and no socket is
     * created.
     */
    private SSLServerSocketFactory get_socket_factory() {
        if (_sslFactory == null && _sslContext != null) {
            _sslFactory = _sslContext.getServerSocketFactory();
        }
        return _sslFactory;
    }

    /**
     * Returns null when there is no factory or binding the port fails; SocketServer then reports
     * the server as down and tries again after its pause.
     */
    @Override
    protected ServerSocket create_server_socket() {
        ServerSocket res = null;
        try {
            SSLServerSocketFactory sslFact = get_socket_factory();
            if (sslFact != null) {
                res = sslFact.createServerSocket(_port);
            }
        } catch (IOException exc) {
            if (_log != null) {
                _log.error(LOG_TAG, SSLServer.class.getName(), exc);
            }
        }
        return res;
    }

    /**
     * A new StopServer is built on each call, bound to the same port as the listening socket.
     */
    @Override
    protected Runnable create_stop_server() {
        return new StopServer(_port);
    }

    /**
     * Runs on the executor thread that SocketServer starts, so the caller of stop does not block
     * on the connection attempt.
     */
    private static class StopServer implements Runnable {

        private int _port;

        private ILog _log;

        public StopServer(int port) {
            _port = port;
            _log = LogInstance.get_log(StopServer.class);
        }

        private void close(Socket sock) {
            if (sock != null) {
                try {
                    sock.close();
                } catch (IOException exc) {
                    if (_log != null) {
                        _log.error(LOG_TAG, StopServer.class.getName(), exc);
                    }
                }
            }
        }


        // connects to the local server port so that a blocked accept() returns
        private void stop_http() {
            Socket sock = null;
            try {
                sock = new Socket();
                // The connect waits at most 2000 ms. Any failure, including an unresolvable local
                // host, is only logged, and the socket is closed in finally.
                sock.connect(new InetSocketAddress(InetAddress.getLocalHost(), _port), 2000);
            } catch(UnknownHostException exc) {
                if (_log != null) {
                    _log.error(LOG_TAG, StopServer.class.getName(), exc);
                }
            } catch (IOException exc) {
                if (_log != null) {
                    _log.error(LOG_TAG, StopServer.class.getName(), exc);
                }
            } catch(Throwable exc) {
                if (_log != null) {
                    _log.error(LOG_TAG, StopServer.class.getName(), exc);
                }
            } finally {
                close(sock);
            }
        }

        @Override
        public void run() {
            // Catches every Throwable so that a failure inside the stop task does not escape the
            // executor thread.
            try {
                stop_http();
            } catch(Throwable exc) {
                if (_log != null) {
                    _log.error(LOG_TAG, StopServer.class.getName(), exc);
                }
            }
        }
    }
}

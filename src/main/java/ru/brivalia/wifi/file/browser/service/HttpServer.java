/*
 * Accepts sockets through action, hands each one to a cached thread pool and serves it with an
 * Apache HttpCore HttpService whose handler registry maps URL patterns to file-browser handlers.
 * The constructor builds the response interceptor chain, the registry and the executor. Each
 * worker binds its socket to a DefaultHttpServerConnection, builds a fresh HttpContext, handles
 * one request and then closes both the connection and the socket. That context carries the shared
 * session context, the client and local IP and the password checker. close stops the pool from
 * taking new sockets but lets running workers finish, and the nested UserAuth compares a supplied
 * password with the one ISecurity returns.
 */
package ru.brivalia.wifi.file.browser.service;

import android.content.Context;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.HttpException;
import org.apache.http.HttpServerConnection;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;
import ru.brivalia.util.ActionListener;

public class HttpServer implements ActionListener<Socket>, Closeable {

	/**
	 * Catch-all pattern: the registry prefers the more specific path patterns below, so any other
	 * path falls through to the static page handler.
	 */
	private static final String ALL_PATTERN = "*";

	private static final String USER_AUTH_PATTERN = "/user_auth_api/*";
	private static final String DEVICE_INFO_PATTERN = "/device_info/*";
	private static final String INTERFACE_LANG_PATTERN = "/interface_lang/*";

	private static final String FS_PATTERN = "/fs/*";
	private static final String FS_PREFIX = "/fs";
	private static final String VIEW_FS_PATTERN = "/fs_view/*";
	private static final String VIEW_FS_PREFIX = "/fs_view";

	private static final String TREE_PATTERN = "/tree/*";
	private static final String TREE_PREFIX = "/tree";
	private static final String GRID_PATTERN = "/grid/*";
	private static final String GRID_PREFIX = "/grid";

	private static final String REMOVE_PATTERN = "/remove_device_file/*";
	private static final String REMOVE_PREFIX = "/remove_device_file";
	private static final String CREATE_FOLDER_PATTERN = "/create_new_folder/*";
	private static final String CREATE_FOLDER_PREFIX = "/create_new_folder";
	private static final String REMOVE_FOLDER_PATTERN = "/remove_folder/*";
	private static final String REMOVE_FOLDER_PREFIX = "/remove_folder";
	private static final String RENAME_FOLDER_PATTERN = "/rename_folder/*";
	private static final String RENAME_FOLDER_PREFIX = "/rename_folder";
	private static final String RENAME_FILE_PATTERN = "/rename_file/*";
	private static final String RENAME_FILE_PREFIX = "/rename_file";
	private static final String MOVE_FOLDER_PATTERN = "/move_folder/*";
	private static final String MOVE_FILE_PATTERN = "/move_file/*";

	private static final String USER_LOGOUT_PATTERN = "/user_logout/*";

	private static final String DEVICE_INFO_PREFIX = "/device_info";
	private static final String INTERFACE_LANG_PREFIX = "/interface_lang";

	private static final String LOG_TAG = "HTTP_SERVER";

	private BasicHttpProcessor _httpproc;
	private HttpService _httpService;
	private HttpRequestHandlerRegistry _registry;
	private ExecutorService _exec;
	private ISessionContext _sessContext;
	private UserAuth _userAuth;
	private ILog _log;

	public HttpServer(Context context, ISecurity security, ISessionContext sessContext) {
		_httpproc = new BasicHttpProcessor();
		_sessContext = sessContext;
		_userAuth = new UserAuth(security);

		// These interceptors add the Date, Server, Content-Length or Transfer-Encoding, and
		// Connection headers to every response before it is sent.
		_httpproc.addInterceptor(new ResponseDate());
		_httpproc.addInterceptor(new ResponseServer());
		_httpproc.addInterceptor(new ResponseContent());
		_httpproc.addInterceptor(new ResponseConnControl());
		// DefaultConnectionReuseStrategy judges keep-alive, but execute serves only one request
		// per connection before closing it.
		_httpService = new HttpService(_httpproc, new DefaultConnectionReuseStrategy(), new DefaultHttpResponseFactory());

		_registry = new HttpRequestHandlerRegistry();
		_registry.register(ALL_PATTERN, new StaticPageHandler(context));
		_registry.register(FS_PATTERN, new FileSystemContentHandler(context, FS_PREFIX,
				false));
		_registry.register(VIEW_FS_PATTERN, new FileSystemContentHandler(context, VIEW_FS_PREFIX,
				true));
		_registry.register(TREE_PATTERN, new FileSystemListPageHandler(TREE_PREFIX, true,
				null));
		_registry.register(GRID_PATTERN, new FileSystemGridPageHandler(GRID_PREFIX, false,
				null));

		_registry.register(REMOVE_PATTERN, new RemoveFileHandler(REMOVE_PREFIX, null));
		_registry.register(CREATE_FOLDER_PATTERN, new CreateFolderHandler(
				CREATE_FOLDER_PREFIX, null));
		_registry.register(REMOVE_FOLDER_PATTERN, new RemoveFolderHandler(REMOVE_FOLDER_PREFIX,
				null));
		_registry.register(RENAME_FOLDER_PATTERN, new RenameFolderHandler(RENAME_FOLDER_PREFIX,
				null));
		_registry.register(RENAME_FILE_PATTERN, new RenameFolderHandler(RENAME_FILE_PREFIX,
				null));
		// Folder and file moves share one handler type, and both get an unwrapped status document
		// because their start tag is null.
		_registry.register(MOVE_FOLDER_PATTERN, new MoveFileHandler(null));
		_registry.register(MOVE_FILE_PATTERN, new MoveFileHandler(null));

		_registry.register(USER_AUTH_PATTERN, new UserAuthHandler(null));
		_registry.register(USER_LOGOUT_PATTERN, new UserLogoutHandler());

		_registry.register(DEVICE_INFO_PATTERN, new DeviceInfoHandler(context,
				DEVICE_INFO_PREFIX));
		_registry.register(INTERFACE_LANG_PATTERN, new InterfaceLangHandler(context,
				INTERFACE_LANG_PREFIX));

		// This must be set before any request is handled; without the resolver no handler is found
		// for any path.
		_httpService.setHandlerResolver(_registry);

		// A cached pool runs one thread per concurrent socket, reuses idle threads and has no
		// upper bound.
		_exec = Executors.newCachedThreadPool();
		_log = LogInstance.get_log(HttpServer.class);

	}

	@Override
	public void close() throws IOException {
		if (_exec != null) {
			_exec.shutdown();
		}
	}

	/**
	 * Logs an IOException instead of propagating it, so this can run inside finally blocks.
	 */
	private void close(Socket sock) {
		if (sock != null) {
			try {
				sock.close();
			} catch (IOException exc) {
				if (_log != null) {
					_log.error(LOG_TAG, HttpServer.class.getName(), exc);
				}
			}
		}
	}

	/**
	 * A pool task that owns one accepted socket and closes it after the request, whether or not
	 * handling succeeds.
	 */
	private class LocalHttpServer implements Runnable {

		private Socket _sock;
		private ILog _log;

		public LocalHttpServer(Socket sock) {
			_sock = sock;
			_log = LogInstance.get_log(HttpServer.class);
		}

		private void execute() {
			try {
				HttpServer.this.execute(_sock);
			} finally {
				HttpServer.this.close(_sock);
			}
		}

		/**
		 * Catches Throwable so a failure on one connection is logged instead of escaping the
		 * worker thread.
		 */
		@Override
		public void run() {
			try {
				execute();
			} catch (Throwable exc) {
				if (_log != null) {
					_log.error(LOG_TAG, HttpServer.class.getName(), exc);
				}
			}
		}
	}

	private void close(HttpServerConnection elem) {
		if (elem != null) {
			try {
				elem.close();
			} catch (IOException exc) {
				if (_log != null) {
					_log.error(LOG_TAG, HttpServer.class.getName(), exc);
				}
			}
		}
	}

	/**
	 * Returns null for a null socket or when binding fails, and execute then skips the request.
	 */
	private HttpServerConnection create_http_server_connect(Socket socket) {

		HttpServerConnection res = null;

		if (socket == null) {
			return res;
		}

		try {

			DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
			conn.bind(socket, new BasicHttpParams());

			res = conn;

		} catch (IOException exc) {
			if (_log != null) {
				_log.error(LOG_TAG, HttpServer.class.getName(), exc);
			}
		}

		return res;
	}

	private ISessionContext get_session_context() {
		return _sessContext;
	}

	private IUserAuth get_user_auth() {
		return _userAuth;
	}

	/**
	 * Returns the peer address as text, or null when the socket or its address is missing.
	 */
	private String get_client_ip(Socket sock) {
		String res = null;
		InetAddress inetAddr = null;

		if (sock != null) {
			inetAddr = sock.getInetAddress();
			if (inetAddr != null) {
				res = inetAddr.getHostAddress();
			}
		}

		return res;
	}

	private String get_local_ip(Socket sock) {
		String res = null;
		InetAddress inetAddr = null;

		if (sock != null) {
			inetAddr = sock.getLocalAddress();
			if (inetAddr != null) {
				res = inetAddr.getHostAddress();
			}
		}

		return res;
	}

	/**
	 * The context is built anew for each connection, so IP attributes never carry over between
	 * clients, while the session context and UserAuth objects are shared by all connections.
	 */
	private HttpContext create_http_context(Socket socket) {
		HttpContext res = new BasicHttpContext();
		res.setAttribute("SESSION_CID", get_session_context());
		res.setAttribute("CLIENT_IP", get_client_ip(socket));
		res.setAttribute("LOCAL_IP", get_local_ip(socket));
		res.setAttribute("USER_AUTH", get_user_auth());
		return res;
	}

	/**
	 * Handles exactly one request; IO and protocol errors are logged and swallowed, so execute
	 * still reaches its finally block.
	 */
	private void run_handle_request(HttpServerConnection conn, Socket socket) {
		if (conn == null) {
			return;
		}
		try {
			_httpService.handleRequest(conn, create_http_context(socket));
		} catch (IOException exc) {
			if (_log != null) {
				_log.error(LOG_TAG, HttpServer.class.getName(), exc);
			}
		} catch (HttpException exc) {
			if (_log != null) {
				_log.error(LOG_TAG, HttpServer.class.getName(), exc);
			}
		}
	}

	/**
	 * Closing the connection in finally also closes the bound socket; LocalHttpServer then closes
	 * the socket a second time.
	 */
	private void execute(Socket sock) {

		HttpServerConnection conn = null;

		try {

			conn = create_http_server_connect(sock);
			if (conn != null) {
				run_handle_request(conn, sock);
			}

		} catch (Throwable exc) {
			if (_log != null) {
				_log.error(LOG_TAG, HttpServer.class.getName(), exc);
			}
		} finally {

			close(conn);
		}

	}

	@Override
	public synchronized void action(Socket sock) {

		try {
			if (_exec != null && sock != null) {
				_exec.execute(new LocalHttpServer(sock));
				// Ownership handoff: once the task is queued, nulling the local variable leaves
				// the socket to the worker. If the pool rejects the task, for example after close,
				// the variable is still set and finally closes the socket here.
				sock = null;
			}
		} catch (RejectedExecutionException exc) {
			if (_log != null) {
				_log.error(LOG_TAG, HttpServer.class.getName(), exc);
			}
		} catch (NullPointerException exc) {
			if (_log != null) {
				_log.error(LOG_TAG, HttpServer.class.getName(), exc);
			}
		} finally {
			close(sock);
		}

	}

	private static class UserAuth implements IUserAuth {

		private ISecurity _security;

		public UserAuth(ISecurity security) {
			_security = security;
		}

		@Override
		public synchronized boolean validate(String password) {

			boolean res = false;
			String pas = null;

			if (_security != null) {
				pas = _security.get_password();
			}

			if (pas == null) {
				res = true;
			} else if (password != null) {
				res = pas.equals(password);
			}

			return res;
		}
	}

}

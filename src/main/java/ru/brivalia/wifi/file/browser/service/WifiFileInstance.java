package ru.brivalia.wifi.file.browser.service;

import android.content.Context;

import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.SSLContext;

import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;
import ru.brivalia.util.ActionListener;

/**
 * 
 * Instance WIFI file pages.
 *         
 *
 */
public class WifiFileInstance {

	/** Log tag */
	private final static String LOG_TAG = "WIFI_FILE_INSTANCE";
	
	/** Native server object */
	private static NativeServer _nativeServer = null;
	/** HTTP server */
	private static HttpServer _httpServer = null;
	/** Executor service for native server */
	private static ExecutorService _nativeExec = null;
	/** SSL server object */
	private static SSLServer _sslServer = null;
	/** Executor service for SSL server */
	private static ExecutorService _sslExec = null;
	
	/**
	 * Stop SSL server
	 */
	private synchronized static boolean stop_ssl_server()
	{
		// Always returns true. It does nothing unless both the server and its executor are set.
		boolean res = true;
		if(_sslServer != null && 
				_sslExec != null) {
			// The server is stopped first because shutdown() only blocks new tasks and lets the
			// running one continue.
			_sslServer.stop();
			_sslExec.shutdown();
			_sslServer = null;
			_sslExec = null;
		}//if
		
		return res;
	}//stop_ssl_server
	
	/**
	 * Reload SSL server
	 */
	private synchronized static void reload_ssl_server()
	{
		// Runs from the exit listener when the server reports false. Clearing _sslExec lets
		// run_ssl_server start again. _sslServer and _httpServer stay set, so the existing
		// instances are reused and the null arguments go unused. After stop_ssl_server, _sslExec
		// is null and this does nothing.
		if(_sslExec != null) {
			ExecutorService exec = _sslExec;
			_sslExec = null;
			exec.shutdown();
			run_ssl_server(0, 
				null, 
				null, 
				null, 
				null,
				null,
				null);
		}//if
	}//reload_ssl_server
	
	/**
	 * Create SSL server
	 * @param port port
	 * @param sslContext SSL context
	 * @param onExit on exit listener
	 * @param action action listener
	 * @param sockListener socket listener
	 * @return SSL server or null if not created
	 */
	private synchronized static SSLServer create_ssl_server(
		int port,
		SSLContext sslContext,
		ActionListener<Boolean> onExit,
		ActionListener<Boolean> action,
		ActionListener<Socket> sockListener)
	{
		// Only one SSL server is kept. While it is set, the port, context and listeners of later
		// calls are ignored. With no server and a null context, the result is null.
		if(_sslServer == null &&
				sslContext != null) {
			_sslServer = new SSLServer(port, 
					sslContext,
					onExit,
					action,
					sockListener);
		}//if
		
		return _sslServer;
	}//create_ssl_server
	
	/**
	 * Run SSL server
	 * @param port port
	 * @param sslContext SSL context
	 * @param onExit on exit listener
	 * @param action action listener
	 * @param context context
	 * @param security security
	 * @param sessionContext session context
	 * @return true if SSL server started
	 */
	private synchronized static boolean run_ssl_server(
		int port,
		SSLContext sslContext,
		ActionListener<Boolean> onExit,
		ActionListener<Boolean> action,
		Context context,
		ISecurity security,
		ISessionContext sessionContext)
	{
		// Returns true when an executor already exists. A new executor is published only after
		// execute succeeds; otherwise finally shuts it down. Rejected or null failures are logged,
		// and false is returned.
		boolean res = false;
		ExecutorService exec = null;
		try {
			if(_sslExec == null) {
				// The HTTP server is shared, so HTTPS and plain HTTP hand their sockets to the
				// same instance.
				SSLServer server = create_ssl_server(port, 
					sslContext, 
					onExit,
					action, 
					create_http_server(context, security, sessionContext));
				if(server != null) {
					exec = Executors.newSingleThreadExecutor();
					if(exec != null) {
						exec.execute(server);
						_sslExec = exec;
						exec = null;
						res = true;
					}//if
				}//if
			}//if
			else
				res = true;
		}//try
		catch(RejectedExecutionException exc) {
			ILog log = LogInstance.get_log(WifiFileInstance.class);
			if(log != null)
				log.error(LOG_TAG, WifiFileInstance.class.getName(), exc);
		}//catch
		catch(NullPointerException exc) {
			ILog log = LogInstance.get_log(WifiFileInstance.class);
			if(log != null)
				log.error(LOG_TAG, WifiFileInstance.class.getName(), exc);
		}//catch
		finally {
			if(exec != null)
				exec.shutdown();
		}//finally
		
		return res;
	}//run_ssl_server
	
	/**
	 * Reload native server
	 */
	private synchronized static void reload_native_server()
	{
		if(_nativeExec != null)	{
			ExecutorService exec = _nativeExec;
			_nativeExec = null;
			exec.shutdown();
			WifiFileInstance.run_native_server(
				0,
				null, 
				null, 
				null,
				null,
				null);
		}//if
	}//reload_native_server
	
    /**
	 * Create native server
	 * @param port port
	 * @param onExit on exit listener
	 * @param action action listener
	 * @param sockListener socket listener
	 * @return native server or null if not created
	 */
	private synchronized static NativeServer create_native_server(
		int port,
		ActionListener<Boolean> onExit,
		ActionListener<Boolean> action,
		ActionListener<Socket> sockListener)
	{
		// Same rule as the SSL server: one instance, later arguments ignored, and null when there
		// is no server and no listener.
		if(_nativeServer == null &&
				sockListener != null) {
			_nativeServer = new NativeServer(port, 
							onExit,
							action,
							sockListener);
		}//if
		
		return _nativeServer;
	}//create_native_server
	
	/**
	 * Create HTTP server
	 * @param context context
	 * @param security security
	 * @param sessionContext session context
	 * @return HTTP server
	 */
	private synchronized static HttpServer create_http_server(
		Context context,
		ISecurity security,
		ISessionContext sessionContext)
	{
		// Created once and never cleared by the stop methods, so restarts keep the first context,
		// security and session context.
		if(_httpServer == null)
			_httpServer = new HttpServer(context, security, sessionContext);
		
		return _httpServer;
	}//create_http_server
	
	/**
	 * Stop native server
	 */
	private synchronized static boolean stop_native_server()
	{
		// Always returns true. It does nothing unless both the server and its executor are set.
		boolean res = true;
		if(_nativeServer != null && 
				_nativeExec != null) {
			_nativeServer.stop();
			_nativeExec.shutdown();
			_nativeServer = null;
			_nativeExec = null;
		}//if
		
		return res;
	}//stop_native_server
	
	/**
	 * Run native server
	 * @param port port
	 * @param onExit on exit listener
	 * @param action action listener
	 * @param context context
	 * @param security security
	 * @param sessionContext session context
	 * @return true if HTTP server started
	 */
	private synchronized static boolean run_native_server(
		int port,
		ActionListener<Boolean> onExit,
		ActionListener<Boolean> action,
		Context context,
		ISecurity security,
		ISessionContext sessionContext)
	{
		boolean res = false;
		ExecutorService exec = null;
		try {
			if(_nativeExec == null) {
				NativeServer server = create_native_server(port, 
					onExit,
					action, 
					create_http_server(context, security, sessionContext));
				if(server != null) {
					exec = Executors.newSingleThreadExecutor();
					if(exec != null) {
						exec.execute(server);
						_nativeExec = exec;
						exec = null;
						res = true;
					}//if
				}//if
			}//if
			else
				res = true;
		}//try
		catch(RejectedExecutionException exc) {
			ILog log = LogInstance.get_log(WifiFileInstance.class);
			if(log != null)
				log.error(LOG_TAG, WifiFileInstance.class.getName(), exc);
		}//catch
		catch(NullPointerException exc) {
			ILog log = LogInstance.get_log(WifiFileInstance.class);
			if(log != null)
				log.error(LOG_TAG, WifiFileInstance.class.getName(), exc);
		}//catch
		finally {
			if(exec != null)
				exec.shutdown();
		}//finally
		
		return res;
	}//run_native_server
	
	/**
	 * Start HTTP server
	 * @param port port
	 * @param action action listener
	 * @param context context
	 * @param security security
	 * @param sessionContext session context
	 */
	public static boolean start_http_server(
		int port,
		ActionListener<Boolean> action,
		Context context,
		ISecurity security,
		ISessionContext sessionContext)
	{
		// ReloadNativeServer restarts the server whenever it exits with false.
		return run_native_server(port,
				new ReloadNativeServer(), 
				action, 
				context, 
				security, 
				sessionContext);
	}//start_http_server
	
	/**
	 * Is start HTTP server
	 * @return true if start and false if not
	 */
	public static synchronized boolean is_start_http_server()
	{
		// Reports only whether an executor is held, not whether the socket is accepting.
		return _nativeExec != null;
	}//is_start_http_server
	
	/**
	 * Stop HTTP server
	 */
	public static boolean stop_http_server()
	{
		// Not synchronized itself; it relies on the synchronized stop_native_server.
		return stop_native_server();
	}//stop_http_server
	
	/**
	 * Start HTTPS server
	 * @param port port
	 * @param sslContext SSL context
	 * @param action action listener
	 * @param context context
	 * @param security security
	 * @param sessionContext session context
	 */
	public static boolean start_https_server(
		int port,
		SSLContext sslContext,
		ActionListener<Boolean> action,
		Context context,
		ISecurity security,
		ISessionContext sessionContext)
	{
		return run_ssl_server(port,
				sslContext,
				new ReloadSSLServer(), 
				action, 
				context, 
				security, 
				sessionContext);
	}//start_https_server
	
	/**
	 * Is start HTTPS server
	 * @return true if start and false if not
	 */
	public synchronized static boolean is_start_https_server()
	{
		return _sslExec != null;
	}//is_start_https_server
	
	/**
	 * Stop HTTPS server
	 */
	public static boolean stop_https_server()
	{
		return WifiFileInstance.stop_ssl_server();
	}//stop_https_server
	
	/**
	 * Reload native server
	 */
	private static class ReloadNativeServer implements ActionListener<Boolean>
	{
		/* (non-Javadoc)
		 * @see ru.brivalia.util.ActionListener#action(java.lang.Object)
		 */
		@Override
		public void action(Boolean elem) {
			// Only an explicit false triggers a reload; true and null do nothing. The reload takes
			// the class lock, so it waits for any start or stop in progress.
			if(elem != null &&
					!elem)
				reload_native_server();
		}//action
	}//ReloadNativeServer
	
	/**
	 * Reload SSL server
	 */
	private static class ReloadSSLServer implements ActionListener<Boolean>
	{
		/* (non-Javadoc)
		 * @see ru.brivalia.util.ActionListener#action(java.lang.Object)
		 */
		@Override
		public void action(Boolean elem) {
			if(elem != null &&
					!elem)
				reload_ssl_server();
		}//action
	}//ReloadSSLServer
	
}//WifiFileInstance

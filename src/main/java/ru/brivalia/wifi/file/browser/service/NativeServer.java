/*
 * Supplies the SocketServer base with a plain ServerSocket bound to the port given at
 * construction, and with a stop task for the same port. The exit, action and socket listeners go
 * to the base unchanged. The stop task is a Runnable that connects to that port on the local host
 * with a two-second timeout and then closes the socket without sending any data. Failures in
 * binding, connecting or closing are logged and never thrown, so a failed bind shows up only as a
 * null server socket.
 */
package ru.brivalia.wifi.file.browser.service;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;
import ru.brivalia.util.ActionListener;

public class NativeServer
	extends SocketServer
{

	/**
	 * Shared by the outer class and StopServer so that both log under one tag.
	 */
	private static final String LOG_TAG = "NATIVE_SERVER";
	//--- members ------------------------------------------------------------
	private int _port;
	private ILog _log;

	/**
	 * Keeps its own copy of the port, so the task does not depend on the NativeServer instance
	 * after it has been created.
	 */
	private static class StopServer
		implements Runnable
	{
		//--- members ----------------------------------------------------------
		private int _port;
		private ILog _log;
		//--- constructors -----------------------------------------------------
		public StopServer(
			int port)
		{
			_port = port;
			_log = LogInstance.get_log(NativeServer.StopServer.class);
		}

		/**
		 * Tolerates a null socket, which happens when the Socket constructor itself failed, and
		 * logs a close error instead of throwing it.
		 */
		private void close(
			Socket sock)
		{
			if (sock != null)
			{
				try
				{
					sock.close();
				} catch (IOException exc) {
					if (_log != null)
						_log.error(NativeServer.LOG_TAG, NativeServer.StopServer.class.getName(), exc);
				}
			}
		}

		/**
		 * The socket is assigned before connect, so the finally block closes it whether
		 * getLocalHost, the 2000 ms connect or anything else fails.
		 */
		private void stop_http()
		{
			Socket sock = null;

			try {
				sock = new Socket();
				sock.connect(new InetSocketAddress(InetAddress.getLocalHost(), _port), 2000);
			} catch (UnknownHostException exc) {
				if (_log != null)
					_log.error(NativeServer.LOG_TAG, NativeServer.StopServer.class.getName(), exc);
			} catch (IOException exc) {
				if (_log != null)
					_log.error(NativeServer.LOG_TAG, NativeServer.StopServer.class.getName(), exc);
			} catch (Throwable exc) {
				if (_log != null)
					_log.error(NativeServer.LOG_TAG, NativeServer.StopServer.class.getName(), exc);
			} finally {
				close(sock);
			}
		}
		//--- public -----------------------------------------------------------
		@Override
		public void run()
		{
			// Catches everything so that the thread running this task never ends with an
			// exception.
			try {
				stop_http();
			} catch (Throwable exc) {
				if (_log != null)
					_log.error(NativeServer.LOG_TAG, NativeServer.StopServer.class.getName(), exc);
			}
		}

	} // class StopServer

	//--- constructors -------------------------------------------------------
	public NativeServer(
		int port,
		ActionListener<Boolean> onExit,
		ActionListener<Boolean> action,
		ActionListener<Socket> sockListener)
	{
		super(onExit, action, sockListener);
		_port = port;
		_log = LogInstance.get_log(NativeServer.class);
	}

	/**
	 * Returns null when the port cannot be bound, so whatever uses the result must handle a null
	 * server socket.
	 */
	@Override
	protected ServerSocket create_server_socket() {
		ServerSocket res = null;

		try {
			res = new ServerSocket(_port);
		} catch (IOException exc) {
			if (_log != null)
				_log.error(NativeServer.LOG_TAG, NativeServer.class.getName(), exc);
		}

		return res;
	}

	/**
	 * Each call builds a fresh stop task that carries the current port.
	 */
	@Override
	protected Runnable create_stop_server() {
		return new StopServer(_port);
	}

} // class NativeServer

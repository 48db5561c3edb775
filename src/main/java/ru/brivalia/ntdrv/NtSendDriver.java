package ru.brivalia.ntdrv;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;

/**
 * Only the exact protocol "http" gets a multipart POST. Every other protocol, including "https",
 * receives the raw bytes. The input stream is never closed here; the caller owns it.
 */
public class NtSendDriver implements INtSendDriver {

	private static final String LOG_TAG = "NT_SEND_DRIVER";
	private static final int DEF_BUFFER_LENGTH = 1024;
	private ILog _log;

	public NtSendDriver() {
		_log = LogInstance.get_log(NtSendDriver.class);
	}

	/**
	 * Закрытие объекта типа Closeable.
	 * @param elem Объект, для которого необходимо закрыть поток.
	 */
	private void close(Closeable elem) {
		try {
			if (elem != null) {
				elem.close();
			}
		}
		catch (IOException exc) {
			if (_log != null) {
				_log.error(LOG_TAG, NtSendDriver.class.getName(), exc);
			}
		}
	}

	/**
	 * Отправка данных, используя протокол HTTP: метод "POST" с клиента.
	 * @param is Поток данных.
	 * @param desc Описание потока, из которого берется имя файла для отправки.
	 * @param con Настройки соединения с сервером.
	 * @return Признак, получилось или нет отправить данные.
	 * @throws IOException Исключение ввода/вывода.
	 */
	private Boolean call_http_transmit_file(InputStream is, INtStreamDescription desc, URLConnection con) throws IOException {
		boolean res = false;
		OutputStream os = null;
		OutputStreamWriter out = null;
		InputStream his = null;
		String fileName = null;
		try {
			if (con != null && is != null) {
				con.setUseCaches(false);
				con.setDoInput(true);
				con.setDoOutput(true);
				// The boundary changes with each millisecond timestamp.
				String boundary = "---------------------------------" + System.currentTimeMillis();
				con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				os = con.getOutputStream();
				if (os != null) {
					// Headers go through this writer, but the body goes straight to os. The writer
					// must be flushed before any body bytes are written, or buffered headers would
					// land after the body.
					out = new OutputStreamWriter(os);
					out.append("--" + boundary).append("\r\n");
					if (desc != null) {
						fileName = desc.get_stream_name();
						if (fileName != null) {
							fileName = fileName.trim();
							if (fileName != null) {
								fileName = (fileName.length() > 0) ? fileName : null;
							}
						}
					}
					// Falls back to "postfile.dat" when there is no description or the name is
					// blank.
					if (desc == null || fileName == null) {
						fileName = "postfile.dat";
					}
					out.append(String.format("Content-Disposition: form-data; name=\"userfile\"; filename=\"%s\"\r\n", fileName));
					out.append(String.format("Content-Type: %s\r\n", URLConnection.guessContentTypeFromName(fileName)));
					out.append("Content-Transfer-Encoding: binary\r\n\r\n");
					out.flush();
					byte[] buff = new byte[DEF_BUFFER_LENGTH];
					int len;
					while ((len = is.read(buff)) != -1) {
						os.write(buff,0,len);
					}
					// The body must reach os before the closing boundary is appended through the
					// writer.
					os.flush();
					out.append("\r\n--" + boundary + "--\r\n");
					out.flush();
					// If getInputStream then throws, for example on an HTTP error status, the
					// exception leaves this method and send returns false.
					res = true;
					// Reading the response is what completes the HTTP exchange.
					his = con.getInputStream();
					if (his != null) {
						// ответ сервера читается до конца и отбрасывается
						while (his.read(buff) != -1);
					}
				}
			}
		}
		finally {
			// The writer is closed before os, so anything still buffered in it reaches the stream
			// first.
			close(out);
			close(os);
			close(his);
		}
		return res;
	}

	/**
	 * Отправка данных.
	 * @param is Поток данных.
	 * @param con Настройки соединения.
	 * @return Признак, получилось или нет отправить данные.
	 * @throws IOException Исключение ввода/вывода.
	 */
	private Boolean call_native_transmit_stream(InputStream is, URLConnection con) throws IOException {
		boolean res = false;
		OutputStream os = null;
		InputStream his = null;
		try {
			if (con != null && is != null) {
				con.setDoOutput(true);
				os = con.getOutputStream();
				if (os != null) {
					byte[] buff = new byte[DEF_BUFFER_LENGTH];
					int len;
					while ((len = is.read(buff)) != -1) {
						os.write(buff, 0, len);
					}
					os.flush();
					res = true;
					// An HTTP(S) connection sends its request only when the response is read; an
					// error status throws here and send returns false.
					if (con instanceof HttpURLConnection) {
						his = con.getInputStream();
						while (his.read(buff) != -1);
					}
				}
			}
		}
		finally {
			close(os);
			close(his);
		}
		return res;
	}

	/**
	 * Отправка данных.
	 * @param is Поток данных.
	 * @param desc Описание.
	 * @param con Настройки соединения.
	 * @return Признак, получилось или нет отправить данные.
	 * @throws IOException Исключение ввода/вывода.
	 */
	private boolean call_transmit_file(InputStream is, INtStreamDescription desc, URLConnection con) throws IOException {
		boolean res = false;
		if (con != null) {
			URL url = con.getURL();
			if (url != null) {
				String protocol = url.getProtocol();
				// The comparison is case-sensitive and exact, so any other protocol takes the raw
				// stream path.
				if ("http".equals(protocol)) {
					res = call_http_transmit_file(is, desc, con);
				}
				else {
					res = call_native_transmit_stream(is, con);
				}
			}
		}
		return res;
	}

	@Override
	public boolean send(InputStream is, INtStreamDescription desc, URL url) {
		boolean res = false;
		if (is != null && url != null) {
			try {
				// Only IOException is caught below. Other runtime exceptions reach the caller.
				URLConnection con = url.openConnection();
				if (con != null) {
					res = call_transmit_file(is, desc, con);
				}
			}
			catch (IOException exc) {
				if (_log != null) {
					_log.error(LOG_TAG, NtSendDriver.class.getName(), exc);
				}
			}
		}
		return res;
	}
}

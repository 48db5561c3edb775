/*
 * Writes a UTF-8 XML reply holding a single boolean status element. InterfaceLangHandler uses it
 * to report whether the requested locale was stored in the session.
 */
package ru.brivalia.wifi.file.browser.service;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.IllegalFormatException;
import java.util.Locale;

import org.apache.http.entity.ContentProducer;

import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;

public class InterfaceLangContentProducer implements ContentProducer {

	private static final String LOG_TAG = "INTERFACE_LANG_CONTENT_PRODUCER";

	private boolean _status;
	private ILog _log;

	public InterfaceLangContentProducer(boolean status) {
		_status = status;
		_log = LogInstance.get_log(InterfaceLangContentProducer.class);
	}

	private void close(Closeable elem) {
		if (elem != null) {
			try {
				elem.close();
			} catch (IOException exc) {
				if (_log != null) {
					_log.error(LOG_TAG, InterfaceLangContentProducer.class.getName(),
							exc);
				}
			}
		}
	}

	@Override
	public void writeTo(OutputStream os) throws IOException {
		
		PrintWriter writer = null;

		if (os != null) {

			try {

				// Closing the writer in finally also closes the response stream it wraps; nothing
				// is written when os is null.
				writer = new PrintWriter(new OutputStreamWriter(os, "UTF-8"));
				writer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
				// Locale.US fixes the %b output to "true" or "false", giving for example
				// <status>true</status> after the XML declaration.
				writer.append(String.format(Locale.US,
						"<status>%b</status>", _status));	
				writer.flush();
				
			} catch (NullPointerException exc) {
				if (_log != null) {
					_log.error(LOG_TAG, InterfaceLangContentProducer.class.getName(),
							exc);
				}
			} catch (IllegalFormatException exc) {
				if (_log != null) {
					_log.error(LOG_TAG, InterfaceLangContentProducer.class.getName(),
							exc);
				}
			}finally{
				close(writer);
			}

			
		}
	}
}

/*
 * Writes a short UTF-8 XML reply that carries one boolean status, optionally wrapped in a root
 * element named by the trimmed start tag. RemoveFileHandler builds it with the result of a file
 * delete, and the HTTP entity calls writeTo to stream the reply. The output stream is closed
 * afterwards whenever it is non-null.
 */
package ru.brivalia.wifi.file.browser.service;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.IllegalFormatException;
import java.util.Locale;

import org.apache.http.entity.ContentProducer;

import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;

public class RemoveFileContentProducer
	implements ContentProducer
{

	private static final String LOG_TAG = "REMOVE_FILE_CONTENT_PRODUCER";
	//--- members ------------------------------------------------------------
	private boolean _status;
	private String _startTag;
	private ILog _log;

	public RemoveFileContentProducer(
		boolean status,
		String startTag)
	{
		_status = status;
		// A null, empty or blank tag leaves _startTag null, so no wrapper is written; a tag of "
		// remove " is stored as "remove".
		_startTag = null;
		do {
			if (startTag == null)
				break;

			String s = startTag.trim();

			if (s == null || s.length() <= 0)
				break;

			_startTag = s;
		} while(false);
		_log = LogInstance.get_log(RemoveFileContentProducer.class);
	}

	private void close(
		Closeable elem)
	{
		if (elem == null)
			return;

		try {
			elem.close();
		} catch (IOException exc) {
			if (_log != null)
				_log.error(RemoveFileContentProducer.LOG_TAG, RemoveFileContentProducer.class.getName(), exc);
		}
	}

	@Override
	public void writeTo(
		OutputStream os)
		throws IOException
	{
		// With status true and tag "remove", the output is <?xml version="1.0"
		// encoding="utf-8"?><remove><status>true</status></remove>. Without a tag, status is the
		// root element.
		do {
			if (os == null)
				break;

			PrintWriter pw = null;

			try {
				pw = new PrintWriter(new OutputStreamWriter(os, "UTF-8"));

				pw.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");

				if (_startTag != null)
					pw.append(String.format(Locale.US, "<%s>", _startTag));

				pw.append(String.format(Locale.US, "<status>%b</status>", _status));

				if (_startTag != null)
					pw.append(String.format(Locale.US, "</%s>", _startTag));

				// PrintWriter buffers and never throws IOException itself, so a write error during
				// append or flush is not reported here.
				pw.flush();
			} catch (IllegalFormatException exc) {
				if (_log != null)
					_log.error(RemoveFileContentProducer.LOG_TAG, RemoveFileContentProducer.class.getName(), exc);
			} catch (UnsupportedEncodingException exc) {
				if (_log != null)
					_log.error(RemoveFileContentProducer.LOG_TAG, RemoveFileContentProducer.class.getName(), exc);
			} catch (NullPointerException exc) {
				if (_log != null)
					_log.error(RemoveFileContentProducer.LOG_TAG, RemoveFileContentProducer.class.getName(), exc);
			} catch (Throwable exc) {
				throw exc;
			} finally {
				// Closing the writer also closes os through the OutputStreamWriter. The explicit
				// close of os covers the case where the writer was never created.
				close(pw);
				close(os);
			}
		} while(false);
	}

}

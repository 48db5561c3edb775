/*
 * Builds the body of an authentication reply: a UTF-8 XML document with one boolean status,
 * optionally wrapped in an element named by the start tag. The constructor fixes both values.
 * writeTo writes them once and then closes both the writer and the stream it was given.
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

/**
 * User authentication content producer.
 * 
 *
 */
public class UserAuthContentProducer implements ContentProducer {

	/** Log tag */
	private final static String LOG_TAG = "USER_AUTH_CONTENT_PRODUCER";
	
	/** Status value */
	private boolean _status;
	/** Start tag */
	private String _startTag;
	/** Log */
	private ILog _log;
	
	/** Constructor */
	public UserAuthContentProducer(boolean status, String startTag)
	{
		_status = status;
		// A null, empty or whitespace-only tag stays null, so writeTo writes a bare status element
		// with no wrapper element.
		_startTag = null;
		if(startTag != null) {
			startTag = startTag.trim();
			if(startTag != null && startTag.length() > 0)
				_startTag = startTag;
		}//if
		_log = LogInstance.get_log(UserAuthContentProducer.class);
	}//UserAuthContentProducer
	
	/**
	 * Close object
	 * @param elem object for close
	 */
	private void close(Closeable elem)
	{
		if(elem != null) {
			try {
				elem.close();
			}//try
			catch(IOException exc) {
				if(_log != null)
					_log.error(LOG_TAG, UserAuthContentProducer.class.getName(), exc);
			}//catch
		}//if
	}//close
	
	/* (non-Javadoc)
	 * @see org.apache.http.entity.ContentProducer#writeTo(java.io.OutputStream)
	 */
	@Override
	public void writeTo(OutputStream os) throws IOException {
		PrintWriter writer = null;
		try {
			if(os != null) {
				// The writer uses UTF-8 to match the encoding declared in the prolog written on
				// the next line.
				writer = new PrintWriter(new OutputStreamWriter(os, "UTF-8"));		
				writer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
				if(_startTag != null)
					writer.append(String.format(Locale.US, "<%s>", _startTag));
				// %b prints true or false, so with start tag auth and status true the body is
				// <?xml version="1.0" encoding="utf-8"?><auth><status>true</status></auth>.
				writer.append(String.format(Locale.US, "<status>%b</status>", _status));
				if(_startTag != null)
					writer.append(String.format(Locale.US, "</%s>", _startTag));
				writer.flush();
			}//if
		}//try
		catch(IllegalFormatException exc) {
			// Formatting, encoding and null errors are logged and not rethrown, so the caller gets
			// a possibly partial body instead of an exception.
			if(_log != null)
				_log.error(LOG_TAG, UserAuthContentProducer.class.getName(), exc);
		}//catch
		catch(UnsupportedEncodingException exc) {
			if(_log != null)
				_log.error(LOG_TAG, UserAuthContentProducer.class.getName(), exc);
		}//catch
		catch(NullPointerException exc) {
			if(_log != null)
				_log.error(LOG_TAG, UserAuthContentProducer.class.getName(), exc);
		}//catch
		finally {
			// The writer is closed first so any buffered text reaches os; os is then closed as
			// well and cannot be used after this call.
			close(writer);
			close(os);
		}//finally
	}//writeTo

}//UserAuthContentProducer

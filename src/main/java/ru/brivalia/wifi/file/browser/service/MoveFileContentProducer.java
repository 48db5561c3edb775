/*
 * Writes a UTF-8 XML status reply for move requests, optionally wrapped in an element named by the
 * caller. The constructor trims the start tag and drops it when blank, so writeTo only has to
 * check it for null.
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

public class MoveFileContentProducer implements ContentProducer {
	
	private static final String LOG_TAG = "MOVE_FILE_CONTENT_PRODUCER";
	
	private boolean _status;
	private ILog _log;
	private String _startTag;

	/**
	 * For example, startTag " move " gives <move><status>true</status></move>, while null or "   "
	 * gives just <status>true</status>.
	 */
	public MoveFileContentProducer(boolean status,String startTag) {
		_status = status;
		_startTag = null;
		if(startTag!=null){
			startTag = startTag.trim();
			if(startTag!=null&&startTag.length()>0){
				_startTag = startTag;
			}
		}
		_log = LogInstance.get_log(MoveFileContentProducer.class);
	}
	
	private void close(Closeable elem){
		if(elem!=null){
			try {
				elem.close();
			} catch (IOException exc) {
				if(_log!=null){
					_log.error(LOG_TAG, MoveFileContentProducer.class.getName(), exc);
				}
			}
		}
	}

	@Override
	public void writeTo(OutputStream os) throws IOException {
		
		PrintWriter writer = null;

		if (os != null) {

			try {

				writer = new PrintWriter(new OutputStreamWriter(os, "UTF-8"));
				
				writer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
				if(_startTag!=null){
					writer.append(
							String.format(Locale.US,"<%s>",_startTag));
				}				
				writer.append(String.format(Locale.US,
						"<status>%b</status>", _status));
				if(_startTag!=null){
					writer.append(
							String.format(Locale.US,"</%s>",_startTag));
				}
				writer.flush();

			} catch (NullPointerException exc) {
				if (_log != null) {
					_log.error(LOG_TAG, MoveFileContentProducer.class.getName(), exc);
				}
			} catch (UnsupportedEncodingException exc) {
				if (_log != null) {
					_log.error(LOG_TAG, MoveFileContentProducer.class.getName(), exc);
				}
			} catch (IllegalFormatException exc) {
				if (_log != null) {
					_log.error(LOG_TAG, MoveFileContentProducer.class.getName(), exc);
				}
			}finally{
				// Both the writer and the raw response stream are closed here, so nothing further
				// can be written to os after this method returns.
				close(writer);
				close(os);
			}

		}

	}

}

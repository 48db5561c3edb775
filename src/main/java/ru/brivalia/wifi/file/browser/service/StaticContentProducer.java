package ru.brivalia.wifi.file.browser.service;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.apache.http.entity.ContentProducer;

import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;

/**
 * Content producer for static pages.
 * 
 *
 */
public class StaticContentProducer implements ContentProducer {

	/** Buffer length */
	private final static int BUFFER_LENGTH = 1024;
	/** Log tag */
	private final static String LOG_TAG = "STATIC_CONTENT_PRODUCER";
	
	/** Context */
	private Context _context;
	/** File name */
	private String _fileName;
	/** Local string */
	private String _locale;
	/** Log */
	private ILog _log;
	
	/** Constructor */
	public StaticContentProducer(Context context, String fileName, String locale)
	{	
		_context = context;
		_fileName = fileName;
		_locale = locale;
		_log = LogInstance.get_log(StaticContentProducer.class);
	}//StaticContentProducer
	
	/**
	 * Close object
	 * @param elem object for close
	 */
	private void close(Closeable elem)
	{
		// A null argument is ignored, and a failed close is only logged, so cleanup never throws.
		if(elem != null) {
			try {
				elem.close();
			}//try
			catch(IOException exc) {
				if(_log != null)
					_log.error(LOG_TAG, StaticContentProducer.class.getName(), exc);
			}//catch
		}//if
	}//close
	
	/**
	 * Get local locale file name
	 * @param fileName file name
	 */
	private String get_local_locale_file_name(String fileName)
	{
		// The session locale becomes a folder name. Blank values, or values holding '/', '\' or
		// "..", give null, and the caller then skips this lookup. For example, "de" and
		// "index.html" give "de/index.html".
		String locale = _locale;
		String res = null;
		if(locale != null) {
			locale = locale.trim();
			if(locale != null && locale.length() > 0 &&
					locale.indexOf('/') < 0 &&
					locale.indexOf('\\') < 0 &&
					!locale.contains("..") &&
					fileName != null)
				res = new StringBuilder(locale).append(File.separator).
					append(fileName).
					toString();
		}//if

		return res;
	}//get_local_locale_file_name
	
	/**
	 * Get locale file name
	 * @param fileName file name
	 */
	private String get_locale_file_name(String fileName)
	{
		// Keeps the bare name when no device language is found. Otherwise language "ru" and
		// "login/index.html" give "ru/login/index.html".
		String res = fileName;
		if(_context != null) {
			Resources resource = _context.getResources();
			if(resource != null) {
				Configuration config = resource.getConfiguration();
				if(config != null) {
					Locale locale = config.locale;
					if(locale != null) {
						String temp = locale.getLanguage();
						if(temp != null) {
							temp = temp.trim();
							if(temp != null && temp.length() > 0)
								res = new StringBuilder(temp).append(File.separator).
									append(res).
									toString();
						}//if
					}//if
				}//if
			}//if
		}//if

		return res;
	}//get_locale_file_name
	
	/**
	 * Open file into assets folder
	 * @param manager assets manager
	 * @param fileName file name
	 * @return input stream
	 */
	private InputStream open_assets_file(AssetManager manager, String fileName)
	{
		InputStream res = null;
		if(manager != null &&
				fileName != null) {
			try {
				//Try to get input stream
				res = manager.open(fileName);
			}//try
			catch(IOException exc) {
				if(_log != null && _log.is_info_mode())
					_log.info(LOG_TAG, StaticContentProducer.class.getName(), exc);
			}//catch
		}//if
		
		return res;
	}//open_assets_file
	
	/**
	 * Open file into assets folder
	 * @param manager assets manager
	 * @return input stream
	 */
	private InputStream open_assets_file(AssetManager manager)
	{
		// Lookup order is the session-locale folder, then the device-language folder, then the
		// bare name. The first two return null on a miss, so only the last open can throw.
		InputStream res = null;
		try {
			if(manager != null) {
				if(_fileName != null) {
					//Try to get session locale
					res = open_assets_file(manager, get_local_locale_file_name(_fileName));
					//Try to get device locale
					if(res == null)
						res = open_assets_file(manager, get_locale_file_name(_fileName));
					//Try to get file name
					if(res == null)
						res = manager.open(_fileName);
				}//if
			}//if
		}//try
		catch(IOException exc) {
			close(res);
			res = null;
			if(_log != null)
				_log.error(LOG_TAG, StaticContentProducer.class.getName(), exc);
		}//catch
		
		// This is null when no variant could be opened, and writeTo then writes an empty body.
		return res;
	}//open_assets_file
	
	/* (non-Javadoc)
	 * @see org.apache.http.entity.ContentProducer#writeTo(java.io.OutputStream)
	 */
	@Override
	public void writeTo(OutputStream os) throws IOException 
	{
		// I/O errors are logged and not rethrown, so a body cut off mid-copy still ends normally.
		InputStream is = null;
		try {
			if(os != null) {
				if(_context != null &&
						_fileName != null) {
					AssetManager manager = _context.getAssets();
					if(manager != null) {
						is = open_assets_file(manager);
						if(is != null) {
							int len = 0;
							byte[] buffer = new byte[BUFFER_LENGTH];
							// Copies in 1024-byte chunks until read reports end of stream with -1.
							while((len = is.read(buffer)) != -1)
								os.write(buffer, 0, len);
							os.flush();
						}//if
					}//if
				}//if
			}//if
		}//try
		catch(IOException exc) {
			if(_log != null)
				_log.error(LOG_TAG, StaticContentProducer.class.getName(), exc);
		}//catch
		finally {
			// Both streams are closed on every path, including the caller's output stream.
			close(is);
			close(os);
		}//finally
	}//writeTo
	
}//StaticContentProducer

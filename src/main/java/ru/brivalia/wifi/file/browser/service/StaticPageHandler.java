package ru.brivalia.wifi.file.browser.service;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.RequestLine;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.protocol.HttpContext;

/**
 * HTTP handler for static pages.
 * 
 *
 */
public class StaticPageHandler extends BaseHandler {

	/** locale session parameter */
	public final static String LOCALE_PARAM = "locale";
	
	/** Context */
	private Context _context;
	
	/** Constructor */
	public StaticPageHandler(Context context)
	{
		super(context);
		_context = context;
	}//StaticPageHandler
	
	/**
	 * Get relative path by uri
	 * @param uri uri
	 * @return relative or null if not present
	 */
	private String get_path(URI uri)
	{
		// All leading '/' and '\' are stripped before normalizing. For example,
		// "//a/./b/../c.html" gives "a/c.html", and "/" alone gives null.
		String res = null;
		if(uri != null) {
			String path = uri.getPath();
			if(path != null) {
				path = path.trim();
				if(path != null && path.length() > 0) {
					while(path != null && path.length() > 0) {
						if(path.startsWith("/") ||
								path.startsWith("\\"))
							path = path.substring(1);
						else
							break;
					}//while
					if(path != null && path.length() > 0)
						res = normalize_path(path);
				}//if
			}//if
		}//if
		
		return res;
	}//get_path
	
	/**
	 * Resolve "." and ".." segments of relative path
	 * @param path relative path
	 * @return normalized path or null if path leaves root folder
	 */
	private String normalize_path(String path)
	{
		// Splits on both slash kinds, skips empty and "." segments, and pops one segment per "..".
		// A ".." with nothing left to pop returns null, so the result never points above the asset
		// root. For example, "a/../../x" gives null.
		List<String> parts = new ArrayList<String>();
		for(String part : path.split("[/\\\\]")) {
			if(part.length() == 0 || part.equals("."))
				continue;
			if(part.equals("..")) {
				if(parts.isEmpty())
					return null;
				parts.remove(parts.size() - 1);
			}//if
			else
				parts.add(part);
		}//for
		StringBuilder builder = new StringBuilder();
		for(String part : parts) {
			if(builder.length() > 0)
				builder.append('/');
			builder.append(part);
		}//for
		
		// The result always uses '/'. A path of only dots and slashes, such as "./", collapses to
		// null, and the caller then falls back to index.html.
		return builder.length() > 0 ? builder.toString() : null;
	}//normalize_path
	
	/**
	 * Set Origin param
	 * @param response HTTP response
	 */
	private void set_origin_header(HttpResponse response)
	{
		if(response != null) {
			response.addHeader("Origin", "www.origin.example");
			response.addHeader("Access-Control-Allow-Origin", "www.origin.example");
		}//if
	}//set_origin_header
	
	/**
	 * Is private asset folder
	 * @param path path
	 * @return true if private and false if not
	 */
	private boolean is_private(String path)
	{
		// This is a prefix match, so any name starting with "cert", such as "certs/x" or
		// "certificate.html", counts as private.
		boolean res = false;
		if(path != null) {
			path = path.trim();
			if(path != null && path.length() > 0) {
				if(path.startsWith("cert") ||
						path.startsWith("/assets/cert"))
					res = true;
			}//if
		}//if
		
		return res;
	}//is_private
	
	/**
	 * Get session locale parameter
	 * @param request request
	 * @param context context
	 * @return locale or null if not exist
	 */
	private String get_session_locale(HttpRequest request, HttpContext context)
	{
		// Returns the trimmed text of the session attribute. It is null when there is no session
		// or attribute, or when the text is blank.
		String res = null;
		ISession session = get_session(request, context);
		if(session != null) {
			Object attr = session.get_attribute(LOCALE_PARAM);
			if(attr != null) {
				String locale = attr.toString();
				if(locale != null) {
					locale = locale.trim();
					if(locale != null && locale.length() > 0)
						res = locale;
				}//if
			}//if
		}//if
				
		return res;
	}//get_session_locale
	
	/* (non-Javadoc)
	 * @see ru.brivalia.wifi.file.browser.service.BaseHandler#handle(org.apache.http.HttpRequest, org.apache.http.HttpResponse, org.apache.http.protocol.HttpContext)
	 */
	@Override
	public void handle(HttpRequest request, HttpResponse response,
			HttpContext context) throws HttpException, IOException 
	{
		super.handle(request, response, context);
		//Set origin header
		set_origin_header(response);
		// This is the default page. Private paths are also mapped to it below, and for requests
		// that is_auth rejects it is then swapped for login/index.html.
		String path = "index.html";
		//Try to get URI
		RequestLine requestLine = request.getRequestLine();
		if(requestLine != null) {
			URI uri = create_uri(requestLine.getUri());
			if(uri != null) {
				String temp = get_path(uri);
				if(temp != null) {
					temp = temp.trim();
					if(temp != null && temp.length() > 0)
						path = temp;
				}//if
			}//if
		}//if
		//Redirect to preinitial page
		if(is_private(path))
			path = "index.html";
		//Redirect to auth file
		if(!is_auth(request, context) && 
				path != null && 
				path.equals("index.html"))
			path = "login/index.html";
		//Create entity
		EntityTemplate entity = new EntityTemplate(new StaticContentProducer(_context, path, get_session_locale(request, context)));
		// The type is guessed from the file name alone. text/html is used when get_content_type
		// returns null.
		String type = get_content_type(new File(path));
		String result = "text/html";
		if(type != null)
			result = type;
		entity.setContentType(result);
		response.setEntity(entity);
	}//handle
	
}//StaticPageHandler

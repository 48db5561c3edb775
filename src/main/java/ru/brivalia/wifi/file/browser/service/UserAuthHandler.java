/*
 * Answers a login request. It reads the user_pass value from the request URI's query and checks it
 * with the inherited validate. If the check passes, it marks the request's user as authenticated
 * through set_user_auth. Whatever the outcome, it replies with a text/xml body from
 * UserAuthContentProducer that carries the resulting status inside the start tag given to the
 * constructor.
 */
package ru.brivalia.wifi.file.browser.service;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.RequestLine;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.protocol.HttpContext;

import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;

/**
 * Handler for user authorization.
 * 
 *
 */
public class UserAuthHandler extends BaseHandler {

	/** Log tag */
	private final static String LOG_TAG = "USER_AUTH_HANDLER";
	
	/** Start tag */
	private String _startTag;
	/** Log */
	private ILog _log;
	
	/** Constructor */
	public UserAuthHandler(String startTag)
	{
		// The tag is stored as given; the content producer later turns a blank tag into no wrapper
		// element.
		_startTag = startTag;
		_log = LogInstance.get_log(UserAuthHandler.class);
	}//UserAuthHandler
	
	/**
	 * Get user password from query
	 * @param query query
	 * @return password
	 */
	private String get_password(String query)
	{
		String res = null;
		if(query != null) {
			try {
				// Parameters are split on & and each one is trimmed, and the first that starts
				// with user_pass= wins; for example, query a=1&user_pass=abc gives abc.
				String[] params = query.split("&");
				if(params != null && params.length > 0) {
					String secParam = "user_pass=";
					for(int i = 0; i < params.length; i++) {
						String param = params[i];
						if(param != null) {
							param = param.trim();
							if(param != null) {
								if(param.startsWith(secParam)) {
									// substring never returns null here, so the loop always stops
									// at the first match, even when its value is empty.
									res = param.substring(secParam.length());
									if(res != null)
										break;
								}//if
							}//if
						}//if
					}//for
				}//if
			}//try
			catch(IndexOutOfBoundsException exc) {
				if(_log != null)
					_log.error(LOG_TAG, UserAuthHandler.class.getName(), exc);
			}//catch
		}//if
		
		// The result is null when the query is null or has no user_pass parameter.
		return res;
	}//get_password
	
	/* (non-Javadoc)
	 * @see ru.brivalia.wifi.file.browser.service.BaseHandler#handle(org.apache.http.HttpRequest, org.apache.http.HttpResponse, org.apache.http.protocol.HttpContext)
	 */
	@Override
	public void handle(HttpRequest request, HttpResponse response,
			HttpContext context) throws HttpException, IOException {
		super.handle(request, response, context);
		String contentType = "text/xml";
		// status stays false unless every check below passes, so a missing, blank or rejected
		// password still gets a normal reply with status false.
		boolean status = false;
		//Get request line
		RequestLine requestLine = request.getRequestLine();
		//Verify query
		if(requestLine != null) {
			URI uri = create_uri(requestLine.getUri());
			if(uri != null) {
				String password = get_password(uri.getQuery());
				if(password != null) {
					password = password.trim();
					// A blank password is rejected before validate is called; after a successful
					// check, status is whatever set_user_auth returns.
					if(password != null && password.length() > 0)
						if(validate(context, password))
							status = set_user_auth(request, context);
				}//if
			}//if
		}//if
		//Create entity
		EntityTemplate entity = new EntityTemplate(new UserAuthContentProducer(status, _startTag));
		entity.setContentType(contentType);
		response.setEntity(entity);
	}//handle

}//UserAuthHandler

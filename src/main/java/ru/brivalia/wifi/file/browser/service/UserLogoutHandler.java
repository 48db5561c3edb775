/*
 * Handles a logout request by running the base handling, turning the user's authorization off
 * through set_user_auth, and answering with an XML body that UserAuthContentProducer builds from
 * the returned status.
 */
package ru.brivalia.wifi.file.browser.service;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.protocol.HttpContext;

/**
 * Handler for user logout: clears the session's authorization.
 */
public class UserLogoutHandler extends BaseHandler {

	/* (non-Javadoc)
	 * @see ru.brivalia.wifi.file.browser.service.BaseHandler#handle(org.apache.http.HttpRequest, org.apache.http.HttpResponse, org.apache.http.protocol.HttpContext)
	 */
	@Override
	public void handle(HttpRequest request, HttpResponse response,
			HttpContext context) throws HttpException, IOException {
		super.handle(request, response, context);
		// Passing false switches the authorization off; the boolean returned is what the response
		// reports.
		boolean status = set_user_auth(request, context, false);
		//Create entity
		EntityTemplate entity = new EntityTemplate(new UserAuthContentProducer(status, null));
		// The producer writes XML, so the content type matches it.
		entity.setContentType("text/xml");
		response.setEntity(entity);
	}//handle

}//UserLogoutHandler

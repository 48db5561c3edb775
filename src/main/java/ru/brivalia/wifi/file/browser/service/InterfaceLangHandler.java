/*
 * Stores a requested interface locale in the caller's session and replies with an XML status. The
 * locale comes from the "id" query parameter; it is trimmed and, when non-empty, saved as the
 * session's "locale" attribute.
 */
package ru.brivalia.wifi.file.browser.service;

import android.content.Context;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.RequestLine;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.protocol.HttpContext;

public class InterfaceLangHandler extends BaseHandler {

	public InterfaceLangHandler(Context context, String prefix) {
	}

	private String get_id(List<NameValuePair> list) {
		return get_value(list, "id");
	}

	@Override
	public void handle(HttpRequest request, HttpResponse response, HttpContext context)
			throws HttpException, IOException {

		String contentType = "text/xml";
		EntityTemplate entity = null;
		List<NameValuePair> list = null;
		RequestLine reqLine = null;
		String id = null;
		boolean status = false;
		URI uri = null;
		ISession sess = null;

		// Base handling runs first, then is_auth gates all further work, so an unauthenticated
		// request gets no entity from this handler.
		super.handle(request, response, context);

		if (is_auth(request, context)) {

			reqLine = request.getRequestLine();
			if (reqLine != null) {
				uri = create_uri(reqLine.getUri());
				if (uri != null) {

					list = parse_uri(uri);

					id = get_id(list);
					if (id != null) {
						id = id.trim();
						// A blank id such as "  " skips the reply entirely, while " ru " is stored
						// as "ru".
						if (id != null && id.length() > 0) {
							// fill locale

							sess = get_session(request, context);
							if (sess != null) {
								sess.set_attribute("locale", id);
								status = true;
							}

							// The entity is built even when no session was found, so the client
							// still receives <status>false</status>.
							entity = new EntityTemplate(
									new InterfaceLangContentProducer(status));
						}
					}

				}
			}

		}

		if (entity != null) {

			entity.setContentType(contentType);
			response.setEntity(entity);

		}
	}
}

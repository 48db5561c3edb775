/*
 * Moves a file or folder into a target directory and replies with an XML status. The query
 * parameter sid gives the source path and tid the target directory. The item keeps its own name,
 * and the move is one File.renameTo call.
 */
package ru.brivalia.wifi.file.browser.service;

import java.io.File;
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

public class MoveFileHandler extends BaseHandler {

	private String _startTag;

	public MoveFileHandler(String startTag) {
		_startTag = startTag;
	}

	private String get_sid(List<NameValuePair> list) {
		return get_value(list, "sid");
	}

	private String get_tid(List<NameValuePair> list) {
		return get_value(list, "tid");
	}

	@Override
	public void handle(HttpRequest request, HttpResponse response, HttpContext context)
			throws HttpException, IOException {

		String contentType = "text/xml";
		EntityTemplate entity = null;
		List<NameValuePair> list = null;
		RequestLine reqLine = null;
		String sid = null;
		String tid = null;
		File fileFrom = null;
		File fileTo = null;
		boolean status = false;
		URI uri = null;

		super.handle(request, response, context);

		if (is_auth(request, context)) {

			reqLine = request.getRequestLine();
			if (reqLine != null) {
				uri = create_uri(reqLine.getUri());
				if (uri != null) {

					list = parse_uri(uri);
					if (list != null) {

						sid = get_sid(list);
						if (sid != null) {
							tid = get_tid(list);
							if (tid != null) {
								sid = sid.trim();
								if (sid != null) {
									tid = tid.trim();
									if (tid != null) {

										// Both trimmed paths must be non-empty. For example, sid
										// "/sdcard/a.txt" with tid "/sdcard/docs" targets
										// "/sdcard/docs/a.txt".
										if (sid.length() > 0 && tid.length() > 0) {
											fileFrom = new File(sid);
											fileTo = new File(new File(tid),
													fileFrom.getName());
										}
									}
								}
							}
						}
					}
				}
			}

		}

		// Status stays false when authentication fails, a parameter is missing or the source does
		// not exist. renameTo can also return false, for example when moving across file systems.
		if (fileFrom != null && fileTo != null) {
			if (fileFrom.exists()) {
				status = fileFrom.renameTo(fileTo);
			}
		}

		// Unlike InterfaceLangHandler, this handler always sets a reply, so a rejected request
		// still gets <status>false</status>.
		entity = new EntityTemplate(new MoveFileContentProducer(status, _startTag));

		entity.setContentType(contentType);
		response.setEntity(entity);
	}
}

/*
 * Removes a whole directory tree named by an HTTP request and reports the outcome through
 * RemoveFolderContentProducer as text/xml. After the base handler runs and is_auth accepts the
 * request, the target is built from the URI path with the prefix stripped and the "id" query value
 * appended. If the target is a directory, remove_directory deletes it depth first and does not
 * descend into symbolic links. The status is true only if every delete in the tree succeeded.
 * Requests that are unauthorized, malformed or aimed at a non-directory get status false.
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

import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;

public class RemoveFolderHandler
	extends BaseHandler
{

	private static final String LOG_TAG = "REMOVE_FOLDER_HANDLER";
	//--- members ------------------------------------------------------------
	private String _prefix;
	private String _startTag;
	private ILog _log;

	public RemoveFolderHandler(
		String prefix,
		String startTag)
	{
		_prefix = prefix;
		_startTag = startTag;
		_log = LogInstance.get_log(RemoveFolderHandler.class);
	}

	/**
	 * With prefix "/rmdir", the path "/rmdir/sdcard/photos" gives "/sdcard/photos". An unprefixed
	 * path is kept whole, and a path equal to the prefix gives null.
	 */
	private String get_path(
		URI uri)
	{
		String res = null;

		do {
			if (uri == null)
				break;

			try {
				String tmp = uri.getPath();

				if (tmp == null)
					break;

				tmp = tmp.trim();

				if (tmp == null || tmp.length() <= 0)
					break;

				if (_prefix != null && tmp.startsWith(_prefix))
				{
					tmp = tmp.substring(_prefix.length());

					if (tmp == null)
						break;

					tmp = tmp.trim();

					if (tmp == null || tmp.length() <= 0)
						break;

					res = tmp;
				} else {
					res = tmp;
				}
			} catch (IndexOutOfBoundsException exc) {
				if (_log != null)
					_log.error(RemoveFolderHandler.LOG_TAG, RemoveFolderHandler.class.getName(), exc);
			}
		} while(false);

		return res;
	}

	private String get_id(
		List<NameValuePair> list)
	{
		return get_value(list, "id");
	}

	/**
	 * Resolves the parent canonically and compares parent/name with its own canonical form. For
	 * /sdcard/a pointing to /data/b, /sdcard/a differs from /data/b, so the result is true. On an
	 * IOException the result stays true, so the entry is treated as a link and is not followed.
	 */
	private boolean is_link(
		File fileName)
	{
		boolean res = true;

		try {
			File parent = fileName.getAbsoluteFile().getParentFile();
			File file = new File(parent != null ? parent.getCanonicalFile() : null, fileName.getName());

			res = !file.getCanonicalFile().equals(file);
		} catch (IOException exc) {
			if (_log != null)
				_log.error(RemoveFolderHandler.LOG_TAG, RemoveFolderHandler.class.getName(), exc);
		}

		return res;
	}

	/**
	 * A real directory has its children removed first and is then deleted itself; a plain file or
	 * a link is deleted directly, which removes the link, not its target. Because &= always
	 * evaluates the call, every remaining child is still tried after a failure. The result is
	 * false if any delete failed, and also for null or missing entries.
	 */
	private boolean remove_directory(
		File fileName)
	{
		boolean res = false;

		do {
			if (fileName != null && fileName.isDirectory() && !is_link(fileName))
			{
				res = true;
				String[] arr = fileName.list();

				if (arr != null)
				{
					for(int i = 0; i < arr.length; i++) {
						String str = arr[i];

						if (str == null)
							continue;

						str = str.trim();

						// A child whose name trims to empty is skipped and left in place, so the
						// later delete of its parent fails and the result becomes false.
						if (str == null || str.length() <= 0)
							continue;

						res &= remove_directory(new File(fileName, arr[i]));
					} // for
				}

				res &= fileName.delete();
			} else if (fileName != null && (fileName.isFile() || is_link(fileName))) {
				res = fileName.delete();
			}
		} while(false);

		return res;
	}
	//--- public -------------------------------------------------------------
	@Override
	public void handle(
		HttpRequest request,
		HttpResponse response,
		HttpContext context)
		throws HttpException,
			   IOException
	{
		String contentType = "text/xml";
		File fileName = null;
		String id;
		boolean status = false;

		super.handle(request, response, context);

		if (is_auth(request, context)) {
			do {
				RequestLine req = request.getRequestLine();

				if (req == null)
					break;

				URI uri = create_uri(req.getUri());

				if (uri == null)
					break;

				String tmp = get_path(uri);

				if (tmp != null) {
					tmp = tmp.trim();

					if (tmp != null && tmp.length() > 0)
						fileName = new File(tmp);
				}

				List<NameValuePair> list = parse_uri(uri);
				id = get_id(list);

				// A missing id keeps the path-only target, so the directory named by the path is
				// removed.
				if (id == null)
					break;

				id = id.trim();

				if (id == null || id.length() <= 0)
					break;

				if (fileName != null)
					fileName = new File(fileName, id);
				else
					fileName = new File(id);
			} while (false);
		}

		// isDirectory follows links, so a link to a directory passes this check, and
		// remove_directory then deletes only the link. A plain file leaves the status false.
		if (fileName != null && fileName.isDirectory())
			status = remove_directory(fileName);

		EntityTemplate entity = new EntityTemplate(new RemoveFolderContentProducer(status, _startTag));
		entity.setContentType(contentType);
		response.setEntity(entity);
	}

}

/*
 * Handles an HTTP rename request. It first runs the base handler, and then, if the request passes
 * is_auth, builds the source file from the URI path (minus the prefix) joined with the id
 * parameter. The target is the source's parent joined with the name parameter. File.renameTo is
 * called only when both files are known, and each request gets a text/xml reply from
 * RenameFolderContentProducer carrying the boolean result.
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

public class RenameFolderHandler extends BaseHandler {
    private static final String LOG_TAG = "RENAME_FOLDER_HANDLER";

    private String _prefix;
    private String _startTag;
    private ILog _log;

    public RenameFolderHandler(String prefix, String startTag) {
        _prefix = prefix;
        _startTag = startTag;
        _log = LogInstance.get_log(RenameFolderHandler.class);
    }

    /**
     * Returns the trimmed URI path, with _prefix cut off when the path starts with it; for
     * example, prefix /files and path /files/docs give /docs. A path equal to the prefix, or an
     * empty one, gives null. A path without the prefix is returned whole.
     */
    private String get_path(URI uri) {
        String res = null;
        if (uri != null) {
            try {
                String tmp = uri.getPath();
                if (tmp != null) {
                    tmp = tmp.trim();
                    if (tmp != null && tmp.length() > 0) {
                        if (_prefix != null && tmp.startsWith(_prefix)) {
                            tmp  = tmp.substring(_prefix.length());
                            if (tmp != null) {
                                tmp  = tmp.trim();
                                if (tmp != null && tmp.length() > 0) {
                                    res = tmp;
                                }
                            }
                        } else {
                            res = tmp;
                        }
                    }
                }
            } catch (IndexOutOfBoundsException exc) {
                if (_log != null) {
                    _log.error(LOG_TAG, RenameFolderHandler.class.getName(), exc);
                }
            }
        }
        return res;
    }

    private String get_id(List<NameValuePair> list) {
        return get_value(list, "id");
    }

    private String get_name(List<NameValuePair> list) {
        return get_value(list, "name");
    }


    /**
     * Without authorisation, or with no usable path, id or name, fileName or fileTo stays null, so
     * nothing is renamed and the reply reports false.
     */
    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext context)
            throws HttpException, IOException {
        String contentType = "text/xml";
        File fileName = null;
        File fileTo = null;
        boolean status = false;

        super.handle(request, response, context);

        if (is_auth(request, context)) {
            RequestLine reqLine = request.getRequestLine();
            if (reqLine != null) {
                URI uri = create_uri(reqLine.getUri());
                if (uri != null) {
                    String tmp = get_path(uri);
                    if (tmp != null) {
                        tmp = tmp.trim();
                        if (tmp != null && tmp.length() > 0) {
                            fileName = new File(tmp);
                        }
                    }
                    List<NameValuePair> list =  parse_uri(uri);
                    // получаем идентификатор файла
                    String id = get_id(list);
                    if (id != null) {
                        id = id.trim();
                        if (id != null && id.length() > 0) {
                            // The id is appended below the path; with no path, it is used on its
                            // own as a relative file name. For example, path /docs and id a.txt
                            // give /docs/a.txt.
                            if (fileName != null) {
                                fileName = new File(fileName, id);
                            } else {
                                fileName = new File(id);
                            }
                        }
                    }
                    // получаем новое имя
                    String name = get_name(list);
                    if (name != null) {
                        name = name.trim();
                        if (name != null && name.length() > 0) {
                            // The new name is placed beside the source, in its parent directory:
                            // /docs/a.txt with name b.txt gives /docs/b.txt. A source without a
                            // parent, such as a bare relative id, leaves fileTo null.
                            if (fileName != null) {
                                fileTo = fileName.getParentFile();
                                if (fileTo != null)
                                    fileTo = new File(fileTo, name);
                            }
                        }
                    }
                }
            }
        }

        if (fileName != null && fileTo != null) {
            // renameTo reports failure as false rather than throwing, and that value is what the
            // reply carries.
            status = fileName.renameTo(fileTo);
        }

        EntityTemplate entity =
                new EntityTemplate(new RenameFolderContentProducer(status, _startTag));
        entity.setContentType(contentType);
        response.setEntity(entity);
    }
}

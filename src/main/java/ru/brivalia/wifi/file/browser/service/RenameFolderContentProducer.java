/*
 * Produces the XML body of a rename reply: an XML declaration, then a status element holding the
 * rename result, optionally wrapped in a start tag. The constructor fixes both the result and the
 * tag. writeTo streams them as UTF-8 to the stream the entity hands it and closes that stream
 * afterwards.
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

public class RenameFolderContentProducer implements ContentProducer {

    private static final String LOG_TAG = "RENAME_FOLDER_CONTENT_PRODUCER";

    private boolean _status;
    private String _startTag;
    private ILog _log;

    /**
     * A start tag that is null or blank after trimming leaves _startTag null, so no wrapper
     * element is written; " reply " is kept as "reply".
     */
    public RenameFolderContentProducer(boolean status, String startTag) {
        _status = status;
        _startTag = null;
        if (startTag != null) {
            String s = startTag.trim();
            if (s != null && s.length() > 0) {
                _startTag = s;
            }
        }
        _log = LogInstance.get_log(RenameFolderContentProducer.class);
    }

    private void close(Closeable elem) {
        if (elem != null) {
            try {
                elem.close();
            } catch (IOException exc) {
                if (_log != null) {
                    _log.error(LOG_TAG, RenameFolderContentProducer.class.getName(), exc);
                }
            }
        }
    }

    /**
     * With tag reply and status true, this writes <?xml version="1.0"
     * encoding="utf-8"?><reply><status>true</status></reply> on one line. Format, encoding and
     * null errors are logged, not rethrown. A null stream writes nothing, but it is still passed
     * to close, which ignores null.
     */
    @Override
    public void writeTo(OutputStream os) throws IOException {
        PrintWriter pw = null;
        try {
            if (os != null) {
                pw = new PrintWriter(new OutputStreamWriter(os, "UTF-8"));
                pw.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                if (_startTag != null) {
                    pw.append(String.format(Locale.US, "<%s>", _startTag));
                }
                pw.append(String.format(Locale.US, "<status>%b</status>", _status));
                if (_startTag != null) {
                    pw.append(String.format(Locale.US, "</%s>", _startTag));
                }
                pw.flush();
            }
        } catch(IllegalFormatException exc) {
            if (_log != null) {
                _log.error(LOG_TAG, RenameFolderContentProducer.class.getName(), exc);
            }
        } catch(UnsupportedEncodingException exc) {
            if (_log != null) {
                _log.error(LOG_TAG, RenameFolderContentProducer.class.getName(), exc);
            }
        } catch(NullPointerException exc) {
            if (_log != null) {
                _log.error(LOG_TAG, RenameFolderContentProducer.class.getName(), exc);
            }
        } finally {
            // Closing the writer also closes the wrapped stream, so the caller's stream is closed
            // in every case, including after a logged error.
            close(pw);
            close(os);
        }

    }
}

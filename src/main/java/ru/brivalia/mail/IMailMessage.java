/*
 * Mail message contract: text is set by set_text, files are attached with a name and content type,
 * and the body is read back as a string or a stream.
 */
package ru.brivalia.mail;

import java.io.InputStream;

public interface IMailMessage {
    boolean     add_file(InputStream stream, String file_name, String content_type);
    String      get_body();
    InputStream get_body_stream();
    void        set_text(String text);
}

/*
 * Implements ILog by turning each call into one text record and writing it to an OutputDataSource.
 * A record wraps the message in a level tag and a caller tag, with an optional stack trace, and
 * write_file opens the source's stream, prints the record with a line break and closes it, once
 * per record. Debug, error, verbose and warning records are always written, while info records
 * depend on is_info_mode.
 */
package ru.brivalia.log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import ru.brivalia.source.OutputDataSource;

public class DataSourceLog extends Object implements ILog {
    private OutputDataSource _source;

    public DataSourceLog(OutputDataSource source) {
        if (source == null)
            throw new NullPointerException();

        _source = source;
    }

    private void close(OutputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (java.io.IOException exc) {
            }
        }
    }

    /**
     * Write failures are swallowed, so logging never passes an IOException to callers; a null
     * stream from open_write drops the record.
     */
    private void write_file(StringBuilder builder) {
        OutputStream stream = null;
        PrintWriter fw = null;
        String message = null;

        if (builder != null) {
            try {
                stream = _source.open_write();
                if (stream != null) {
                    fw = new PrintWriter(stream);
                    message = builder.toString();

                    fw.println(message);
                }
            } catch (IOException e) {
                // write errors are ignored
            } finally {
                // Closing the PrintWriter also closes the stream under it, so the stream is closed
                // on its own only when no writer was created.
                if (fw != null)
                    fw.close();

                if (fw == null && stream != null)
                    close(stream);
            }
        }

    }

    private void write_start_tag(StringBuilder builder, String mode) {
        if (mode != null && builder != null) {
            builder.append("<");
            builder.append(mode);
            builder.append(">");
        }
    }

    private void write_end_tag(StringBuilder builder, String mode) {
        if (mode != null && builder != null) {
            builder.append("</");
            builder.append(mode);
            builder.append(">");
        }
    }

    private void write(String mode, String tag, String message) {
        write(mode, tag, message, null);
    }

    /**
     * Builds, e.g., debug("Net", "up") into <DEBUG><Net>up</Net></DEBUG>; a null tag drops its
     * pair of tags and a null message leaves only the tags.
     */
    private void write(String mode, String tag, String message, Throwable exc) {
        StringBuilder builder = new StringBuilder();

        write_start_tag(builder, mode);
        write_start_tag(builder, tag);

        if (message != null)
            builder.append(message);

        // The trace is rendered in memory with the platform default charset and placed on its own
        // line inside the tags.
        if (exc != null) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            PrintWriter pw = new PrintWriter(buffer);
            exc.printStackTrace(pw);
            pw.flush();
            String res = buffer.toString();
            if (res != null) {
                builder.append("\n");
                builder.append(res);
            }
            pw.close();
        }

        write_end_tag(builder, tag);
        write_end_tag(builder, mode);

        write_file(builder);
    }

    public void debug(String tag, String message) {
        write(DEBUG_TAG, tag, message);
    }

    public void debug(String tag, String message, Throwable exc) {
        write(DEBUG_TAG, tag, message, exc);
    }

    public void error(String tag, String message) {
        write(ERROR_TAG, tag, message);
    }

    public void error(String tag, String message, Throwable exc) {
        write(ERROR_TAG, tag, message, exc);
    }

    /**
     * Fixed at false, so both info overloads below write nothing.
     */
    public boolean is_info_mode() {
        return false;
    }

    public void info(String tag, String message) {
        if (is_info_mode())
            write(INFO_TAG, tag, message);
    }

    public void info(String tag, String message, Throwable exc) {
        if (is_info_mode())
            write(INFO_TAG, tag, message, exc);
    }

    public void verbose(String tag, String message) {
        write(VERBOSE_TAG, tag, message);
    }

    public void verbose(String tag, String message, Throwable exc) {
        write(VERBOSE_TAG, tag, message, exc);
    }

    public void warning(String tag, String message) {
        write(WARNING_TAG, tag, message);
    }

    public void warning(String tag, String message, Throwable exc) {
        write(WARNING_TAG, tag, message, exc);
    }
}

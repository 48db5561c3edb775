/*
 * Streams the entries of one directory to an HTTP response as an XML grid document. The
 * constructor only stores the target file, the entry filter and an optional wrapper element name,
 * and writeTo does all the work. writeTo writes an XML prolog, the optional opening wrapper, a
 * rows element with one row per entry and the closing tags, then flushes and closes both its
 * writer and the given stream. For the path "/" the entries come from FileUtils.get_mount_file
 * instead of a directory listing. The filter has three states: null keeps every entry, TRUE keeps
 * only directories and FALSE keeps only non-directories.
 */
package ru.brivalia.wifi.file.browser.service;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.IllegalFormatException;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.entity.ContentProducer;

import ru.brivalia.io.FileUtils;
import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;

/**
 * Класс <code>HTTP ContentProducer</code> реализующий
 * вывод данных в формате dhtmlx_grid.
 */
public class FileSystemGridContentProducer
    implements ContentProducer
    {



    /** Log Tag */
    private final static String LOG_TAG = "FILE_SYSTEM_GRID_CONTENT_PRODUCER";
    /** Указатель на файл*/
    private File _file;
    /** Флаг показывающий, что нужно выводить только каталоги
     * если true, то только каталоги
     * если false, то только файлы
     * */
    private Boolean _directory;
    /** Тэг в который оборачивается конечный запрос */
    private String _startTag;
    /**
     * Every use below is null-checked, so a null logger from LogInstance only turns logging off.
     */
    private ILog _log;


    /**
     * Конструктор класса
     *
     * @param file указатель на файл
     * @param directory  Флаг показывающий, что нужно выводить только каталоги
     *      если true, то только каталоги
     *      если false, то только файлы
     * @param startTag Тэг в который оборачивается конечный запрос
     */
    public FileSystemGridContentProducer(File file, Boolean directory, String startTag) {
        super();
        _file = file;
        _directory = directory;
        _startTag = startTag;
        _log = LogInstance.get_log(FileSystemGridContentProducer.class);
    }

    /**
     * Процедура закрытия ресурсов
     *
     * @param elem указатель на закрываемый ресурс
     */
    private void close(Closeable elem) {
        if (elem != null) {
            try {
                elem.close();
            } catch (IOException exc) {
                if (_log != null) {
                    _log.error(LOG_TAG, FileSystemGridContentProducer.class.getName(), exc);
                }
            }
        } //if
    } //close(Closeable elem)

    /**
     * Функция экранирования символов для безопасной передачи в xml формате
     *
     * @param str исходная строка
     * @return экранированная строка
     */
    private String escape_xml(String str) {
        return StringEscapeUtils.escapeXml10(str);
    } //escape_xml(String str)

    /**
     * The failures named in the catches are logged and swallowed, and other IOExceptions
     * propagate. Either way the finally block closes the writer and os.
     */
    @Override
    public void writeTo(OutputStream os) throws IOException {

        PrintWriter out_stream = null;

        try
            {

            if (os != null) {
                try {
                    // UTF-8 has to match the encoding declared in the prolog. The PrintWriter
                    // buffers, so output reaches os only at the flush below.
                    out_stream = new PrintWriter(new OutputStreamWriter(os, "UTF-8"));
                    out_stream.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                    // The wrapper name is written verbatim, without escaping, so it must already
                    // be a valid element name. With null, rows is the root element.
                    if (_startTag != null) {
                        out_stream.append("<");
                        out_stream.append(_startTag);
                        out_stream.append(">");
                    }
                    out_stream.append("<rows>");
                    File[] array = null;
                    // Only an absolute path exactly equal to "/" switches to the mount list, and
                    // every other path is listed directly.
                    if ((_file != null) &&
                            (_file.getAbsoluteFile() != null) &&
                            (_file.getAbsoluteFile().getAbsolutePath() != null) &&
                            (_file.getAbsoluteFile().getAbsolutePath().equals("/"))) {
                        FileUtils utils = new FileUtils();
                        array = utils.get_mount_file();
                    } else
                    if (_file != null) {
                        // listFiles returns null when the path is not a readable directory. In
                        // that case, as with a null file, array stays null and the output is an
                        // empty rows element.
                        array = _file.listFiles();
                    }//if
                    if (array != null) {
                        for (int i = 0; i < array.length; i = i + 1) {
                            File elem = array[i];
                            if (elem != null) {
                                String fileName = elem.getName();
                                if (fileName != null) {
                                    fileName = fileName.trim();
                                    // Names that are blank after trimming are skipped. The trimmed
                                    // name serves only this check, because each row is built from
                                    // the untrimmed absolute path.
                                    if ((fileName != null) && (fileName.length() > 0)) {
                                        // Null is tested first so that the Boolean unboxing in the
                                        // next two conditions never meets null.
                                        if (_directory == null) {
                                            // A row repeats the escaped absolute path four times:
                                            // as its id, after "/fs", after "/fs_view" and as the
                                            // last cell, with lastModified in milliseconds (0 if
                                            // unreadable) in between. For /data/a&b.txt the id is
                                            // /data/a&amp;b.txt and the first cell is
                                            // /fs/data/a&amp;b.txt.
                                            out_stream.append(String.format(
                                                Locale.US,
                                                "<row id=\"%s\"><cell>/fs%s</cell><cell>%s</cell><cell>/fs_view%s</cell><cell>%s</cell></row>",
                                                    escape_xml(elem.getAbsolutePath()),
                                                    escape_xml(elem.getAbsolutePath()),
                                                    elem.lastModified(),
                                                    escape_xml(elem.getAbsolutePath()),
                                                    escape_xml(elem.getAbsolutePath())
                                                ));
                                        } else
                                        if (_directory && elem.isDirectory()) {
                                            out_stream.append(String.format(
                                                Locale.US,
                                                "<row id=\"%s\"><cell>/fs%s</cell><cell>%s</cell><cell>/fs_view%s</cell><cell>%s</cell></row>",
                                                    escape_xml(elem.getAbsolutePath()),
                                                    escape_xml(elem.getAbsolutePath()),
                                                    elem.lastModified(),
                                                    escape_xml(elem.getAbsolutePath()),
                                                    escape_xml(elem.getAbsolutePath())
                                                ));
                                        } else
                                        if (!_directory && !elem.isDirectory()) {
                                            // Any entry that is not a directory passes here,
                                            // including one whose status cannot be read, since
                                            // isDirectory then returns false.
                                            out_stream.append(String.format(
                                                Locale.US,
                                                "<row id=\"%s\"><cell>/fs%s</cell><cell>%s</cell><cell>/fs_view%s</cell><cell>%s</cell></row>",
                                                    escape_xml(elem.getAbsolutePath()),
                                                    escape_xml(elem.getAbsolutePath()),
                                                    elem.lastModified(),
                                                    escape_xml(elem.getAbsolutePath()),
                                                    escape_xml(elem.getAbsolutePath())
                                                ));
                                        } //if
                                    } //if
                                } //if
                            } //if
                        } //for i
                    } //if
                    out_stream.append("</rows>");
                    if (_startTag != null) {
                        out_stream.append("</");
                        out_stream.append(_startTag);
                        out_stream.append(">");
                    }
                    // The writer is flushed first so that its buffered characters are in os before
                    // os itself is flushed.
                    out_stream.flush();

                    os.flush();


                } catch (UnsupportedEncodingException exc) {
                    // Thrown only by the OutputStreamWriter constructor, before any output is
                    // written. It is logged and the body stays empty.
                    if (_log != null) {
                        _log.error(LOG_TAG, FileSystemGridContentProducer.class.getName(), exc);
                    }
                } catch (NullPointerException exc) {
                    // Logged and swallowed, which leaves the document cut off where the failure
                    // happened and without its closing tags.
                    if (_log != null) {
                        _log.error(LOG_TAG, FileSystemGridContentProducer.class.getName(), exc);
                    }
                } catch (IllegalFormatException exc) {
                    if (_log != null) {
                        _log.error(LOG_TAG, FileSystemGridContentProducer.class.getName(), exc);
                    }
                } //try
            } //if
            } finally {
                // close logs IOExceptions instead of throwing, so cleanup cannot hide an exception
                // that is leaving the try. Closing the writer also closes os through it.
                close(out_stream);
                // Closing os directly covers the case where no writer was created.
                close(os);
            }

    } //writeTo

} //class FileSystemGridContentProducer

/*
 * Streams the entries of one directory to an HTTP response as an XML tree document whose root id
 * is the listed path. The constructor only stores the target file, the entry filter and an
 * optional wrapper element name. writeTo writes the prolog, the optional wrapper, a tree element
 * holding one self-closed item per entry and the closing tags, then flushes and closes both the
 * writer and the given stream. The path "/" is replaced by the list from FileUtils.get_mount_file.
 * The filter has three states: null keeps every entry, TRUE keeps only directories and sorts them
 * by absolute path, and FALSE keeps only non-directories in listing order.
 */
package ru.brivalia.wifi.file.browser.service;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IllegalFormatException;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.entity.ContentProducer;

import ru.brivalia.io.FileUtils;
import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;

/**
 * Класс <code>HTTP ContentProducer</code> реализующий
 * вывод данных в формате dhtmlxtree.
 */
public class FileSystemListContentProducer
    implements ContentProducer
    {

    /** Log Tag */
    private final static String LOG_TAG = "FILE_SYSTEM_LIST_CONTENT_PRODUCER";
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
     * Null-checked before each use, so a null from LogInstance just disables logging.
     */
    private ILog _log;


    /**
     * Конструктор класса.
     *
     * @param file указатель на файл
     * @param directory Флаг показывающий, что нужно выводить только каталоги
     *      если true, то только каталоги
     *      если false, то только файлы
     * @param startTag Тэг в который оборачивается конечный запрос
     */
    public FileSystemListContentProducer(File file, Boolean directory, String startTag) {
        super();
        _file = file;
        _directory = directory;
        _startTag = startTag;
        _log = LogInstance.get_log(FileSystemListContentProducer.class);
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
                    _log.error(LOG_TAG, FileSystemListContentProducer.class.getName(), exc);
                }
            }
        } //if
    }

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
     * propagate. The finally block closes the writer and os regardless.
     */
    @Override
    public void writeTo(OutputStream os)
        throws
        IOException {

        PrintWriter out_stream = null;

        try
            {

            if (os != null) {
                try {
                    // UTF-8 matches the encoding declared in the prolog, and buffered output
                    // reaches os only at the flush near the end.
                    out_stream = new PrintWriter(new OutputStreamWriter(os, "UTF-8"));
                    out_stream.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                    // The wrapper name is written unescaped, so it must already be a valid element
                    // name. With null, tree is the root element.
                    if (_startTag != null) {
                        out_stream.append("<");
                        out_stream.append(_startTag);
                        out_stream.append(">");
                    }
                    // The tree id is the escaped absolute path of the listed file, or an empty
                    // string when no file was given, which yields <tree id="">. A relative path
                    // such as docs is first resolved against the working directory.
                    out_stream.append(String.format(
                        Locale.US,
                        "<tree id=\"%s\">",
                            escape_xml((_file != null) ? _file.getAbsolutePath() : "")
                        ));
                    File[] array = null;
                    // Only an absolute path exactly equal to "/" is replaced by the mount list,
                    // and any other path is listed directly.
                    if ((_file != null) &&
                            (_file.getAbsoluteFile() != null) &&
                            (_file.getAbsoluteFile().getAbsolutePath() != null) &&
                            (_file.getAbsoluteFile().getAbsolutePath().equals("/"))) {
                        FileUtils utils = new FileUtils();
                        array = utils.get_mount_file();
                    } else
                    if (_file != null) {
                        // A null result from listFiles, or a null file, leaves array null and
                        // produces an empty tree element.
                        array = _file.listFiles();
                    } //if
                    if (array != null) {
                        // сортировка по полному пути только при выводе каталогов
                        if ((_directory != null) && _directory) {
                            // Sorting happens only for TRUE. With null or FALSE, entries keep the
                            // order that listFiles or get_mount_file returned, and listFiles does
                            // not guarantee any order.
                            Arrays.sort(array, new Comparator<File>() {

                                    @Override
                                    public int compare(File lhs, File rhs) {
                                        // Null files and null paths sort before non-null ones, and
                                        // two nulls compare equal, which keeps the ordering
                                        // consistent. The loop below then skips null entries.
                                        int res = 0;
                                        if ((lhs != null) && (rhs != null)) {
                                            String name1 = lhs.getAbsolutePath();
                                            String name2 = rhs.getAbsolutePath();
                                            if ((name1 != null) && (name2 != null)) {
                                                // String.compareTo compares UTF-16 code units and is
                                                // case-sensitive, so /x/B sorts before /x/a because
                                                // B is 66 and a is 97.
                                                res = name1.compareTo(name2);
                                            } else
                                            if (name1 != null) {
                                                res = 1;
                                            } else
                                            if (name2 != null) {
                                                res = -1;
                                            } //if
                                        } else
                                        if (lhs != null) {
                                            res = 1;
                                        } else
                                        if (rhs != null) {
                                            res = -1;
                                        } //if
                                        return res;
                                    }
                                });
                        } //if
                        for (int i = 0; i < array.length; i = i + 1) {
                            File elem = array[i];
                            if (elem != null) {
                                String fileName = elem.getName();
                                if (fileName != null) {
                                    fileName = fileName.trim();
                                    // Blank names are skipped. The trimmed name becomes the item
                                    // text, so " notes.txt " is shown as notes.txt while the id
                                    // keeps the untrimmed absolute path.
                                    if ((fileName != null) && (fileName.length() > 0)) {
                                        // Null is tested first so that the Boolean unboxing in the
                                        // next two conditions never meets null.
                                        if (_directory == null) {
                                            // create_date carries lastModified in milliseconds (0
                                            // if unreadable), and child is 1 for a directory and 0
                                            // otherwise. A directory /data/music gives
                                            // id="/data/music" child="1" text="music".
                                            out_stream.append(String.format(
                                                Locale.US,
                                                "<item create_date=\"%d\" id=\"%s\" child=\"%d\" text=\"%s\" />",
                                                    elem.lastModified(),
                                                    escape_xml(elem.getAbsolutePath()),
                                                    (elem.isDirectory()) ? 1 : 0,
                                                    escape_xml(fileName)
                                                ));
                                        } else
                                        if (_directory && elem.isDirectory()) {
                                            // Directory-only mode, so child is always 1 here.
                                            out_stream.append(String.format(
                                                Locale.US,
                                                "<item create_date=\"%d\" id=\"%s\" child=\"%d\" text=\"%s\" />",
                                                    elem.lastModified(),
                                                    escape_xml(elem.getAbsolutePath()),
                                                    (elem.isDirectory()) ? 1 : 0,
                                                    escape_xml(fileName)
                                                ));
                                        } else
                                        if (!_directory && !elem.isDirectory()) {
                                            // File-only mode, so child is always 0. Entries whose
                                            // status cannot be read also pass, because isDirectory
                                            // returns false for them.
                                            out_stream.append(String.format(
                                                Locale.US,
                                                "<item create_date=\"%d\" id=\"%s\" child=\"%d\" text=\"%s\" />",
                                                    elem.lastModified(),
                                                    escape_xml(elem.getAbsolutePath()),
                                                    (elem.isDirectory()) ? 1 : 0,
                                                    escape_xml(fileName)
                                                ));
                                        } //if
                                    } //if
                                } //if
                            } //if
                        } //for i
                    } //if
                    out_stream.append("</tree>");
                    if (_startTag != null) {
                        out_stream.append("</");
                        out_stream.append(_startTag);
                        out_stream.append(">");
                    }
                    // The writer is flushed before os so that its buffered characters are in the
                    // stream before the stream itself is flushed.
                    out_stream.flush();

                    os.flush();

                } catch (UnsupportedEncodingException exc) {
                    // Thrown only by the OutputStreamWriter constructor, before any output, so the
                    // body stays empty.
                    if (_log != null) {
                        _log.error(LOG_TAG, FileSystemListContentProducer.class.getName(), exc);
                    }
                } catch (NullPointerException exc) {
                    // Logged and swallowed, which leaves the document cut off at the point of
                    // failure and without closing tags.
                    if (_log != null) {
                        _log.error(LOG_TAG, FileSystemListContentProducer.class.getName(), exc);
                    }
                } catch (IllegalFormatException exc) {
                    // Raised by String.format when a format string and its arguments disagree, and
                    // handled like the cases above.
                    if (_log != null) {
                        _log.error(LOG_TAG, FileSystemListContentProducer.class.getName(), exc);
                    }
                } //try
            } //if

            } finally {
                // close logs IOExceptions instead of throwing, so cleanup cannot hide an exception
                // leaving the try. Closing the writer closes os through it.
                close(out_stream);
                // Closing os directly covers the case where no writer was created.
                close(os);
            }

    } //writeTo

} //class FileSystemListContentProducer

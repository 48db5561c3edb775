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

/**
 * Класс обеспечивающий запрос файловой системы и вывод ее в формате
 * dhtmlxTreeObject.
 */
public class FileSystemListPageHandler
    extends BaseHandler
    {


    /** Log Tag */
    private final static String LOG_TAG = "FILE_SYSTEM_LIST_PAGE_HANDLER";
    /**
     * Префикс который выкидывается из адреса перед выертанием адреса требуемого каталога/файла
     */
    private String _prefix;
    /**
     * Флаг показывающий, что нужно выводить только каталоги если true, то только каталоги если
     * false, то только файлы
     */
    private Boolean _directory;
    /** Тэг в который оборачивается конечный запрос*/
    private String _startTag;
    /** Указатель на log */
    private ILog _log;


    /**
     * Конструктор класса.
     *
     * @param prefix  Префикс который выкидывается из адреса перед выертанием адреса требуемого
     *                каталога/файла
     * @param directory Флаг показывающий, что нужно выводить только каталоги если true, то только
     *                  каталоги если false, то только файлы
     * @param startTag тэг, в который обертывается выходной пакет
     */
    public FileSystemListPageHandler(String prefix, Boolean directory, String startTag) {
        super();
        _prefix = prefix;
        _directory = directory;
        _startTag = startTag;
        _log = LogInstance.get_log(FileSystemListPageHandler.class);
    }

    /**
     * Процедура получения адреса указанного файла/каталога, из входящего URI
     *
     * @param uri указатель на URI
     * @return полученный адрес, с обрезанным префиксом.
     */
    private String get_path(URI uri) {
        String res = null;

        if (uri != null) {
            try {
                String tmp = uri.getPath();
                if (tmp != null) {
                    tmp = tmp.trim();
                    if ((tmp != null) && (tmp.length() > 0)) {
                        if ((_prefix != null) && tmp.startsWith(_prefix)) {
                            tmp = tmp.substring(_prefix.length());
                            if (tmp != null) {
                                tmp = tmp.trim();
                                if ((tmp != null) && (tmp.length() > 0)) {
                                    res = tmp;
                                }
                            }
                        } else {
                            res = tmp;
                        } //if
                    } //if
                } //if
            } catch (IndexOutOfBoundsException exc) {
                if (_log != null) {
                    _log.error(LOG_TAG, FileSystemListPageHandler.class.getName(), exc);
                }
            }
        } //if

        return res;
    }

    /**
     * Процедура извлечения значения параметра id из списка входящих параметров,
     * переданных в строке запроса
     *
     * @param list список входящих параметров
     * @return значение извлеченного параметра id.
     */
    private String get_id(List<NameValuePair> list) {
        return get_value(list, "id");
    }

    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws
        HttpException,
        IOException {

        String contentType = "text/xml";
        File fileName = null;

        super.handle(request, response, context);
        if (is_auth(request, context)) {
            RequestLine reqLine = request.getRequestLine();
            if (reqLine != null) {
                URI uri = create_uri(reqLine.getUri());
                if (uri != null) {
                    String tmp = get_path(uri);
                    if (tmp != null) {
                        tmp = tmp.trim();
                        if ((tmp != null) && (tmp.length() > 0)) {
                            fileName = new File(tmp);
                        } //if
                    } //if

                    List<NameValuePair> list = parse_uri(uri);
                    String id = get_id(list);
                    if (id != null) {
                        id = id.trim();
                        if ((id != null) && (id.length() > 0)) {
                            if (fileName != null) {
                                fileName = new File(fileName, id);
                            } else {
                                fileName = new File(id);
                            } //if
                        } //if
                    } //if
                } //if
            } //if
        } //if
        EntityTemplate entity = new EntityTemplate(new FileSystemListContentProducer(fileName,
            _directory,
            _startTag));
        entity.setContentType(contentType);
        response.setEntity(entity);
    } //handle

} //class FileSystemListPageHandler

package ru.brivalia.ctms;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import ru.brivalia.source.RemoteInputDataSource;
import ru.brivalia.util.ActionListener;
import ru.brivalia.util.IBuilder;
import ru.brivalia.util.IOBuilder;

/**
 * Фабрика источников данных RemoteInputDataSource для заданного URL.
 */
public class CTRISource implements IBuilder<RemoteInputDataSource>
{
    private URL _url;
    private ActionListener<URL> _listener;
    private LocalIOBuilder _builder;

    /**
     * Стандартное создание источника данных
     * @param url      источник данных
     * @throws NullPointerException если параметр url==null
     */
    public CTRISource(URL url)
    {
        if (url == null)
            throw new NullPointerException("url must be not null");

        // Without a caller's listener or builder, the wrappers stand in empty. Progress is not
        // reported, and streams come straight from URLConnection.
        init(url, new LocalAListener(), new LocalIOBuilder());
    }

    /**
     * Стандартное создание источника данных
     * @param url      источник данных
     * @param listener слушатель процесса установки соответсвения ресурс->поток
     * @param builder  источник потоков для ресурсов
     * @throws NullPointerException если параметр url==null || listener==null || builder==null
     */
    public CTRISource(URL url, ActionListener<URL> listener, IOBuilder<InputStream, URL> builder)
    {
        if (url == null)
            throw new NullPointerException("url must be not null");
        if (listener == null)
            throw new NullPointerException("listener must be not null");
        if (builder == null)
            throw new NullPointerException("builder must be not null");

        // Wrapping keeps both fields always non-null, so RemoteInputDataSource gets the same
        // listener and builder types whichever constructor was used.
        init(url, new LocalAListener(listener), new LocalIOBuilder(builder));
    }

    /**
     * инициализация полей класса
     * @param url      источник данных
     * @param listener слушатель процесса установки соответсвения ресурс->поток
     * @param builder  источник потоков для ресурсов
     */
    private void init(URL url, ActionListener<URL> listener, LocalIOBuilder builder)
    {
        _url = url;
        _listener = listener;
        _builder = builder;
    }

    /**
     * создание экземпляра класса независимо от других
     * @return новый экземпляр объекта RemoteInputDataSource
     */
    public RemoteInputDataSource newInstance()
    {
        // Every source built here shares the same URL, listener and builder objects; nothing is
        // copied per instance.
        return new RemoteInputDataSource(_url, _listener, _builder);
    }

    /**
     * локальный класс слушателя процесса установки соответсвения ресурс->поток
     */
    private static class LocalAListener implements ActionListener<URL>
    {
        private ActionListener<URL> _listener = null;

        /**
         * создание локального слушателя процесса установки соответсвения ресурс->поток
         */
        public LocalAListener() { }

        /**
         * дополнительное создание слушателя процесса установки соответсвения ресурс->поток
         * @param listener слушатель процесса установки соответсвения ресурс->поток
         */
        public LocalAListener(ActionListener<URL> listener)
        {
            _listener = listener;
        }

        /**
         * действие для выполяемого элемента
         * @param elem источник данных
         */
        public void action(URL elem)
        {
            // With no wrapped listener the call does nothing, which is what the one-argument
            // constructor relies on.
            if (_listener != null)
                _listener.action(elem);
        }
    }

    /**
     * локальный класс-фабрика для обработки источника данных
     */
    private static class LocalIOBuilder implements IOBuilder<InputStream, URL>
    {
        private IOBuilder<InputStream, URL> _builder = null;

        /**
         * создание локальной фабрики для обработки источника данных
         */
        public LocalIOBuilder() { }

        /**
         * дополнительное создание фабрики для обработки источника данных
         * @param builder фабрика для обработки источника данных
         * @throws NullPointerException если параметр builder==null
         */
        public LocalIOBuilder(IOBuilder<InputStream, URL> builder)
        {
            if (builder == null)
                throw new NullPointerException("builder must be not null");

            _builder = builder;
        }

        /**
         * открытие потока чтения для данного источника данных
         * @param url источник данных
         * @return поток чтения или null на ошибке
         * @throws IOException при ошибки создания потока чтения
         */
        private InputStream open(URL url) throws IOException
        {
            InputStream res = null;

            // A null URL yields null rather than an exception, while connection failures still
            // surface as IOException.
            if (url != null)
            {
                URLConnection urlc = url.openConnection();
                   if (urlc != null)
                     res = urlc.getInputStream();
            }

            return res;
        }

        /**
         * создание потока чтения для выполяемого элемента
         * @param elem источник данных
         * @return поток чтения или null на ошибке
         * @throws IOException при ошибки создания потока чтения
         */
        public InputStream newInstance(URL elem) throws IOException
        {
            InputStream res = null;

            // A supplied builder takes full charge, null URLs included. Only the default path
            // screens out a null URL and opens the connection itself.
            if (_builder != null)
                res = _builder.newInstance(elem);
            else
            if (elem != null)
                res = open(elem);

            return res;
        }
    }
}

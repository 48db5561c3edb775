package ru.brivalia.source;

import java.io.InputStream;
import java.net.URL;

import ru.brivalia.io.IPromote;
import ru.brivalia.util.ActionListener;
import ru.brivalia.util.IOBuilder;

/**
 * Remote input data source.
 */
public class RemoteInputDataSource extends BaseInputDataSource<URL> {

    /**
     * Create new RemoteInputDataSource
     *
     * @param url source
     * @param builder builder for open data
     *
     */
    public RemoteInputDataSource(URL url, IOBuilder<InputStream, URL> builder) {
        // This constructor takes no close listener and no promote controller; all state is kept by
        // BaseInputDataSource.
        super(url, builder);
    }

    /**
     * Create new RemoteInputDataSource
     *
     * @param url source
     * @param listener listener for close source
     * @param builder builder for open data
     */
    public RemoteInputDataSource(URL url, ActionListener<URL> listener, IOBuilder<InputStream, URL> builder) {
        super(url, listener, builder);
    }

    /**
     * Create new RemoteInputDataSource
     *
     * @param url source
     * @param listener listener for close source
     * @param builder builder for open data
     * @param promote promote controller
     */
    public RemoteInputDataSource(URL url, ActionListener<URL> listener, IOBuilder<InputStream, URL> builder, IPromote promote) {
        // open_read skips this controller's offset. RSInputDataSource reads it back through
        // getPromote() and caches what follows the offset.
        super(url, listener, builder, promote);
    }
}

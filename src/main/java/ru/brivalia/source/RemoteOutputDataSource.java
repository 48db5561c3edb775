/*
 * Remote output data source identified by a URL. Both constructors pass the URL, an optional close
 * listener and the stream builder unchanged to BaseOutputDataSource.
 */
package ru.brivalia.source;

import java.io.OutputStream;
import java.net.URL;

import ru.brivalia.util.ActionListener;
import ru.brivalia.util.IOBuilder;

public class RemoteOutputDataSource extends BaseOutputDataSource<URL> {

    public RemoteOutputDataSource(URL url, IOBuilder<OutputStream, URL> builder) {
        super(url, builder);
    }

    public RemoteOutputDataSource(URL url, ActionListener<URL> listener, IOBuilder<OutputStream, URL> builder) {
        super(url, listener, builder);
    }
}

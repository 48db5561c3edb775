/*
 * Supplies IOCBaseStorage with a one-shot factory for a remote storage on a URL, and passes the
 * IOCBuilder to the base class unchanged. Each constructor keeps the URL, the optional listener
 * and the read and write builders in a private builder. The first newInstance call returns a
 * RemoteStorage wrapped in AtCloseCtl, and every later call returns null.
 */
package ru.brivalia.storage;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import ru.brivalia.source.InOutDataSource;
import ru.brivalia.util.ActionListener;
import ru.brivalia.util.AtCloseCtl;
import ru.brivalia.util.IBuilder;
import ru.brivalia.util.IOBuilder;

public class IOCBaseRemoteStorage<T> extends IOCBaseStorage<T> {

    public IOCBaseRemoteStorage(URL url,
            IOBuilder<InputStream, URL> rBuilder,
            IOBuilder<OutputStream, URL> wBuilder,
            IOCBuilder<T> builder) {
        // The URL and builders are stored unchecked, and RemoteStorage receives them only when
        // newInstance first runs.
        super(new LocalBuilder1(url, rBuilder, wBuilder), builder);
    }

    public IOCBaseRemoteStorage(URL url, ActionListener<URL> listener,
            IOBuilder<InputStream, URL> rBuilder,
            IOBuilder<OutputStream, URL> wBuilder,
            IOCBuilder<T> builder) {
        // This variant also forwards the close listener to RemoteStorage.
        super(new LocalBuilder2(url, listener, rBuilder, wBuilder), builder);
    }

    private static class LocalBuilder1 implements IBuilder<AtCloseCtl<InOutDataSource>> {

        private URL _url;
        private AtomicInteger _cnt;
        private IOBuilder<InputStream, URL> _rBuilder;
        private IOBuilder<OutputStream, URL> _wBuilder;

        public LocalBuilder1(URL url,
                IOBuilder<InputStream, URL> rBuilder,
                IOBuilder<OutputStream, URL> wBuilder) {
            this._url = url;
            this._cnt = new AtomicInteger(1);
            this._rBuilder = rBuilder;
            this._wBuilder = wBuilder;
        }

        @Override
        public AtCloseCtl<InOutDataSource> newInstance() {
            AtCloseCtl<InOutDataSource> res = null;
            // compareAndSet flips the flag before RemoteStorage is constructed, so at most one
            // instance is ever created, even if that construction throws.
            if (this._cnt.compareAndSet(1, 0)) {
                res = new AtCloseCtl<InOutDataSource>(
                        new RemoteStorage(this._url,
                                this._rBuilder,
                                this._wBuilder));
            }
            return res;
        }
    }

    private static class LocalBuilder2 implements IBuilder<AtCloseCtl<InOutDataSource>> {

        private URL _url;
        private ActionListener<URL> _listener;
        private AtomicInteger _cnt;
        private IOBuilder<InputStream, URL> _rBuilder;
        private IOBuilder<OutputStream, URL> _wBuilder;

        public LocalBuilder2(URL url, ActionListener<URL> listener,
                IOBuilder<InputStream, URL> rBuilder,
                IOBuilder<OutputStream, URL> wBuilder) {
            this._url = url;
            this._listener = listener;
            this._cnt = new AtomicInteger(1);
            this._rBuilder = rBuilder;
            this._wBuilder = wBuilder;
        }

        @Override
        public AtCloseCtl<InOutDataSource> newInstance() {
            AtCloseCtl<InOutDataSource> res = null;
            // Follows the same one-shot rule as LocalBuilder1, adding the listener argument.
            if (this._cnt.compareAndSet(1, 0)) {
                res = new AtCloseCtl<InOutDataSource>(
                        new RemoteStorage(this._url,
                                this._listener,
                                this._rBuilder,
                                this._wBuilder));
            }
            return res;
        }
    }
}

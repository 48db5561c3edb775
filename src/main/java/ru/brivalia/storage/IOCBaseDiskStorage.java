/*
 * Supplies IOCBaseStorage with a one-shot factory for a disk storage, and passes the IOCBuilder to
 * the base class unchanged. Each constructor wraps the file, the optional listener and the stream
 * builders in a private builder. That builder's first newInstance returns a DiskStorage wrapped in
 * AtCloseCtl, and every later call returns null.
 */
package ru.brivalia.storage;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import ru.brivalia.source.InOutDataSource;
import ru.brivalia.util.ActionListener;
import ru.brivalia.util.AtCloseCtl;
import ru.brivalia.util.IBuilder;
import ru.brivalia.util.IOBuilder;

public class IOCBaseDiskStorage<T> extends IOCBaseStorage<T> {

    public IOCBaseDiskStorage(File fileName,
            IOBuilder<InputStream, File> rBuilder,
            IOBuilder<OutputStream, File> wBuilder,
            IOCBuilder<T> builder) {
        // Arguments are stored without checks here. A null file or builder shows up as the
        // DiskStorage constructor's NullPointerException on the first newInstance call.
        super(new LocalBuilder1(fileName, rBuilder, wBuilder), builder);
    }

    public IOCBaseDiskStorage(File fileName, ActionListener<File> listener,
            IOBuilder<InputStream, File> rBuilder,
            IOBuilder<OutputStream, File> wBuilder,
            IOCBuilder<T> builder) {
        // Here the DiskStorage constructor also rejects a null listener, again only when
        // newInstance first runs.
        super(new LocalBuilder2(fileName, listener, rBuilder, wBuilder), builder);
    }

    private static class LocalBuilder1 implements IBuilder<AtCloseCtl<InOutDataSource>> {

        private File _fileName;
        private AtomicInteger _cnt;
        private IOBuilder<InputStream, File> _rBuilder;
        private IOBuilder<OutputStream, File> _wBuilder;

        public LocalBuilder1(File fileName,
                IOBuilder<InputStream, File> rBuilder,
                IOBuilder<OutputStream, File> wBuilder) {
            this._fileName = fileName;
            this._cnt = new AtomicInteger(1);
            this._rBuilder = rBuilder;
            this._wBuilder = wBuilder;
        }

        @Override
        public AtCloseCtl<InOutDataSource> newInstance() {
            AtCloseCtl<InOutDataSource> res = null;
            // The flag is flipped before DiskStorage is built, so if that constructor throws,
            // later calls still return null instead of retrying.
            if (this._cnt.compareAndSet(1, 0)) {
                res = new AtCloseCtl<InOutDataSource>(
                        new DiskStorage(this._fileName,
                                this._rBuilder,
                                this._wBuilder));
            }
            return res;
        }
    }

    private static class LocalBuilder2 implements IBuilder<AtCloseCtl<InOutDataSource>> {

        private File _fileName;
        private ActionListener<File> _listener;
        private AtomicInteger _cnt;
        private IOBuilder<InputStream, File> _rBuilder;
        private IOBuilder<OutputStream, File> _wBuilder;

        public LocalBuilder2(File fileName, ActionListener<File> listener,
                IOBuilder<InputStream, File> rBuilder,
                IOBuilder<OutputStream, File> wBuilder) {
            this._fileName = fileName;
            this._listener = listener;
            this._cnt = new AtomicInteger(1);
            this._rBuilder = rBuilder;
            this._wBuilder = wBuilder;
        }

        @Override
        public AtCloseCtl<InOutDataSource> newInstance() {
            AtCloseCtl<InOutDataSource> res = null;
            // Follows the same one-shot rule as LocalBuilder1, using the DiskStorage constructor
            // that also takes a listener.
            if (this._cnt.compareAndSet(1, 0)) {
                res = new AtCloseCtl<InOutDataSource>(
                        new DiskStorage(this._fileName,
                                this._listener,
                                this._rBuilder,
                                this._wBuilder));
            }
            return res;
        }
    }
}

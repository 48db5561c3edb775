package ru.brivalia.io;

import java.io.Closeable;
import java.io.IOException;

/**
 * Sequence of elements; next returns null at the end.
 */
public interface IDataSource<T> extends Closeable {
    T next() throws IOException;
}

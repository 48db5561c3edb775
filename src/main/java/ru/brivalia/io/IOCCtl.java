package ru.brivalia.io;

import java.io.Closeable;
import java.io.IOException;

/**
 * Opens collection views over a shared source.
 */
public interface IOCCtl<T> extends Closeable {
    IOCollection<T> open() throws IOException;
}

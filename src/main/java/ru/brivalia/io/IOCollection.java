package ru.brivalia.io;

import java.io.Closeable;
import java.util.Collection;

/**
 * Collection backed by an open source; close releases the source.
 */
public interface IOCollection<T> extends Collection<T>, Closeable {
}

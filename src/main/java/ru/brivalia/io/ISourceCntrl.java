package ru.brivalia.io;

import java.io.IOException;

/**
 * Opens the element sequence starting at the element with the given index.
 */
public interface ISourceCntrl<T> {
    IDataSource<T> open(long offset) throws IOException;
}

/*
 * Data source that opens read streams. Implementations in this package may return null.
 */
package ru.brivalia.source;

import java.io.IOException;
import java.io.InputStream;

public interface InputDataSource extends IDataSource {
	InputStream open_read() throws IOException;
}

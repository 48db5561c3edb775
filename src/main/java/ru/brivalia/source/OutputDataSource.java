/*
 * Data source that opens write streams, the write counterpart of InputDataSource.
 */
package ru.brivalia.source;

import java.io.IOException;
import java.io.OutputStream;

public interface OutputDataSource extends IDataSource {
	OutputStream open_write() throws IOException;	
}

/*
 * Base contract: a Closeable that also accepts an offset through promote.
 */
package ru.brivalia.source;

import java.io.Closeable;

public interface IDataSource 
extends
	Closeable {

	void promote(long offset);
}

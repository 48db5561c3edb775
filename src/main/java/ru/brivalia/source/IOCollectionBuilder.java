/*
 * Factory that builds a collection over an input data source supplied through a handle builder.
 */
package ru.brivalia.source;

import ru.brivalia.io.IOCollection;
import ru.brivalia.util.AtCloseCtl;
import ru.brivalia.util.IBuilder;

public interface IOCollectionBuilder<T> {
	public IOCollection<T> create(IBuilder<AtCloseCtl<InputDataSource>> source);
}

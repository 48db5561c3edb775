/*
 * Makes a typed collection from a builder of data-source controls; IOCBaseStorage.open calls it
 * once per open.
 */
package ru.brivalia.storage;

import ru.brivalia.io.IOCollection;
import ru.brivalia.source.InOutDataSource;
import ru.brivalia.util.AtCloseCtl;
import ru.brivalia.util.IBuilder;

public interface IOCBuilder<T>
{
IOCollection<T>	create(IBuilder<AtCloseCtl<InOutDataSource>> source);
}

/*
 * Data source that can both be read and be written, combining both interfaces.
 */
package ru.brivalia.source;

public interface InOutDataSource extends InputDataSource, OutputDataSource {
}

/*
 * Disk storage whose constructors pass the given file through DiskWrapper.create_sd_file_path and
 * forward the result, with the stream builders and collection builder, unchanged to
 * IOCBaseDiskStorage.
 */
package ru.brivalia.storage;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import ru.brivalia.source.DiskWrapper;
import ru.brivalia.util.ActionListener;
import ru.brivalia.util.IOBuilder;

public class IOCExtDiskStorage<T> extends IOCBaseDiskStorage<T>
{
public IOCExtDiskStorage(File fileName,
						 IOBuilder<InputStream, File> rBuilder,
						 IOBuilder<OutputStream, File> wBuilder,
						 IOCBuilder<T> builder)
{
	super(DiskWrapper.create_sd_file_path(fileName),
		  rBuilder,
		  wBuilder,
		  builder);
}

/**
 * Same as above, plus a listener that the base class receives as given.
 */
public IOCExtDiskStorage(File fileName,
						 ActionListener<File> listener,
						 IOBuilder<InputStream, File> rBuilder,
						 IOBuilder<OutputStream, File> wBuilder,
						 IOCBuilder<T> builder)
{
	super(DiskWrapper.create_sd_file_path(fileName),
		  listener,
		  rBuilder,
		  wBuilder,
		  builder);
}
}

/*
 * Disk source whose file path is first passed through DiskWrapper.create_sd_file_path, optionally
 * with a listener, before IOCBaseDiskSource receives it.
 */
package ru.brivalia.source;

import java.io.File;

import ru.brivalia.util.ActionListener;

public class IOCExtDiskSource<T> extends IOCBaseDiskSource<T> {
	public IOCExtDiskSource(File fileName, IOCollectionBuilder<T> builder)
	{
		super(DiskWrapper.create_sd_file_path(fileName), builder);
	}
	
	public IOCExtDiskSource(File fileName, ActionListener<File> sourceListener, IOCollectionBuilder<T> builder)
	{
		super(DiskWrapper.create_sd_file_path(fileName), sourceListener, builder);
	}
	
}

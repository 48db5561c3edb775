/*
 * Output source for a file under external storage. Every constructor resolves fileName against the
 * storage root with DiskWrapper.create_sd_file_path, so an unmounted storage or a null fileName
 * makes construction throw NullPointerException.
 */
package ru.brivalia.source;

import java.io.File;
import java.io.OutputStream;

import ru.brivalia.util.ActionListener;
import ru.brivalia.util.IOBuilder;

public class ExtOutputDataSource 
extends DiskOutputDataSource {

	public ExtOutputDataSource(File fileName, boolean append) {
	    super(DiskWrapper.create_sd_file_path(fileName), append);
	}
	
	public ExtOutputDataSource(File fileName, IOBuilder<OutputStream, File> builder) {
		super(DiskWrapper.create_sd_file_path(fileName), builder);
	}
	
	public ExtOutputDataSource(File fileName, boolean append, ActionListener<File> sourceListener) {
	    super(DiskWrapper.create_sd_file_path(fileName), append, sourceListener);
	}
	
	public ExtOutputDataSource(File fileName, ActionListener<File> sourceListener, 
	                            IOBuilder<OutputStream, File> builder) {
		super(DiskWrapper.create_sd_file_path(fileName), sourceListener, builder);
	}
}

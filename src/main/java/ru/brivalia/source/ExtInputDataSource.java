/*
 * Input source for a file under external storage. Every constructor resolves fileName through
 * DiskWrapper.create_sd_file_path before handing it to DiskInputDataSource. Construction therefore
 * throws NullPointerException when storage is not mounted or fileName is null, and an absolute
 * fileName is appended to the storage root rather than used as is.
 */
package ru.brivalia.source;

import java.io.File;
import java.io.InputStream;

import ru.brivalia.io.IPromote;
import ru.brivalia.util.ActionListener;
import ru.brivalia.util.IOBuilder;

public class ExtInputDataSource 
extends DiskInputDataSource {

	public ExtInputDataSource(File fileName) {
	    super(DiskWrapper.create_sd_file_path(fileName));
	}
	
	public ExtInputDataSource(File fileName, IOBuilder<InputStream, File> builder) {
		super(DiskWrapper.create_sd_file_path(fileName), builder);
	}
	
	public ExtInputDataSource(File fileName, ActionListener<File> sourceListener) {
	    super(DiskWrapper.create_sd_file_path(fileName), sourceListener);
	}
	
	public ExtInputDataSource(File fileName, ActionListener<File> sourceListener, IOBuilder<InputStream, File> builder) {
		super(DiskWrapper.create_sd_file_path(fileName), sourceListener, builder);
	}
	
	public ExtInputDataSource(File fileName, ActionListener<File> sourceListener, 
							   IOBuilder<InputStream, File> builder, IPromote promote) {
		super(DiskWrapper.create_sd_file_path(fileName), sourceListener, builder, promote);
	}
}

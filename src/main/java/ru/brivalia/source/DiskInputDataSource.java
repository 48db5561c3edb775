/*
 * File-backed input source: a BaseInputDataSource over a File whose default builder opens a
 * FileInputStream. The overloads add a close listener, a custom stream builder, or a resume
 * offset.
 */
package ru.brivalia.source;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.brivalia.io.IPromote;
import ru.brivalia.util.ActionListener;
import ru.brivalia.util.IOBuilder;

public class DiskInputDataSource 
extends BaseInputDataSource<File> {

	public DiskInputDataSource(File fileName) {
	    this(fileName, new DefaultBuilder());
	}
	
	public DiskInputDataSource(File fileName, IOBuilder<InputStream, File> builder) {
		super(fileName, builder);
	}
	
	public DiskInputDataSource(File fileName, ActionListener<File> sourceListener) {
	    this(fileName, sourceListener, new DefaultBuilder());
	}
	
	public DiskInputDataSource(File fileName, ActionListener<File> sourceListener, IOBuilder<InputStream, File> builder) {
		super(fileName, sourceListener, builder);
	}
	
	public DiskInputDataSource(File fileName, ActionListener<File> sourceListener, 
							   IOBuilder<InputStream, File> builder, IPromote promote) {
		super(fileName, sourceListener, builder, promote);
	}
	
    /**
     * Each open_read call gets a new FileInputStream. A missing or unreadable file therefore fails
     * with FileNotFoundException when reading is opened, not when the source is constructed.
     */
    private static class DefaultBuilder 
    implements IOBuilder<InputStream, File> {

        @Override
        public InputStream newInstance(File elem) throws IOException {
            return new FileInputStream(elem);
        }
    }	
}

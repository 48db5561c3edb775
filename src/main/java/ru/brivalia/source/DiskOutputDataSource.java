/*
 * File-backed output source built on BaseOutputDataSource. Its default builder creates the file
 * when it is missing and opens a FileOutputStream in either append or truncate mode. The other
 * overloads accept a close listener or a custom stream builder.
 */
package ru.brivalia.source;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import ru.brivalia.util.ActionListener;
import ru.brivalia.util.IOBuilder;

public class DiskOutputDataSource 
extends BaseOutputDataSource<File> {

	public DiskOutputDataSource(File fileName, boolean append) {
	    this(fileName, new DefaultBuilder(append));
	}
	
	public DiskOutputDataSource(File fileName, IOBuilder<OutputStream, File> builder) {
		super(fileName, builder);
	}
	
	public DiskOutputDataSource(File fileName, boolean append, ActionListener<File> sourceListener) {
	    this(fileName, sourceListener, new DefaultBuilder(append));
	}
	
	public DiskOutputDataSource(File fileName, ActionListener<File> sourceListener, 
	                            IOBuilder<OutputStream, File> builder) {
		super(fileName, sourceListener, builder);
	}
	
    private static class DefaultBuilder 
    implements IOBuilder<OutputStream, File> {

        /**
         * true opens the stream appending at the end of the file; false truncates existing
         * content.
         */
        private boolean _append;
        
        public DefaultBuilder(boolean append) {
            _append = append;
        }
        
        /**
         * Returns null for a null file. It also returns null when createNewFile reports false, for
         * example when the file appeared between the exists check and creation, and in that case
         * open_write yields null rather than a stream.
         */
        @Override
        public OutputStream newInstance(File elem) throws IOException {
            OutputStream res = null;
            if ( null != elem ) {
                if ( !elem.exists() ) {
                    if ( !elem.createNewFile() ) {
                        res = null;
                    } else {
                        res = new FileOutputStream(elem, _append);
                    }
                } else {
                    res = new FileOutputStream(elem, _append);
                }
            }
            return res;
        }
    }	
}

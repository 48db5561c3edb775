/*
 * Streams a file, or one byte range of it, into an HTTP response body. The range pair comes from
 * FileSystemContentHandler: first is the number of bytes to skip, and second is the inclusive last
 * byte. When second is null, the copy runs to end of file. The input streams and the output stream
 * are closed when writing ends, and IO errors are logged and then rethrown.
 */
package ru.brivalia.wifi.file.browser.service;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.ContentProducer;

import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;
import ru.brivalia.util.Pair;

public class FileSystemContentProducer implements ContentProducer {
	
	private static final String LOG_TAG = "FILE_SYSTEM_CONTENT_PRODUCER";
	
	private static final int BUFFER_LENGTH = 1024 * 512;
	
	private File _file;
	
	private Pair< Long, Long > _fileOffset;
	
	private ILog _log;

	public FileSystemContentProducer( File file, Pair< Long, Long > fileOffset ) {
		
		this._file = file;
		this._fileOffset = fileOffset;
		
		this._log = LogInstance.get_log( FileSystemContentProducer.class );
		
	}
	
	private void close( Closeable elem ) {
		
		if ( elem != null ) {
			
			try {
				
				elem.close();
				
			} catch ( IOException exc ) {
				
				if ( _log != null ) {
					
					_log.error( LOG_TAG, FileSystemContentProducer.class.getName(), exc );
					
				}
				
			}
			
		}
		
	}

	@Override
	public void writeTo( OutputStream stream ) throws IOException {
		
		FileInputStream fis = null;
		
		BufferedInputStream bis = null;
		
		Long count = null;
		
		try {
			
			if ( _file != null && stream != null ) {
				
				fis = new FileInputStream( _file );
				
				bis = new BufferedInputStream( fis );
				
				if ( _fileOffset != null && _fileOffset.first != null ) {
					
					bis.skip( _fileOffset.first );
					
				}
				
				// a range without a start counts from byte 0
				if ( _fileOffset != null && _fileOffset.second != null ) {
					
					// (100,199) gives 100 bytes; (null,499) gives 500.
					count = _fileOffset.second - ( _fileOffset.first != null ? _fileOffset.first : 0 ) + 1;
					
				}
				
				// buffer size: half the file, capped at BUFFER_LENGTH, at least 1 KiB
				int buffer_length = BUFFER_LENGTH;
				
				// A 10,000-byte file gives 5001 and a buffer of 5001 bytes. A 2 MiB file gives
				// 1,048,577, capped at 524,288. A 100-byte file gives 51, which is raised to 1024.
				long length = _file.length() / 2 + 1;
				
				if ( length < Integer.MAX_VALUE ) {
				
					buffer_length = Math.min( buffer_length, (int) length );
					
				}
				
				byte[] buffer = new byte[ Math.max( buffer_length, 1024 ) ];
				
				int read = 0;
				
				if ( count == null ) {
					
					while ( ( read = bis.read( buffer ) ) != -1 ) {
						
						if ( read > 0 ) {
							
							stream.write( buffer, 0, read );
							
						}
						
					}
					
				} else {
					
					while ( count > 0 ) {
						
						// Reads at most count bytes so the copy stops at the range end. An early
						// end of file exits the loop with a short body.
						read = bis.read( buffer, 0, (int) Math.min( buffer.length, count ) );
						
						if ( read == -1 ) {
							
							break;
							
						}
						
						if ( read > 0 ) {
							
							stream.write( buffer, 0, read );
							
							count -= read;
							
						}
						
					}
					
				}
				
				stream.flush();
				
			}
			
		} catch ( IOException exc ) {
			
			if ( _log != null ) {
				
				_log.error( LOG_TAG, FileSystemContentProducer.class.getName(), exc );
				
			}
			
			throw exc;
			
		} finally {
			
			close( fis );
			
			close( bis );
			
			// The response stream is closed here, so nothing can be written to it after the body.
			close( stream );
			
		}

	}

}

/*
 * Writes a one-line XML document with the free and total byte counts for a storage path, as an
 * HTTP entity body. writeTo picks the source: for the path "/" it sums the figures over every
 * mount point from FileUtils.get_mount_file, and for any other path it queries StatFs for that
 * path alone. Each figure comes from the byte-level StatFs call on API 18 and later, falling back
 * to block count times block size. Lookup failures are logged and count as 0. The output stream is
 * closed when writeTo ends, whether or not anything was written.
 */
package ru.brivalia.wifi.file.browser.service;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.StatFs;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Locale;

import org.apache.http.entity.ContentProducer;

import ru.brivalia.io.FileUtils;
import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;

public class DeviceMemoryInfoProducer implements ContentProducer {
	
	private static final String LOG_TAG = "DEVICE_MEMEORY_INFO_PRODUCER";
	
	private File _file;
	
	private ILog _log;

	public DeviceMemoryInfoProducer( File file ) {
		
		this._file = file;
		
		this._log = LogInstance.get_log( DeviceMemoryInfoProducer.class );
		
	}
	
	/**
	 * Logs an IOException from close and does not rethrow it, so calls in finally blocks never
	 * replace an earlier exception.
	 */
	private void close( Closeable elem ) {
		
		if ( elem != null ) {
			
			try {
				
				elem.close();
				
			} catch ( IOException exc ) {
				
				if ( _log != null ) {
					
					_log.error( LOG_TAG, DeviceMemoryInfoProducer.class.getName(), exc );
					
				}
				
			}
			
		}
		
	}
	
	/**
	 * Returns null, not 0, below API 18 or on any error, so get_available_bytes can tell
	 * "unavailable" apart from "zero free" and try the block-based fallback.
	 */
	@SuppressLint("NewApi")
	private Long get_available_bytes_mr2( StatFs stat ) {
		
		Long res = null;
		
		if ( stat != null ) {
			
			try {
				
				if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
					
					res = stat.getAvailableBytes();
					
				}
				
			} catch ( Throwable exc ) {
				
				if ( _log != null ) {
					
					_log.error( LOG_TAG, DeviceMemoryInfoProducer.class.getName(), exc );
					
				}
				
			}
			
		}
		
		return res;
		
	}
	
	private Long get_available_bytes_native( StatFs stat ) {
		
		Long res = null;
		
		if ( stat != null ) {
			
			try {
				
				// Widening to long before multiplying prevents int overflow: for example,
				// 1,000,000 blocks times 4096 bytes is 4,096,000,000, which is above
				// Integer.MAX_VALUE.
				res = (long) stat.getAvailableBlocks();
				
				res = res * stat.getBlockSize();
				
			} catch ( Throwable exc ) {
				
				if ( _log != null ) {
					
					_log.error( LOG_TAG, DeviceMemoryInfoProducer.class.getName(), exc );
					
				}
				
			}
			
		}
		
		return res;
		
	}
	
	/**
	 * Tries the byte-level call first and then the block-based one; 0 if both yield null, so a
	 * failing mount adds nothing to the root sums.
	 */
	private long get_available_bytes( StatFs stat ) {
		
		long res = 0;
		
		if ( stat != null ) {
			
			Long tmp = get_available_bytes_mr2( stat );
			
			if ( tmp == null ) {
				
				tmp = get_available_bytes_native( stat );
				
			}
			
			if ( tmp != null ) {
				
				res = tmp;
				
			}
			
		}
		
		return res;
		
	}
	
	@SuppressLint("NewApi")
	private Long get_total_bytes_mr2( StatFs stat ) {
		
		Long res = null;
		
		if ( stat != null ) {
			
			try {
				
				if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
					
					res = stat.getTotalBytes();
					
				}
				
			} catch ( Throwable exc ) {
				
				if ( _log != null ) {
					
					_log.error( LOG_TAG, DeviceMemoryInfoProducer.class.getName(), exc );
					
				}
				
			}
			
		}
		
		return res;
		
	}
	
	private Long get_total_bytes_native( StatFs stat ) {
		
		Long res = null;
		
		if ( stat != null ) {
			
			try {
				
				res = (long) stat.getBlockCount();
				
				res = res * stat.getBlockSize();
				
			} catch ( Throwable exc ) {
				
				if ( _log != null ) {
					
					_log.error( LOG_TAG, DeviceMemoryInfoProducer.class.getName(), exc );
					
				}
				
			}
			
		}
		
		return res;
		
	}
	
	/**
	 * Same two-step fallback as get_available_bytes, using the total-size calls; 0 when neither
	 * yields a value.
	 */
	private long get_total_bytes( StatFs stat ) {
		
		long res = 0;
		
		if ( stat != null ) {
			
			Long tmp = get_total_bytes_mr2( stat );
			
			if ( tmp == null ) {
				
				tmp = get_total_bytes_native( stat );
				
			}
			
			if ( tmp != null ) {
				
				res = tmp;
				
			}
			
		}
		
		return res;
		
	}
	
	/**
	 * Produces for example <memory free="1024" total="4096"></memory>, where Locale.US keeps the
	 * digits ASCII. The catch covers an unsupported charset name, since PrintWriter itself reports
	 * no write errors by exception.
	 */
	private void write_info( OutputStream stream, long available_bytes, long total_bytes ) {
		
		PrintWriter writer = null;
		
		try {
			
			if ( stream != null ) {
				
				try {
					
					writer = new PrintWriter( new OutputStreamWriter( stream, "UTF-8" ) );
					
					writer.append( "<?xml version=\"1.0\" encoding=\"utf-8\"?>" );
					
					writer.append( String.format( Locale.US, "<memory free=\"%d\" total=\"%d\"></memory>", available_bytes, total_bytes ) );
					
					writer.flush();
					
				} catch ( IOException exc ) {
					
					if ( _log != null ) {
						
						_log.error( LOG_TAG, DeviceMemoryInfoProducer.class.getName(), exc );
						
					}
					
				}
				
			}
			
		} finally {
			
			// Closing the PrintWriter also closes the wrapped OutputStreamWriter and the
			// underlying stream.
			close( writer );
			
		}
		
	}
	
	private void write_info( OutputStream stream, StatFs stat ) {
		
		if ( stream != null && stat != null ) {
			
			long available_bytes = get_available_bytes( stat );
			
			long total_bytes = get_total_bytes( stat );
			
			write_info( stream, available_bytes, total_bytes );
			
		}
		
	}
	
	private File[] get_mount_file() {
		
		FileUtils utils = new FileUtils();
		
		return utils.get_mount_file();
		
	}

	@Override
	public void writeTo( OutputStream stream ) throws IOException {
		
		try {
			
			if ( _file != null ) {
				
				String path = _file.getAbsolutePath();
				
				if ( path != null ) {
					
					path = path.trim();
					
					if ( path != null && path.length() > 0 ) {
						
						// for the root, sum up the sizes of all mount points
						if ( path.equals( "/" ) ) {
							
							long total_bytes = 0l;
							long available_bytes = 0l;
							
							File[] files = get_mount_file();
							
							// If get_mount_file returns null, control falls through and "/" itself
							// is queried below.
							if ( files != null ) {
								
								for ( int i = 0; i < files.length; i++ ) {
									
									if ( files[ i ] != null ) {
										
										String mount_path = files[ i ].getAbsolutePath();
										
										if ( mount_path != null ) {
											
											mount_path = mount_path.trim();
											
											if ( mount_path != null && mount_path.length() > 0 ) {
												
												StatFs stat = new StatFs( mount_path );
												
												total_bytes += get_total_bytes( stat );
												available_bytes += get_available_bytes( stat );
												
											}
											
										}
										
									}
									
								}
								
								// The sums are written even for an empty array, giving free="0"
								// total="0".
								write_info( stream, available_bytes, total_bytes );
								
								return;
								
							}
							
						}
						
						StatFs stat = new StatFs( path );
						
						write_info( stream, stat );
						
					}
					
				}
				
			}
			
		} finally {
			
			// Closed even when nothing was written, for example when _file is null, so the body is
			// then empty.
			close( stream );
			
		}
		
	}

}

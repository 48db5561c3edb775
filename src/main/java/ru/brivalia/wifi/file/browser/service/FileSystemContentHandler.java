/*
 * Serves a file from the device over HTTP, with support for one byte range. handle strips _prefix
 * from the request path to get a File, reads the Range header into a (first, last) pair, and turns
 * a suffix range into absolute offsets using the file length. The resulting pair is used by the
 * producer, the declared length and the Content-Range header. With _view and a known content type,
 * the file goes out under that type. Otherwise it goes out as application/octet-stream with a
 * Content-Disposition header. Accept-Ranges, Last-Modified and the range status are then added to
 * the response.
 */
package ru.brivalia.wifi.file.browser.service;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.RequestLine;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.protocol.HttpContext;

import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;
import ru.brivalia.util.Pair;

public class FileSystemContentHandler extends BaseHandler {
	
	private static final String LOG_TAG = "FILE_SYSTEM_CONTENT_HANDLER";
	
	/**
	 * Used with Locale.US and the GMT zone so that Last-Modified has English names in HTTP date
	 * form.
	 */
	private static final String PATTERN_RFC1123 = "EEE, dd MMM yyyy HH:mm:ss zzz";
	
	private String _prefix;
	
	private boolean _view;
	
	private ILog _log;
	
	/**
	 * EntityTemplate reports -1 (unknown) as its length. This subclass reports the computed body
	 * length instead, falling back to -1 when that length is null.
	 */
	private static class LocalEntityTemplate extends EntityTemplate {
		
		private Long _length;

		public LocalEntityTemplate( ContentProducer producer, Long length ) {
			super( producer );
			
			this._length = length;
			
		}

		@Override
		public long getContentLength() {
			
			long res;
			
			if ( _length != null ) {
				
				res = _length;
				
			} else {
				
				res = super.getContentLength();
				
			}
			
			return res;
			
		}
		
	}

	public FileSystemContentHandler( Context context, String prefix, boolean view ) {
		super( context );
		
		this._prefix = prefix;
		
		this._view = view;
		
		this._log = LogInstance.get_log( FileSystemContentHandler.class );
		
	}
	
	/**
	 * With _prefix "/files", the path "/files/sdcard/a.txt" yields "/sdcard/a.txt" and the path
	 * "/files" alone yields null. A path without the prefix is returned whole.
	 */
	private String get_path( URI uri ) {
		
		String res = null;
		
		if ( uri != null ) {
			
			String path = uri.getPath();
			
			if ( path != null ) {
				
				path = path.trim();
				
				if ( path != null && path.length() > 0 ) {
					
					if ( _prefix != null && path.startsWith( _prefix ) ) {
						
						path = path.substring( _prefix.length() );
						
						if ( path != null ) {
							
							path = path.trim();
							
							if ( path != null && path.length() > 0 ) {
								
								res = path;
								
							}
							
						}
						
					} else {
						
						res = path;
						
					}
					
				}
				
			}
			
		}
		
		return res;
		
	}
	
	/**
	 * null for directories and missing files, which turns off all range arithmetic further down.
	 */
	private Long get_content_length( File file ) {
		
		Long res = null;
		
		if ( file != null && file.isFile() ) {
			
			res = file.length();
			
		}
		
		return res;
		
	}
	
	/**
	 * Body length for a file length L and range (first, last). For L=1000: (100,199) gives
	 * min(1000,200)-100=100; (100,5000) gives 900; (100,null) gives 900; (null,499) gives 500; no
	 * range gives 1000.
	 */
	private Long get_content_length( Long fileLength, Pair< Long, Long > fileOffset ) {
		
		Long res;
		
		if ( fileOffset == null || fileLength == null ) {
			
			res = fileLength;
			
		} else {
			
			if ( fileOffset.first != null && fileOffset.second != null ) {
				
				res = Math.min( fileLength, fileOffset.second + 1 ) - fileOffset.first;
				
			} else if ( fileOffset.first != null ) {
				
				res = fileLength - fileOffset.first;
				
			} else if ( fileOffset.second != null ) {
				
				res = fileOffset.second + 1;
				
			} else {
				
				res = fileLength;
				
			}
			
		}
		
		return res;
		
	}
	
	/**
	 * Blank or non-numeric text yields null, and parse errors are logged. This is how "bytes=-500"
	 * produces a null start.
	 */
	private Long parse_long( String val ) {
		
		Long res = null;
		
		if ( val != null ) {
			
			try {
				
				val = val.trim();
				
				if ( val != null && val.length() > 0 ) {
					
					res = Long.parseLong( val );
					
				}
				
			} catch ( NumberFormatException exc ) {
				
				if ( _log != null ) {
					
					_log.error( LOG_TAG, FileSystemContentHandler.class.getName(), exc );
					
				}
				
			}
			
		}
		
		return res;
		
	}
	
	/**
	 * Splits the value on "-": "100-199" gives (100,199); "100-" gives (100,null) because split
	 * drops trailing empty strings; "-500" gives (null,500). Only elements named bytes are read,
	 * and if there are several, the last one wins.
	 */
	private Pair< Long, Long > get_file_offset( HttpRequest request ) {

		Pair< Long, Long > res = null;
		
		if ( request != null ) {
			
			Header header = request.getLastHeader( "Range" );
			
			if ( header != null ) {
				
				HeaderElement[] elements = header.getElements();
				
				if ( elements != null && elements.length > 0 ) {
					
					for ( int i = 0; i < elements.length; i++ ) {
						
						if ( elements[ i ] != null ) {
							
							String name = elements[ i ].getName();
							
							if ( name != null ) {
								
								name = name.trim();
								
								if ( name != null && name.equals( "bytes" ) ) {
									
									String value = elements[ i ].getValue();
									
									if ( value != null ) {
										
										value = value.trim();
										
										if ( value != null && value.length() > 0 ) {
											
											String[] values = value.split( "-" );
											
											if ( values != null && values.length > 0 ) {
												
												if ( values.length > 1 ) {
													
													res = new Pair< Long, Long >( parse_long( values[ 0 ] ), parse_long( values[ 1 ] ) );
													
												} else {
													
													res = new Pair< Long, Long >( parse_long( values[ 0 ] ), null );
													
												}
												
											}
											
										}
										
									}
									
								}
								
							}
							
						}
						
					}
					
				}
				
			}
			
		}
		
		return res;
		
	}
	
	private void set_last_modified( HttpResponse response, File file ) {
		
		if ( response != null && file != null && file.exists() ) {
			
			long lastModified = file.lastModified();
			
			// A lastModified of 0 means the time is unknown, so no header is sent.
			if ( lastModified != 0 ) {
				
				TimeZone utc = TimeZone.getTimeZone( "GMT" );
				
				if ( utc != null ) {
					
					SimpleDateFormat dateFormat = new SimpleDateFormat( PATTERN_RFC1123, Locale.US );
					
					dateFormat.setTimeZone( utc );
					
					String lastModifiedLine = dateFormat.format( new Date( lastModified ) );
					
					if ( lastModifiedLine != null ) {
						
						response.addHeader( "Last-Modified", lastModifiedLine );
						
					}
					
				}
				
			}

		}
		
	}
	
	private void set_content_range( HttpResponse response, Pair< Long, Long > fileOffset, Long fileLength ) {
		
		try {
			
			if ( response != null && fileOffset != null && ( fileOffset.first != null || fileOffset.second != null ) && fileLength != null ) {
				
				if ( fileOffset.first != null && fileOffset.first >= fileLength ) {
					
					response.addHeader( "Content-Range", "bytes */" + fileLength );
					
					response.setStatusCode( 416 );
					
					return;
					
				}
				
				String contentRange = String.format( Locale.US, "bytes %d-%d/%d",
						fileOffset.first != null ? fileOffset.first : 0,
						fileOffset.second != null ? Math.min( fileOffset.second, fileLength - 1 ) : fileLength - 1,
						fileLength
						);
				
				response.addHeader( "Content-Range", contentRange );
				
				response.setStatusCode( 206 );
				
			}
			
		} catch ( NullPointerException exc ) {
			
			if ( _log != null ) {
				
				_log.error( LOG_TAG, FileSystemContentHandler.class.getName(), exc );
				
			}
			
		} catch ( IllegalFormatException exc ) {
			
			if ( _log != null ) {
				
				_log.error( LOG_TAG, FileSystemContentHandler.class.getName(), exc );
				
			}
			
		} catch ( IllegalStateException exc ) {
			
			if ( _log != null ) {
				
				_log.error( LOG_TAG, FileSystemContentHandler.class.getName(), exc );
				
			}
			
		}
		
	}

	@Override
	public void handle( HttpRequest request, HttpResponse response, HttpContext context ) throws HttpException, IOException {
		
		String content_type = null;
		
		EntityTemplate entity = null;
		
		File file = null;
		
		Pair< Long, Long > fileOffset = null;
		
		Long fileLength = null;
		
        super.handle( request, response, context );

        // Without auth, file stays null, so no entity or content headers are added; Accept-Ranges
        // is still added below.
        if ( is_auth( request, context ) ) {
        	
    		RequestLine line = request.getRequestLine();
    		
    		if ( line != null ) {
    			
    			URI uri = create_uri( line.getUri() );
    			
    			if ( uri != null ) {
    				
    				String path = get_path( uri );
    				
    				if ( path != null ) {
    					
    					path = path.trim();
    					
    					if ( path != null && path.length() > 0 ) {
    						
    						file = new File( path );
    						
    						// The Range header is read only when a path was resolved.
    						fileOffset = get_file_offset( request );
    					
    					}
    					
    				}
    				
    			}
    			
    		}
        	
        }
        
        // file may name a missing path; fileLength is then null and the full-file path is taken.
        if ( file != null ) {
        	
        	content_type = get_content_type( file );
        	
        	fileLength = get_content_length( file );
        	
        	// For length 1000, "bytes=-300" arrives as (null,300) and becomes (700,999), and
        	// "bytes=-5000" becomes (0,999). Left as is, the producer would send bytes 0 to 300
        	// instead.
        	if ( fileOffset != null && fileOffset.first == null && fileOffset.second != null && fileLength != null ) {
        		
        		// "bytes=-N" asks for the last N bytes
        		fileOffset = new Pair< Long, Long >( Math.max( 0, fileLength - fileOffset.second ), fileLength - 1 );
        		
        	}
        	
        	entity = new LocalEntityTemplate( new FileSystemContentProducer( file, fileOffset ), get_content_length( fileLength, fileOffset ) );
        	
        }
        
        if ( content_type != null ) {
        	
        	if ( _view && entity != null ) {
        		
            	entity.setContentType( content_type );
            	
            	if ( file != null ) {
            		
            		String name = file.getName();
            		
                	// Names ending in .mp4 get no Content-Disposition, so those files keep only
                	// their detected type.
                	if ( name != null && !name.endsWith( ".mp4" ) ) {
                		
                		set_content_disposition( name, request, response );
                		
                	}
            		
            	}
            	
        	} else {
        		
        		// Reached when the type is known but _view is off, so the file is always sent as a
        		// generic binary download.
        		if ( file != null ) {
            		
        			response.addHeader( "Content-Type", "application/octet-stream" );
        			
        			set_content_disposition( file.getName(), request, response );
        			
            	}
        	}
        	
        } else {
        	
    		if ( file != null ) {
    			
    			// With _view on and no detected type, neither Content-Type nor Content-Disposition
    			// is added.
    			if ( !_view ) {
    				
            		response.addHeader( "Content-Type", "application/octet-stream" );
            		
            		set_content_disposition( file.getName(), request, response );
    				
    			}
    			
    		}
        	
        }
        
        response.addHeader( "Accept-Ranges", "bytes" );
        
        set_last_modified( response, file );
        
        // Runs after the other headers and may change the status to 206 or 416.
        set_content_range( response, fileOffset, fileLength );
        
        if ( entity != null ) {
        	
            response.setEntity( entity );
            
        }

	}

}

/*
 * Answers an authenticated request whose query has an id and a name parameter. When name is
 * "device_memory", it attaches an XML entity that reports free and total storage for the path
 * given in id. super.handle runs first, then is_auth gates all further work. If any parameter is
 * missing, blank or unknown, no entity is created and the response is left as the base handling
 * set it.
 */
package ru.brivalia.wifi.file.browser.service;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.RequestLine;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.protocol.HttpContext;

public class DeviceInfoHandler extends BaseHandler {

	public DeviceInfoHandler( Context context, String prefix ) {}
	
	private String get_id( List< NameValuePair > params ) {
		
		return get_value( params, "id" );
		
	}
	
	private String get_name( List< NameValuePair > params ) {
		
		return get_value( params, "name" );
		
	}

	@Override
	public void handle( HttpRequest request, HttpResponse response, HttpContext context )
			throws HttpException, IOException {
		
		String content_type = "text/xml";
		EntityTemplate entity = null;
		
        // The base handling runs before the auth check, so whatever it does happens even for
        // requests that then fail is_auth.
        super.handle( request, response, context );

        if ( is_auth( request, context ) ) {
        	
    		RequestLine line = request.getRequestLine();
    		
    		if ( line != null ) {
    			
    			URI uri = create_uri( line.getUri() );
    			
    			if ( uri != null ) {
    				
    				List< NameValuePair > params = parse_uri( uri );
    				
    				String id = get_id( params );
    				
    				if ( id != null ) {
    					
    					// Trimming means an id of only spaces counts as absent, as it does for
    					// name below.
    					id = id.trim();
    					
    					if ( id != null && id.length() > 0 ) {
    						
    						
    						String name = get_name( params );
    						
    						if ( name != null ) {
    							
    							name = name.trim();
    							
    							if ( name != null && name.length() > 0 ) {
    								
    								// the id parameter holds the path whose storage is reported
    								if ( name.equals( "device_memory" ) ) {
    									
    									// EntityTemplate writes nothing here; the producer queries
    									// storage only when the response body is written.
    									entity = new EntityTemplate( new DeviceMemoryInfoProducer( new File( id ) ) );
    									
    								}
    								
    							}
    							
    						}
    						
    					}
    					
    				}
    				
    			}
    			
    		}
        	
        }

        // entity stays null unless every check above passed, so the XML content type is set only
        // alongside a real body.
        if ( entity != null ) {
        	
        	entity.setContentType( content_type );
            response.setEntity( entity );
            
        }
		
	}

}

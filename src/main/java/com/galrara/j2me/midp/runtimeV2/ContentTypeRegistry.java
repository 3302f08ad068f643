/*
 * Guesses a MIME type from the end of a URI using a fixed table of suffixes, which is filled once
 * when the class loads; setType stores the result on the proxy. A proxy without a URI, or a URI
 * that ends in no known suffix, raises ContentOperationNotSupported.
 */
package com.galrara.j2me.midp.runtimeV2;

import com.galrara.j2me.framework.service.content.ContentOperationNotSupported;
import com.galrara.j2me.net.URI;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Static registry of MIME types keyed on URI suffix.
 */
final class ContentTypeRegistry
{

    
    // =========================================================================================
    
	private static final Hashtable KTypeRegistry = new Hashtable();
	
	static {
		KTypeRegistry.put( ".wav", "audio/x-wav" );
	}

    // =========================================================================================
    // constructor methods
	
    /**
     * Constructor.
     */
    ContentTypeRegistry(){}
    
    // =========================================================================================

	static public void setType( ContentProxy aProxy )
	    throws IOException
    {
        URI uri = aProxy.getURI();
        if( uri != null ){
            aProxy.setType( getType( uri.toString() ) );      
        } else {
            throw new ContentOperationNotSupported();
        }
	}
	
    // =========================================================================================

	static private String getType( String uri )
        throws IOException
    {
        // Lowercasing makes "Song.WAV" end with ".wav" and map to "audio/x-wav", so the table's
        // keys must be lowercase to match.
        uri = uri.toLowerCase();
        Enumeration keys = KTypeRegistry.keys();
        String key;
        boolean match = false;
        // The first matching suffix is returned, in Hashtable order, so overlapping suffixes have
        // no fixed winner.
        while( !match && keys.hasMoreElements() ){
            key = (String) keys.nextElement();
            if( match = uri.endsWith( key ) ){
                return (String) KTypeRegistry.get( key );    
            }
        }
        throw new ContentOperationNotSupported();
    }

}

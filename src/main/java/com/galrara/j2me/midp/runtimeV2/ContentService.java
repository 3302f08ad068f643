/*
 * Turns content URIs into Content objects and finds their MIME types. getContent parses the URI
 * and hands it to the ContentFactory registered for its scheme. ContentProxy calls back into
 * contentType, which opens a read-only connection through the suite's connection service and
 * stores the connection's type on the proxy, and into ensureAccess, which checks connection access
 * and an optional named permission. marshall and unmarshall turn a URI with its headers into a
 * message body and parse a reply made of type and uri lines.
 */
package com.galrara.j2me.midp.runtimeV2;

import com.galrara.j2me.framework.Framework;
import com.galrara.j2me.framework.service.content.Content;
import com.galrara.j2me.framework.service.content.ContentFactory;
import com.galrara.j2me.framework.service.content.Intent;
import com.galrara.j2me.framework.service.content.Rights;
import com.galrara.j2me.framework.service.content.Role;
import com.galrara.j2me.net.URI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;

/**
 * Java environment side of the mechanism to get MIME type for a URL.
 * 
 * <P>This creates one mutable Content proxy per Content request.</P>
 */
final class ContentService extends Service 
    implements com.galrara.j2me.framework.service.content.ContentService
{

    
    // =========================================================================================
    // private attributes

    /** Application Management Service */
    private AMS iAMS;
    
    /** Connection service used to open content connections. */
    private ConnectionService iConnectionService;

    /** Hashtable of ContentFactory keyed on scheme name. */
    private Hashtable iFactories;
    /** The general scheme ContentFactory. */
    private ContentFactory iDefaultFactory;

    /** Security of the MIDlet suite. */
    private Security iSecurity;

    /** MIME type retrieval request/response protocol. */
    private static final String CONTENT_TYPE_SUBJECT = "A.Content.ContentType";

    
    // =========================================================================================
    // constructor methods
    
    /**
     * Constructor.
     */
    ContentService( Runtime aRuntime,
                    Framework aFramework,
                    PostOffice aPostOffice,
                    AMS aAMS,
                    MIDletSuite aMIDletSuite ){
        super( aRuntime, aFramework, aPostOffice, "com.galrara.j2me.framework.service.content.ContentService", aMIDletSuite );
        iAMS = aAMS;
        iSecurity = aMIDletSuite.getSecurity();
        iAddress = "ContentService";
        iMailBox = makeMailBox();        
        iFactories = new Hashtable();
        // One HTTPContentFactory instance serves both http and https, so both schemes share its
        // state.
        ContentFactory factory = new HTTPContentFactory( this );
        iFactories.put( "http", factory );
        iFactories.put( "https", factory );
        iFactories.put( "file", new FileContentFactory( this ) );
        iDefaultFactory = new GenericContentFactory( this );
        // The cast requires the suite's connection service to be this runtime's ConnectionService,
        // and open depends on it for every connection.
        iConnectionService = (ConnectionService) aMIDletSuite.getService( "com.galrara.j2me.framework.service.io.connection.ConnectionService" );
    }
        
    
    // =========================================================================================
    // public Services methods

    /* (non-Javadoc)
     * @see com.galrara.j2me.framework.service.content.ContentService#getContent(java.lang.String, com.galrara.j2me.framework.service.content.Intent, com.galrara.j2me.framework.service.content.Role, com.galrara.j2me.framework.service.content.Rights, java.util.Hashtable)
     */
    public synchronized Content getContent( String aURI, Intent aIntent, Role aRole, Rights aRights, 
                               Hashtable aProperties )
            throws IOException {
        // The URI is parsed once and used both to pick the factory and to build the Content; the
        // method is synchronized, so calls from different threads run one at a time.
        URI uri = new URI( aURI );
        return getFactory( uri ).createContent( uri, aIntent, aRole, aRights, aProperties );
    }

    // =========================================================================================
    // package methods
    
    /**
     * Determine MIME type for content at specified URL.  May assume that aContentProxy is not null.
     * @throws IOException 
     */
    void contentType( ContentProxy aProxy ) throws IOException {
        javax.microedition.io.ContentConnection c = null;
        InputStream is = null;
        IOException exc = null;
        try {
            // The cast means the scheme's connection must be a ContentConnection for a type to be
            // read.
            c = (javax.microedition.io.ContentConnection) open( aProxy.getURI(), true );
            is = c.openInputStream();
            // If anything fails before this line, the proxy's type stays null, so a later getType
            // on the proxy calls here again.
            aProxy.setType( c.getType() );
        } catch( IOException e ) {
            // The exception is held until the stream and then the connection are closed, and is
            // rethrown after that.
            exc = e;
        } finally {
            if( is != null ) is.close();
            if( c != null ) c.close();
        }
        if( exc != null ) throw exc;
    }

    /**
     * Ensure permission. May assume that aURI is not null.
     */
    void ensureAccess( URI aURI, Rights aRights, String aPermission ){
        // Connection access is always checked; the named permission is checked only when one is
        // supplied, with the URI string as its only argument.
        iSecurity.ensureConnectionAccess( aURI );
        if( aPermission != null ){
            iSecurity.ensurePermission( aPermission, aPermission, new String[]{ aURI.toString() } );
        }
    }

	/**
	 * Create connection. 
	 * <LI>timeouts param is passed on to the connection service.</LI>
	 * <LI>mode param is hardwired.</LI>
	 * May assume that aURI is not null.
	 * @throws IOException 
	 */
	Connection open( URI aURI, boolean aTimeouts )
	    throws IOException {
	    // The mode argument is always READ.
	    return iConnectionService.open( aURI.toString(), Connector.READ, aTimeouts );
	}
	
	// =========================================================================================
    // private methods
    
    // =================================================
    // schemes

    private ContentFactory getFactory( URI aURI )
        throws IOException {
        ContentFactory factory = null;
		String scheme = aURI.getScheme();
		if( scheme != null ) factory = (ContentFactory) iFactories.get( scheme );
		if( factory == null ) throw new ConnectionNotFoundException( "Scheme not supported: '" + aURI + '\'' );
		return factory;
	}
	
    // =================================================
    // IPC

	private byte[] marshall( URI aURI, Hashtable aProperties )
	    throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    writeString( baos, aURI.toString() );
	    // The body is the URI string followed by each header's key and value, in Hashtable
	    // enumeration order; with null properties only the URI is written.
	    if( aProperties != null ){
	        Enumeration keys = aProperties.keys();
	        String key;
	        String value;
	        while( keys.hasMoreElements() ){
	            key = (String) keys.nextElement();
	            value = (String) aProperties.get( key );
                writeString( baos, key );
                writeString( baos, value );	            
	        }
	    }
	    return baos.toByteArray();
	}
	
	private void unmarshall( ContentProxy aProxy, byte[] aContentTypeResult )
	    throws IOException {
	    // The reply is UTF-8 text whose lines are parted by carriage returns, each line
	    // "key:value".
	    String rest = new String( aContentTypeResult, "UTF-8" );
	    String pair = null;
	    int index;
	    String key;
	    String value;
	    while( rest != null ){
	        index = rest.indexOf( '\r' );
	        if( index == -1 ){
	            pair = rest;
	            rest = null;
	        } else {
	            pair = rest.substring( 0, index );
	            rest = rest.substring( index + 1 );
	        }
	        key = null;
	        value = null;
	        index = pair.indexOf( ':' );
	        // A line with no colon fails the whole reply, including the empty line left by empty
	        // input or a trailing carriage return.
	        if( index == -1 ) throw new IOException();
    	    key = pair.substring( 0, index );
    	    value = pair.substring( index + 1 ).trim();
    	    if( "type".equals( key ) ){
    	        aProxy.setType( value );
    	    } else if( "uri".equals( key ) ){
    	        aProxy.setContentURI( value );
    	    } else {
    	        // An unknown key fails the parse, but values set from earlier lines stay on the
    	        // proxy.
    	        throw new IOException();
    	    }
	    }
	}
}

package com.galrara.j2me.midp.runtimeV2;

import com.galrara.j2me.framework.service.content.Content;
import com.galrara.j2me.framework.service.content.Rights;
import com.galrara.j2me.net.URI;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connection;

/**
 * Contents object.
 */
final class ContentProxy implements Content{


    // =========================================================================================
    // private data members
	
	/** Associated service. */
	private ContentService iService;
	
	/** URI of the content. */
	private URI iURI;
	/** HTTP headers. */
	private Hashtable iProperties;
	/** Permission to use for ensurePermission(). */
	private String iPermission; 
	/** Rights passed on when ensuring access. */
	private Rights iRights;
	
	/** Lazy MIME type. */
	private String iType;
	
	/** URI of the content retrieved. */
	private String iContentURI;
    
    // =========================================================================================
    // constructor methods
    
    /**
     * Constructor.
     */
    ContentProxy( ContentService aService, URI aURI,
                  Hashtable aProperties, String aPermission,
                  Rights aRights ){
        iService = aService;
        iURI = aURI;
        iProperties = aProperties;
        iPermission = aPermission;
        iRights = aRights;
    }
    
    // =========================================================================================
    // public Content methods

    /* (non-Javadoc)
     * @see com.galrara.j2me.framework.service.content.Content#ensureAccess()
     */
    public void ensureAccess(){
        iService.ensureAccess( iURI, iRights, iPermission );
    }
    
    /* (non-Javadoc)
     * @see com.galrara.j2me.framework.service.content.Content#getContentURI()
     */
    public String getContentURI(){
        return iContentURI;
    }
    
    /* (non-Javadoc)
     * @see com.galrara.j2me.framework.service.content.Content#getType()
     */
    public String getType() throws IOException {
        // The type is filled in as a side effect by the service through setType(); a failed lookup
        // leaves it null and the next call tries again.
        if( iType == null ) iService.contentType( this );
        return iType;
    }
    
    /* (non-Javadoc)
     * @see com.galrara.j2me.framework.service.content.Content#open(boolean)
     */
    public Connection open( boolean aTimeouts ) throws IOException {
        // Always returns null; no connection is opened here.
        return null;
    }
    
    // =========================================================================================
    // package methods

    /**
     * Returns the HTTP headers. May be null. Immutable.
     */
    Hashtable getProperties(){
        return iProperties;
    }

    /**
     * Returns the URI of the content. Immutable.
     */
    URI getURI(){
        return iURI;
    }

    /**
     * Set the URI for the actual content retrieved.
     */
    void setContentURI( String aURI ){
        // Set by the service from a "uri" reply key; stays null until then.
        iContentURI = aURI;
    }
    
    /**
     * Set the MIME type.
     */
    void setType( String aType ){
        iType = aType;
    }
}

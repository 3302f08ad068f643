package com.galrara.j2me.midp.runtimeV2;

import java.io.IOException;

/**
 * Connection Factory for socket type Push connections.
 *
 */
final class SocketPushConnectionFactory extends IPPushConnectionFactory {

    /**
     * Constructor.
     */
    SocketPushConnectionFactory() {
    }
    
    // Docs in the superclass    
    protected String getPermission(String aURI, String aResource) {
        // No permission is required for a socket push connection
        return null; 
    }
    
    // Docs in the superclass
    protected String ensureURI(String aURI) throws IOException {
        // No switching according to scheme in this protocol family
        // so the URI is returned as is
        return aURI;
    }
    
}

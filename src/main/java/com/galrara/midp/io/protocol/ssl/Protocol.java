package com.galrara.midp.io.protocol.ssl;

import com.galrara.gcf.ProtocolBase;
import com.galrara.gcf.URI;
import com.galrara.gcf.net.InternetConnectionSession;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.pki.CertificateException;

/**
 * Protocol handler for TCP/IP secure connections.
 */
public final class Protocol extends ProtocolBase {

    /**
     * Call super class constructor with the supported protocol and
     * the supported server protocol.
     */
    public Protocol() {
        // The server protocol is null, so ssl has no server form, unlike socket and sms.
        super("ssl", null, true);
    }
    
    /**
     * Override the base class.
     * Open the connection. 
     * Validate the parameters. 
     * Get the current session.
     * Create the suitable implementaion.
     * Open the implementaion.
     * 
     * @param aUri      URI
     * @param aMode     READ/WRITE ?
     * @param aTimeouts Timeout the connection ? 
     * @return          Reference of the Connection
     * @exception IOException  
     * @exception IllegalArgumentException  Incorrect Parameters
     */
    public Connection openConnection(URI aUri, int aMode, boolean aTimeouts) 
        throws IOException {
        
        // get the current session
        InternetConnectionSession session = 
            InternetConnectionSession.getSession();

        // The requested mode is passed through unchanged.
        SecureConnectionImpl connection = 
            new SecureConnectionImpl(session, aUri, aMode);

        try {
            connection.open();
            // The security info is fetched and cached straight after open, so a
            // CertificateException from either call leads to the same cleanup.
            connection.getSecurityInfo();

            return connection;
        }
        catch (CertificateException ce) {
            // cleanup: release MSecureConnectionInfo
            connection.cleanup();
            // Only CertificateException triggers cleanup() before being rethrown; other
            // IOExceptions from open() or getSecurityInfo() pass up unchanged.
            throw ce;
        }
    }

    /**
     * Override the base class.
     * Check if this is a socket connection? 
     * @param aUri
     * @return true
     */
    // no server connections possible 
    public boolean isStreamConnection(URI aUri) {
        return true;
    }

    /**
     * Override the base class.
     * Check if it is possible to register this connection type in AMS?
     * @return false
     */
    // ssl cannot be registered in Connector.PUSH
    public boolean isPushSupported() {
        return false;
    }
}

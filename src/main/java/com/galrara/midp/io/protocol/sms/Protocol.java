package com.galrara.midp.io.protocol.sms;

import com.galrara.gcf.ConnectionEndPoint;
import com.galrara.gcf.ConnectionSession;
import com.galrara.gcf.ProtocolBase;
import com.galrara.gcf.URI;
import com.galrara.javax.wireless.messaging.SMSConnectionSession;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

/**
 * Protocol handler for sms.
 */
public final class Protocol extends ProtocolBase {
    
    /**
     * Call super class constructor with the supported prtocol and
     * the supported server protocol.
     */
    public Protocol() {
        // Client and server connections both use the "sms" scheme; the host part of the URI tells
        // them apart.
        super("sms", "sms");
    }

    /**
     * Open the connection. 
     * Validate the parameters. 
     * Get the current session.
     * Create the suitable implementaion.
     * Open the implementaion.
     * 
     * @param aUri      URI
     * @param aMode     READ/WRITE ?
     * @param aTimeouts Timeout the connection
     * @return          reference 
     * @exception IOException  
     * @exception IllegalArgumentException  Incorrect parameters
     */
    public Connection openConnection(URI aUri, int aMode, boolean aTimeouts) 
        throws IOException {
        // get the current session
        ConnectionSession session = SMSConnectionSession.getSession();

        ConnectionEndPoint connection;
        // Server connections are always opened READ_WRITE, whatever mode the caller asked for.
        if (isServerConnection(aUri)) {// server
            connection = new SMSServerConnectionImpl(session, aUri, 
                                                     Connector.READ_WRITE);
        }
        else {                          // client

            // Only READ on its own is rejected; WRITE and READ_WRITE both give a client opened as
            // WRITE.
            if (aMode == Connector.READ)   // operation not supported
                throw new IllegalArgumentException("SMS Connector.READ!");
            connection = new SMSClientConnectionImpl(session, aUri, 
                                                     Connector.WRITE);
        }

        // open() runs before the connection is returned, so open failures reach the caller of
        // Connector.open.
        connection.open();
        return connection;
    }

    /**
     * Override the base class.
     * Is this a server connection based on the URI?
     * @param  aUri
     * @return true if server connection else false
     */
    protected boolean isServerConnection(URI aUri) {
        // check the UGLY convention in the uri that 
        // objetc #2 (Hostname) in the URI will be empty for server connections
        String hostname = aUri.getHost();
        // An empty host means a server connection; this relies on getHost() returning an empty
        // string rather than null.
        return (hostname.length() == 0);
    }

}

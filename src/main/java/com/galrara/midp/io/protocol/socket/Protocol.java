package com.galrara.midp.io.protocol.socket;

import com.galrara.gcf.ConnectionEndPoint;
import com.galrara.gcf.ProtocolBase;
import com.galrara.gcf.URI;
import com.galrara.gcf.net.InternetConnectionSession;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;

/**
 * Protocol handler for TCP sockets.
 */
public final class Protocol extends ProtocolBase {

    /**
     * Call super class constructor with the supported protocol .
     * 
     */

    public Protocol() {
        // "socket" is the protocol name and "serversocket" the server protocol name given to the
        // base class.
        super("socket", "serversocket", true);
    }

    /**
     * Override the base class.
     * Open the connection. 
     * Validate the parameters. 
     * Get the current session.
     * Create the suitable implementation.
     * Open the implementation.
     * 
     * @param aUri      URI
     * @param aMode     READ_WRITE
     * @param aTimeouts true if request timeout exceptions
     * @return          Reference of Connection
     * @exception IOException 
     * @exception IllegalArgumentException Incorrect parameters
     */
    public Connection openConnection(URI aUri, int aMode, boolean aTimeouts) 
        throws IOException {
        // get the current session
        InternetConnectionSession session = InternetConnectionSession.getSession();

        ConnectionEndPoint connection;
        if (isServerConnection(aUri)) { // server
            // Server sockets are allowed when this property is unset.
            String prop =
                System.getProperty("com.galrara.midp.serversocket.support");
            // Only an explicit value other than "true" disables server sockets; this is reported
            // as ConnectionNotFoundException carrying the URI.
            if (prop != null && ! prop.equals("true")) {
                throw new ConnectionNotFoundException(aUri.toString());
            }
            // Unlike sms, the requested mode is passed through unchanged for both server and
            // client.
            connection = new SocketServerConnectionImpl(session, aUri, aMode);
        }
        else { // client
            connection = new SocketConnectionImpl(session, aUri, aMode);
        }

        // The connection is opened before it is returned, so connect errors come out of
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
        // An empty host marks a server socket; this relies on getHost() never returning null.
        return (hostname.length() == 0);
    }

    /**
     * Override the base class.
     * Socket connections are always stream connections.
     * @param aUri
     * @return true
     */
    public boolean isStreamConnection(URI aUri) {
        // Every URI counts as a stream connection, server form included.
        return true;
    }

}

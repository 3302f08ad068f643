package com.galrara.midp.io.protocol.socket;

import com.galrara.gcf.ConnectionSession;
import com.galrara.gcf.ServerConnectionEndPoint;
import com.galrara.gcf.URI;

import java.io.IOException;

import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.StreamConnection;

/**
 * Implementation of ServerSocketConnection.
 */
class SocketServerConnectionImpl extends ServerConnectionEndPoint
    implements ServerSocketConnection {

    /**
     * Constructor.
     * 
     * Call the base class.
     * 
     * @param aSession Reference of the connection session
     * @param aUri URI for this connection
     * @param aMode Mode for this connection
     * @exception IllegalArgumentException Incorrect parameters
     */
    SocketServerConnectionImpl(ConnectionSession aSession, 
                               URI aUri, int aMode) throws IOException {
        // Protocol passes the application's requested mode here unchanged.
        super(aSession, aUri, aMode);
    }

    /**
     * Starts accepting connection requests from the client.
     * @return StreamConnection created on this server connection
     * @exception IOException 
     */
    public StreamConnection acceptAndOpen() throws IOException {
        // Each call builds a new connection with this server as its session, no URI and the
        // server's mode; open() is not called on it here.
        return new SocketConnectionImpl(this, null, iMode);
    }
}

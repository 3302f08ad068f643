package com.galrara.midp.io.protocol.tcpobex;

import com.galrara.gcf.GCFConnector;
import com.galrara.gcf.ProtocolBase;
import com.galrara.gcf.URI;
import com.galrara.javax.obex.Acceptor;
import com.galrara.javax.obex.ClientConnection;
import com.galrara.javax.obex.DEBUG;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Protocol handler for TCP OBEX connections.
 * 
 * OBEX connections are created on top of socket connections.
 * 
 */
public final class ProtocolNotSupported extends ProtocolBase {
    
    /**
     * Handle of the GCF server.
     */
    int iServerHandle = GCFConnector.getServerHandle();

    /**
     * Session handle.
     */
    int iSessionHandle = 0;

    /**
     * Call super class constructor with the supported protocol .
     * 
     */
    public ProtocolNotSupported() {
        // The first name is the client protocol and the second the server protocol.
        super("obex.client.tcp", "obex.server.tcp");
    }

    /**
     * Override the base class.
     * Open the underlying socket connection and wrap it
     * in an OBEX server or client connection.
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
        
        DEBUG.println("openConnection Tcpobex, aURI: " + aUri);
        Connection connection=null;
        // Parse the URI
        int index = aUri.toString().indexOf(":");
		
        String SocketURL = "socket"+ aUri.toString().substring(index, aUri.toString().length());
		// The same MTU is passed to both the server acceptor and the client connection.
		int MTU=8192;
        DEBUG.println("parsed Connection URI : " + SocketURL);

        // The server check uses the original URI; the socket URL keeps the same empty host, so
        // Connector.open returns a notifier, which the cast relies on.
        if (isServerConnection(aUri)) // server
          {
            // Open a server connection and set the return handle
            StreamConnectionNotifier streamConnNotifier = 
            (StreamConnectionNotifier)Connector.open(SocketURL);
            
            // The acceptor only wraps the notifier; no client connection is accepted here.
            connection = new Acceptor(streamConnNotifier, MTU);
          }
        else // client
          {
             // Open a client connection and set the return handle
            StreamConnection streamConn = 
            (StreamConnection)Connector.open(SocketURL);
            
            // aMode and aTimeouts are not passed on; Connector.open uses its own defaults, and the
            // socket handler's checks apply to the inner URL.
            connection = new ClientConnection(streamConn, MTU);
          }

        return connection;
    }

    /**
     * Override the base class.
     * Check if a stream connection? 
     * @param aUri
     * @return true 
     */
    public boolean isStreamConnection(URI aUri) {
        return true;
    }

    /**
     * Override the base class.
     * Check if it is a sever connection? 
     * @param aUri
     * @return true if server connection else false
     */
    public boolean isServerConnection(URI aUri) {
        // check the UGLY convention in the uri that 
        // objetc #2 (Hostname) in the URI will be empty for server connections
        String hostname = aUri.getHost();
        // An empty host means a server; this relies on getHost() never returning null.
        return (hostname.length() == 0);
    }

}

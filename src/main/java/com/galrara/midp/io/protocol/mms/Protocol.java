package com.galrara.midp.io.protocol.mms;

import com.galrara.gcf.ConnectionEndPoint;
import com.galrara.gcf.ConnectionSession;
import com.galrara.gcf.ProtocolBase;
import com.galrara.gcf.URI;
import com.nokia.javax.wireless.messaging.MMSClientConnectionImpl;
import com.nokia.javax.wireless.messaging.MMSConnectionSession;
import com.nokia.javax.wireless.messaging.MMSServerConnectionImpl;
import com.nokia.javax.wireless.messaging.PermissionManager;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

/**
 * Protocol handler for mms: "mms://:appID" opens a server connection for the application ID,
 * "mms://address[:appID]" a client connection that sends to the address.
 */
public final class Protocol extends ProtocolBase {

    public Protocol() {
        super("mms", "mms");
    }

    public Connection openConnection(URI aUri, int aMode, boolean aTimeouts)
        throws IOException {
        ConnectionSession session = MMSConnectionSession.getSession();
        PermissionManager permissionManager = PermissionManager.getInstance();
        ConnectionEndPoint connection;
        // Server connections are always opened READ_WRITE; a client only sends.
        if (isServerConnection(aUri)) {
            // The URI's port goes to the server connection.
            connection = new MMSServerConnectionImpl(session, permissionManager, aUri.toString(),
                                                     aUri.getPort(), Connector.READ_WRITE);
        }
        else {
            // Only a READ client is refused; WRITE and READ_WRITE both open write-only.
            if (aMode == Connector.READ)
                throw new IllegalArgumentException("MMS Connector.READ!");
            connection = new MMSClientConnectionImpl(session, permissionManager, aUri.toString(),
                                                     aUri, Connector.WRITE);
        }
        // Opened before it is returned, so an open failure throws here and no connection is handed
        // out.
        connection.open();
        return connection;
    }

    /**
     * An empty host means a server connection.
     */
    protected boolean isServerConnection(URI aUri) {
        return (aUri.getHost().length() == 0);
    }
}

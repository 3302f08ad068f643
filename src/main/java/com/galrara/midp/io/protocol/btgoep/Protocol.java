/*
 * Opens Bluetooth GOEP OBEX connections. After checking that Bluetooth is powered on, it returns a
 * server notifier when the host is local. Otherwise it opens a Bluetooth stream endpoint on the
 * shared session and wraps it in an OBEX client connection.
 */
package com.galrara.midp.io.protocol.btgoep;

import com.galrara.gcf.ConnectionSession;
import com.galrara.gcf.GCFConnector;
import com.galrara.gcf.ProtocolBase;
import com.galrara.gcf.URI;
import com.galrara.javax.bluetooth.BluetoothConnectionSession;
import com.galrara.javax.bluetooth.BluetoothManager;

import java.io.IOException;

/**
 * The protocol implementation for Bluetooth GOEP OBEX.
 */
public final class Protocol extends ProtocolBase {
    int iServerHandle = GCFConnector.getServerHandle();
    int iSessionHandle = 0;
    public Protocol() { super("obex.client", "obex.server"); }

    public javax.microedition.io.Connection openConnection(
        URI aUri, int aMode, boolean aTimeouts)
        throws IOException
    {
        BluetoothManager.getInstance().checkPowerOn();
        
        javax.microedition.io.Connection connection = null;

        // A host of "localhost" or an empty host selects server mode; every other host opens a
        // client.
        if (isServerConnection(aUri))
            connection = new ServerConnectionImpl(aUri, aMode);
        else
        {
            ConnectionSession session = 
            BluetoothConnectionSession.getSession();
            ConnectionImpl ci = new ConnectionImpl(aUri,
                            session, aMode);

            // The endpoint is opened before it is wrapped, and the client connection is given a
            // maximum packet length of 1024.
            ci.open();
            final int maxPacketLength = 1024;
            connection = new BluetoothClientConnection(ci, maxPacketLength);
        }
        
        return connection;
    }
    public boolean isStreamConnection(URI aUri) { return true; }
    public boolean isServerConnection(URI aUri) {
        String host = aUri.getHost();
        return host.equals("localhost") || host.equals(""); 
    }
}

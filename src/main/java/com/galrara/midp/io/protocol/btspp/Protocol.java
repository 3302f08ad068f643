/*
 * Chooses a server notifier or a client stream connection for btspp URIs after a Bluetooth power
 * check. Only client connections are opened here, and they use the shared Bluetooth session.
 */
package com.galrara.midp.io.protocol.btspp;

import com.galrara.gcf.ConnectionSession;
import com.galrara.gcf.ProtocolBase;
import com.galrara.gcf.URI;
import com.galrara.javax.bluetooth.BluetoothConnectionSession;
import com.galrara.javax.bluetooth.BluetoothManager;

import java.io.IOException;

import javax.microedition.io.Connection;

public final class Protocol
    extends ProtocolBase
{
    public Protocol()
    {
        super("bluetooth.client", "bluetooth.server");
    }

    public Connection openConnection(URI aUri, int aMode, boolean aTimeouts)
        throws IOException
    {
        com.galrara.javax.bluetooth.BluetoothManager.getInstance().checkPowerOn();
        aUri.getHost();
        if (isServerConnection(aUri))
        {
            return new ServerConnectionImpl(aUri, aMode);
        }
        ConnectionSession session = BluetoothConnectionSession.getSession();
        ConnectionImpl connection = new ConnectionImpl(aUri, session, aMode);
        connection.open();
        return connection;
    }
    
    public boolean isStreamConnection(URI aUri)
    {
        // Every btspp URI is reported as a stream connection, whatever its host or parameters.
        return true;
    }
    
    protected boolean isServerConnection(URI aUri)
    {
        String host = aUri.getHost();
        // An empty host or exactly "localhost" selects server mode. Any other host string is
        // treated as a remote device to connect to.
        return host.equals("localhost") || host.equals("");
    }
}

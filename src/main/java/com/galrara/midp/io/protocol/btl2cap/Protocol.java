/*
 * Opens btl2cap connections after a Bluetooth power check. A URI whose host is "localhost" or
 * empty yields a server notifier, which is returned without being opened here. Any other host
 * yields a client ConnectionImpl that uses the shared Bluetooth session and is opened before it is
 * returned.
 */
package com.galrara.midp.io.protocol.btl2cap;

import com.galrara.gcf.ConnectionEndPoint;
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
        BluetoothManager.getInstance().checkPowerOn();
        ConnectionEndPoint connection;
        if (isServerConnection(aUri))
        {
            connection = new ServerConnectionImpl(aUri, aMode);
        }
        else
        {
            ConnectionSession session = BluetoothConnectionSession.getSession();
            connection = new ConnectionImpl(aUri, session, aMode);
            connection.open();
        }
        return connection;
    }
    
    protected boolean isServerConnection(URI aUri)
    {
        String host = aUri.getHost();
        // The comparison is exact and case-sensitive, so a host of "LocalHost" takes the client
        // path.
        return host.equals("localhost") || host.equals("");
    }
}

/*
 * Opens cbs connections with the shared CBS session, refusing write-only mode and opening each
 * connection before returning it.
 */
package com.galrara.midp.io.protocol.cbs;

import com.galrara.gcf.ConnectionEndPoint;
import com.galrara.gcf.ConnectionSession;
import com.galrara.gcf.ProtocolBase;
import com.galrara.gcf.URI;
import com.galrara.javax.wireless.messaging.CBSConnectionSession;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

public final class Protocol
    extends ProtocolBase
{
    public Protocol()
    {
        super("cbs", "cbs");
    }

    public Connection openConnection(URI aUri, int aMode, boolean aTimeouts)
    throws IOException
    {
        // Only pure WRITE is rejected. READ and READ_WRITE both pass, so a READ_WRITE connection
        // is created even though its send always throws.
        if (aMode == Connector.WRITE)
        {
        	throw new IllegalArgumentException("CBS Connection can't be created in write mode");
        }
        
        ConnectionSession session = CBSConnectionSession.getSession();
        
        ConnectionEndPoint connection = new CBSConnectionImpl(session, aUri, aMode);
        
        connection.open();
        
        return connection;
    }
}

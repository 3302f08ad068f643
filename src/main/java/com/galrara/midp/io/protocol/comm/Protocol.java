/*
 * Opens comm connections through the shared comm session, opening each connection before returning
 * it. It reports no push support and treats every URI as a stream connection.
 */
package com.galrara.midp.io.protocol.comm;

import com.galrara.gcf.ConnectionEndPoint;
import com.galrara.gcf.ConnectionSession;
import com.galrara.gcf.ProtocolBase;
import com.galrara.gcf.URI;
import com.galrara.javax.comm.CommConnectionSession;

import java.io.IOException;

import javax.microedition.io.Connection;

public final class Protocol
    extends ProtocolBase
{
	public Protocol()
	{
		super("comm", null);
	}
	
    public Connection openConnection(URI aUri, int aMode, boolean aTimeouts)
        throws IOException
    {
    	ConnectionSession session = CommConnectionSession.getSession();
    	// The URI, session and mode go to the connection unchanged; the open call below is what
    	// starts it.
    	ConnectionEndPoint connection = new CommConnectionImpl(aUri, session, aMode);
        connection.open();
        return connection;
    }

    public boolean isPushSupported()
    {
        return false;
    }

    public boolean isStreamConnection(URI aUri)
    {
        return true;
    }
}

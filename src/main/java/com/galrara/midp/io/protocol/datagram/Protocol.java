package com.galrara.midp.io.protocol.datagram;

import com.galrara.gcf.ConnectionSession;
import com.galrara.gcf.ProtocolBase;
import com.galrara.gcf.URI;
import com.galrara.gcf.net.InternetConnectionSession;

import java.io.IOException;

/**
 * This class is the concrete implementation of <code>Protocol</code> for the datagram connection.
 *
 */
public final class Protocol extends ProtocolBase
{
    /**
     * This is the class constructor. It only
     * instantiates its superclass.
     */
    public Protocol()
    {
        // Registers the "datagram" scheme and "datagramreceiver" with the base class. The third
        // argument is passed as true.
        super("datagram", "datagramreceiver", true);
    }
    /**
     * Creates UDPDatagramConnection that uses the Internet Connection Session.
     *
     * @param aUri the URI to connect to.
     * @param aMode the access mode. One of READ, WRITE
     *        or READ_WRITE as specified in Connector.
     * @param aTimeouts switch to turn on/off timeouts.
     *
     * @return succesfully connected UDPDatagramConnectionImpl connection object
     * @exception IOException if error occurs.
     */
    public javax.microedition.io.Connection openConnection(URI aUri, int aMode, boolean aTimeouts)
    throws IOException
    {
        // Every connection is opened on the shared Internet session. The timeouts flag is passed
        // through unchanged.
        ConnectionSession session = InternetConnectionSession.getSession();
        return new UDPDatagramConnectionImpl(session, aUri, aMode, aTimeouts);
    }

    /**
     * Discovers is this an inbound or outbound connection based on the server connection direction.
     *
     * @param aUri
     * @return true if it is an inbound connection, otherwise false
     */
    protected boolean isServerConnection(URI aUri)
    {
        return aUri.getHost().length() == 0;
    }
}

package com.galrara.midp.io.protocol.datagram;

import com.galrara.gcf.ConnectionEndPoint;
import com.galrara.gcf.ConnectionSession;
import com.galrara.gcf.DatagramConnectionEndPoint;
import com.galrara.gcf.URI;
import com.galrara.midp.runtime.Security;

import java.io.IOException;

import javax.microedition.io.Datagram;
import javax.microedition.io.UDPDatagramConnection;

/**
 * The UDPDatagramConnectionImpl class implements the UDPDatagramConnection
 * interface and provides the Datagram  functionality.
 *
 * The Datagram connection interface provides means to
 * send and receive datagram packets.
 *
 * This connection interface is available to applications via the GCF
 * in javax.microedition.io.Connector.
 */
final class UDPDatagramConnectionImpl
    extends DatagramConnectionEndPoint
    implements UDPDatagramConnection
{

    /** The get Maximum length of datagram */
    private static final int GET_MAX_LENGTH = 200;

    /** The get nominal length of datagram */
    private static final int GET_DEFAULT_LENGTH = 201;

    /** The protocol of the datagram connection
     */
    static final String DATAGRAM_PROTOCOL = "datagram:";
    
//============================  CONSTRUCTOR ====================================================================================

    /**
     * The constructor.
     *
     * @param aSession The connection session to use.
     * @param aUri the URI to connect to.
     * @param aMode the access mode. One of READ, WRITE
     *        or READ_WRITE as specified in Connector.
     * @param aTimeouts switch to turn on/off timeouts.
     *
     * @exception IOException if error occurs.
     */
    UDPDatagramConnectionImpl(ConnectionSession aSession,
                              URI aUri,
                              int aMode,
                              boolean aTimeouts)
    throws IOException
    {
        // The URI string is kept so that send() can use it as the destination for datagrams that
        // carry no address.
        super(aSession, aUri, aMode);

        // Mark the connection as open
        iState = OPEN;
        iConnectionURI = aUri.toString();
    }

//============================  ABSTRACT METHODS (implementation) ==============================================================
   
    /**
     * Returns the maximum length of a datagram that can be
     * sent or received.
     *
     * @return the maximum length in bytes
     * @exception IOException if an I/O error occurs.
     */
    public int getMaximumLength() throws IOException
    {
        ensureOpen();
        // The selector constant decides which value the end point returns. 200 and 201 must stay
        // distinct from each other.
        return getIntValue(GET_MAX_LENGTH);
    }

    /**
     * Returns the nominal length of a datagram.
     * Note that to achieve optimal performance
     * the length of the datagrams sent and
     * received should be less than or equal to the 
     * value returned from this method.
     *
     * @return the nominal length in bytes
     * @exception IOException if an I/O error occurs.
     */
    public int getNominalLength() throws IOException
    {
        ensureOpen();
        return getIntValue(GET_DEFAULT_LENGTH);
    }

    /**
     * Sends a datagram to the destination indicated
     * by the datagram address.
     * @param aDatagram the <code>Datagram</code> to be sent.
     * @exception IOException if an I/O error occurs.
     */
    public void send(Datagram aDatagram) throws IOException
    {
        String address = aDatagram.getAddress();

        // A datagram with no address is sent to the URI the connection was opened with. That URI
        // is also written back to the datagram if it passes validation; if it fails, it is still
        // used for this send.
        if (address == null)
        {
            address = iConnectionURI;

            try
            {
                aDatagram.setAddress(address);
            }
            catch (IllegalArgumentException iae)
            {
                // Ignore it
            }
        }

        // The access check runs on the address actually used, after the fallback, and before any
        // data is sent.
        Security.ensureConnectionAccess(address);

        byte[] data = aDatagram.getData();
        int offset = aDatagram.getOffset();
        int length = aDatagram.getLength();

        // Only the window from offset to offset + length is sent, not the whole array.
        sendDatagram(data, offset, length, address);
    }

    /**
     * Read a datagram from the connection.
     * It is assumed that the buffer is large enough
     * to contain the datagram.
     *
     * @param aDatagram the <code>Datagram</code> object that is filled with the received data
     * @exception IOException if an I/O error occurs.
     */
    public void receive(Datagram aDatagram) throws IOException
    {
        byte[] buffer = aDatagram.getData();
        int offset = aDatagram.getOffset();
        int length = aDatagram.getLength();

        // The current length serves as the receive capacity. After the call it is replaced by the
        // number of bytes actually received.
        length = receiveDatagram(buffer, offset, length);

        // The sender's address and the new length are applied in that order. setLength rebuilds
        // the streams, so the received data can be read from the offset onward.
        aDatagram.setAddress(iRemoteAddressReceived);
        aDatagram.setLength(length);
    }

    /**
     * Constructs a new Datagram object with a maximum length.
     * The object returned may be used to contact any target
     * since no address is provided.
     * @param aSize the desired maximum length
     * @return a new <code>Datagramobject</code> of length size.
     * @exception IOException if an I/O error occurs.
     */
    public Datagram newDatagram(int aSize) throws IOException
    {
        return newDatagram(aSize, null);
    }

    /**
     * Constructs a new Datagramobject with a maximum length.
     * The object returned will contact the target indicated
     * by aAddress.
     * @param aSize the desired maximum length
     * @param aAddress the address of the target
     * @return a new <code>Datagramobject</code> of length size.
     * @exception IOException if an I/O error occurs.
     */
    public Datagram newDatagram(int aSize, String aAddress)
    throws IOException
    {
        // Only a negative size is rejected here. A size of 0 gives an empty datagram.
        if (aSize < 0)
        {
            throw new IllegalArgumentException();
        }
        byte[] buffer = new byte[aSize];

        return newDatagram(buffer, aSize, aAddress);
    }

    /**
     * Constructs a new Datagram object with a buffer
     * to receive a datagram.
     *
     * Since the address is not provided no target
     * is associated with the Datagram.
     *
     * @param aBuffer the bytes to send or the empty buffer
     *               for a receive operation
     * @param aSize the desired maximum length
     * @return a new <code>Datagramobject</code> of length size.
     * @exception IOException if an I/O error occurs.
     */
    public Datagram newDatagram(byte[] aBuffer, int aSize)
    throws IOException
    {
        return newDatagram(aBuffer, aSize, null);
    }

    /**
     * Constructs a new Datagram object with a buffer
     * to send to the address or to receive a datagram.
     *
     * If the address is not provided the datagram should not be used to send data.
     * A datagram must always have a valid address set in order to send data.
     *
     * @param aBuffer the bytes to send or the empty buffer
     *               for a receive operation
     * @param aSize the length of data in the buffer to send
     *                   or maximum length of the bufferfor a receive
     * @param aAddress the address of the target
     * @return a new <code>Datagramobject</code> of length size.
     * @exception IOException if an I/O error occurs.
     */
    public Datagram newDatagram(byte[] aBuffer,
                                int aSize,
                                String aAddress)
    throws IOException
    {
        ensureOpen();
        // A null buffer is rejected here, after the open check, so it fails with
        // IllegalArgumentException whatever the size.
        if (aBuffer == null)
        {
            throw new IllegalArgumentException();
        }

        return new DatagramImpl(aBuffer, aSize, aAddress);
    }

//=================================== DATAMEMBERS =============================================================================

    /** The value of the URI given by the application in open */
    private String iConnectionURI;

}

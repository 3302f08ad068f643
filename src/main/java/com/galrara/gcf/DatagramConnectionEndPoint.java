/*
 * Sends and receives datagrams through the native peer that ConnectionEndPoint creates. Each
 * receive or send checks the access mode, then calls native while holding the close lock. If
 * native returns Integer.MAX_VALUE, the operation is pending: the caller waits on its
 * BlockingOperation until the completion callback delivers a status. Receives then copy the data
 * out with a second native call.
 */
package com.galrara.gcf;

import com.nokia.mj.impl.vmport.VmPort;

import java.io.IOException;

import javax.microedition.io.Connector;

public abstract class DatagramConnectionEndPoint extends ConnectionEndPoint {

    static {
        VmPort.getInstance().System_loadLibrary("j9_23_gcf");
    }

    protected String iRemoteAddressReceived;

    public DatagramConnectionEndPoint(ConnectionSession aSession,
                                      URI aUri,
                                      int aMode)
            throws IOException {
        super(aSession, aUri, aMode);
    }

    /**
     * Helper function for subclasses.
     * Receives a datagram and returns the number of bytes received
     */
    protected int receiveDatagram(byte[] aDatagram) throws IOException {
        // Receives into the whole array, so a zero-length array asks native for zero bytes.
        return receiveDatagram(aDatagram, 0, aDatagram.length);
    }

    /**
     * Helper function for subclasses.
     * Receives a datagram into a portion of the buffer and returns
     * the number of bytes received
     */
    protected int receiveDatagram(byte[] aDatagram, int aOffset, int aLength) throws IOException {
        checkMode(Connector.READ);

        int bytesReceived = 0;
        synchronized (iReadOperation.getLock()) {
            synchronized (iReadOperation) {
                int status;
                // ensureOpen and the native call share the close lock, so close cannot slip in
                // between them. The lock is released before any wait, which lets close proceed
                // during a pending receive.
                synchronized (iCloseOperation.getLock()) {
                    ensureOpen();
                    status = _receive(iNativePeerHandle, aDatagram, aOffset, aLength);
                }

                checkError(status);

                // checkError lets Integer.MAX_VALUE through because it is not negative. Any other
                // non-negative status is the byte count itself; for example, 512 is returned as
                // 512 bytes received.
                if (status == Integer.MAX_VALUE) {
                    iReadOperation.waitForCompletion();

                    checkError(iReadOperation.getResult());
                    synchronized (iCloseOperation.getLock()) {
                        ensureOpen();
                        // The open check is repeated because the connection may have been closed
                        // during the wait. Data is copied into the same offset and length range.
                        bytesReceived = _getReceivedData(iNativePeerHandle, aDatagram, aOffset, aLength);
                    }
                    checkError(bytesReceived);
                } else {
                    bytesReceived = status;
                }
            }
        }

        return bytesReceived;
    }

    /**
     *
     * @return  either <tt>MAX_INT</tt> for blocking,
     * <tt>>0</tt> for data read, or <tt>EOF</tt> if end of stream encountered
     */
    protected native int _receive(int aNativePeerHandle, byte[] aDatagram, int aOffset, int aLength);

    protected native int _getReceivedData(int aNativePeerHandle, byte[] aDatagram, int aOffset, int aLength);

    private void datagramReceivedCallback(int aStatus, String aRemoteAddress) {
        // The sender address is stored before the read is completed, so a woken receiver can
        // already read it.
        iRemoteAddressReceived = aRemoteAddress;
        readCompleteCallback(aStatus);
    }

    /**
     * Helper function for subclasses
     */
    protected void sendDatagram(byte[] aDatagram, String aDestination) throws IOException {
        sendDatagram(aDatagram, 0, aDatagram.length, aDestination);
    }

    /**
     * Helper function for subclasses
     */
    protected void sendDatagram(byte[] aDatagram, int aOffset, int aLength, String aDestination)
            throws IOException {
        checkMode(Connector.WRITE);

        synchronized (iWriteOperation.getLock()) {
            int status = 0;
            synchronized (iWriteOperation) {
                synchronized (iCloseOperation.getLock()) {
                    ensureOpen();
                    status = _send(iNativePeerHandle, aDatagram, aOffset, aLength, aDestination);
                }
                checkError(status);
                // A pending send waits for its completion status, and a negative status is then
                // thrown by checkError.
                if (status == Integer.MAX_VALUE) {
                    iWriteOperation.waitForCompletion();

                    checkError(iWriteOperation.getResult());
                }
            }
        }
    }

    protected native int _send(int aNativePeerHandle, byte[] aDatagram, int aOffset, int aLength,
            String aDestination);
}

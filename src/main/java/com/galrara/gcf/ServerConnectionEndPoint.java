package com.galrara.gcf;

import java.io.IOException;

/**
 * An end point that waits for clients. It is the session of the connections it accepts: each
 * one is made on it with a null URI and gets the peer of the next client.
 */
public abstract class ServerConnectionEndPoint extends ConnectionEndPoint
    implements ConnectionSession {

    protected ServerConnectionEndPoint(ConnectionSession aSession, URI aUri, int aMode)
            throws IOException {
        super(aSession, aUri, aMode);
    }

    /**
     * Waits for the next client; closing the server ends the wait with InterruptedIOException.
     *
     * @return the handle of the client's peer, bound to aEndPoint
     */
    public int createConnection(ConnectionEndPoint aEndPoint, URI aUri) throws IOException {
        // One accept at a time; it shares the read lock with reads on this end point.
        synchronized (iReadOperation.getLock()) {
            synchronized (iReadOperation) {
                int handle;
                // The open check and _accept run under the close lock, so a close cannot come
                // between them. The wait is outside it, so the close lock stays free while a
                // client is awaited.
                synchronized (iCloseOperation.getLock()) {
                    ensureOpen();
                    handle = _accept(iNativePeerHandle, aEndPoint);
                }
                if (handle == Integer.MAX_VALUE) {
                    iReadOperation.waitForCompletion();
                    handle = iReadOperation.getResult();
                }
                // The result is checked on the client's end point, not the server's.
                return aEndPoint.checkError(handle);
            }
        }
    }

    /**
     * @return the handle of the client's peer, or Integer.MAX_VALUE when this end point's
     *         readCompleteCallback gives it
     */
    private native int _accept(int aNativePeerHandle, Object aEndPoint);
}

/*
 * Bluetooth stream endpoint that carries OBEX traffic for both client and server sides. It holds
 * the UID supplied by the server notifier and a one-way authorization flag guarded by its own lock
 * object.
 */
package com.galrara.midp.io.protocol.btgoep;

import com.galrara.gcf.ConnectionEndPoint;
import com.galrara.gcf.ConnectionSession;
import com.galrara.gcf.StreamConnectionEndPoint;
import com.galrara.gcf.URI;
import com.galrara.javax.bluetooth.BluetoothConnection;
import com.galrara.javax.bluetooth.BluetoothConnectionSession;

import java.io.IOException;

public final class ConnectionImpl extends StreamConnectionEndPoint implements BluetoothConnection {
    private int iSymbianUID;
    private boolean iAuthorized;
    private Object iAuthorizationLock;

    /**
     * Constructor for client mode.
     */
    ConnectionImpl(URI aUri, ConnectionSession aSession, int aMode) throws IOException {
        // Client mode passes a UID of 0.
        this(aUri, aSession, aMode, 0);
    }
    /**
     * Constructor for server mode, with Symbian UID.
     */
    ConnectionImpl(URI aUri, ConnectionSession aSession, int aMode, int aSymbianUID) throws IOException {
        super(aSession, aUri, aMode);
        iSymbianUID = aSymbianUID;
        // isAuthorized and setAuthorized synchronize on this object, and getAuthorizationLock
        // hands out the same object, so a caller that holds it shuts out both methods.
        iAuthorizationLock = new Object();
    }
    // BluetoothConnection
    public int getSymbianUID() {
        return iSymbianUID;
    }
    public Object getAuthorizationLock() {
        return iAuthorizationLock;
    }
    public boolean isAuthorized() {
        synchronized(iAuthorizationLock) {
            return iAuthorized;
        }
    }
    public void setAuthorized() {
        synchronized(iAuthorizationLock) {
            // Nothing shown here ever resets the flag to false.
            iAuthorized = true;
        }
    }
    public ConnectionEndPoint getEndPoint() { return this; }

    public int checkError(int aError)  throws IOException {
        // Only negative codes are checked, first by the Bluetooth session and then by the base
        // endpoint; zero and positive values come back unchanged.
        if(aError < 0)  {
            BluetoothConnectionSession.checkError(aError);
            super.checkError(aError);
        }
        return aError;
    }
}

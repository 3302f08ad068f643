/*
 * Wraps an OBEX client session around a Bluetooth transport. It answers each BluetoothConnection
 * query by casting the transport, kept as iStreamConnection, and delegating the call to it.
 */
package com.galrara.midp.io.protocol.btgoep;

import com.galrara.gcf.ConnectionEndPoint;
import com.galrara.javax.bluetooth.BluetoothConnection;
import com.galrara.javax.obex.ClientConnection;

import java.io.IOException;

import javax.microedition.io.StreamConnection;

/*
 * OBEX client connection that forwards the Bluetooth specific queries
 * to its underlying transport connection.
 */
final class BluetoothClientConnection extends ClientConnection implements BluetoothConnection {
    BluetoothClientConnection(StreamConnection aTransportConnection, int aMaxPacketLength) throws IOException {
        super(aTransportConnection, aMaxPacketLength);
    }
    // BluetoothConnection
    public int getSymbianUID() {
        // The cast needs the transport given to the constructor to implement BluetoothConnection,
        // as the ConnectionImpl passed in by Protocol does; any other transport makes these calls
        // throw ClassCastException.
        return ((BluetoothConnection)iStreamConnection).getSymbianUID();
    }
    public Object getAuthorizationLock() {
        return ((BluetoothConnection)iStreamConnection).getAuthorizationLock();
    }
    public boolean isAuthorized() {
        return ((BluetoothConnection)iStreamConnection).isAuthorized();
    }
    public void setAuthorized() {
        ((BluetoothConnection)iStreamConnection).setAuthorized();
    }
    public ConnectionEndPoint getEndPoint() {
        return ((BluetoothConnection)iStreamConnection).getEndPoint();
    }
}

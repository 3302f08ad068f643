/*
 * Stand-in phone: the natives of com.galrara.midp.io.protocol.btl2cap.ConnectionImpl, served by
 * its L2CAP peer (device.com.galrara.javax.bluetooth.BluetoothConnectionSession).
 */
package device.com.galrara.midp.io.protocol.btl2cap;

import device.Peer;
import device.com.galrara.javax.bluetooth.BluetoothConnectionSession.L2CAPPeer;

public final class ConnectionImpl {
    public static int _init(Object aConnection, int aHandle) {
        return 0;
    }

    public static boolean _ready(Object aConnection, int aHandle) {
        return ((L2CAPPeer) Peer.get(aHandle)).ready();
    }
}

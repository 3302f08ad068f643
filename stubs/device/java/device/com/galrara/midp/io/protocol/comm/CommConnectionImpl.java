/*
 * Stand-in phone: the natives of com.galrara.midp.io.protocol.comm.CommConnectionImpl.
 */
package device.com.galrara.midp.io.protocol.comm;

import device.Peer;
import device.com.galrara.javax.comm.CommConnectionSession.CommPeer;

public final class CommConnectionImpl {
    public static int _getBaudRate(Object aConnection, int aHandle) {
        return ((CommPeer) Peer.get(aHandle)).iBaudRate;
    }

    /**
     * @return the rate before
     */
    public static int _setBaudRate(Object aConnection, int aHandle, int aRate) {
        CommPeer peer = (CommPeer) Peer.get(aHandle);
        int before = peer.iBaudRate;
        peer.iBaudRate = aRate;
        return before;
    }
}

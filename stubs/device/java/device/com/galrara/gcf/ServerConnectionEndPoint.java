/*
 * Stand-in phone: the natives of com.galrara.gcf.ServerConnectionEndPoint, served by its device.Peer.
 */
package device.com.galrara.gcf;

import device.Peer;

public final class ServerConnectionEndPoint {
    public static int _accept(Object aServer, int aHandle, Object aEndPoint) {
        return Peer.get(aHandle).accept(aEndPoint);
    }
}

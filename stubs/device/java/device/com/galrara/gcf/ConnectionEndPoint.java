/*
 * Stand-in phone: the natives of com.galrara.gcf.ConnectionEndPoint, served by its device.Peer.
 */
package device.com.galrara.gcf;

import device.Peer;

public final class ConnectionEndPoint {
    public static int _open(Object aEndPoint, int aHandle) {
        return Peer.get(aHandle).open();
    }

    public static int _close(Object aEndPoint, int aHandle) {
        return Peer.get(aHandle).close();
    }

    public static void _dispose(Object aEndPoint, int aHandle) {
        Peer.dispose(aHandle);
    }

    public static int _getIntValue(Object aEndPoint, int aHandle, int aId) {
        return Peer.get(aHandle).getIntValue(aId);
    }

    public static int _setValue(Object aEndPoint, int aHandle, int aId, int aValue) {
        return Peer.get(aHandle).setValue(aId, aValue);
    }

    public static String _getAddress(Object aEndPoint, int aHandle, int aKind) {
        return Peer.get(aHandle).getAddress(aKind);
    }
}

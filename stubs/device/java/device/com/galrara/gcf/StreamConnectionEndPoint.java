/*
 * Stand-in phone: the natives of com.galrara.gcf.StreamConnectionEndPoint, served by its device.Peer.
 */
package device.com.galrara.gcf;

import device.Peer;

public final class StreamConnectionEndPoint {
    public static int _read(Object aEndPoint, int aHandle, byte[] aBytes, int aOffset, int aLength) {
        return Peer.get(aHandle).read(aBytes, aOffset, aLength);
    }

    public static int _write(Object aEndPoint, int aHandle, byte[] aBytes, int aOffset, int aLength) {
        return Peer.get(aHandle).write(aBytes, aOffset, aLength);
    }

    public static int _available(Object aEndPoint, int aHandle) {
        return Peer.get(aHandle).available();
    }
}

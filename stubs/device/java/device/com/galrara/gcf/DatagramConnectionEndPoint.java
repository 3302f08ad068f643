/*
 * Stand-in phone: the natives of com.galrara.gcf.DatagramConnectionEndPoint, served by its
 * device.Peer.
 */
package device.com.galrara.gcf;

import device.Peer;

public final class DatagramConnectionEndPoint {
    public static int _receive(Object aEndPoint, int aHandle, byte[] aBytes, int aOffset, int aLength) {
        return Peer.get(aHandle).receive(aBytes, aOffset, aLength);
    }

    public static int _getReceivedData(Object aEndPoint, int aHandle, byte[] aBytes, int aOffset,
            int aLength) {
        return Peer.get(aHandle).getReceivedData(aBytes, aOffset, aLength);
    }

    public static int _send(Object aEndPoint, int aHandle, byte[] aBytes, int aOffset, int aLength,
            String aDestination) {
        return Peer.get(aHandle).send(aBytes, aOffset, aLength, aDestination);
    }
}

/*
 * Stand-in phone: the natives of com.galrara.javax.wireless.messaging.MessageServerConnectionImpl,
 * served by the radio peer of the connection (device.Radio): the message taken last.
 */
package device.com.galrara.javax.wireless.messaging;

import device.Peer;
import device.Radio;

public final class MessageServerConnectionImpl {
    public static int _retrieveMessage(Object aConnection, int aPeer) {
        return peer(aPeer).retrieve();
    }

    public static String _getRefreshedRemoteHostAddress(Object aConnection, int aPeer) {
        return peer(aPeer).current().iFrom;
    }

    public static long _getTimestamp(Object aConnection, int aPeer) {
        return peer(aPeer).current().iTime;
    }

    public static Object _getData(Object aConnection, int aPeer) {
        return peer(aPeer).current().iPayload;
    }

    private static Radio.MessagePeer peer(int aPeer) {
        return (Radio.MessagePeer) Peer.get(aPeer);
    }
}

/*
 * Stand-in phone: the natives of com.galrara.midp.io.protocol.ssl.SecureConnectionImpl.
 */
package device.com.galrara.midp.io.protocol.ssl;

import device.Peer;
import device.com.galrara.gcf.net.InternetConnectionSession.SecurePeer;

public final class SecureConnectionImpl {
    /**
     * @return the handle of the connection's security information, the peer's own
     */
    public static int _getMSecureConnectionInfo(Object aConnection, int aHandle) {
        return ((SecurePeer) Peer.get(aHandle)).hasInfo() ? aHandle : Peer.KErrNotReady;
    }

    public static void _cleanup(Object aConnection, int aHandle) {
        ((SecurePeer) Peer.get(aHandle)).cleanup();
    }
}

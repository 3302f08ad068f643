/*
 * Stand-in phone: the natives of com.galrara.gcf.ConnectionSessionBase; see device.Peer.
 */
package device.com.galrara.gcf;

import device.Session;

public final class ConnectionSessionBase {
    public static int _createConnection(Object aSession, int aHandle, Object aEndPoint, String aUri,
            int aMIDletUid) {
        return Session.get(aHandle).createConnection(aEndPoint, aUri);
    }

    public static void _dispose(Object aSession, int aHandle) {
        Session.dispose(aHandle);
    }
}

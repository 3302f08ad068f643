/*
 * Stand-in phone: the natives of com.galrara.gcf.common.SecurityInfoImpl; a record is the
 * secure peer whose handle SecureConnectionImpl._getMSecureConnectionInfo gave.
 */
package device.com.galrara.gcf.common;

import device.Peer;
import device.com.galrara.gcf.net.InternetConnectionSession.SecurePeer;

public final class SecurityInfoImpl {
    public static String[] _getSession(int aInfo) {
        return ((SecurePeer) Peer.get(aInfo)).session();
    }

    public static String[] _getCertificate(int aInfo) throws Exception {
        return ((SecurePeer) Peer.get(aInfo)).certificate();
    }
}

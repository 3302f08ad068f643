/*
 * Stand-in phone: the natives of com.galrara.javax.wireless.messaging.CBSConnectionSession,
 * served by the radio (device.Radio).
 */
package device.com.galrara.javax.wireless.messaging;

import device.Radio;

public final class CBSConnectionSession {
    public static int _createPeer(Object aSession, int aServer, int aSuite, int aIncarnation) {
        return Radio.MessageSession.create(false, aServer);
    }
}

/*
 * Stand-in phone: the natives of com.nokia.javax.wireless.messaging.MMSConnectionSession,
 * served by the radio (device.Radio). The MMSC is the setting "mmsc", the largest MMS "mms.size"
 * bytes (default 307200); the encodings are the JDK's charsets.
 */
package device.com.nokia.javax.wireless.messaging;

import device.Peer;
import device.Radio;
import device.Session;
import device.Settings;

import java.nio.charset.Charset;

public final class MMSConnectionSession {
    public static int _createPeer(Object aSession, int aServer, int aSuite, int aIncarnation) {
        return Radio.MessageSession.create(true, aServer);
    }

    public static void _getMMSC(Object aSession, int aHandle) {
        ((Radio.MessageSession) Session.get(aHandle)).post(aSession, "MMSCCallback", 0,
            Settings.get("mmsc", ""));
    }

    public static int _maxMMSSize(Object aSession, int aHandle) {
        return Settings.getInt("mms.size", 307200);
    }

    public static byte[] _retrieveMessage(Object aSession, int aPeer) {
        Radio.MessagePeer peer = (Radio.MessagePeer) Peer.get(aPeer);
        return peer.retrieve() < 0 ? null : (byte[]) peer.current().iPayload;
    }

    public static boolean _isValidEncoding(Object aSession, int aHandle, String aEncoding) {
        try {
            return Charset.isSupported(aEncoding);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}

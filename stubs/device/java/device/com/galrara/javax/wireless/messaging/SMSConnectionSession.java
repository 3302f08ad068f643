/*
 * Stand-in phone: the natives of com.galrara.javax.wireless.messaging.SMSConnectionSession,
 * served by the radio (device.Radio); the service centre number is the setting "smsc".
 */
package device.com.galrara.javax.wireless.messaging;

import device.Radio;
import device.Session;
import device.Settings;

public final class SMSConnectionSession {
    public static int _createPeer(Object aSession, int aServer, int aSuite, int aIncarnation) {
        return Radio.MessageSession.create(false, aServer);
    }

    public static void _getServiceCentreNum(Object aSession, int aHandle) {
        ((Radio.MessageSession) Session.get(aHandle)).post(aSession, "serviceCentreNumCallback", 0,
            Settings.get("smsc", ""));
    }
}

/*
 * Stand-in phone: the natives of com.galrara.javax.wireless.messaging.BinaryMessageImpl, served
 * by the radio peer of the connection (device.Radio).
 */
package device.com.galrara.javax.wireless.messaging;

import device.Peer;
import device.Radio;

public final class BinaryMessageImpl {
    public static int _populateBinarySmsData(Object aMessage, int aPeer, int aUsage, String aAddress,
            byte[] aData) {
        return ((Radio.MessagePeer) Peer.get(aPeer)).populate(aUsage, Radio.BINARY, aAddress, aData);
    }
}

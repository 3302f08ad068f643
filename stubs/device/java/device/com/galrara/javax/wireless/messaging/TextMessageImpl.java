/*
 * Stand-in phone: the natives of com.galrara.javax.wireless.messaging.TextMessageImpl, served
 * by the radio peer of the connection (device.Radio).
 */
package device.com.galrara.javax.wireless.messaging;

import device.Peer;
import device.Radio;

public final class TextMessageImpl {
    public static int _populateTextSmsData(Object aMessage, int aPeer, int aUsage, String aAddress,
            String aText) {
        return ((Radio.MessagePeer) Peer.get(aPeer)).populate(aUsage, Radio.TEXT, aAddress, aText);
    }
}

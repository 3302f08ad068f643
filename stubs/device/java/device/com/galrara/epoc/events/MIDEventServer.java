/*
 * Stand-in phone: the natives of com.galrara.epoc.events.MIDEventServer.
 */
package device.com.galrara.epoc.events;

import device.EventServer;

public final class MIDEventServer {
    public static int _createServer(String aName) {
        return EventServer.create(aName);
    }
}

/*
 * Stand-in phone: the natives of com.galrara.epoc.events.MIDEventHandler, the event loop of a
 * server.
 */
package device.com.galrara.epoc.events;

import device.EventServer;

public final class MIDEventHandler {
    public static void _run(Object aHandler, int aServer) {
        EventServer.get(aServer).dispatch();
    }
}

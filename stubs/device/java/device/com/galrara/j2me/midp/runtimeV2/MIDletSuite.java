/*
 * Stand-in phone: the natives of com.galrara.j2me.midp.runtimeV2.MIDletSuite, served by the
 * phone's push registry, device.PushRegistry.
 */
package device.com.galrara.j2me.midp.runtimeV2;

import device.PushRegistry;

public final class MIDletSuite {
    public static String[] _listAvailableConnections(int aMIDletSuiteId) {
        return PushRegistry.available(aMIDletSuiteId);
    }
}

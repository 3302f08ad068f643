/*
 * Stand-in phone: the natives of com.galrara.j2me.midp.runtimeV2.MIDletSuite, served by the
 * phone's push registry, device.PushRegistry, and its registry of content handlers,
 * device.ContentHandlers.
 */
package device.com.galrara.j2me.midp.runtimeV2;

import device.ContentHandlers;
import device.PushRegistry;

public final class MIDletSuite {
    public static String[] _listAvailableConnections(int aMIDletSuiteId) {
        return PushRegistry.available(aMIDletSuiteId);
    }

    public static String _loadPushConnections(int aMIDletSuiteId, String aInstalled) {
        return PushRegistry.connections(aMIDletSuiteId, aInstalled);
    }

    public static String _loadContentHandlers(int aMIDletSuiteId) {
        return ContentHandlers.handlers(aMIDletSuiteId);
    }
}

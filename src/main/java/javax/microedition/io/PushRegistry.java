/*
 * Forwards each static push-registry call unchanged to the PushConnectionService found under a
 * fixed name, fetching it anew on every call. Arguments, results and exceptions all pass straight
 * through, and nothing is stored here.
 */
package javax.microedition.io;

import com.galrara.j2me.framework.Framework;
import com.galrara.j2me.framework.service.midp.io.PushConnectionService;

import java.io.IOException;

/**
 * The MIDlets' push registry. Every call goes to the PushConnectionService that the runtime
 * registers for the running MIDlet suite.
 */
public class PushRegistry {
    private static final String SERVICE =
        "com.galrara.j2me.framework.service.midp.io.PushConnectionService";

    /**
     * Private, so the class is never instantiated and every use goes through the static methods.
     */
    private PushRegistry() {
    }

    public static void registerConnection(String aConnection, String aMIDlet, String aFilter)
            throws ClassNotFoundException, IOException {
        service().registerConnection(aConnection, aMIDlet, aFilter);
    }

    public static boolean unregisterConnection(String aConnection) {
        return service().unregisterConnection(aConnection);
    }

    public static String[] listConnections(boolean aAvailable) {
        return service().listConnections(aAvailable);
    }

    public static String getMIDlet(String aConnection) {
        return service().getMIDlet(aConnection);
    }

    public static String getFilter(String aConnection) {
        return service().getFilter(aConnection);
    }

    public static long registerAlarm(String aMIDlet, long aTime)
            throws ClassNotFoundException, ConnectionNotFoundException {
        return service().registerAlarm(aMIDlet, aTime);
    }

    private static PushConnectionService service() {
        // Looked up on each call, so a service registered after this class loads is still found.
        return (PushConnectionService) Framework.getFramework().getService(SERVICE);
    }
}

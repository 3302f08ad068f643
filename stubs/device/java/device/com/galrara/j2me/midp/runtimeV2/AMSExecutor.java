/*
 * Stand-in phone: the natives of com.galrara.j2me.midp.runtimeV2.AMSExecutor.
 */
package device.com.galrara.j2me.midp.runtimeV2;

import device.ContentHandlers;
import device.PushRegistry;
import device.SystemAMS;

public final class AMSExecutor {
    public static int _start(Object aExecutor, int aEventServer, int aMIDletSuiteId, int aMIDletSuiteIncarnation) {
        ContentHandlers.launched(aMIDletSuiteId, aMIDletSuiteIncarnation);
        SystemAMS.start(aExecutor, aEventServer);
        PushRegistry.launched(aMIDletSuiteId);
        return 1;
    }

    public static void _shutdown(Object aExecutor, int aHandle) {
    }
}

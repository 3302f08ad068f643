/*
 * Stand-in phone: the natives of com.galrara.j2me.midp.runtimeV2.SystemAMS, served by the
 * phone's system AMS, device.SystemAMS.
 */
package device.com.galrara.j2me.midp.runtimeV2;

public final class SystemAMS {
    public static int _initialize(int aExecutorHandle, int aMIDletSuiteId, int aMIDletSuiteIncarnation) {
        return aExecutorHandle;
    }

    public static String _getProtectionDomain(int aHandle) {
        return device.SystemAMS.getProtectionDomain();
    }

    public static void _notifyRunning(int aHandle) {
        device.SystemAMS.running();
    }

    public static void _notifyShutdown(int aHandle) {
    }

    public static void _mail(int aHandle, byte[] aMail) {
        device.SystemAMS.mail(aMail);
    }
}

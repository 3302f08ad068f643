package com.galrara.j2me.midp.runtimeV2;

/**
 * The proxy of the phone's system AMS: every mail leaves the runtime through it, and the
 * system AMS's own mails come back through the AMSExecutor.
 */
final class SystemAMS {
    private final int iHandle;

    private SystemAMS(int aHandle) {
        iHandle = aHandle;
    }

    /**
     * Connects to the system AMS for the suite whose executor is given.
     */
    static SystemAMS initialize(int aExecutorHandle, int aMIDletSuiteId, int aMIDletSuiteIncarnation) {
        // A zero handle means the connection failed, and the runtime cannot go on without it.
        int handle = _initialize(aExecutorHandle, aMIDletSuiteId, aMIDletSuiteIncarnation);
        if (handle == 0) {
            throw new RuntimeException("SystemAMS initialization failed");
        }
        return new SystemAMS(handle);
    }

    /**
     * @return the protection domain of a trusted suite, null for an untrusted one
     */
    String getProtectionDomain() {
        return _getProtectionDomain(iHandle);
    }

    /**
     * These calls report the runtime's state to the system AMS.
     */
    void notifyRunning() {
        _notifyRunning(iHandle);
    }

    void notifyShutdown() {
        _notifyShutdown(iHandle);
    }

    /**
     * aMail is passed to the system AMS as an encoded byte array.
     */
    void mail(byte[] aMail) {
        _mail(iHandle, aMail);
    }

    private static native int _initialize(int aExecutorHandle, int aMIDletSuiteId, int aMIDletSuiteIncarnation);

    private static native String _getProtectionDomain(int aHandle);

    private static native void _notifyRunning(int aHandle);

    private static native void _notifyShutdown(int aHandle);

    private static native void _mail(int aHandle, byte[] aMail);
}

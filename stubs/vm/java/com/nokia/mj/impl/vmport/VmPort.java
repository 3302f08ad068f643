/*
 * Stand-in VM: the VM port of the phone's J9 VM. On this machine there is no native library to
 * load (the stand-in VM's agent, NativeBinder, binds every native to stubs/device) and the suite
 * JAR is on the class path, as the phone started its VM with it.
 */
package com.nokia.mj.impl.vmport;

public final class VmPort {
    private static final VmPort sInstance = new VmPort();

    private VmPort() {
    }

    public static VmPort getInstance() {
        return sInstance;
    }

    public Class Class_forName(String aName) throws ClassNotFoundException {
        return Class.forName(aName);
    }

    /**
     * Nothing to load: the agent binds the natives.
     */
    public void System_loadLibrary(String aName) {
    }
}

/*
 * Stand-in VM: the VM's finalizer guardian. A subclass held in a private field of its owner is
 * finalized by the JDK when the owner becomes unreachable.
 */
package com.nokia.mj.impl.vmport;

public class Finalizer {
    public void finalize() {
    }

    protected void exceptionCaught(Throwable aThrowable) {
        aThrowable.printStackTrace();
    }
}

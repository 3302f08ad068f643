/*
 * Stand-in VM: the VM's thread with a VM thread group.
 */
package com.galrara.lcdjava.lang;

public class ThreadProxy extends Thread {
    public ThreadProxy(ThreadGroup aGroup, String aName) {
        super(aName);
        if (aGroup != null) {
            ThreadExtensions.setThreadGroup(this, aGroup);
        }
    }
}

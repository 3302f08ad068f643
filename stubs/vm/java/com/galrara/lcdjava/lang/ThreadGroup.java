/*
 * Stand-in VM: the VM's own thread group, a holder of a name and a parent. A JDK thread's
 * java.lang.ThreadGroup cannot be changed, so ThreadExtensions maps threads to these.
 */
package com.galrara.lcdjava.lang;

public class ThreadGroup {
    private final ThreadGroup iParent;
    private final String iName;

    public ThreadGroup(String aName) {
        this(null, aName);
    }

    public ThreadGroup(ThreadGroup aParent, String aName) {
        iParent = aParent;
        iName = aName;
    }

}

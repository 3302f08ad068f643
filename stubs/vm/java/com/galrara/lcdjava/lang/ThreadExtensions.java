/*
 * Stand-in VM: the VM's thread extensions. A thread's group is kept in a weak map; a thread
 * that is not in the map has the group of the thread that created it, so the threads a MIDlet
 * starts still belong to its application.
 */
package com.galrara.lcdjava.lang;

import java.util.Map;
import java.util.WeakHashMap;

public final class ThreadExtensions {
    private static final Map sGroups = new WeakHashMap();

    private static final InheritableThreadLocal sInherited = new InheritableThreadLocal() {
        protected Object childValue(Object aParentValue) {
            return getThreadGroup(Thread.currentThread());
        }
    };

    private ThreadExtensions() {
    }

    public static void setThreadGroup(Thread aThread, ThreadGroup aGroup) {
        synchronized (sGroups) {
            sGroups.put(aThread, aGroup);
        }
        if (aThread == Thread.currentThread()) {
            sInherited.set(aGroup);
        }
    }

    public static ThreadGroup getThreadGroup(Thread aThread) {
        ThreadGroup group;
        synchronized (sGroups) {
            group = (ThreadGroup) sGroups.get(aThread);
        }
        if (group == null && aThread == Thread.currentThread()) {
            group = (ThreadGroup) sInherited.get();
        }
        return group;
    }

    public static void setDaemon(Thread aThread, boolean aDaemon) {
        aThread.setDaemon(aDaemon);
    }
}

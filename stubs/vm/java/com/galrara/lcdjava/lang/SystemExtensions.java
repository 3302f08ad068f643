/*
 * Stand-in VM: the VM's system extensions. The JDK has no callback dispatcher threads or native
 * memory accounting to tune, so those calls do nothing; the agent's bodies call back directly.
 */
package com.galrara.lcdjava.lang;

public final class SystemExtensions {
    private SystemExtensions() {
    }

    /**
     * An integer system property; a thread priority asked for this way is kept in 1..10.
     */
    public static int getIntProperty(String aKey, int aDefault) {
        int value = Integer.getInteger(aKey, aDefault).intValue();
        return Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, value));
    }

    public static void diminishDispatcherThreads() {
    }

    public static void restoreDispatcherThreads() {
    }

    public static void dispatchCallbacks(int aProcessor) {
    }

    public static void nativeMemoryAllocated(int aBytes) {
    }

    public static void nativeMemoryFreed(int aBytes) {
    }
}

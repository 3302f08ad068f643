package com.galrara.util;

/**
 * Waits for one asynchronous native operation. Callers serialise on getLock(), hold this
 * object's monitor from the native call into waitForCompletion(), and read getResult() after.
 * A completion that comes while nobody waits is not kept.
 */
public final class BlockingOperation extends CompletionMonitor {
    private final Object iLock = new Object();
    private int iResult;

    public Object getLock() {
        return iLock;
    }

    public synchronized int getResult() {
        return iResult;
    }

    public synchronized void notifyCompleted(int aResult) {
        // The result is stored before the waiter wakes, under the same monitor.
        iResult = aResult;
        notifyCompleted();
    }

    /**
     * Waits for the next completion.
     */
    public synchronized void waitForCompletion() {
        // Clearing drops a completion left from an earlier call. The caller's monitor hold keeps
        // this call's completion from arriving before the wait.
        clear();
        super.waitForCompletion();
    }
}

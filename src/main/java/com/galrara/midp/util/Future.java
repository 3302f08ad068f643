package com.galrara.midp.util;

import com.galrara.util.CompletionMonitor;

import java.util.Hashtable;

/**
 * The result of a native request, found by its id when the native side completes it. A
 * completion that comes before getIntegerValue() is kept.
 */
public final class Future {
    private static final Hashtable sFutures = new Hashtable();
    private static int sNextId;

    private final int iId;
    private final CompletionMonitor iCompletion = new CompletionMonitor();
    private volatile int iValue;

    private Future(int aId) {
        iId = aId;
    }

    public static Future getFuture() {
        synchronized (sFutures) {
            // Ids start at 1 and rise by one per future.
            Future future = new Future(++sNextId);
            // Registered before the id is handed out, so a completion cannot find it missing.
            sFutures.put(new Integer(future.iId), future);
            return future;
        }
    }

    /**
     * Called by the native side when the request with this id is done.
     */
    public static void complete(int aId, int aValue) {
        // Removed on completion, so a second completion with the same id, or an unknown id, does
        // nothing.
        Future future = (Future) sFutures.remove(new Integer(aId));
        if (future != null) {
            future.iValue = aValue;
            future.iCompletion.notifyCompleted();
        }
    }

    public int getId() {
        return iId;
    }

    /**
     * Blocks until the request is done.
     */
    public int getIntegerValue() {
        // Takes the completion, so a second call blocks until another completion arrives.
        iCompletion.waitForCompletion();
        return iValue;
    }
}

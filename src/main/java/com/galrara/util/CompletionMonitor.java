package com.galrara.util;

/**
 * A binary semaphore: a completion stays set until one waiter takes it, so a completion that
 * comes before the wait is not lost.
 */
public class CompletionMonitor {
    private boolean iCompleted;

    public synchronized void notifyCompleted() {
        iCompleted = true;
        // All waiters wake, but the first to run resets the flag and the rest wait again.
        notifyAll();
    }

    public synchronized void waitForCompletion() {
        boolean interrupted = false;
        while (!iCompleted) {
            try {
                wait();
            } catch (InterruptedException e) {
                // The wait goes on, and the interrupt is restored once the completion is taken.
                interrupted = true;
            }
        }
        iCompleted = false;
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Forgets a completion that no waiter has taken.
     */
    protected synchronized void clear() {
        iCompleted = false;
    }
}

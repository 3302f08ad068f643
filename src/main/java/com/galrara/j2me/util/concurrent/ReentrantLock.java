package com.galrara.j2me.util.concurrent;

/**
 * Basic re-entrant lock.
 *
 */
public final class ReentrantLock implements Lock {
    /**
     * A private monitor for waiting and notifying, so outside code synchronizing on the lock
     * object itself cannot interfere.
     */
    private Object iSync = new Object();
    /**
     * Null while the lock is free. iDepth counts the nested lock() calls made by iOwner.
     */
    private Thread iOwner;
    private int iDepth;
    
    /**
     * This method will block until the current thread has locked the
     * lock.  If the lock is currently held by another thread, the 
     * current thread will wait until the lock is available.  
     * 
     * If the current thread already holds the lock, then this method 
     * returns without blocking, and the current thread now holds 
     * the lock [perhaps twice - see description].  <p>
     * 
     * An unlimited number of recursive locks are allowed, but a single
     * call to unlock will not suffice. The thread must call unlock
     * the same number of times lock was called.
     */
    public void lock() {
        Thread current = Thread.currentThread();
        
        synchronized(iSync) {
            for(;;) {
                if (iOwner == null) {
                    iOwner = current;
                    iDepth = 1;
                    return;
                } 
                if (iOwner == current) {
                    break;
                }
                try {
                    // An interrupt is swallowed and the loop waits again, so lock() never returns
                    // without holding the lock.
                    iSync.wait();
                }
                catch(InterruptedException ie) {
                    // ignore;
                }
            }
            // Re-entry by the owner. A second nested lock() makes iDepth 2.
            iDepth++;
        }
    }
    
    /**
     * Unlock the lock. <p>
     * 
     * If the locking thread has locked the lock multiple times
     * then it must unlock equally many times for the lock to 
     * be made available.
     *  
     * @throws RuntimeException if this thread does not own the lock.
     */
    public void unlock() {
        Thread current = Thread.currentThread();
        synchronized(iSync) {
            // Checked before decrementing, so a thread that does not own the lock cannot change
            // the count.
            if (iOwner != current) {
                throw new RuntimeException("Not lock owner");
            }
            iDepth--;
            if (iDepth == 0) {
                iOwner = null;
                // notifyAll wakes every waiter. Only the first one to re-check the loop takes
                // ownership, and the rest wait again.
                iSync.notifyAll();
            }
        }
    }
}

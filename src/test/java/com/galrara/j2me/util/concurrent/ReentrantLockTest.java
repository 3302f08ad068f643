/*
 * Checks the ReentrantLock. One thread holding the lock twice must unlock twice before another
 * thread gets in. Unlocking is refused both when nobody holds the lock and when another thread
 * holds it.
 */
package com.galrara.j2me.util.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ReentrantLockTest {
    @Test
    public void anotherThreadWaitsUntilTheOwnerFullyUnlocks() throws Exception {
        final ReentrantLock lock = new ReentrantLock();
        // StringBuffer is synchronized, because both threads append to it.
        final StringBuffer events = new StringBuffer();
        lock.lock();
        // The owner now holds the lock twice.
        lock.lock();
        Thread other = new Thread() {
            public void run() {
                lock.lock();
                events.append("other");
                lock.unlock();
            }
        };
        other.start();
        other.join(200);
        // The timed join returns while the other thread is still blocked in lock.
        assertTrue(other.isAlive());
        lock.unlock();
        other.join(200);
        assertTrue(other.isAlive());
        // Appending before the last unlock means the result reads "other" first if the other
        // thread got in early.
        events.append("owner,");
        lock.unlock();
        other.join(5000);
        assertEquals("owner,other", events.toString());
    }

    @Test
    public void onlyTheOwnerMayUnlock() throws Exception {
        final ReentrantLock lock = new ReentrantLock();
        try {
            // Unlocking without ever locking must throw.
            lock.unlock();
            fail();
        } catch (RuntimeException expected) {
        }
        lock.lock();
        // The array carries the exception out of the thread, and join makes it visible here.
        final RuntimeException[] thrown = new RuntimeException[1];
        Thread other = new Thread() {
            public void run() {
                try {
                    lock.unlock();
                } catch (RuntimeException e) {
                    thrown[0] = e;
                }
            }
        };
        other.start();
        other.join();
        assertEquals("Not lock owner", thrown[0].getMessage());
    }
}
